package com.drabenix.server.schedule;

import com.drabenix.util.event.Event;

/**
 * The constructor is private, so only the three predefined events below exist and can be compared
 * by identity.
 */
public class ScheduleStatusEvent implements Event
{
   /** Schedule is starting. */
   public static final int SCHEDULE_STARTING = 1;
   /** Schedule is stopping. */
   public static final int SCHEDULE_STOPPING = 2;
   /** Schedule has run it schedule. */
   public static final int SCHEDULE_COMPLETE = 3;
   
   /** Schedule is starting. */
   public static final String SCHEDULE_STARTING_STATUS = "SCHEDULE_STARTING";
   /** Schedule is stopping. */
   public static final String SCHEDULE_STOPPING_STATUS = "SCHEDULE_STOPPING";
   /** Schedule has run it schedule. */
   public static final String SCHEDULE_COMPLETE_STATUS = "SCHEDULE_COMPLETE";
   
   /** Schedule is starting. */
   public static final Event  SCHEDULE_STARTING_EVENT = new ScheduleStatusEvent(SCHEDULE_STARTING, 
      SCHEDULE_STARTING_STATUS);
   /** Schedule is stopping. */
   public static final Event  SCHEDULE_STOPPING_EVENT = new ScheduleStatusEvent(SCHEDULE_STOPPING, 
      SCHEDULE_STOPPING_STATUS);
   /** Schedule has run it schedule. */
   public static final Event  SCHEDULE_COMPLETE_EVENT = new ScheduleStatusEvent(SCHEDULE_COMPLETE, 
      SCHEDULE_COMPLETE_STATUS);
   
   /** Event code. */
   private int m_eventCode;
   
   /**
    * Textual form of the event code, paired one-to-one with it.
    */
   private String m_eventStatus;
   
   /**
    * Private constructor; only the predefined events are created.
    */
   private ScheduleStatusEvent(int code, String status)
   {
      // Code and status are fixed at creation and never change.
      m_eventCode = code;
      m_eventStatus = status;
   }

   /* (non-Javadoc)
    * @see com.drabenix.util.event.Event#getEventCode()
    */
   public int getEventCode()
   {
      return m_eventCode;
   }

   /* (non-Javadoc)
    * @see com.drabenix.util.event.Event#getEventString()
    */
   public String getEventString()
   {
      return m_eventStatus;
   }
}
