package com.drabenix.server;

import com.drabenix.error.TLException;
import com.drabenix.error.system.InvalidConfigurationPropertyValueException;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.workunit.WorkUnit;
import com.drabenix.util.AuthenticationObject;
import com.drabenix.util.Home;
import com.drabenix.util.security.AuthenticationHandler;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.XQueryVersion;

/**************************************************************************
 * This class provides implementation for the ServerFacade interface.
 ***************************************************************************/
public final class ServerFacadeImpl implements ServerFacade, AuthenticationHandler
{
  /**
   * Query kind passed to EXECUTION.executeQuery to tell plain, prepared and callable queries
   * apart.
   */
  static final int            TRANSIENT_QUERY         = 0;
  static final int            PREPARED_QUERY          = 1;
  static final int            CALLABLE_QUERY          = 2;

  /**
   * Stays null if the JNDI lookup in the second static block fails; that failure is only printed.
   */
  static XQueryEngine         xqueryEngine = null;
  
  /**
   *  The JNDI property name for the default XQuery version.
   */
  private static final String XQUERY_VERSION_JNDI_NAME = "ServerConfiguration.Globals.XQuery.Version";
    
  /**
   *  The default XQuery version to compile the query with.
   */
  static XQueryVersion DEFAULT_XQUERY_VERSION;
  static long          DEFAULT_XQUERY_VERSION_MASK;

  /**
   *  The components implementing facets of this interface.
   */
  private static final Authentication AUTHENTICATION;
  /**
   * Shared by every instance and assigned once in the second static block.
   */
  private static final Execution      EXECUTION;
  private static final Transaction    TRANSACTION;

  /**
   *  Initialize the default XQuery version.
   */
  static
  {
    // Get the default XQuery version for compiling queries.
    String xqueryVersion = null;
    
    // Throwable is caught so that any lookup failure, including a missing JNDI binding, falls back
    // to the default instead of failing class initialization.
    try 
    {
      // Lookup the version name
      xqueryVersion = (String)Home.getInitialContext().lookup(XQUERY_VERSION_JNDI_NAME);
    }
    catch (Throwable e) 
    {
      // Lookup failed, use default
      xqueryVersion = null;
    }

    // Initialize the default version
    DEFAULT_XQUERY_VERSION = XQueryVersion.XQUERY_1_0_JAN2007;
    
    // If the name wasn't set in JNDI, no problem, keep using the default.
    if ((xqueryVersion != null) && (xqueryVersion.length() > 0))
    {
      // Update the default version
      XQueryVersion version = XQueryVersion.getVersion(xqueryVersion);
      
      // Was the version name valid?
      if (version == null)
      {
        // Notify invalid XQuery version
        InvalidConfigurationPropertyValueException e = new InvalidConfigurationPropertyValueException();
        // An unknown version name is only logged, listing the accepted names; the default version
        // stays in effect.
        e.setArguments(XQUERY_VERSION_JNDI_NAME, xqueryVersion, "Nov2003|Nov2005|Jan2007|1.0");
        
        // Log the message
        TraceLogMessage.error(e.toString(), e);
      }
      else
      {
        // Update the default version
        DEFAULT_XQUERY_VERSION = version;
      }
    }
    
    DEFAULT_XQUERY_VERSION_MASK = DEFAULT_XQUERY_VERSION.getStatementMask();
  } 

