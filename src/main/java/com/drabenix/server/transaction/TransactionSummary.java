/*
 * Snapshots a transaction and its owning session into a TransactionDescriptor when constructed,
 * keeping the status as a BaseStatus and the session's User alongside it. The getters mostly read
 * back from that descriptor, so later changes to the live transaction are not reflected. Duration
 * is the one value computed on demand. sendXMLToOutputSequence stamps that duration into the
 * descriptor, then marshals the descriptor as XML through a pipe that a WriterFilter reads into
 * the given OutputSequence.
 */
package com.drabenix.server.transaction;

import com.drabenix.error.TLException;
import com.drabenix.error.server.UserException;
import com.drabenix.error.transaction.TransactionToXmlException;
import com.drabenix.server.common.SessionId;
import com.drabenix.server.dataobjects.TransactionDescriptor;
import com.drabenix.server.io.NodeOutputSequenceBridge;
import com.drabenix.server.io.WriterFilter;
import com.drabenix.server.session.Session;
import com.drabenix.server.transaction.status.BaseStatus;
import com.drabenix.server.user.User;
import com.drabenix.util.io.IO;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

import java.io.OutputStreamWriter;
import java.util.Date;

import javax.transaction.SystemException;
import javax.transaction.xa.Xid;

import org.exolab.castor.xml.Marshaller;

/**
 * A wrapper for information about a particular transaction.
 */
public class TransactionSummary {

    /**
     * Backs the session id, start time and Xid getters; its duration field is only set when XML is
     * sent.
     */
    private TransactionDescriptor m_descriptor;
    private BaseStatus m_status;
    private User m_user;


   /**
    * Wrapper for Transaction that is allowed to access the status methods
	*/
	public TransactionSummary(TLTransaction transaction
			,Session session)
            throws SystemException {
        m_descriptor = new TransactionDescriptor();
        m_descriptor.setStartTime(new Date(transaction.getStartTime()));
        m_descriptor.setXid(transaction.getXid()) ;
        // Converted once here; getTransactionStatus returns this value, not the transaction's
        // current status.
        m_status = BaseStatus.getBaseStatus(transaction.getStatus());
        m_descriptor.setStatus(m_status.toString());
        m_descriptor.setSessionId(session.getSessionId().toString());
        m_user = session.getUser();
        assert m_user != null: "User cannot be null.";
        try {
            m_descriptor.setUser(m_user.getLoginName());
        } catch (UserException e) {
            // The login-name failure is rethrown as a SystemException with the original as cause,
            // so the constructor only declares SystemException.
            SystemException exception = new SystemException("Failed to get the user login name.");
            exception.initCause(e);
            throw exception;
        }
    }

    public SessionId getSessionId() throws TLException {
        // A new SessionId is parsed from the stored string on each call.
        return new SessionId(m_descriptor.getSessionId());
    }
    
    public long getTransactionDuration() {
		// For example, a start time of 1000 ms read at 4500 ms gives 3500 ms.
		return System.currentTimeMillis() - getTransactionStartTime();
	}

	public long getTransactionStartTime() {
		return m_descriptor.getStartTime().getTime();
	}

	public BaseStatus getTransactionStatus() {
		return m_status;
	}

    public User getUser() {
        return m_user;
    }

    public Xid getXid () {
		return m_descriptor.getXid();
	}

	/**
	 * Sends XML representation of this transaction to the OutputSequence. The filter reads
	 * the marshalled output asynchronously.
	 */
    public void sendXMLToOutputSequence(QueryRuntime runtime,OutputSequence outSeq)
            throws TLException {

        //Note that the duration is calculated upon request(this method)
        m_descriptor.setDuration(getTransactionDuration());

        OutputStreamWriter writer = null;
        try {
            WriterFilter filter = new WriterFilter(runtime,
                    new NodeOutputSequenceBridge(outSeq));
            writer = new OutputStreamWriter(filter.getPipeOutputStream());
            // The filter starts reading the pipe before the marshaller begins writing into it.
            filter.runAsynchronous();
            Marshaller marshaller = new Marshaller(writer);
            // Marshals the descriptor as a fragment, without an XML declaration.
            marshaller.setMarshalAsDocument(false);
            marshaller.marshal(m_descriptor);

        } catch (Exception e) {
            // Any failure while building the pipe or marshalling is wrapped in a
            // TransactionToXmlException.
            throw new TransactionToXmlException(e);
        } finally {
            IO.close(writer);
        }
    }

}
