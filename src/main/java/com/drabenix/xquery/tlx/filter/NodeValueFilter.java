package com.drabenix.xquery.tlx.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

/**
 * Converts value of the Node to the required type
 */
public interface NodeValueFilter
{
  /**
   * Convert value to the required one.
   * Example: for implementation of the FieldConsistencyFilter parameter/value is an
   * array of char from the document. For the implementation of the TypeConsistency
   * parameter/value is an array of character that represent type code and value.
   * @param value - parameter
   * @return - value
   * @throws TLException
   */
  CharArrayReference convert(CharArrayReference value) throws TLException;
}
