/*
 * Base class for processors that replay a single redo log entry: the constructor records the
 * entry's URL-style id and its header, and caches the operation type taken from that header. Each
 * subclass implements execute and switches on m_operationType to pick the operation to repeat.
 * getInternalEntryId turns the stored id into an InternalEntryId, dropping any host name first.
 * acquireSystemSession and releaseSystemSession are meant to bracket work that needs a session:
 * the system session is only created when no user transaction is active, and only that session is
 * ended.
 */
package com.drabenix.server.replication.redo.processor;

import com.drabenix.error.TLException;
import com.drabenix.error.server.EntryIdException;
import com.drabenix.error.server.InvalidUrlException;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.replication.Replicable;
import com.drabenix.server.replication.redo.header.AbstractRedoLogEntryHeader;
import com.drabenix.server.session.Session;
import com.drabenix.server.session.SessionFactory;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.QueryRuntime;

import java.net.MalformedURLException;

public abstract class AbstractRedoLogProcessor implements Replicable {

    protected byte m_operationType;

    protected AbstractRedoLogEntryHeader m_logEntryHeader;
    /**
     * URL-form entry id as given to the constructor; getInternalEntryId rewrites it on each call
     * and does not store the result.
     */
    private String m_internalEntryId;

    /**
	 * System session acquired when no user transaction is active.
	 * On release it is flagged for termination and released.
	 */
	private Session m_systemSession;

	// index just past "tiginternal://"
    public static final int LENGTH_OF_TIGINTERNAL_URL_NO_HOST = ("tiginternal:///".length() -1);

    protected AbstractRedoLogProcessor(String urn, AbstractRedoLogEntryHeader header)
    {
        setData(urn, header);
    }

	protected void setData(String urn, AbstractRedoLogEntryHeader header)
	{
		m_internalEntryId = urn;
		m_logEntryHeader = header;
		m_operationType = m_logEntryHeader.getOperationType();
		// Clears any session from an earlier use, so releaseSystemSession does nothing until
		// acquireSystemSession creates a new one.
		m_systemSession = null;
	}

    protected void acquireSystemSession() throws TLException
    {
    	// Don't get the system session if already in a transaction
    	Session session = RequestStateManager.getUserSession();
    	// A user session without an active user transaction still gets a system session, which
    	// replaces it in RequestStateManager.
    	if(session == null || session.isUserTransaction() == false)
    	{
			m_systemSession = SessionFactory.createSystemSession();
			RequestStateManager.setSession(m_systemSession);
    	}
    }
    
    protected void releaseSystemSession() throws TLException
    {
		// Null when acquireSystemSession reused the user's transaction, so the user session is
		// never ended here.
		if( m_systemSession != null)
		{
			m_systemSession.flagForTermination(); // force terminate system session
    		m_systemSession.release();
		}    	
    }
    
    protected abstract void execute(QueryRuntime queryRuntime) throws TLException;

    public InternalEntryId getInternalEntryId() throws EntryIdException {
        //  An url with a host, such as tiginternal://local/, is rewritten
        //  here without the host name
        try
        {
            if(m_internalEntryId.charAt(LENGTH_OF_TIGINTERNAL_URL_NO_HOST) == '/')
                return new InternalEntryId(m_internalEntryId);
            else
            {
                String entryId =  m_internalEntryId.substring( LENGTH_OF_TIGINTERNAL_URL_NO_HOST, m_internalEntryId.length());

                UnsyncStringBuffer temp = new UnsyncStringBuffer("tiginternal://");
                String correctEntryId = temp.append(entryId.substring(entryId.indexOf('/'), entryId.length())).toString(); 

                return new InternalEntryId(correctEntryId);
            }

        }
        catch(MalformedURLException e)
        {
            // This should never happen
            assert(false);
            InvalidUrlException ex = new InvalidUrlException(e);
            ex.setArguments(m_internalEntryId, e.getMessage(), "url");
            throw ex;
        }
    }

    public byte getOperationType()
	{
		return m_operationType;
	}

    public AbstractRedoLogEntryHeader getEntryHeader() {
        return m_logEntryHeader;
    }
}
