/*
 * Dispatches a client work unit to the operation its numeric function code selects, and runs
 * XQuery requests under the session's transaction rules. execute sets up logging and binds the
 * request's session through RequestStateManager. For codes 13, 24 and 26 it also adds a result-set
 * response document. An auto-commit session is refused any non-XA call except logoff while the
 * transaction manager holds a transaction. Otherwise execute calls the ServerFacade or the XA
 * participant handler, and its finally block releases the session and clears request state.
 * executeQuery finds or builds the statement, begins or commits an implicit transaction according
 * to the session's transaction context, marshals results into the response document, then commits
 * or rolls back and closes what it opened.
 */
package com.drabenix.server;

import com.drabenix.error.TLException;
import com.drabenix.error.server.BusySessionIdException;
import com.drabenix.error.server.LicenseExpiredException;
import com.drabenix.error.server.QueryCancelledByUserException;
import com.drabenix.error.server.QueryCancelledByUserOutsideTransactionException;
import com.drabenix.error.system.InvalidConfigurationException;
import com.drabenix.error.system.InvalidFunctionCallException;
import com.drabenix.error.system.InvalidSessionIdException;
import com.drabenix.error.system.MetadataFailedException;
import com.drabenix.error.system.QueryFailedException;
import com.drabenix.error.transaction.BeginExpectedException;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.license.LicenseManager;
import com.drabenix.server.log.WorkUnitLogContextImpl;
import com.drabenix.server.module.diagnostic.MarshallingMonitor;
import com.drabenix.server.session.QueryExecution;
import com.drabenix.server.session.Session;
import com.drabenix.server.session.SessionStateType;
import com.drabenix.server.transaction.TLTransactionManager;
import com.drabenix.server.transaction.exceptions.TLTransactionRuntimeException;
import com.drabenix.server.transaction.xaparticipant.XA2PCParticipantHandler;
import com.drabenix.server.workunit.Parameters;
import com.drabenix.server.workunit.WorkUnit;
import com.drabenix.server.workunit.WorkUnitQueryContext;
import com.drabenix.util.CancellationRequest;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.CharString;
import com.drabenix.util.exception.InvalidOperationException;
import com.drabenix.xml.io.OutputSequenceMarshaller;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.XQueryStatement;

import java.io.OutputStream;

import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 * This follows the template pattern, the actual functions for each of
 * the XQuery functions are filled in here using the general pattern
 * established in the prior classes.
 * 
 */
