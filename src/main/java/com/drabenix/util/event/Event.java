package com.drabenix.util.event;

/**
 * Something that happened to an event source, with a code and a text.
 */
public interface Event {

	int getEventCode();

	String getEventString();
}
