/*
 * Exception type for custom function failures, built on ChainableException; each constructor hands
 * the superclass either the message alone or nothing.
 */
package com.drabenix.server.datasources;

import com.drabenix.util.exception.ChainableException;

public class CustomFunctionException extends ChainableException {
  public CustomFunctionException(String message, Exception cause) {
    super(message);
  }

  public CustomFunctionException(String message, ChainableException cause) {
    super(message);
  }

  public CustomFunctionException(String message) {
    super(message);
  }

  public CustomFunctionException() {
    super();
  }
}