class ExecutionImpl extends TransactionImpl implements Execution {
    /**
       * Execute -- the execute function calls the proper methods
       * for each of the functions
       */
    public void execute(ServerFacade serverFacade, WorkUnit workUnit) throws TLException {
    	
    	// Declared outside the try so the finally block can release it; it stays null when
    	// beginWork fails, and the finally block then skips the release.
    	Session userSession = null;
        try {
            workUnit.setLogContext(new WorkUnitLogContextImpl(workUnit));
            
            // Codes below 50 go through the auto-commit check and then to the ServerFacade; codes
            // 50 to 58 go to the XA participant handler; any other code reaches the default
            // branch.
            int functionToExecute = workUnit.getFunction();
  		    
            // TODO: optimize this to only be done when there is no result
		    if (functionToExecute == 26 ||
		        functionToExecute == 24 ||
		        functionToExecute == 13) {
                // These are the codes dispatched below to callableQuery, preparedQuery and query.
                // The document is added before the session is bound, so it is already in place if
                // beginWork fails.
                addResultSetResponseDocument(workUnit);
            }

            try
            {
                // Binds the session to the current request; RequestStateManager.getUserSession(),
                // used by code 10 here and by executeQuery, depends on this having run first.
                userSession = RequestStateManager.beginWork(workUnit);

                /**
                 * Functions from 50 upwards are XA participant calls.
                 */
                if (functionToExecute < 50) {
                    // For an auto-commit session, an existing transaction makes every non-XA call
                    // fail with BusySessionIdException, except logoff (code 2), which still runs.
                    if (userSession.isAutoCommit()) {
                        /**
                         * Check whether a global transaction exists.
                         */
                        if (((TLTransactionManager)com.drabenix.server.Server.getInstance().getTransactionManager()).hasTransaction()) {
                            if (functionToExecute != 2)
                                throw new BusySessionIdException();
                        }
                    }
                }
            }
            catch(LicenseExpiredException e) {
                // An expired license is reported as a session exception response carrying its code
                // and message, then rethrown as it is.
                workUnit.getResponseDocument().writeSessionExceptionResponse(e.getCode(), e.getMessage());
                throw e;
            }
            catch (TLException x) {
                // Any other failure while binding the session becomes an InvalidSessionIdException
                // whose argument is the session id taken from the function parameters.
                InvalidSessionIdException isid = new InvalidSessionIdException(x);
                isid.setArguments(workUnit.getFunctionParameters().getSessionId().toString());
                throw isid;
            }
            
            // Runs once the session is bound and before any function is dispatched, for XA and
            // non-XA codes alike.
            XA2PCParticipantHandler.getInstance().setActiveXid();
            
            switch (functionToExecute) {
                case 4:
                    serverFacade.logon(workUnit);
                    break;
                case 13:
                    serverFacade.query(workUnit);
                    break;
                case 10:
                    // The flag is set before begin runs. executeQuery checks it on auto-rollback
                    // sessions and raises BeginExpectedException when it is unset.
                    RequestStateManager.getUserSession().setBeginCalled(true);
                    serverFacade.begin(workUnit);
                    break;
                case 11:
                    serverFacade.commit(workUnit);
                    break;
                case 12:
                    serverFacade.rollback(workUnit);
                    break;
                case 2:
                    serverFacade.logoff(workUnit);
                    break;
                case 24:
                    serverFacade.preparedQuery(workUnit);
                    break;
                case 26:
                    serverFacade.callableQuery(workUnit);
                    break;

                case 19:
                    serverFacade.xa(workUnit);
                    break;
                case 25:
                    serverFacade.transactionParams(workUnit);
                    break;
                case 50:
                    XA2PCParticipantHandler.getInstance().executeStart(workUnit);
                    break;
                case 51:
                    XA2PCParticipantHandler.getInstance().executeCommit(workUnit);
                    break;
                case 52:
                    XA2PCParticipantHandler.getInstance().executeRollback(workUnit);
                    break;
                case 53:
                    XA2PCParticipantHandler.getInstance().executeEnd(workUnit);
                    break;
                case 54:
                    XA2PCParticipantHandler.getInstance().executeRecover(workUnit);
                    break;
                case 55:
            	    XA2PCParticipantHandler.getInstance().executeGetTimeOut(workUnit);
                    break;
                case 56:
                	XA2PCParticipantHandler.getInstance().executeSetTimeOut(workUnit);
                    break;
                case 57:
                    XA2PCParticipantHandler.getInstance().executeForget(workUnit);
                    break;
                case 58:
                    XA2PCParticipantHandler.getInstance().executePrepare(workUnit);
                    break;
                default:
                    // An unknown code is not thrown to the caller. It is recorded as an
                    // InvalidFunctionCallException carrying the function name and code, audited as
                    // an error, and the work unit is closed.
                    InvalidFunctionCallException ifce = new InvalidFunctionCallException();
                    ifce.setArguments(workUnit.getFunctionName(), functionToExecute);
                    auditErrorLog(AUDIT_LOG, workUnit);
                    workUnit.addStatus(ifce);
                    workUnit.close();
                    break;
            }
        } catch (TLException e) {
            // A TLException from dispatch is added to the status with the second argument true,
            // and the caller receives an InvalidOperationException wrapping it.
            workUnit.addStatus(e, true);
            throw new InvalidOperationException("Unknown error occurred during configuration.",e);
        } catch (Exception e) {
            // Non-TLException failures are wrapped in an InvalidConfigurationException naming the
            // function, added to the status, then wrapped again in an InvalidOperationException.
            InvalidConfigurationException ce = new InvalidConfigurationException(e);
            ce.setArguments(workUnit.getFunctionName());
            workUnit.addStatus(ce);
            throw new InvalidOperationException("Unknown error occurred during configuration.",ce);
        } finally {
            // Clean up any session resource that
            // are related to this thread
            // or session.

            if (userSession != null) {
            	if (SessionStateType.ANONYMOUS_USER.equals(userSession.getSessionState())) {
            		// Sessions that never logged on are only flagged for termination here.
            		userSession.flagForTermination();
            	}

                // Runs for every session that was bound, whether the request succeeded or failed.
                userSession.release();
            }
            workUnit.close();
            // Runs last, after the session is released and the work unit closed, so later calls on
            // this thread no longer see this request's state.
            RequestStateManager.clearRequestState();
        }
    }
    