  /**
   * Static blocks run in textual order, so the default version is already set when these
   * components are built.
   */
  static
  {
    try
    {
      // The engine is bound under "service." followed by the fully qualified XQueryEngine class
      // name.
      xqueryEngine = ((XQueryEngine)Home.getInitialContext().lookup("service." +  XQueryEngine.class.getName()));
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
    
    // The components are built even when the engine lookup failed.
    AUTHENTICATION = new AuthenticationImpl();
    EXECUTION      = new ExecutionImpl();
    TRANSACTION    = new TransactionImpl();
  }

  /**************************************************************************
   * Logs on to the server.
   * 
   * @param workUnit Holds the request and response documents
   * @throws TLException
   ***************************************************************************/
  public void logon(WorkUnit workUnit)
    throws TLException
  {
    AUTHENTICATION.logon(workUnit);
  }

  /**************************************************************************
   * Logs out from the server.
   * 
   * @param workUnit Holds the request and response documents
   * @throws TLException
   ***************************************************************************/
  public void logoff(WorkUnit workUnit)
    throws TLException
  {
    AUTHENTICATION.logoff(workUnit);
  }

  /**************************************************************************
   * Executes a query.
   * 
   * @param workUnit Holds the request and response documents
   * @throws TLException
   ***************************************************************************/
  public void query(WorkUnit workUnit)
    throws TLException
  {
    // Plain, prepared and callable queries all go through executeQuery; only the kind constant
    // differs.
    EXECUTION.executeQuery(this, workUnit, TRANSIENT_QUERY);
  }
  
  /**************************************************************************
   * Executes a prepared query.
   * 
   * @param workUnit Holds the request and response documents
   * @throws TLException
   ***************************************************************************/
  public final void preparedQuery(WorkUnit workUnit)
    throws TLException
  {
    EXECUTION.executeQuery(this, workUnit, PREPARED_QUERY);
  }

  /**************************************************************************
   * Executes an callable query.
   * 
   * @param workUnit Holds the request and response documents
   * @throws TLException
   ***************************************************************************/
  public final void callableQuery(WorkUnit workUnit)
    throws TLException
  {
    EXECUTION.executeQuery(this, workUnit, CALLABLE_QUERY);
  }

  /**************************************************************************
   * Binds parameters to transaction operations such as commit and rollback
   * 
   * @param workUnit Holds the request and response documents
   ***************************************************************************/
  public void transactionParams(WorkUnit workUnit)
  {
    TRANSACTION.transactionParams(workUnit);
  }

  /**************************************************************************
   * Starts a transaction.
   * 
   * @param workUnit Holds the request and response documents
   ***************************************************************************/
  public void begin(WorkUnit workUnit)
  {
    TRANSACTION.begin(workUnit);
  }

  /**************************************************************************
   * Commits a transaction.
   * 
   * @param workUnit Holds the request and response documents
   ***************************************************************************/
  public void commit(WorkUnit workUnit)
  {
    TRANSACTION.commit(workUnit);
  }

  /**************************************************************************
   * Rollsback a transaction.
   * 
   * @param workUnit Holds the request and response documents
   ***************************************************************************/
  public void rollback(WorkUnit workUnit)
  {
    TRANSACTION.rollback(workUnit);
  }

  /**************************************************************************
   * Gets the server metadata.
   * 
   * @param workUnit Holds the request and response documents
   * @throws TLException
   ***************************************************************************/
  public void metaData(WorkUnit workUnit)
    throws TLException
  {
    EXECUTION.metaData(workUnit);
  }

  /**************************************************************************
   * Informs Server if client is participating in an XA (global) transaction.
   * Also informs the Server if the connection that is closing can be treated 
   * for pooling or has be destroyed.
   * 
   * @param workUnit Holds the request and response documents
   ***************************************************************************/
  public void xa(WorkUnit workUnit)
  {
    TRANSACTION.xa(workUnit);
  }

  /**************************************************************************
   * Executes a request.
   * 
   * @param workUnit Holds the request and response documents
   * @throws TLException
   ***************************************************************************/
  public void execute(WorkUnit workUnit)
    throws TLException
  {
    EXECUTION.execute(this, workUnit);
  }
  
  /**************************************************************************
   * Sets the configuration for the server.
   * 
   * @param workUnit Holds the request and response documents
   * @throws TLException
   ***************************************************************************/
  public void configuration(WorkUnit workUnit) 
    throws TLException
  {
    EXECUTION.configuration(workUnit);
  }

  /*-------------------------------------------------------------------
   * Interface com.drabenix.util.security.AuthenticationHandler
   *-----------------------------------------------------------------*/
  /**
   * Non-functional; always returns null.
   */
  public String acquireEISMetaData(Object info)
  {
    return null;
  }
  
  /**
   * Delegates authentication to the authentication component.
   */
  public AuthenticationObject authenticate(Object info)
    throws TLException
  {
    return AUTHENTICATION.authenticate(info);
  }
  
  /**
   * Fixed once class initialization has run; this class never changes it afterwards.
   */
  public static XQueryVersion getDefaultXQueryVersion()
  {
    return DEFAULT_XQUERY_VERSION;
  }
  
  public static long getDefaultXQueryVersionMask()
  {
    return DEFAULT_XQUERY_VERSION_MASK;
  }
}
