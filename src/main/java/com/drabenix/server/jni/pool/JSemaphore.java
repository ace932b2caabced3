package com.drabenix.server.jni.pool;

/**
 * Java based generic implementation of Semaphore.
 */
public final class JSemaphore
{
   /**
    * The resource count. When it is 0 the thread
    * tries to acquire this resource will wait till the some resource
    * become available...
    */
   private int m_count;

   /**
    * Constructs a semaphore with the given the value.
    * @param value  the initial resource count for the semaphore.
    */
   public JSemaphore( int value ) { init( value ); }

   /**
    * Constructs a semaphore by initializing it to zero.
    */
   public JSemaphore( ) { init( 0 ); }

   /**
    * Initializes the semaphore with the given initial value.
    * @param value  the initial resource count for the semaphore.
    */
   private final synchronized void init( int value ) { m_count = value; }

   /**
    * Implements the wait( or lock ) operation.
    */
   public final synchronized void semWait()
   {
      // for catching the interruption,
      // though it never occurs, but in order not
      // to miss any, we will keep remember...
      boolean interrupted = false;

      // get a resource...
      while ( m_count == 0 )
      {
         // The count is re-checked after each wake-up, since another waiter may consume the posted
         // resource first. semPost notifies before incrementing, but a woken thread cannot resume
         // until semPost leaves the monitor, so it sees the new count.
         try
         {
            // when all resourced are used
            // the threads will wait for a newly released
            // resource in here, up to here it was synchronized
            // since the method is synchronized, but here we wait to be
            // notified by some others and release the lock while waiting...
            // later on when notified (by semPost) and after count != 0,
            // we will acquire one resoruce...
            wait();
         }
         catch ( InterruptedException e )
         {
            // An interrupt does not stop waiting for a resource. It is restored on the thread
            // after one is taken.
            interrupted = true;
         }
      }

      // when we get a resoruce, we will decrement it...
      m_count--;

      // previously we have caught the interruption
      // now it is time to give the interruption status
      // to the thread...
      if ( interrupted ) Thread.currentThread().interrupt();
   }

   /**
    * Implements the post( or unlock ) operation.
    */
   public final synchronized void semPost()
   {
      // wake up one waiter for every released resource
      notify();
      // release a resource
      ++m_count;
   }

}
