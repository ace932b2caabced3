package com.drabenix.server.datasources.event;

import com.drabenix.server.action.Action;

import java.util.List;

public class EventAction extends Action {
   
   private final CollectionEvent m_event;
   private final EventListeners m_listeners;

   
   /**
    * Creates a new <code>EventAction</code>
    * that will process <code>event</code> on <code>listeners</code>.
    * @param event the event to notify
    * @param listeners the listeners to notify
    */
   public EventAction(CollectionEvent event, EventListeners listeners) {
      m_event = event;
      m_listeners = listeners;
   }
   
   /**
    * Notifies listeners.
    */
   public void doExecute() {
      // With no listener set, executing does nothing.
      if (m_listeners != null) {
         // This is a copy taken under the set's lock, so adding or removing listeners during
         // notification does not affect this pass.
         List listeners = m_listeners.getEventListeners();
      
         for (int i = 0; i < listeners.size(); i++) {
            CollectionEventListener listener = (CollectionEventListener) listeners.get(i);
            m_event.notify(listener);
         }
      }
   }

   public String getId() {
      return null;
   }
}
