/*
 * Writes an XML description of active sessions into a query's output sequence. Each session gets
 * one element with its id, times, idle time and login, and optionally its transaction id and query
 * executions. provide walks the user, admin and anonymous lists in that order and keeps only the
 * sessions the caller may see, plus the targeted session filter if one is set. It marks the
 * sequence complete at the end. Without query info, each session goes into its own document named
 * from a fixed base URI plus the session id. With query info, no document nodes are stored and the
 * login becomes an attribute.
 */
package com.drabenix.server.session;

import com.drabenix.error.TLException;
import com.drabenix.server.Server;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.SessionId;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.server.transaction.TLTransactionManager;
import com.drabenix.util.ChainedIterator;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBase64Binary;
import com.drabenix.xml.types.XSLong;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.OutputSequenceProvider;

import java.util.Iterator;

import javax.transaction.xa.Xid;

public class ListSessionsProvider implements OutputSequenceProvider {
	/**
	 * Null means every visible session is listed; target can change it between provide calls.
	 */
	private SessionId m_desiredSessionId; // optional
	private final boolean m_isQueryInfoIncluded;
	static private final String SESSIONS_BASE_URI = "admin://sessions/";
	static private final String TIG_URI = com.drabenix.xquery.Namespaces.TIG_URI.toString();

