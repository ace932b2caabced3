package com.drabenix.server.xquery.extension;

import com.drabenix.error.TLException;
import com.drabenix.error.server.ServerShuttingDownException;
import com.drabenix.server.Server;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.transaction.TLTransactionManager;
import com.drabenix.server.transaction.exceptions.TLTransactionRuntimeException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.log.ErrorPriority;
import com.drabenix.util.log.Priority;
import com.drabenix.xml.io.DelegatingOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.module.custom.RedirectOutputSequence;

import javax.transaction.SystemException;

/**
 * XQueryTransaction
 * 
 * Controls the transaction for a TIG:transaction Extension.
 * The XQueryTransaction instance will be inserted just before the expression
 * that implements the TIG:transaction expression and at the end of the
 * expression after the XQuery result is generated.
 */
public class XQueryTransaction extends DelegatingOutputSequence implements RedirectOutputSequence
{
	/**
	 * Set by an ERROR or FATAL notify and reset by every target call. It chooses rollback over
	 * commit.
	 */
	private boolean m_isInError;
	/**
	 * True when a transaction already existed at target, i.e. this one is nested. setComplete then
	 * leaves the transaction alone and end() concludes it.
	 */
	private boolean m_isInTransaction;

	private int m_granularity;
	/**
	 * Counts target calls since the last commit or rollback. The transaction finishes when this
	 * count reaches m_granularity, or at end() for a last batch that did not reach it.
	 */
	private int m_executed;

	// The enum of the TIG:transaction options
	private static final int TRANSACTION_GRANULARITY_ID = 0;

    /**
     * Decodes the string from encodeOperands: an id char followed by the high and low 16 bits. An
     * empty string keeps granularity 1. Example: 70000 arrives as chars 1 and 4464, and (1 << 16)
     * | 4464 = 70000.
     */
    public XQueryTransaction(String options)
    {
        super(null);
        
        m_granularity = 1;
        
        int length = options.length();
        
        if (length > 0)
        {
            for (int operand = 0; operand < length;)
            {
                switch (options.charAt(operand))
                {
                    case TRANSACTION_GRANULARITY_ID :
                    {
                        // A granularity operand needs two more chars after its id.
                        assert (operand + 1) + 1 <= length;
                        
                        m_granularity = options.charAt(++operand) << 16;
                        
                        m_granularity = m_granularity | (options.charAt(++operand) & 65535);
                        
                        break;
                    }
                    default :
                    {
                        assert false : "Bug - improperly encoded operand.";
                        
                        break;
                    }
                }
                
                // Moves past the last char the operand consumed.
                ++operand;
            }
        }
    }

    /**
     * @see com.drabenix.xml.io.DelegatingOutputSequence#target(com.drabenix.xml.io.OutputSequence)
     *
     * Starts a new transaction if the transaction manager has no
     * current transaction.
     *
     * If there is already a transaction in place, mark this transaction to 
     * be a nested transaction and don't commit the transaction at
     * the end of the execution.
     */
    public void target(OutputSequence output, int transactionId) throws TLException
    {
		// The output is attached first, then the transaction is begun only if none exists. A
		// nested run resets the counter, so it does not count toward the granularity.
		target(output);

		TLTransactionManager transactionManager = TLTransactionManager.getInstance();

		m_executed++;

		try
		{
			// A later run of the same batch keeps the transaction begun by the first run.
			if (m_executed == 1)
			{
				m_isInTransaction =
					(transactionManager.getTransaction() != TLTransactionManager.NO_TRANSACTION);

				if (!m_isInTransaction)
				{
					transactionManager.begin();
				}
				else
				{
					m_executed = 0;
				}
			}
		}
		catch(SystemException e)
		{
			// A SystemException during server shutdown is reported as ServerShuttingDownException.
			if (Server.getInstance().isShuttingDown())
			{
				// This was caused by the server shutting down.
				throw new ServerShuttingDownException();
			}
			throw new TLException(e);
		}
		catch (Throwable t)
		{
			// Some other error occurred while trying to get/start the transaction.
			throw new TLException(t);
		}

		m_isInError = false;
	}

    /**
     * @see com.drabenix.xml.io.DelegatingOutputSequence#notify(com.drabenix.util.log.Priority, 
     *          com.drabenix.error.TLException)
     * 
     * Set the m_isInError flag in order to rollback instead of 
     * doing a commit on the transaction 
     */
    public void notify(Priority p, TLException exception) throws TLException
    {
        // The flag is set in finally, so an ERROR or FATAL still forces rollback even if the
        // delegate throws. Lower priorities leave it unchanged.
        try
        {
            super.notify(p, exception);
        }
        finally
        {
            if (ErrorPriority.ERROR.equals(p) ||
                ErrorPriority.FATAL.equals(p))
            {
                m_isInError = true;
            }
        }
    }

 
    /**
     * @see com.drabenix.xml.io.DelegatingOutputSequence#setComplete()
     */
    public void setComplete() throws TLException
    {
        // The delegate completes first. The transaction is finished in finally even if the
        // delegate throws, and only when it is not nested and the granularity count is reached.
        // With granularity 3, the third completion commits.
        TLException forRethrow = null;
        
        try
        {
            super.setComplete();
        }
        finally
        {
            // Only complete transaction if it wasn't a nested transaction.
            if ((!m_isInTransaction) && (m_executed == m_granularity))
            {
                forRethrow = completeBatch();
            }
        }
        
        // The held failure is thrown only after m_isInTransaction has been cleared.
        if (forRethrow != null)
        {
            throw forRethrow;
        }
    }

