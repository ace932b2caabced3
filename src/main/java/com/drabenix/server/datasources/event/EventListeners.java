package com.drabenix.server.datasources.event;

import java.util.ArrayList;
import java.util.List;

/**
 * Maintains a set of listeners.  This does not actually notify the listeners.
 */
public class EventListeners {

   /** Listeners to notify on events. */
   private List<CollectionEventListener> m_listeners;

   /** Creates an empty list of listeners. */
   public EventListeners() {
      m_listeners = new ArrayList<CollectionEventListener>();
   }

   /** Adds a listener to the list. */
   public synchronized void add(CollectionEventListener listener) {
      // Duplicates are kept, so a listener added twice is notified twice. remove drops one
      // occurrence per call.
      m_listeners.add(listener);
   }

   /** Removes a listener from the list. */
   public synchronized void remove(CollectionEventListener listener) {
      m_listeners.remove(listener);
   }

   /** Checks if the list contains any listeners. */
   public synchronized boolean hasListeners() {
      return m_listeners.size() > 0;
   }

   /** Gets a copy of all the listeners as a list. */
   synchronized List<CollectionEventListener> getEventListeners() {
      // Returns a new list, so callers can iterate without holding this lock.
      return new ArrayList<CollectionEventListener>(m_listeners);
   }
}
