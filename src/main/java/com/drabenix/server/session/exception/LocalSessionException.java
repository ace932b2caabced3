/*
 * Base exception for local-session failures. The shorter constructors chain to the two-argument
 * one, so every instance hands ChainableException a message and a root cause, either possibly
 * null.
 */
package com.drabenix.server.session.exception;

import com.drabenix.util.exception.ChainableException;

/**
 * Convenience base class for all local session instance related exception
 * cases.
 *
 *
 */
public class LocalSessionException
               extends ChainableException
{

/**
=============================================================
CONSTRUCTOR(S)
=============================================================
*/
   public LocalSessionException()
   {
      // Chains with a null message and a null cause.
      this( null );
   }
   
   public LocalSessionException( String message )
   {
      this( message, null );
   }
   
   public LocalSessionException( String message, Exception rootCause )
   {
      super( message, rootCause );
   }
   
}