	public ListSessionsProvider() {
		this(null, false);
	}
	public ListSessionsProvider(SessionId desiredSessionId) {
		this(desiredSessionId, false);
	}
	public ListSessionsProvider(boolean isQueryInfoIncluded) {
		this(null, isQueryInfoIncluded);
	}
	public ListSessionsProvider(SessionId desiredSessionId, boolean isQueryInfoIncluded) {
		m_desiredSessionId = desiredSessionId;
		m_isQueryInfoIncluded = isQueryInfoIncluded;
	}
	public boolean isAggregated() {
		return true;
	}
	public boolean next(QueryRuntime runtime) throws TLException {
		return false;
	}
	public CharArrayReference getDocumentURI() throws TLException {
		return null;
	}
	public void release() throws TLException {
	}
	public void provide(QueryRuntime runtime, OutputSequence seq) 
														throws TLException {
		assert seq != null : "ListSessionsProvider::provide(): outputSequence is null.";
		QNameTable qnamePool = runtime.getNameTable();
		// A fresh table is used when the runtime has none, so the names can still be created.
		if (qnamePool == null) qnamePool = new QNameTable();
		QName sessionElem = qnamePool.get(TIG_URI, "session");
		QName attrId = qnamePool.get(null, "id");
		QName attrStartTime = qnamePool.get(null, "startTime");
		QName attrLastActivityTime = qnamePool.get(null, "lastActivityTime");
		QName attrIdleTime = qnamePool.get(null, "idleTime");
		QName queryElem = qnamePool.get(TIG_URI, "query");
		QName attrEndTime = qnamePool.get(null, "endTime");
		QName attrUserId = qnamePool.get(null, "login");
		QName attrActiveXid = qnamePool.get(null, "transactionId");
		QName attrRequestId = qnamePool.get(null, "requestId");

		// A non-admin caller sees only its own session. The caller's session must be available
		// from the request state, since its id is read without a null check.
		boolean isAdminUser = TLSPermission.isAdminUser();
		RequestStateManager requestStateMgr = RequestStateManager.getInstance();
		Session callingSession = requestStateMgr.getUserSession();
		SessionId callingSessionId = callingSession.getSessionId();
		ActiveUserSessionList userList = ActiveUserSessionList.getUserListInstance();
		ActiveAdminSessionList adminList = ActiveAdminSessionList.getAdminListInstance();
		ActiveAnonymousSessionList anonList = ActiveAnonymousSessionList.getAnonymousListInstance();
		// The system session list is not part of the chain, so system sessions are never listed.
		@SuppressWarnings("unchecked")
		ChainedIterator iter = new ChainedIterator(userList.iterator(),
					                                        new Iterator[] {adminList.iterator(),
					                                        			anonList.iterator()});
		Session session;
		UnsyncStringBuffer docUri = new UnsyncStringBuffer().append(SESSIONS_BASE_URI);
		UnsyncStringBuffer tmpBuf = new UnsyncStringBuffer();
		XSLong tmpLong = new XSLong();
		XSBase64Binary tmpBase64Binary = new XSBase64Binary();

		while (iter.hasNext()) {
			session = (Session) iter.next();
			// If not admin user, mustn't process other user's sessions.
			if (isAdminUser || session.getSessionId().equals(callingSessionId)) {
				if ((m_desiredSessionId == null) || m_desiredSessionId.equals(session.getSessionId())) {
					// Trims docUri back to the base URI before appending the id, so one buffer
					// serves every session and each document name is the base URI followed by that
					// session's id.
					docUri.deleteLast(docUri.length() - SESSIONS_BASE_URI.length());
					docUri.append(session.getSessionId());
					if (!m_isQueryInfoIncluded)
						// We are only listing session in their own document.
						seq.storeDocument(docUri);		
					// i is raised before each store call, so each session's calls are numbered
					// from 1 upward. The number after the value is 0 for the session element, 1
					// for its attributes, text and query elements, and 2 for a query's attributes
					// and text.
					int i = 0;
					i++; seq.storeElement(i, com.drabenix.xquery.Namespaces.TIG_PREFIX, sessionElem, 
														0, null, false);
					tmpBuf.clear();
					i++; seq.storeAttribute(i, null, attrId, tmpBuf.append(session.getSessionId()),
														1, null, null, true);
					i++; seq.storeAttribute(i, null, attrStartTime, session.getStartTime(), 
														1, null, null, true);
					tmpBuf.clear();
					i++; seq.storeAttribute(i, null, attrLastActivityTime, session.getLastActivityTime(), 
														1, null, null, true);
					// tmpLong is reused for every session and only re-attached to the new idle
					// time.
					tmpLong.attach(session.getIdleTime());
					i++; seq.storeAttribute(i, null, attrIdleTime, tmpLong,
														1, null, null, true);
					tmpBuf.clear();
					tmpBuf.append(session.getUser().getLoginName());
					if (m_isQueryInfoIncluded) {
						i++; seq.storeAttribute(i, null, attrUserId, tmpBuf, 
								1, null, null, true);
						// Check if this session has an active transaction.
						// If so, add it to the output
						Xid activeXid = session.getActiveXid();
						// If activeXid is null, check if the session is bound to a transaction.
						if (activeXid == null) {
							// A session without its own active Xid may still be bound to a
							// transaction, so the server's transaction manager is asked next.
							TLTransactionManager tm = (TLTransactionManager) Server.getInstance().getTransactionManager();
							activeXid = tm.getTransactionId(session);
						}
						// If activeXid is not null, the session has an active transaction.
						if (activeXid != null) {
							// Store only the part of the transaction id before the first ':'
							String txnId = activeXid.toString();
							// Only the text before the first colon is kept, stored as
							// base64Binary. A transaction id that prints as abc:def is stored as
							// abc, and one with no colon is stored whole.
							int pos = txnId.indexOf(':');
							tmpBase64Binary.attach( pos != -1 ? txnId.substring(0, pos) : txnId );
							i++; seq.storeAttribute(i, null, attrActiveXid, 
								tmpBase64Binary, 1, null, null, true);
						}
					} else {
						// Without query info, the login is the element's text rather than an
						// attribute.
						i++; seq.storeText(i, tmpBuf, 1, true);
					}
					if (m_isQueryInfoIncluded) {
						for (@SuppressWarnings("unchecked")
                        Iterator<QueryExecution> queryIterator = session.queries(); queryIterator.hasNext(); ) {
	    					QueryExecution execution = queryIterator.next();
	    					i++; seq.storeElement(i, com.drabenix.xquery.Namespaces.TIG_PREFIX, queryElem, 
	    														1, null, false);
	    					i++; seq.storeAttribute(i, null, attrStartTime, execution.getStartTime(), 
	    														2, null, null, true);
	    					// An end time is written only for executions that are no longer
	    					// active.
	    					if ( ! execution.isActive() ) {
		    					i++; seq.storeAttribute(i, null, attrEndTime, execution.getEndTime(), 
		    														2, null, null, true);
	    					}
	    					i++; seq.storeAttribute(i, null, attrRequestId, execution.getRequestId(), 
																	2, null, null, true);
	    					i++; seq.storeText(i, execution.getQuery(), 2, true);
						}
					}
				}
			}
		}
		// Runs even when no session matched, which leaves a completed but empty sequence.
		seq.setComplete();
	}
	public final void target(SessionId sessionId) {
		m_desiredSessionId = sessionId;
	}
}