    /**
     * Commits the transaction this object began, or rolls it back after an error. A failure is
     * returned to be thrown after cleanup, except a TLTransactionRuntimeException of the rollback,
     * which is unwrapped and thrown at once.
     */
    private TLException completeBatch() throws TLException
    {
        TLException forRethrow = null;

        // The counter is reset before commit, so a failed commit still starts a fresh
        // batch.
        m_executed = 0;
        
        try
        {
            if (!m_isInError)
            {
                TLTransactionManager.getInstance().commit();
            }
            else
            {
                TLTransactionManager.getInstance().rollback();
            }
        }
        catch(Throwable t)
        {
            // Attempt to rollback if it was marked for rollback due to an error.
            try
            {
                // After a failed commit or rollback, one rollback is retried. A
                // TLTransactionRuntimeException is unwrapped and thrown at once; other
                // failures are held and thrown after cleanup.
                TLTransactionManager.getInstance().rollback();
                if (!m_isInError)
                {
                    forRethrow = new TLException(t);
                }
            }
            catch(TLTransactionRuntimeException t2)
            {
                throw t2.getException();
            }
            catch(Throwable t2)
            {
                forRethrow = new TLException(t2);
            }
        }
        finally
        {
            m_isInTransaction = false;
        }
        return forRethrow;
    }

    /**
     * @see com.drabenix.xquery.module.custom.RedirectOutputSequence#end()
     */
    public void end()
    {
        // A nested transaction is concluded here. So is a batch begun here that had not reached
        // the granularity when the execution ended; setComplete finished the full ones. Failures
        // are logged, as in concludeTransaction.
        if (m_isInTransaction)
        {
            concludeTransaction();
        }
        else if (m_executed > 0)
        {
            try
            {
                TLException failure = completeBatch();
                if (failure != null)
                {
                    TraceLogMessage.error("Failed to commit/rollback transaction.", failure);
                }
            }
            catch (TLException e)
            {
                TraceLogMessage.error("Failed to rollback transaction on error.", e);
            }
        }
        
        return;
    }
    
    /**
     * The default granularity yields NULL_REFERENCE, which the constructor reads as no options.
     * Any other value gives 3 chars: the id, the high half and the low half.
     */
    public static CharArrayReference encodeOperands(int granularity)
    {
        CharArrayReference operands = CharArrayReference.NULL_REFERENCE;
        
        if (granularity != TransactionExtension.DEFAULT_TRANSACTION_GRANULARITY)
        {
            UnsyncStringBuffer buffer = new UnsyncStringBuffer(3);
            
            buffer.append((char) TRANSACTION_GRANULARITY_ID);
            // Granularity is stored as high and low 16-bit halves
            buffer.append((char) (granularity >>> 16));
            buffer.append((char) (granularity & 65535));
            
            operands = buffer;
        }
        
        return operands;
    }
    
    /**
     * Commits only when the session is auto-commit and rolls back only when it is auto-rollback;
     * otherwise the transaction is left open. Failures are logged after a rollback attempt rather
     * than thrown.
     */
    private void concludeTransaction()
    {
		try
		{
			if (!m_isInError) // If no error has occurred, attempt to commit
			{
                if (RequestStateManager.getInstance().getUserSession().isAutoCommit())
                {
                    TLTransactionManager.getInstance().commit();
                }
			}
			else // Error has occurred which mandates the current transaction be rolledback
			{
				// Attempt to rollback if it was marked for rollback due to an error.
                if (RequestStateManager.getInstance().getUserSession().isAutoRollback())
                {
                    TLTransactionManager.getInstance().rollback();
                }
			}
		}
		catch (Throwable t)
		{
			// Commit or rollback failed.
			try
			{
				// Roll back the transaction
				TLTransactionManager.getInstance().rollback();

				TraceLogMessage.error("Failed to commit/rollback transaction.", t);
			}
			catch (Exception e)
			{
				TraceLogMessage.error("Failed to rollback transaction on error.", t);
			}
		}
		finally
		{
			// Cleared whatever the outcome, so end() will not conclude this transaction twice.
			m_isInTransaction = false;
		}
	}
}
