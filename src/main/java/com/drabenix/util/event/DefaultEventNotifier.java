package com.drabenix.util.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners of one event source, each told of the source's events in the order they were added.
 */
public final class DefaultEventNotifier {

	private final Object m_source;
	private final List<EventListener> m_listeners = new CopyOnWriteArrayList<EventListener>();

	public DefaultEventNotifier(Object source) {
		m_source = source;
	}

	public void addEventListener(EventListener listener) {
		m_listeners.add(listener);
	}

	public void removeEventListener(EventListener listener) {
		m_listeners.remove(listener);
	}

	public void removeAllEventListeners() {
		m_listeners.clear();
	}

	public void notifyEventListeners(Event event) {
		for (EventListener listener : m_listeners) {
			listener.eventNotified(m_source, event);
		}
	}
}
