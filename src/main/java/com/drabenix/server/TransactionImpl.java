/*
 * Handles client transaction requests for a user session: begin, commit, rollback,
 * transaction-parameter updates, and an XA request that only writes audit entries. Each public
 * handler logs receipt, reads the session from RequestStateManager, and checks the thread's
 * transaction state through the server's TLTransactionManager. A respWritten flag stops a second
 * response from being written after a failure, and the work unit is closed in a finally block.
 * Session state carries across calls: transactionParams stores the isolation level and auto-commit
 * flag that begin reads, and begin sets the transaction context to 2 that commit and rollback
 * check. Commit and rollback share concludeTransaction, which drives the UserTransaction looked up
 * from JNDI.
 */
package com.drabenix.server;

import com.drabenix.error.system.CommitFailedException;
import com.drabenix.error.system.GeneralException;
import com.drabenix.error.system.QueryFailedException;
import com.drabenix.error.system.RollbackFailedException;
import com.drabenix.error.system.XaFailedException;
import com.drabenix.error.transaction.InvalidTransactionConditionException;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.session.Session;
import com.drabenix.server.transaction.TLTransactionManager;
import com.drabenix.server.transaction.TLUserTransaction;
import com.drabenix.server.transaction.xaparticipant.XA2PCParticipantHandler;
import com.drabenix.server.workunit.Parameters;
import com.drabenix.server.workunit.WorkUnit;
import com.drabenix.util.Home;
import com.drabenix.util.UnsyncStringBuffer;

import javax.naming.NamingException;
import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;

/**
 * Implements the Transaction interface 
 */
class TransactionImpl extends AbstractLogHandler implements Transaction
{
    /**
     * @see Transaction
     */
    public void begin( final WorkUnit wUnit )
    {
        // Assume that a response will not be written until the method finishes successfully.
        boolean respWritten = false;
        // Any failure below, including the InvalidTransactionConditionException thrown
        // deliberately for an already running transaction, ends in the catch, which wraps it in a
        // QueryFailedException.
        try
        {
            auditReceivedLog( AUDIT_LOG, wUnit );
            
            // Process this method only if a transaction is not already in progress.
            final Session userSession = RequestStateManager.getUserSession();
            final int currentTransIsoLevel = userSession.getTransactionIsolationLevel();
            // A transaction already bound to this thread is rejected. The error response is
            // written here, so the catch sees respWritten and writes nothing more.
            if ( ((TLTransactionManager) Server.getInstance().getTransactionManager()).hasTransaction() )
            {
                final InvalidTransactionConditionException txE = new InvalidTransactionConditionException( 
                                                   "Transaction already began." );
                wUnit.getResponseDocument().
                    writeSessionExceptionResponse( txE.getCode(),txE.getMessage() );
                respWritten = true;
                throw txE;
            }
            
            // If the TransactionIsolationLevel is 0 (none), then 
            // beginTransaction does not need to make a JTS call to begin a 
            // transaction. Just set the transaction context.
            if ( currentTransIsoLevel != 0 )
            {
                if ( TX_DEBUG ) traceInfoLog( TRACE_LOG, wUnit, "ServerFacadeImpl::begin(): " + "Calling internal begin." );
                // Isolation level 0 skips starting a transaction. Otherwise hasTransaction was
                // just false, so begin() starts one when auto-commit is on or when no XA
                // participant transaction exists.
                begin();
            }
            
            //
            // set the txn context to CCI transaction (2)...
            //
            userSession.setTransactionContext( 2 );
            // The context is set to 2 even at isolation level 0, where no transaction was started.
            // A later commit or rollback then fails its active-transaction check.
            wUnit.getResponseDocument().writeBeginResponse();
            respWritten = true;
            auditSendLog( AUDIT_LOG, wUnit );
        }
        catch ( final Throwable t )
        {
            // Any failure reaches the client as a QueryFailedException carrying the request id,
            // unless a response was already written.
            final QueryFailedException qe = new QueryFailedException(t);
            qe.setArguments( wUnit.getRequestId() );
            auditErrorLog( AUDIT_LOG, wUnit );
            if (!respWritten) wUnit.getResponseDocument().writeSessionExceptionResponse(qe.getCode(), qe.getMessage());
        }
        finally
        {
            // Closing the work unit in finally runs on success and on failure alike.
            wUnit.close();
            traceInfoLog( TRACE_LOG, wUnit, "completed" );
        }
    }
    
    /**
     * @see Transaction
     */
    public void commit( final WorkUnit wUnit )
    {
        concludeTransaction(wUnit, true);
    }
    
