/*
 * Unchecked exception that adds nothing to RuntimeException but a fixed serialization id.
 */
package com.jaldelor.hookt.serverapi;

public class InvalidUserException extends RuntimeException {
	private static final long serialVersionUID = -5440785578882025805L;

}
