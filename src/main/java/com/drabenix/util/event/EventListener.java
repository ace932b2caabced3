package com.drabenix.util.event;

/**
 * Receives the {@link Event}s of a source it was added to.
 */
public interface EventListener {

	void eventNotified(Object source, Event event);
}
