package com.drabenix.server.dsa.tlx.jni;

import com.drabenix.server.dsa.tlx.TLXConstants;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

/**
 * Debugging aid class. This class is used to capture info related to the the
 * field operations on a collection. This offers a quick visibility into the
 * read/write operations that might be happening on a collection.
 * System property tlxfield.debug has to be set for this debug message
 * to be logged.
 * System property tlxfield.onfile has to be set to log field info to a file.
 * This is useful in the field operations that are run through a test case.
 * 
 */
public final class FieldInfoLogger
{
   /**
    * Runs only once, from the THIS_INSTANCE initializer. ON_FILE can be true only when DEBUG is
    * also true.
    */
   private FieldInfoLogger()
   {
      DEBUG = (System.getProperties().containsKey(DEBUG_FLAG));
      ON_FILE = DEBUG ? (System.getProperties().containsKey (LOG_TO_FILE)) : false;
      // The flags must be set before init, because init opens the file only when both are true.
      init();
   }

   /**
    * @return Returns the instance of this class.
    */
   public static FieldInfoLogger getInstance()
   {
      return THIS_INSTANCE;
   }
   
   /**
    * Logs a single field read or write operation when debugging is enabled.
    */
   public void log (String collectionName, int fieldNumber, int offset, int bytes, boolean readOperation)
   {
      if (DEBUG)
      {
         // Reads start at column zero and writes are tab-indented, so interleaved operations stay
         // readable.
         StringBuffer log = new StringBuffer (readOperation ? "**READ [" : "\t__WRITE ["); 
         log.append (collectionName).append ("] ")
         .append ("FIELD # ").append (fieldNumber).append (" AT OFFSET = ").append (offset)
         .append (" BYTES REQUESTED = ").append (bytes);
         
         if (ON_FILE)
         {
            try
            {
               // Output goes through a writer that is not flushed here; lines reach the file only
               // on close or when the buffer fills.
               m_writeToFile.write (log.append ("\n").toString());               
            }
            catch (Exception e)
            {
               e.printStackTrace();
               // The first write failure turns off all further logging for the rest of the
               // process.
               DEBUG = false;
            }
         }
         else
         {
            System.out.println (log.toString());
         }
      }
   }

   /**
    * Flushes the log file, if logging to a file is enabled.
    */
   public void close()
   {
      if (DEBUG && ON_FILE)
      {
         try
         {
            m_writeToFile.flush();
         }
         catch (Exception e)
         {
            //ok ignore. who cares here?
         }
      }
   }

   /**
    * Opens the log file when logging to a file is enabled.
    */
   private void init()
   {
      //log file location depends on the platform
      String timeInMillis = String.valueOf (new Date().getTime());
      // The name carries the current time in milliseconds, so each process start writes a new
      // file.
      String fileName = new StringBuffer (TLXConstants.IS_WINDOWS ? "c:/temp/" : "/tmp/")
         .append ("fieldLog_").append (timeInMillis).append (".txt").toString();
      if (DEBUG && ON_FILE)
      {
         try
         {
            // The OutputStreamWriter uses the platform default charset.
            m_writeToFile =  new OutputStreamWriter(new FileOutputStream (fileName));
            System.out.println ("Field Info will be logged in to the file: " + fileName);
         }
         catch (Exception fnfe)
         {
             fnfe.printStackTrace();
             // If the file cannot be opened, debugging is disabled entirely rather than falling
             // back to System.out.
             DEBUG = false;
         }
      }
   }
   
   /**
    * Used to log debug message.
    */
   private Writer m_writeToFile;
  
   /**
    * The debug flag name.
    */
   private static final String DEBUG_FLAG = "tlxfield.debug";
   
   /**
    * The system property that enables logging to a file.
    */
   private static final String LOG_TO_FILE = "tlxfield.onfile";   
   
   /**
    * Instructs if debugging is enabled.
    */
   private static boolean DEBUG;
   
   /**
    * This flag will be used to determine if logging should be on a log file.
    */
   private static boolean ON_FILE;
   
   /**
    * The sole instance of this class.
    */
   private static final FieldInfoLogger THIS_INSTANCE = new FieldInfoLogger();
}
