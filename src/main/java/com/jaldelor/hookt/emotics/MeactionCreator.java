/*
 * Lists what a host activity must do so the meaction drawer can create, replace or publish
 * meactions.
 */
package com.jaldelor.hookt.emotics;

public interface MeactionCreator {
	void create();
	void replace(String meactionName);
	void publish();
}
