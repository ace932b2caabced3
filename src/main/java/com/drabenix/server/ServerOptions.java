/*
 * Registers the server's statement options with XQueryOptions once, when the class is first
 * loaded, and keeps the returned QNames as constants for lookups. The private constructor keeps
 * the class a constant holder.
 */
package com.drabenix.server;

import com.drabenix.util.xml.QName;
import com.drabenix.xquery.XQueryOptions;

/********************************************************************************
 * Centralized Administration of Server Statement Options.
 ********************************************************************************
 *  including the default "no results" option and the tig namespace and it's 
 *  journal-marshaled-content option.
 ********************************************************************************/
public final class ServerOptions 
{
  public static final QName NO_RESULTS   = XQueryOptions.addBooleanOption("http://www.rainingdata.com/TigerLogic/namespaces", "no-result");
  /**
   * These two options are registered with a null namespace, unlike NO_RESULTS and
   * JOURNAL_MARSHALED_CONTENT; FLUSH_RESULT takes a positive integer rather than a boolean.
   */
  public static final QName HALT_ON_CLOSE = XQueryOptions.addBooleanOption(null, "halt-on-close");
  public static final QName FLUSH_RESULT  = XQueryOptions.addPositiveIntegerOption(null, "flush-result");
  
  public static final QName JOURNAL_MARSHALED_CONTENT = XQueryOptions.addBooleanOption(
      "http://www.rainingdata.com/TigerLogic/namespaces/tig", "journal-marshaled-content");

  
  private ServerOptions() {}
}
