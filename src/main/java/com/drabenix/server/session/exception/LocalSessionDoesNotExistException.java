package com.drabenix.server.session.exception;

/**
 * Denotes a local session cannot be found by the mechanism that 
 * manages the existence of local session instances.
 *
 *
 */
public class LocalSessionDoesNotExistException
               extends LocalSessionException
{

/**
=============================================================
CONSTRUCTOR(S)
=============================================================
*/
   public LocalSessionDoesNotExistException()
   {
      super();
   }
   
   public LocalSessionDoesNotExistException( String message )
   {
      super( message );
   }
   
   public LocalSessionDoesNotExistException( String message, Exception rootCause )
   {
      // The root cause is passed to LocalSessionException, which chains it.
      super( message, rootCause );
   }

}
