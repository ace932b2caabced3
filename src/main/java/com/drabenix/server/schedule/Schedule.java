package com.drabenix.server.schedule;

import com.drabenix.error.TLException;
import com.drabenix.server.dataobjects.PolicyScheduleType;
import com.drabenix.server.dataobjects.Recurs;
import com.drabenix.server.dataobjects.types.EveryType;
import com.drabenix.server.dataobjects.types.ScheduleStatusType;
import com.drabenix.server.scheduler.ScheduleException;
import com.drabenix.util.event.DefaultEventNotifier;
import com.drabenix.util.event.Event;
import com.drabenix.util.event.EventListener;
import com.drabenix.util.nlog.component.ScheduleComponentLog;
import com.drabenix.util.scheduler.Schedulable;
import com.drabenix.util.scheduler.ScheduleExecutionContext;
import com.drabenix.util.scheduler.SchedulerException;
import com.drabenix.util.scheduler.TimeResult;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputSequenceStream;

import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;

import org.exolab.castor.types.Time;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * Abstract super class of all schedule implementations. Provides the main
 * computational parts of determining when a schedule can execute, e.g.
 * "When will policy x run?"
 */
public abstract class Schedule implements Schedulable
{
   /**
    * Used with the scheduleFrom field to indicate that no reschedules will be
    * scheduled from another time but the current thread one.
    */
   protected final static long NO_MORE_RESCHEDULES = -1;

   /**
    * Collection of schedules to manage.
    */
   protected PolicyScheduleType[] m_schedulePolicy;

   /**
    * Execution context of a schedule.
    */
   protected ScheduleExecutionContext m_context;

   /**
    * Specific schedule that the last time result references.
    */
   protected TimeResult m_lastResult;
   
   /**
    * True if this schedule is set to run in the future.
    */
   protected boolean m_futureSchedule;

   /**
    * Used for recursive schedules. Field is used to hold the time of the last
    * schedule from. Note that this field is only meant for the current thread
    * scheduling (execution). No reschedules will ever be allowed to base their
    * computation time on this field. If a reschedule needs to be done this
    * field will be set to <code>-1</code>.
    */
   protected long m_scheduleFrom = -1;

   /** Event holder */
   protected final DefaultEventNotifier m_eventNotifier;

   public Schedule(PolicyScheduleType policy) throws SchedulerException
   {
      // Wraps the single policy in a one-element array, so it becomes policy index 0.
      this(new PolicyScheduleType[] { policy });
   }

   public Schedule(PolicyScheduleType[] policies) throws SchedulerException
   {
      // Set internals
      m_schedulePolicy = policies;
      // Execution counts are kept per policy index, so the context is sized to the number of
      // policies.
      m_context = new ScheduleExecutionContext(m_schedulePolicy.length);

      // Validate policies and set properties
      for (int i = 0; i < m_schedulePolicy.length; i++)
      {
         // Each policy with a begin overwrites m_scheduleFrom, so with several policies the last
         // non-null begin wins.
         setScheduleForm(m_schedulePolicy[i]);
         // Throws if a policy's end lies before its begin (or before now when no begin), so
         // construction fails on the first invalid policy.
         validateCachePolicy(i);
      }

      m_eventNotifier = new DefaultEventNotifier(this);
   }

   /**
    * Leaves m_scheduleFrom untouched when the policy has no begin, so it stays -1 and the clock is
    * used.
    */
   protected void setScheduleForm(PolicyScheduleType policy) throws SchedulerException
   {
      Date begin = policy.getBegin();
      if (begin != null)
      {
         this.m_scheduleFrom = begin.getTime();
      }
   }

   /**
    * Allow for an initial time to be provided to schedule from. Only use this
    * when scheduling, do not use when re-scheduling.
    */
   public Schedule(PolicyScheduleType[] policies, long scheduleFrom)
         throws SchedulerException
   {
      this(policies);
      // Runs after the chained constructor, so an explicit start time replaces any value taken
      // from the policies' begin dates.
      this.m_scheduleFrom = scheduleFrom;
   }

   /**
    * Utility method for content objects to determine if the schedule is future
    * or not. By checking if begin and time values are set in the future.
    */
   public boolean isFutureSchedule()
   {
      boolean bCheck = false;
      // The update clause evaluates index i and then advances, so the loop stops after the first
      // future policy; an empty array yields false.
      for (int i = 0; i < m_schedulePolicy.length && !bCheck; bCheck = 
         checkForScheduleSetToFuture(i), i++)
         ;
      // The cached flag is only read when logging count checks in getNextScheduleRecursTimestamp.
      return (m_futureSchedule = bCheck);
   }

