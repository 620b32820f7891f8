/*
 * Three selection states: select everything, deselect everything, or manual choice.
 */
package com.jaldelor.hookt.model;

public enum SelectionMode {
	SELECT_ALL,
	DESELECT_ALL,
	MANUAL
}
