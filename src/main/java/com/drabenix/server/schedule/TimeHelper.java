package com.drabenix.server.schedule;

import com.drabenix.server.dataobjects.types.DaysType;
import com.drabenix.server.dataobjects.types.EveryType;
import com.drabenix.util.scheduler.SchedulerException;

import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Static helpers mapping schedule enumerations onto java.util.Calendar constants.
 */
public class TimeHelper
{
   /**
    * Method that converts timetype to actual java form for
    * Calendar field operations, e.g. Calendar.DAY_OF_MONTH
    */
   public static int convertPeriodToJava(EveryType type) throws SchedulerException
   {
      int javaTimeType;
      // Type 4 maps to WEEK_OF_YEAR, which is why Schedule requires days for that type. An unknown
      // value throws instead of defaulting.
      switch (type.getType())
      {
          case EveryType.SECOND_TYPE:
             javaTimeType = Calendar.SECOND;
             break;
          case EveryType.MINUTE_TYPE:
             javaTimeType = Calendar.MINUTE;
             break;
          case EveryType.HOUR_TYPE:
             javaTimeType = Calendar.HOUR_OF_DAY;
             break;
          case EveryType.DAY_TYPE:
             javaTimeType = Calendar.DAY_OF_MONTH;
             break;
          case EveryType.WEEK_TYPE:
             javaTimeType = Calendar.WEEK_OF_YEAR;
             break;
          case EveryType.MONTH_TYPE:
             javaTimeType = Calendar.MONTH;
             break;
          case EveryType.YEAR_TYPE:
             javaTimeType = Calendar.YEAR;
             break;
          default:
             throw new SchedulerException(
                "Received a <recurs> with unknown value for @every in Schedule.getNextScheduleDefinitionTimestamp method");
      }
      return javaTimeType;
   }

   /**
    * Converts the a DaysType to a form acceptable by the java Calendar object enumerations for the 
    * values mon, tue, etc.
    */
   public static int convertDayoJava(DaysType dayType)
      throws SchedulerException
   {
      int dayNumber;
      // Here 0 is Monday, but Calendar numbers days starting with SUNDAY = 1. So Sunday, 6 here,
      // becomes the smallest value.
      switch (dayType.getType())
      {
         case DaysType.MONDAY_TYPE :
            dayNumber = Calendar.MONDAY;
            break;
         case DaysType.TUESDAY_TYPE :
            dayNumber = Calendar.TUESDAY;
            break;
         case DaysType.WEDNESDAY_TYPE :
            dayNumber = Calendar.WEDNESDAY;
            break;
         case DaysType.THURSDAY_TYPE :
            dayNumber = Calendar.THURSDAY;
            break;
         case DaysType.FRIDAY_TYPE :
            dayNumber = Calendar.FRIDAY;
            break;
         case DaysType.SATURDAY_TYPE :
            dayNumber = Calendar.SATURDAY;
            break;
         case DaysType.SUNDAY_TYPE :
            dayNumber = Calendar.SUNDAY;
            break;

         default :
            //should not get here as validation would have caught this
            throw new SchedulerException(
               "Received a <recurs> with unknown value for @days in Schedule.getNextScheduleDefinitionTimestamp method");
      }
      return dayNumber;
   }
   
   /**
    * Converts the array of day names into a sorted list of integers
    * representing a day of week, without duplicates.
    * 
    * @return List: Sorted list of integers.
    * @throws SchedulerException
    */
   public static List convertDaysToSortedList(String[] days)
      throws SchedulerException
   {
      LinkedList daySet = new LinkedList();

      for (int i = 0, len = days.length; i < len; i++)
      {
         DaysType rdt = DaysType.valueOf(days[i]);
         int day = convertDayoJava(rdt);
         Integer dayInt = new Integer(day);

         // The list stays sorted, and repeated days are dropped silently. For example, Friday,
         // Monday, Friday gives [MONDAY (2), FRIDAY (6)], and Sunday would come first as 1.
         int ret = Collections.binarySearch(daySet, dayInt);
         // if this day is not already in the list
         if (ret < 0)
         {
            // Get the index to insert this day (the return value is
            // -insertion_index - 1)
            daySet.add(-ret - 1, dayInt);
         }
      }
      
      return daySet;
   }
   
   public static String [] mapDayList (String daysValue)
   {
      // Splits on single spaces only. "mon  tue" gives an empty middle element, and a leading
      // space gives an empty first element.
      return daysValue.split(" ");
   }
}
