/*
 * Wraps an InterruptedException as a ChainableException, keeping its message and cause and tagging
 * a fixed error code.
 */
package com.drabenix.server.database.concurrent.exceptions;

import com.drabenix.util.exception.ChainableException;

public class ChainableInterruptedException
  extends ChainableException
{
  public ChainableInterruptedException(InterruptedException e)
  {
    super(e.getMessage(), e);
    setCode("05701");
  }
}