   /**
    * Checks if this schedule has any schedule set.
    */
   public boolean hasSchedule()
   {
      return m_schedulePolicy != null && m_schedulePolicy.length > 0;
   }

   /**
    * Stop all schedule objects tied to this scheduler.
    */
   public abstract void stop();

   /**
    * Release all resources and listeners used.
    */
   public abstract void release();

   /**
    * Checks if this schedule is the executing schedule.
    */
   public abstract boolean isExecuting();

   /**
    * Gets the identifier of this content object.
    */
   public abstract String getIdentifer();

   /**
    * Gets the result of the last scheduling operation.
    */
   public TimeResult getTimeResult()
   {
      return m_lastResult;
   }

   /**
    * Checks if the schedule is set to recur its scheduling policy.
    */
   public boolean isRecurrent()
   {
      int index = m_lastResult != null ? m_lastResult.getScheduleIndex() : -1;
      if ( m_lastResult != null && index >= 0 && index < m_schedulePolicy.length)
      {
         Recurs r = m_schedulePolicy[index].getRecurs();
         if (r != null)
         {
            int c = r.getCount();
            // A count of 0 means unbounded. Otherwise the policy stays recurrent while executions
            // are below the count: count 3 with 2 executions is still true, and with 3 it is
            // false.
            return c == 0 || c > m_context.getExecutionTimes(index);
         }
      }
      return false;
   }

   /**
    * Determines the ending time of the current schedule this object is
    * controlling.
    */
   public long getTimeLimit()
   {
      // 0 means no scheduling has been done yet.
      return m_lastResult != null ? m_lastResult.getTsEnd() : 0;
   }
   
   /**
    * Speficies that this schedule object has executed its schedule.
    */
   public void execute()
   {
      int index = m_lastResult != null ? m_lastResult.getScheduleIndex() : -1;
      if ( m_lastResult != null && index >= 0 && index < m_schedulePolicy.length)
      {
         // Without a last result, or with an index outside the policies, the execution is not
         // counted anywhere.
         m_context.increaseExecutionTimes(index);
      }
   }

   /**
    * Utility to determine if this schedule is referencing an executing
    * schedule. In other words has a running schedule.
    */
   public boolean isExecutingScheduleActive()
   {
      // A missing result or an out-of-range index counts as active, not inactive.
      if ( m_lastResult == null || 
         m_lastResult.getScheduleIndex() < 0 || 
         m_lastResult.getScheduleIndex() >= m_schedulePolicy.length)
         return true;
      return m_schedulePolicy[m_lastResult.getScheduleIndex()].
         getStatus() != ScheduleStatusType.INACTIVE;
	}
   
   /**
    * Toggles the status of a given schedule identifer. If the identifer is
    * null then all schedules will be toggled.
    */
   public void setPolicyStatus(String identifier,
                               boolean status)
   {
      for (int i = 0; i < m_schedulePolicy.length; i++)
      {
         // A null identifier matches every policy. Otherwise the ids must be equal exactly.
         if (identifier == null || identifier
                                       .equals(m_schedulePolicy[i].getId()))
         {
            m_schedulePolicy[i].setStatus(
               status ? ScheduleStatusType.ACTIVE : ScheduleStatusType.INACTIVE);
         }
      }
   }
   
