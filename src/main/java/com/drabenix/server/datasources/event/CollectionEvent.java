/*
 * Events carry a type, a URI and an execution id, and notify calls the listener's matching
 * callback.
 */
package com.drabenix.server.datasources.event;

import com.drabenix.util.CharArrayReference;

public interface CollectionEvent {
   public int getEventType();
   void notify(CollectionEventListener listener);
   public CharArrayReference getURI();
   public void setExcutionId(int excutionId);
   public int getExecutionId();
}