    /**
     * Executes the query carried by the work unit.
     *
     * @param serverFacade
     * @param workUnit
     * @param execMode 1 executes a prepared statement (created and cached when the statement id is unknown),
     *        2 executes a stored query, any other value executes a transient query.
    */
    public void executeQuery(ServerFacade serverFacade, WorkUnit workUnit, int execMode) throws TLException {
        WorkUnitQueryContext queryContext =  null;
        XQueryStatement queryBase = null;
        boolean queryExecuted = false;    //Set once the query has run; later errors are not added to the status.
        boolean isPreparedQueryCacheStorage = false;    //Preserve the execution plan for the query.
        Session userSession = RequestStateManager.getUserSession();
        Parameters functionParameters = workUnit.getFunctionParameters();
        CharString queryString = new CharString(functionParameters.getStatement());
        // Registered with the session before the begin check below, so the statement is registered
        // even when BeginExpectedException is raised.
        QueryExecution statementIdObj = new QueryExecution(queryString, workUnit.getRequestId());
        
        userSession.add(statementIdObj);
        
        try {
            auditReceivedLog(AUDIT_LOG, workUnit);

            // An auto-rollback session must have called begin (function code 10) first. Otherwise
            // BeginExpectedException is raised before any statement is built, and the end handlers
            // record it in the status.
            if (userSession.isAutoRollback()) {
            	if (!userSession.isBeginCalled()) {
            		throw new BeginExpectedException();
            	}
            }

            switch (execMode) {
                case 1: {
                    String statementIdStr = functionParameters.getStatementID();
                    
                    // A null or empty id skips the cache lookup, and an unknown id makes the
                    // lookup return null. Either way a new prepared query is created, and its
                    // unique id is written back into the parameters and recorded on the session.
                    if (statementIdStr != null && statementIdStr.length() != 0) {
                        CharArraySequence statementIdCS = new CharArraySequence(statementIdStr.toCharArray());
                        queryBase = ServerFacadeImpl.xqueryEngine.retrievePreparedQuery(statementIdCS);
                    }
                    if (queryBase == null) {
                        queryBase = ServerFacadeImpl.xqueryEngine.createPreparedQuery(queryString);
                        functionParameters.setStatementID(queryBase.getUniqueId().toString());
                        userSession.addPreparedStatementId(queryBase.getUniqueId());
                    }
                    // Marks the statement as cached, so the final cleanup does not close it and a
                    // later request can retrieve it by id.
                    isPreparedQueryCacheStorage = true;
                    break;
                }
                case 2:
                    // A stored query is looked up with the statement text itself as the key.
                    queryBase = ServerFacadeImpl.xqueryEngine.retrieveStoredQuery(queryString);
                    break;
                default:
                    queryBase = ServerFacadeImpl.xqueryEngine.createTransientQuery(queryString);
                    break;
            }

            queryContext = new WorkUnitQueryContext(workUnit);
            
            /**
             * Enable transaction support? 
             */
            if (userSession.getTransactionIsolationLevel() != 0)
            {
                // Isolation level 0 means no transaction handling at all. Otherwise the context
                // records the implicit transaction: 0 for none, 1 for one begun by a request
                // without the CCI flag, 2 for one begun by a request with it.
                int transactionContext = userSession.getTransactionContext();
                boolean isSPI = functionParameters.getCCI();

                /**
                 * In context 2 a non-CCI request commits the current transaction first;
                 * a new transaction context is started afterwards.
                 */
                if (transactionContext == 2)
                {
            		    // In context 2, a request without the CCI flag commits first. The local
            		    // context is reset in finally, so once the commit succeeds a new
            		    // transaction is begun below. A failed commit propagates instead. A CCI
            		    // request in context 2 skips the commit but still begins anew.
            		    try {
            			    if (!isSPI) {
            					if (TX_DEBUG) {
                                    traceInfoLog(TRACE_LOG,
            					                 workUnit,
	                                             "ServerFacadeImpl::executeQuery(): Committing due to SPI query.");
            					}
                                getCurrentUserTransaction().commit();
            			    }
            		    } finally {
            		    	/**
                    	     * Reset the transaction context.
                    	     */
            		    	transactionContext = 0;
                        }
                }

                if (transactionContext == 0)
                {
                    	// Auto-rollback sessions already began explicitly, so only the context is
                    	// recorded for them.
                    	if (!userSession.isAutoRollback()) {
                            if (TX_DEBUG) {
                                traceInfoLog(TRACE_LOG,
                                             workUnit,
                                             "ServerFacadeImpl::executeQuery(): Executing \"begin\".");
                            }
                            begin();
                        }
                        
                        // Example: an auto-commit session at context 0 sends a CCI query. begin()
                        // runs and the context becomes 2; after execution the auto-commit block
                        // commits or rolls back and resets it to 0. In context 1, no new begin
                        // happens.
                        userSession.setTransactionContext(isSPI ? 2 : 1);
                }
            } else {
                if (TX_DEBUG) {
                    traceInfoLog(TRACE_LOG,
                    		     workUnit,
                                 "ServerFacadeImpl::executeQuery(): Transactions not supported.");
                }
            }

            boolean txCompletionFlag = false;    //True to commit; false to rollback.

    	    OutputStream boyResponse;
    	    
      	    try {
            	
            	boyResponse = workUnit.getResponseDocument();
            	
            	//-- MarshallingMonitor --------------------
            	
                // activate the MarshallingMonitor
                // use this to get a copy of the non-compressed XML document.
                // The option is taken from the engine or from the query.
                //
                if (XQueryOptions.getBooleanOption(ServerFacadeImpl.xqueryEngine,
                		                           ServerOptions.JOURNAL_MARSHALED_CONTENT, 
                		                           false)
                    || XQueryOptions.getBooleanOption(queryContext,
                                                      ServerOptions.JOURNAL_MARSHALED_CONTENT,
                                                      false)) {
                	// The monitor is enabled by either the engine-wide option or the query's own
                	// option, and it replaces the response stream with one registered under the
                	// request id.
                	MarshallingMonitor unc = MarshallingMonitor.getInstance();
                	boyResponse = unc.begin(workUnit.getRequestId(), boyResponse);
                }
                // end MarshallingMonitor -----------------------------------------------------------------------------------------------

    	        /**
                 * Make a marshaller.
                 */
            	OutputSequenceMarshaller marshaller = new OutputSequenceMarshaller(boyResponse);
            	// The association lasts for the execution and is cleared at the end only on
            	// success.
            	workUnit.associate(marshaller);
              
      	        statementIdObj.start();
      	        // Statements can come from the engine's prepared and stored query caches, so the
      	        // isPrepared check and the prepare are done under one lock on the statement.
      	        synchronized(queryBase)
                {
              	    if (!queryBase.isPrepared()) {
                        /**
                         * Prepare the query.
                         */
                        queryBase.prepare(queryContext, ServerFacadeImpl.DEFAULT_XQUERY_VERSION_MASK);
                    }
                }
                
                // NO_RESULTS defaults to false; when true the marshaller discards results.
                if (XQueryOptions.getBooleanOption(queryContext, ServerOptions.NO_RESULTS, false))
                {
                     /**
                      * Not returning results.
                      */
                     marshaller.ignoreResults();
                }
              
                // HALT_ON_CLOSE defaults to true; only an explicit false makes the marshaller
                // recover from I/O errors on the output.
                if (!XQueryOptions.getBooleanOption(queryContext, ServerOptions.HALT_ON_CLOSE, true))
                {
                    /**
                     * Do not halt on closed stream.
                     */
                    marshaller.recoverOnIOException();
                }
              
                // The Integer.MAX_VALUE default means no limit is set. Any smaller value, for
                // example 100, is passed on as setFlushLimit(100).
                int flushThreshold = XQueryOptions.getIntOption(queryContext, ServerOptions.FLUSH_RESULT, Integer.MAX_VALUE);
                if (flushThreshold < Integer.MAX_VALUE)
                {
                    marshaller.setFlushLimit(flushThreshold);
                }

                /**
                 * Execute the query. 
                 */
                statementIdObj.start();
                // The returned flag drives the completion below: true commits and false rolls
                // back.
                txCompletionFlag = queryBase.execute(queryContext, marshaller, ServerFacadeImpl.DEFAULT_XQUERY_VERSION_MASK);
                
                // Clear the association between the work unit and the marshaller now that the execution has finished
                workUnit.associate(null);
                queryExecuted = true;

            } catch (CancellationRequest.AbortException e) {
                // After a cancellation, auto-commit and auto-rollback sessions roll back and clear
                // the begin flag, so an auto-rollback session must call begin again. The
                // cancellation request is then notified.
                if (userSession.isAutoCommit() || userSession.isAutoRollback()) {
                    getCurrentUserTransaction().rollback();
                    userSession.setBeginCalled(false);
                }
                txCompletionFlag = false;

                /**
                 * Complete the request.
                 */
                e.getCancellationRequest().doNotifyCancelled();
              
                /**
               	 * If there is any transaction context regardless of how
               	 * the query was initiated, throw the transaction exception.
                 */
                if ((userSession.getTransactionIsolationLevel() != 0) &&
                	(userSession.getTransactionContext() != 0)) {
                	// Isolation level and context both non-zero means a transaction is still
                	// recorded for the session. Otherwise the outside-transaction variant is
                	// thrown.
                	throw new QueryCancelledByUserException();
                } else {
                	throw new QueryCancelledByUserOutsideTransactionException();
                }
            } catch (Throwable e) {
            	/**
            	 * If this is auto-commit, we just roll it back, since the user is not in control of the roll back, 
            	 * otherwise, we only mark it as rollback only and leave the decision to the client.
            	 */
                if (userSession.isAutoCommit() || userSession.isAutoRollback()) {
                    // Auto sessions roll back at once. Reaching the else branch means neither auto
                    // mode is set, so only license type 2 marks the transaction rollback-only;
                    // other license types leave it untouched.
                    getCurrentUserTransaction().rollback();
                    userSession.setBeginCalled(false);
                } else if (!userSession.isAutoRollback() && LicenseManager.getInstance().getLicenseType() == 2)  {
                	// Not going to actually rollback the transaction here.  Just mark for rollback.
                	getCurrentUserTransaction().setRollbackOnly();
                }
                // Rethrown to the handlers at the end, which audit the failure and record it in
                // the status.
                throw e;
            } finally {
                // Ends the execution record on success, cancellation or failure alike.
                statementIdObj.end();
            }

            if (userSession.getTransactionIsolationLevel() != 0)
            {
                /**
                 * Commit or rollback the auto-transaction? 
                 */
                if (userSession.isAutoCommit() &&
            	    (userSession.getTransactionContext() == 2))
                {
                    // Only auto-commit sessions in context 2 complete the transaction here. The
                    // context is reset to 0 in finally, even when the commit or rollback throws,
                    // so the next request begins anew.
                    try {
                	    if (TX_DEBUG) {
       	                    traceInfoLog(TRACE_LOG,
                                        	 workUnit,
            		                         "ServerFacadeImpl::executeQuery(): Executing \""
            		                         + (txCompletionFlag ? "commit" : "rollback") + "\".");
                	    }
                        if (txCompletionFlag) {
                        	// Will commit and rollback in the case of exception...
                        	try {
                                getCurrentUserTransaction().commit();
                        	} catch (Exception commitException) {
                            	// A failed commit is followed by a rollback. Only a
                            	// TLTransactionRuntimeException from that rollback surfaces,
                            	// unwrapped; clearing queryExecuted makes the handler below add it
                            	// to the status. Otherwise the commit exception surfaces, also
                            	// added to the status; other rollback failures go no further.
                            	try {
                            		getCurrentUserTransaction().rollback();
                            	} catch (RuntimeException rollbackException) {
        	                        if (rollbackException instanceof TLTransactionRuntimeException) {
                                        queryExecuted = false;
                                        throw ((TLTransactionRuntimeException)rollbackException).getException();
                                    }
                            	}
                            	queryExecuted = false;
                            	throw commitException;
                        	}
                        } else {
                            getCurrentUserTransaction().rollback();
                        }
                    } finally {
                        userSession.setTransactionContext(0);
                    }
                }
                // An auto-rollback session in context 2 rolls back when execution returns false.
                // Its context is left unchanged here.
                if (!txCompletionFlag) {
                	if (userSession.isAutoRollback()) {
	                	if (userSession.getTransactionContext() == 2) {
	                	    if (TX_DEBUG) {
	                        traceInfoLog(TRACE_LOG,
	             		                 workUnit,
	                                     "ServerFacadeImpl::executeQuery(): Executing \"" + "rollback" + "\".");
	                	    }
	                	    getCurrentUserTransaction().rollback();
	                    	// Reset so that the next request has to call begin again.
	                    	userSession.setBeginCalled(false);
	                	}
                	}
                }
            } 

            // The send audit entry is written only when execution and completion finish without an
            // exception.
            auditSendLog(AUDIT_LOG, workUnit);
        } catch (TLException e) { 
              // Every TLException is audited, but it reaches the status only if it arose before
              // the query ran or was surfaced by a failed commit.
              auditErrorLog(AUDIT_LOG, workUnit);
              if (!queryExecuted) {
                  workUnit.addStatus(e, true);
              }
        } catch (Throwable e) {    // XQuery error
            // Any other failure becomes a QueryFailedException carrying the request id and is
            // always added to the status, whether or not the query ran.
            QueryFailedException qf = new QueryFailedException(e);
            qf.setArguments(workUnit.getRequestId());
            auditErrorLog(AUDIT_LOG, workUnit);
            workUnit.addStatus(qf, true);
        } finally {
        	// An auto-commit request must leave no transaction behind. A transaction other than
        	// NO_TRANSACTION, or a status other than STATUS_NO_TRANSACTION, is rolled back and
        	// reported with a runtime exception.
        	if (userSession.isAutoCommit()) {   
        	    RuntimeException excep = null;
        	    
        	    try {
        	        /**
        	         * Any auto-commits must check the transaction to ensure
        	         * that it is not active. 
        	         */
                    Transaction gTX = com.drabenix.server.Server.getInstance().getTransactionManager().getTransaction();
                    
                    synchronized(gTX) {
                        if ((gTX != TLTransactionManager.NO_TRANSACTION) ||
                            (gTX.getStatus() != Status.STATUS_NO_TRANSACTION)) {
    	                    excep =
    	                        new RuntimeException("Error: Auto-commit transaction has not been completed by server. " +
    	        				                     "XID: " + gTX.toString() + ", " + 
    	        				                     "status: " + gTX.getStatus() + ". " +
    	        				                     "Rolling back.");
    	                    
                            // The exception is built before the rollback and thrown from finally,
                            // so it is thrown whether or not the rollback succeeds. The manager
                            // also unbinds the transaction from the session.
                            com.drabenix.server.Server.getInstance().getTransactionManager().rollback();
                        }
                    }
        	    } catch (SystemException systemException) {
                    // A SystemException from reading the status or from the rollback is only
                    // audited. If the runtime exception was already built, it is still thrown by
                    // the finally below.
                    auditErrorLog(AUDIT_LOG, workUnit);
        	    } finally {
        	        if (excep != null) {
        	        	throw excep;
        	        }
        	    }
        	}  
        	try
        	{
        	    /**
        	     * Collect garbage.
        	     */
        	    if (userSession != null) {
        		    // Releases the session's hold taken for this request.
        		    userSession.release();
        	    }
        	}
        	finally 
        	{
        		// Prepared statements stay open for reuse by later requests; transient and stored
        		// statements are closed here.
        		if (queryBase != null && isPreparedQueryCacheStorage==false) {
        			queryBase.close();
        		}
    
        		if (queryContext != null)
        		    queryContext.close();
        		
        		workUnit.close();
        	}
        	
        	// The completion trace is written after every resource is closed.
        	traceInfoLog(TRACE_LOG, workUnit, "completed");
        }
    }
    