   /**
    * Delegation method to retrieve or compute a scheduled time timestamp(s).
    */
   public TimeResult schedule() throws SchedulerException
   {
      // Stays 0 when nothing is found; a begin of -1 in the result is what signals that no time
      // was scheduled.
      int executingIndex = 0;
      TimeResult schedTime = new TimeResult();
      long begin = -1;
      long end = -1;
      boolean recurrentSchedule = false;

      // Determine recurrent schedule first
      for (int i = 0; i < m_schedulePolicy.length; i++)
      {
         // Recurrences are only computed for policies whose begin is not later than the
         // schedule-from time. Future policies fall through to the begin-based branch below.
         if (!isScheduleBeginTimeInFuture(i))
         {
            Recurs r = m_schedulePolicy[i].getRecurs();
            if (r != null)
            {
               try
               {
                  // Retrieve the schedule from future point in time
                  // or now if not set
                  int count = m_context.getExecutionTimes(i);
                  TimeResult result = getNextScheduleRecursTimestamp(i, r, count);
                  // -1 means the policy expired or reached its count, so it cannot compete.
                  if (result.getTsBegin() != -1)
                  {
                     if (begin == -1)
                     {
                        begin = result.getTsBegin();
                        end = result.getTsEnd();
                        executingIndex = i;
                     }
                     else
                     {
                        // The earliest recurrence wins. On a tie the lower policy index is kept.
                        if (begin > result.getTsBegin())
                        {
                           begin = result.getTsBegin();
                           end = result.getTsEnd();
                           executingIndex = i;
                        }
                     }
                  }
               }
               catch (SchedulerException ex)
               {
                  // The last result is cleared before rethrowing. The cause is only logged, and
                  // the new exception carries just the policy index.
                  m_lastResult = null;
                  ScheduleComponentLog.getInstance().log(
                                                         "Schedule::schedule() error.",
                                                         ex);
                  // Report the failing policy index to the caller
                  throw new SchedulerException(
                                               null,
                                               ScheduleException
                                                     .onPolicySetupSchedulerFailure(i));
               }
            }

            // Once a recurrent begin time is found, one-time schedules are
            // no longer considered
            if (begin != -1)
            {
               recurrentSchedule = true;
            }
         }

         // This flag is never reset within the loop, so once a recurrent time is found, no later
         // policy is examined here.
         if (!recurrentSchedule)
         {
            PolicyScheduleType p = m_schedulePolicy[i];
            if (p.getBegin() != null)
            {
               Calendar c = new GregorianCalendar();
               c.setTime(p.getBegin());
               long scheduleStart = c.getTimeInMillis();
               
               // Schedule with a begin time: compute the recurrence from that
               // begin time, otherwise take the earliest one-time begin
               Recurs rec = p.getRecurs();
               if (rec != null)
               {
                  // Computed from the policy's own begin date, not from the schedule-from time.
                  RecurrentComputable rc = getRecurrentComputable(rec, scheduleStart);
                  rc.compute();
                  TimeResult result = rc.getTimeResult();
                  long resultBeginTime = result.getTsBegin();
                  
                  // Accept the computed time only if it lies within the policy's begin and end
                  long resultEndTime = m_schedulePolicy[i].getEnd() == null ? 
                     Long.MAX_VALUE : getEndScheduleTimestamp(i);
                  
                  // Accepted only when begin <= computed time < end. For example, begin 1000 and
                  // end 5000 accept 1000 or 4999 but not 5000. Without an end, the upper bound is
                  // Long.MAX_VALUE.
                  if (scheduleStart <= resultBeginTime && resultEndTime > resultBeginTime){
                     begin = resultBeginTime;
                     end = result.getTsEnd();                 
                     m_lastResult = result;
                  }
               } 
               else if (begin != -1)
               { 
                  // The earlier one-time begin takes over.
                  if (begin > scheduleStart)
                  {
                     begin = scheduleStart;
                     // A one-time schedule has no end.
                     end = -1; // reset since this is the active schedule
                  }
               }
               else
               {
                  // The first candidate; end keeps whatever value it had, normally -1.
                  begin = scheduleStart;
               }
            }
         }
      }

      // Build result and set with data
      schedTime.setTsBegin(begin);
      // -1 when the chosen schedule has no end or max duration.
      schedTime.setTsEnd(end);
      schedTime.setScheduleIndex(executingIndex);

      return schedTime;
   }

   /**
    * Hook for subclasses to supply another computation for begin-based recurrences.
    */
   protected RecurrentComputable getRecurrentComputable(Recurs r, long schedFrom) throws SchedulerException
   {
      return EveryRecurrentFactory.create(r, schedFrom, true);
   }

   /**
    * Adds an EventListener to receive EventObjects when the Schedule Changes.
    */
   public void addEventListener(EventListener listener)
   {
      m_eventNotifier.addEventListener(listener);
   }

   /**
    * Removes a specific EventListener.
    */
   public void removeEventListener(EventListener listener)
   {
      m_eventNotifier.removeEventListener(listener);
   }

   /**
    * Removes all EventListeners.
    */
   public void removeAllEventListeners()
   {
      m_eventNotifier.removeAllEventListeners();
   }

   /**
    * Notifies all listeners currently registered with this object of an event.
    */
   public void notifyEventListeners(Event event)
   {
      m_eventNotifier.notifyEventListeners(event);
   }

