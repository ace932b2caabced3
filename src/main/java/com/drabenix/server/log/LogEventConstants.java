/*
 * Holds fixed lowercase tag names for log events, so code building or reading those events can
 * share one spelling instead of repeating string literals.
 */
package com.drabenix.server.log;

/**
 * Defines constants used by Log events.
 */
public interface LogEventConstants
{
  public static final String FUNCTION_TAG = "function";
  public static final String STATEMENT_TAG = "statement";
  public static final String VARIABLES_TAG = "statement-variables";
  public static final String QUERY_OPTIONS_TAG = "statement-query-options";
  public static final String URI_TAG = "uri";
  public static final String REQUEST_ID_TAG = "request-id";
  public static final String SESSION_ID_TAG = "session-id";
  public static final String USER_NAME_TAG = "user-name";
  public static final String CCI_TAG = "cci";
  /**
   * The last three tags, auto-commit, auto-rollback and tx-isolation, name transaction settings.
   */
  public static final String AUTO_COMMIT_TAG = "auto-commit";
  public static final String AUTO_ROLLBACK_TAG = "auto-rollback";
  public static final String TX_ISOLATION_TAG = "tx-isolation";
}