    /**
     * Writes the received and send audit entries. A failure in either is written to the error
     * audit log, and the work unit is closed and the completion traced whatever the outcome.
     */
    public void metaData(WorkUnit workUnit) throws TLException {
        try {
            auditReceivedLog(AUDIT_LOG, workUnit);
            auditSendLog(AUDIT_LOG, workUnit);
        } catch (Throwable e) { 
            MetadataFailedException mf = new MetadataFailedException(e);
            mf.setArguments(workUnit.getRequestId());
            auditErrorLog(AUDIT_LOG, workUnit);
        } finally {
            workUnit.close();
            traceInfoLog(TRACE_LOG, workUnit, "completed");
        }
    }
    
    public void configuration(WorkUnit workUnit) throws TLException {
        try {
        // Always fails: a TLException with a null cause is caught at once, an
        // InvalidConfigurationException naming the function is added to the status, and the
        // original TLException is rethrown to the caller.
        throw new TLException ( (Throwable) null);
        } catch (TLException e) {
        InvalidConfigurationException ce = new InvalidConfigurationException(e);
        ce.setArguments(workUnit.getFunctionName());
        workUnit.addStatus(ce);
        throw e;
        } catch (Exception e) {
        InvalidConfigurationException ce = new InvalidConfigurationException(e);
        ce.setArguments(workUnit.getFunctionName());
        throw ce;
        } finally {
        traceInfoLog(TRACE_LOG, workUnit, "completed");
        }
    }
}