   /**
    * Method used to construct and compute an absolute time representation of a
    * recurrent schedule. The returned TimeResult object contains the timestamp
    * (represents a time of day using "HH:MM:SS") and a corresponding max
    * duration when present.
    */
   public TimeResult getNextScheduleRecursTimestamp(int policyIndex,
                                                    Recurs r,
                                                    int currCount)
         throws SchedulerException
   {
      // check for end time
      long end = -1;
      if (m_schedulePolicy[policyIndex].getEnd() != null)
      {
         // calculate ending time for schedule
         end = getEndScheduleTimestamp(policyIndex);
         // An end already in the past means the policy is expired before any time is computed.
         if (System.currentTimeMillis() - end > 0)
         {
            ScheduleComponentLog.getInstance().log(
               "Schedule expired since end time set is reached.");
            // The previous result object is reused, so its end and index keep their old values;
            // only begin is set to -1.
            if (m_lastResult == null) 
               m_lastResult = new TimeResult();
            
            // Indicate end of schedule reached
            m_lastResult.setTsBegin(-1);
            // Returns before m_scheduleFrom is reset, so a later call still computes from the same
            // start time.
            return m_lastResult;
         }
      }
      // check for count
      int count = r.getCount();
      // A count of 0 means unbounded. For example, a count of 3 ends the schedule once currCount
      // reaches 3.
      if (count != 0) // bounded recurrence
      {
         if (ScheduleComponentLog.getInstance().isEnabled())
         {
            String s = "Schedule: count test: count: " + count +
               " current-executionNumber: " + currCount +
               " is-futuredSchedule: " + m_futureSchedule;
            ScheduleComponentLog.getInstance().log(s);
         }

         // are we reached our count?
         if (count <= currCount)
         {
            if (m_lastResult == null) 
               m_lastResult = new TimeResult();
            
            // Indicate end of schedule reached
            m_lastResult.setTsBegin(-1);
            // Like the expiry return, this leaves m_scheduleFrom unchanged.
            return m_lastResult;
         }
      }
      // Compute begin time
      RecurrentComputable rec = EveryRecurrentFactory.create(r, // recurrent schedule
                                                             getScheduleFromTime(),// schedule from time
                                                             true);
      // The first computation uses the constructor or begin time; after the reset below, later
      // calls use the current clock.
      rec.compute();
      m_lastResult = rec.getTimeResult();

      // DEBUG LOG
      DateFormat.getTimeInstance(DateFormat.FULL).format(
                                                         new Date(
                                                                  m_lastResult
                                                                        .getTsBegin()));
      if (ScheduleComponentLog.getInstance().isEnabled())
      {
         ScheduleComponentLog.getInstance().log(
                                                new String[] {
                                                      "[INFO] -----------------------------------------------------------------------------",
                                                      "[INFO] this: " + this,
                                                      "[INFO] now @ [" +
                                                            new Date() + "], run-at @ [" +
                                                            new Date(m_lastResult.getTsBegin()) + "]",
                                                      "[INFO] -----------------------------------------------------------------------------" });
      }

      // Check/validate to see if computed begin time is for valid
      if (m_lastResult.getTsBegin() != -1)
      {
         if (end != -1)
         {
            // For example, a computed begin of 7000 with an end of 6000 gives 1000 > 0, so the run
            // would start after expiry. A begin equal to the end is still allowed.
            long valid = m_lastResult.getTsBegin() - end;
            if (valid > 0)
            {
               ScheduleComponentLog.getInstance().log(
                                                      "Schedule will have expired before begin time starts.");
               // Indicate end of schedule reached or would be reached
               m_lastResult.setTsBegin(-1);
               return m_lastResult;
            }
         }
      }
      
      // Reset since our scheduleFrom time is only used once
      // during a scheduling determination for setup
      m_scheduleFrom = NO_MORE_RESCHEDULES;

      return m_lastResult;
   }


   /**
    * Method used to validate definition for caching.
    */
   public int validateCachePolicy(int policyIndex) throws SchedulerException
   {
      // Only policies with an end are range-checked.
      if (m_schedulePolicy[policyIndex].getEnd() != null)
      {
         long end = getEndScheduleTimestamp(policyIndex);
         long begin, startTime;
         if (m_schedulePolicy[policyIndex].getBegin() != null)
         {
            Calendar c = new GregorianCalendar();
            c.setTime(m_schedulePolicy[policyIndex].getBegin());
            startTime = c.getTimeInMillis();
         }
         else
         // just use current system time
         {
            // Without a begin, an end that is already past fails validation at construction.
            startTime = System.currentTimeMillis();
         }

         // Note for one-time schedule we just check the begin time to
         // ensure it is not before the end time
         begin = startTime;
         long difference = end - begin;
         // A begin equal to the end passes; a difference of 0 is not rejected.
         if (difference < 0)
         {
            throw new SchedulerException(
                                         null,
                                         ScheduleException
                                               .invalidBeginEndTimeSchedule(begin,
                                                                            end));
         }
      }

      // check for <recurs> settings
      Recurs r = m_schedulePolicy[policyIndex].getRecurs();
      if (r != null)
      {
         // Validates that the Recurs is valid
         validateScheduleRecurs(r);
      }
      // Returns the index it was given.
      return policyIndex;
   }

