package com.drabenix.server.datasources.event;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

public abstract class AbstractCollectionEvent implements CollectionEvent {

   /**
    * Codes returned by getEventType. Each subclass passes one of these, and setEventType can
    * replace it later.
    */
   public static final int DOCUMENT_CREATED = 1;
   public static final int DOCUMENT_DELETED = 2;
   public static final int DOCUMENT_MODIFIED = 3;
   public static final int COLLECTION_CLEARED = 4;
   public static final int COLLECTION_DELETED = 5;
   public static final int OBJECT_DOCUMENT_CREATED = 6;
   public static final int OBJECT_DOCUMENT_DELTED = 7;
   public static final int OBJECT_DOCUMENT_MODIFIED = 8;
   
   private int m_eventType;
   private CharArrayReference m_uri;
   private int m_executionId;
   
   /**
    * Creates a new <code>AbstractCollectionEvent</code> instance
    * without normalizing the URI.
    * @param eventType the type of event
    * @param uri the uri of the document causing
    * this event
    */
   public AbstractCollectionEvent(int eventType,
                                     CharArrayReference uri) {
      this(eventType, uri, false);
   }
   
   /**
    * Creates a new <code>AbstractCollectionEvent</code> instance.
    * @param eventType the type of event
    * @param uri the uri of the document causing
    * this event
    * @param normalized whether the uri should be normalized
    */
   public AbstractCollectionEvent(int eventType,
                                     CharArrayReference uri, 
                                     boolean normalized) {
      m_eventType = eventType;
      // Normalizing builds a new CharString with every backslash turned into a slash, so
      // "a\b\c.xml" becomes "a/b/c.xml". Otherwise the caller's reference is stored as is.
      m_uri = normalized ? normalizeURI(uri) : uri;
      // Stays -1 until setExcutionId is called.
      m_executionId = -1;
   }

   /**
    * Gets the type of this event.
    * @return the type
    */
   public int getEventType() {
      return m_eventType;
   }
   
   /**
    * Sets the type of this event.
    * @param type the new type for this event
    */
   public void setEventType(int type) {
      this.m_eventType = type;
   }
   
   
   /**
    * Gets the uri of this event.
    * @return the uri
    */
   public CharArrayReference getURI() {
      return m_uri;
   }

   /**
    * Only the type and URI are compared; the execution id is ignored. m_uri must not be null here.
    */
   public boolean equals(Object o) {
      boolean result = false;
      
      if (o instanceof AbstractCollectionEvent) {
         AbstractCollectionEvent event = (AbstractCollectionEvent) o;
         
         result = m_eventType == event.m_eventType &&
                  m_uri.equals(event.m_uri);
      }
      
      return result;
   }
   
   protected static CharArrayReference normalizeURI(CharArrayReference uri) {
      return new CharString(uri.toString().replace('\\', '/'));
   }
   
   public final void setExcutionId(int id) {
      m_executionId = id;
   }
   
   public final int getExecutionId() {
      return m_executionId;
   }

}