    /**
     * @see Transaction
     */
    public void rollback( final WorkUnit wUnit )
    {
        concludeTransaction(wUnit, false);
    }
    
    /**
     * Only records the received and sent audit entries. It writes no response document and changes
     * no session or transaction state.
     */
    public void xa( final WorkUnit wUnit )
    {
        try
        {
            auditReceivedLog( AUDIT_LOG, wUnit );
            auditSendLog( AUDIT_LOG, wUnit );
        }
        catch ( final Throwable t )
        {
            new XaFailedException(t).setArguments( wUnit.getRequestId() );
            // On failure, only the error audit entry is recorded.
            auditErrorLog( AUDIT_LOG, wUnit );
        }
        finally
        {
            wUnit.close();
            traceInfoLog( TRACE_LOG, wUnit, "completed" );
        }
    }
    
    /**
     * @see Transaction
     */
    public void transactionParams( final WorkUnit wUnit )
    {
        // Assume that a response will not be written until the method finishes successfully.
        boolean respWritten = false;
        try
        {
            auditReceivedLog( AUDIT_LOG, wUnit );
           
            final Session userSession = RequestStateManager.getUserSession();
            final Parameters params = wUnit.getFunctionParameters();
            
            // Set the transaction params
            if ( TX_DEBUG ) traceInfoLog( TRACE_LOG, wUnit, "ServerFacadeImpl::transactionParams(): " + "Setting autoCommit to " + params.getAutoCommit() + "."  );
            // The three settings are applied one after another. If a later setter throws, the
            // earlier ones stay applied and the client gets a QueryFailedException.
            userSession.setAutoCommit( params.getAutoCommit() );
            userSession.setTransactionIsolationLevel( params.getTransactionIsolationLevel() );
            userSession.setAutoRollback( params.getAutoRollback() );
            wUnit.getResponseDocument().writeTxnParamsResponse();
            respWritten = true;
            auditSendLog( AUDIT_LOG, wUnit );
        }
        catch ( final Throwable t )
        {
            final QueryFailedException qe = new QueryFailedException(t);
            qe.setArguments( wUnit.getRequestId() );
            auditErrorLog( AUDIT_LOG, wUnit );
            if (!respWritten) wUnit.getResponseDocument().writeSessionExceptionResponse(qe.getCode(), qe.getMessage());
        }
        finally
        {
            wUnit.close();
            traceInfoLog( TRACE_LOG, wUnit, "completed" );
        }
    }
    