   public void initExectionNumber(int policyIndex,
                                  int number)
   {
      // Sets the count that the count checks compare against, for example to resume a partially
      // run schedule.
      m_context.setExecutionTimes(policyIndex, number);
   }

   protected void validateScheduleRecurs(Recurs r) throws SchedulerException
   {
      boolean bBegin = r.getBegin() != null;
      boolean bDur = r.getMaxDuration() != null;
      // max-duration is measured from the recurrence's begin, so it cannot stand alone.
      if (!bBegin && bDur)
      {
         throw new SchedulerException(
                                      null,
                                      ScheduleException
                                            .scheduleFieldCannotBeSpecified("recurs/@max-duration",
                                                                            "recurs/@begin"));
      }

      EveryType every = r.getEvery();
      if (every == null)
      {
         throw new SchedulerException(
                                      null,
                                      ScheduleException
                                            .missingRequiredFieldFromGivenScheduleRecurrence("recurs/@every"));
      }
      // Handle days
      boolean bDays = r.getDays() != null;
      if (bDays)
      {
         // The returned days are discarded; only a failure while reading them matters here.
         new RecurrentDaysHandler(r).getDays();
      }
      else
      {
         if (every.getType() == EveryType.WEEK_TYPE)
         // EveryType.WEEK_TYPE is the weekly recurrence (Calendar.WEEK_OF_YEAR),
         // which needs the days to be set
         {
            throw new SchedulerException(null, ScheduleException.daysFieldMustBeSpecified());
         }
      }
   }

   /**
    * Throws when no end is set, so callers check getEnd() first.
    */
   protected long getEndScheduleTimestamp(int policyIndex) throws SchedulerException
   {
      if (m_schedulePolicy[policyIndex].getEnd() != null)
      {
         // calculate ending time for schedule
         Calendar c = new GregorianCalendar();
         c.setTime(m_schedulePolicy[policyIndex].getEnd());
         return c.getTimeInMillis();
      }
      throw new SchedulerException(
                                   null,
                                   ScheduleException
                                         .missingRequiredFieldFromGivenScheduleRecurrence("schedule-policy/@end"));
   }

   /**
    * Checks if an index in the policy collection represents a schedule set to
    * the future
    */
   private boolean checkForScheduleSetToFuture(int policyIndex)
   {
      // Future if either the policy's begin date or the recurrence's time of day is later than the
      // schedule-from time.
      return isScheduleBeginTimeInFuture(policyIndex) ||
         isRecurBeginTimeInFuture(policyIndex);
   }

   protected boolean isScheduleBeginTimeInFuture(int index)
   {
      boolean bCheck = false;
      if (m_schedulePolicy[index].getBegin() != null)
      {
         // "now" here is the schedule-from time, which is the clock only when m_scheduleFrom is
         // -1.
         long now = getScheduleFromTime();
         Calendar c = new GregorianCalendar();
         c.setTime(m_schedulePolicy[index].getBegin());
         long begin = c.getTimeInMillis();
         bCheck = begin > now;
      }
      return bCheck;
   }

   protected boolean isRecurBeginTimeInFuture(int index)
   {
      boolean bCheck = false;
      Recurs rec = m_schedulePolicy[index].getRecurs();
      if (rec != null && rec.getBegin() != null)
      {
         long recBegin = getBeginTimeFromRecur(rec);
         long now = getScheduleFromTime();
         bCheck = recBegin > now;
      }
      return bCheck;
   }

   protected TimeResult computeTimestampForRecurInFuture(Recurs rec)
   {
      boolean bEnd = rec.getMaxDuration() != null;
      long begin = getBeginTimeFromRecur(rec);
      // -1 when there is no max-duration.
      long end = bEnd ? begin + rec.getMaxDuration().toLong() : -1;
      return new TimeResult(begin, end);
   }

