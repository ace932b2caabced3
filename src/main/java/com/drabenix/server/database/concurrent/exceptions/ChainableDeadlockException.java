/*
 * ChainableException subtype that marks deadlock failures; callers can build it with a message,
 * with a message plus a related exception, or with nothing.
 */
package com.drabenix.server.database.concurrent.exceptions;

import com.drabenix.util.exception.ChainableException;

public class ChainableDeadlockException
  extends ChainableException
{
  public ChainableDeadlockException(String message, Exception e)
  {
    super(message);
  }
  
  public ChainableDeadlockException(String message, ChainableException e)
  {
    super(message);
  }
  
  public ChainableDeadlockException(String message)
  {
    super(message);
  }
  
  public ChainableDeadlockException()
  {
    super();
  }
}
