/*
 * Declares the request operations a server implementation must offer. Each takes a single WorkUnit
 * that carries the request and response documents, and all but one may throw TLException.
 */
package com.drabenix.server;

import com.drabenix.error.TLException;
import com.drabenix.server.workunit.WorkUnit;

/**************************************************************************
 * The main facade interface for Tiger. All other major entry points are 
 * derived from this interface.
 ***************************************************************************/
public interface ServerFacade
{
  public void logon(WorkUnit workUnit)                    throws TLException;
  public void logoff(WorkUnit workUnit)                   throws TLException;
  public void query(WorkUnit workUnit)                    throws TLException;
  public void begin(WorkUnit workUnit)                    throws TLException;
  public void commit(WorkUnit workUnit)                   throws TLException;
  public void rollback(WorkUnit workUnit)                 throws TLException;
  public void metaData(WorkUnit workUnit)                 throws TLException;
  public void xa(WorkUnit workUnit)                       throws TLException;
  public void configuration(WorkUnit workUnit)            throws TLException;
  /**
   * The load-test implementation in this package uses execute to route a work unit to the other
   * operations by its function code.
   */
  public void execute(WorkUnit workUnit)                  throws TLException;
  public void preparedQuery(WorkUnit workUnit)            throws TLException;
  /**
   * Unlike the other operations, transactionParams declares no checked exception, so
   * implementations cannot throw TLException from it and callers need not catch one.
   */
  public void transactionParams(WorkUnit workUnit)        		   ;
  public void callableQuery(WorkUnit workUnit)            throws TLException;
}
