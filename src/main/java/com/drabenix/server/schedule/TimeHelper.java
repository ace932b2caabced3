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
          case 0:
             javaTimeType = Calendar.SECOND;
             break;
          case 1:
             javaTimeType = Calendar.MINUTE;
             break;
          case 2:
             javaTimeType = Calendar.HOUR_OF_DAY;
             break;
          case 3:
             javaTimeType = Calendar.DAY_OF_MONTH;
             break;
          case 4:
             javaTimeType = Calendar.WEEK_OF_YEAR;
             break;
          case 5:
             javaTimeType = Calendar.MONTH;
             break;
          case 6:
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
         case 0 :
            dayNumber = Calendar.MONDAY;
            break;
         case 1 :
            dayNumber = Calendar.TUESDAY;
            break;
         case 2 :
            dayNumber = Calendar.WEDNESDAY;
            break;
         case 3 :
            dayNumber = Calendar.THURSDAY;
            break;
         case 4 :
            dayNumber = Calendar.FRIDAY;
            break;
         case 5 :
            dayNumber = Calendar.SATURDAY;
            break;
         case 6 :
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