    /**
     * Commits or rolls back the current transaction.
     */
    private void concludeTransaction( final WorkUnit wUnit, final boolean commit )
    {
        // Assume that a response will not be written until the method finishes successfully.
        boolean respWritten = false;
        // Set once commit or rollback itself has returned, in both directions, so the inner
        // finally knows whether it must still reset the context.
        boolean commitSuccessful = false;
        try
        {
            auditReceivedLog( AUDIT_LOG, wUnit );
          
            final Session userSession = RequestStateManager.getUserSession();
            
            // Process this method only if a transaction is in progress.
            if ( !((TLTransactionManager) Server.getInstance().getTransactionManager()).hasTransaction() )
            {
                final UnsyncStringBuffer msg = new UnsyncStringBuffer();
                // Example: with commit false the message reads 'There is no active transaction to
                // roll back.'
                msg.append( "There is no active transaction to " ).
                    append( commit ? "commit." : "roll back." );
                final InvalidTransactionConditionException txE = new InvalidTransactionConditionException( msg.toString() );
                wUnit.getResponseDocument().
                    writeSessionExceptionResponse( txE.getCode(),txE.getMessage() );
                respWritten = true;
                throw txE;
            }

            // Process this method only if the TransactionContext is not 0 
            // and the TransactionIsolationLevel is not 0.
            final int txnContext = userSession.getTransactionContext();
            // The begin flag is cleared before the context checks below, so it is cleared even
            // when the request is then rejected.
            userSession.setBeginCalled(false);    
            // Example: isolation level 0 with context 0 gives the message
            // 'TransactionIsolationLevel = 0 , TransactionContext =  0'.
            if ( userSession.getTransactionIsolationLevel() == 0 || 
                 txnContext == 0 )
            {
                final UnsyncStringBuffer msg = new UnsyncStringBuffer();
                if ( userSession.getTransactionIsolationLevel() == 0 )
                {
                    msg.append( "TransactionIsolationLevel = " ).append( 0 );
                }
                if ( txnContext == 0 )
                {
                    if ( msg.length() > 0 )
                    {
                        msg.append( " , " );
                    }
                    msg.append( "TransactionContext =  " ).append( 0 );
                }
                
                final InvalidTransactionConditionException e = new InvalidTransactionConditionException( msg.toString() );
                msg.clear();
                // These rejections are added as work-unit status instead of a session exception
                // response. Setting respWritten keeps the catch from writing another response.
                wUnit.addStatus( e );
                respWritten = true;
                throw e;
            }
            
            // Process this method only if the TransactionContext is the CCI
            // transaction (2) or if wUnit.getFunctionParameters().getCCI() is false.
            final boolean spi = !wUnit.getFunctionParameters().getCCI();
            // Only a CCI request (getCCI true, so spi false) is checked against the context.
            // Context 1 with CCI gives 'CCI_TRANSACTION = 1 , SPI = false' and is rejected, while
            // a non-CCI request passes with any non-zero context.
            if ( txnContext != 2 && !spi )
            {
                final UnsyncStringBuffer msg = new UnsyncStringBuffer();
                msg.append( "CCI_TRANSACTION = " ).append( txnContext ).append( " , " ).append( "SPI = " ).append( spi );
                final InvalidTransactionConditionException e = new InvalidTransactionConditionException( msg.toString() );
                msg.clear();
                wUnit.addStatus( e );
                respWritten = true;
                throw e;
            }
            
            // Let's finish the transaction.
            try
            {
                if ( TX_DEBUG ) traceInfoLog( TRACE_LOG, wUnit, "ServerFacadeImpl::concludeTransaction(): " + ( commit ? "Committing" : "Rolling back" ) + " transaction." );
                if ( commit )
                {
                    // The context drops to 0 only after commit returns. The response is written
                    // after that, so a failure while writing it leaves the commit already done.
                    getCurrentUserTransaction().commit();
                    userSession.setTransactionContext( 0 );
                    commitSuccessful = true;
                    wUnit.getResponseDocument().writeCommitResponse();
                    respWritten = true;
                }
                else
                {
                    getCurrentUserTransaction().rollback();
                    userSession.setTransactionContext( 0 );
                    commitSuccessful = true;
                    wUnit.getResponseDocument().writeRollbackResponse();
                    respWritten = true;
                }
                if ( TX_DEBUG ) traceInfoLog( TRACE_LOG, wUnit, (commit ? "Committed":"Rolled back") + " transaction.");
            }
            finally
            {
                // If commit or rollback threw, the context is still reset to 0 before the
                // exception reaches the outer catch.
                if ( !commitSuccessful ) userSession.setTransactionContext( 0 );
            }
            auditSendLog( AUDIT_LOG, wUnit );
        }
        catch ( final Throwable t )
        {
            GeneralException ge = null;
            // The wrapper type follows the requested direction, not where the failure happened.
            // Even an early rejection during a commit request is reported as
            // CommitFailedException.
            if ( commit )
            {
                final CommitFailedException e = new CommitFailedException(t);
                e.setArguments( wUnit.getRequestId() );
                ge = e;
            }
            else
            {
                final RollbackFailedException e = new RollbackFailedException(t);
                e.setArguments( wUnit.getRequestId() );
                ge = e;
            }
            auditErrorLog( AUDIT_LOG, wUnit );
            if (!respWritten) wUnit.getResponseDocument().writeSessionExceptionResponse(ge.getCode(), ge.getMessage());
        }
        finally
        {
            wUnit.close();
            traceInfoLog( TRACE_LOG, wUnit, "completed" );
        }
  }
    
    /**
     * @return UserTransaction object
     * @throws NamingException if lookup failed
     */
    protected static TLUserTransaction getCurrentUserTransaction() throws NamingException
    {
        // Each call does a fresh JNDI lookup of the standard UserTransaction name. The cast
        // requires the bound object to be a TLUserTransaction.
        return (TLUserTransaction)Home.getInitialContext().lookup( "java:comp/UserTransaction" );
    }
    
    protected static void begin() throws NamingException, 
                                       NotSupportedException, 
                                       SystemException
    {
        final Session user_session = RequestStateManager.getUserSession();
        // noTransaction is true only when neither the transaction manager nor the XA 2PC
        // participant handler reports a transaction. With auto-commit on, begin is called even
        // when one exists.
        final boolean noTransaction = ! ( ((TLTransactionManager) Server.getInstance().getTransactionManager()).hasTransaction() || XA2PCParticipantHandler.getInstance().hasXAParticipantTransaction() );
        // Begin a transaction if AutoCommit is ON or no transaction is in progress.
        if ( user_session.isAutoCommit() || noTransaction ) getCurrentUserTransaction().begin();
    }
}