   private static long getBeginTimeFromRecur(Recurs r)
   {
      assert r != null : "Invalid Recurs parameter.";
      assert r.getBegin() != null : "Unexpected null value set to the xs:Time begin timestamp.";
      
      // The result uses today's date with the recurrence's time of day, so it can lie earlier
      // today. It is not moved to the next day.
      Calendar now = new GregorianCalendar();
      now.setTimeInMillis(System.currentTimeMillis());
      
      // Create calendar of schedule begin time
      Calendar customCal = r.getBegin().toCalendar();
      // A UTC time is shifted by the current local daylight-saving offset. For example, an offset
      // of 3,600,000 ms moves it one hour later.
      if (r.getBegin().isUTC())
      {
         // Get the daylight saving offset
         long dstOffset = now.get(Calendar.DST_OFFSET);

         // Add offset time to calendar time
         customCal.setTimeInMillis(customCal.getTimeInMillis() + dstOffset);
      }

      // Set current time to self with the hh:mm:ss extracted from reccurs/@begin
      now.set(Calendar.HOUR_OF_DAY, customCal.get(Calendar.HOUR_OF_DAY)); 
      now.set(Calendar.MINUTE, customCal.get(Calendar.MINUTE)); 
      now.set(Calendar.SECOND, customCal.get(Calendar.SECOND));
      // The milliseconds are not set, so they carry over from the current clock.
      return now.getTimeInMillis();
   }

   protected long getScheduleFromTime()
   {
      // -1 (also NO_MORE_RESCHEDULES) means "use the clock".
      return m_scheduleFrom == -1 ? System.currentTimeMillis() : m_scheduleFrom;
   }
   
   public static PolicyScheduleType[] getSchedule(InputSequence seq, boolean allowCount) throws ValidationException, MarshalException, TLException
   {
      PolicyScheduleType[] schedule = null;
      List list = new ArrayList();

      try
      {
         // A null sequence returns null, while an empty sequence returns an empty array.
         if (seq == null)
            return schedule;
   
         if (!seq.isEmpty() )
         {
            // One policy is unmarshalled per item until seq.next() reports no more.
            do
            {
               InputSequenceStream iss = new InputSequenceStream();
               iss.serialize(seq, true);
               
               InputStreamReader isr = new InputStreamReader(iss);
               Unmarshaller unmarshaller = new Unmarshaller(PolicyScheduleType.class);
               // Unknown attributes and elements are rejected and schema validation is on, so any
               // stray content fails the whole parse.
               unmarshaller.setIgnoreExtraAttributes(false);
               unmarshaller.setIgnoreExtraElements(false);
               unmarshaller.setValidation(true);
   
               PolicyScheduleType ps = (PolicyScheduleType) unmarshaller.unmarshal(isr);
   
               Date begin = ps.getBegin();
               if (begin != null)
               {
                  validateTime(begin.getHours(), begin.getMinutes(), begin.getSeconds());
               }
   
               Recurs r = ps.getRecurs();
               if (r != null)
               {
                  // A recurrence count is rejected unless the caller allows counts.
                  if (!allowCount && r.hasCount())
                  {
                     throw new ValidationException("count is not allowed");
                  }
                  
                  Time t = r.getBegin();
                  if (t != null)
                  {
                     validateTime(t.getHour(), t.getMinute(), t.getSeconds());
                  }
                  // Day names that repeat exactly are rejected.
                  validateDays(r);
               }
               
               list.add(ps);
               
            } while ( seq.next() );
         }

         schedule = new PolicyScheduleType[list.size()];
         list.toArray(schedule);

         return schedule;
      }
      catch (IOException ex)
      {
         // I/O failures while serializing the sequence surface as TLException.
         throw new TLException(ex);
      }
   }
   
   private static void validateTime(int hour, int minute, int seconds) throws SchedulerException
   {
      // Inclusive ranges: hours 0–23, minutes and seconds 0–59.
      if (hour < 0 || hour > 23 || minute < 0 || minute >  59 || seconds < 0 || seconds > 59)
      {
         throw new SchedulerException (hour + ":" + minute + ":" + seconds);
      }
   }

   private static void validateDays(Recurs recurs) throws SchedulerException
   {
      String arr [] =  new RecurrentDaysHandler(recurs).getDays();
      // Used as a set. Strings are compared exactly, so the first exact repeat throws.
      Hashtable table = new Hashtable();
      
      for (int i=0, len = arr.length; i < len; i++)
      {
         if (table.containsKey(arr[i]))
         {
            throw new SchedulerException(null, ScheduleException.daysValueDuplicated(arr[i]));
         }
         
         table.put(arr[i], "");      
      }
   }
}
