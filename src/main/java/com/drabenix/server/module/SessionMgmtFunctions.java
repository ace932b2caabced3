package com.drabenix.server.module;

import com.drabenix.error.TLException;
import com.drabenix.server.admin.AdminFacade;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.SessionId;
import com.drabenix.server.session.ListSessionsProvider;
import com.drabenix.server.session.Session;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.module.BuiltInModule;

public class SessionMgmtFunctions extends BuiltInModule {
	//-------------------------------------------------------------------------

	private final static CharArrayReference MODULE_URI = new CharString("xdms:modules:sessions");
	/**
	 * Static fields initialise in textual order, so MODULE_URI must stay declared above this line
	 * or the constructor sees null.
	 */
	private final static SessionMgmtFunctions INSTANCE = new SessionMgmtFunctions();

	/**
	 * Per-call state handed from begin() to current(), list() and get(). It pairs the runtime that
	 * results are written through with one session provider.
	 */
	private final static class State {

		private final QueryRuntime m_queryRuntime;
		private final ListSessionsProvider m_listSessionsProvider;

		public State (QueryRuntime x_queryRuntime,
				final ListSessionsProvider x_listSessionsProvider)
		{
			m_queryRuntime = x_queryRuntime;
			m_listSessionsProvider = x_listSessionsProvider;
		}

	}

	//=========================================================================

	/**The private default constructor.
	 */
	private SessionMgmtFunctions () {
		super(MODULE_URI, SessionMgmtFunctions.class.getResourceAsStream("xdms_modules_sessions.xml"));
	}

	//-------------------------------------------------------------------------

	public Object begin(QueryRuntime queryRuntime, String prefix, QName functionName) throws TLException {
		// Each begin() builds its own provider, so a target() set through one state does not
		// affect another state.
		return new State(queryRuntime, new ListSessionsProvider(true));
	}

	//-------------------------------------------------------------------------

	/**
	 * @return	The one and only instance of this class.
	 */
	public static SessionMgmtFunctions getInstance () {
		return INSTANCE;
	}

	//-------------------------------------------------------------------------

	/**
	 * Returns the session Id of the current session.
	 *
	 * @param 		sessionId  output parameter -- the string will be assigned
	 * 				the session ID.
	 *
	 * @return      Returns the session Id of the current session.
	 */
	public static XSString id(XSString sessionId) {
		assert sessionId != null;
		sessionId.attach(RequestStateManager.getInstance().getUserSession().getSessionId().toString());
		return sessionId;
	}

	//-------------------------------------------------------------------------

	/**
	 * Returns meta data about the current session.
	 *
	 * @param 		x_state		The state created by begin().
	 * @param 		result		The sequence the session object is stored into.
	 *
	 * @return      Returns the specified XQuery session object.
	 */
	public static OutputSequence current(Object x_state, OutputSequence result) throws TLException {
		assert x_state instanceof State;
		assert result != null;
		Session session = RequestStateManager.getInstance().getUserSession();
		State state = (State)x_state;
		ListSessionsProvider listSessionsProvider = state.m_listSessionsProvider;
		// current() and get() narrow the provider to one session before provide(). list() never
		// calls target().
		listSessionsProvider.target(session.getSessionId());
		listSessionsProvider.provide(state.m_queryRuntime, result);
		return result;
	}

	//-------------------------------------------------------------------------

	/**
	 * Returns meta data about all current sessions.
	 *
	 * @param 		x_state		The state created by begin().
	 * @param 		result		The sequence the session objects are stored into.
	 *
	 * @return      Returns the sequence of XQuery session objects, one
	 * 				for each session.
	 */
	public static OutputSequence list(Object x_state, OutputSequence result) throws TLException {
		assert x_state instanceof State;
		assert result != null;
		State state = (State)x_state;
		ListSessionsProvider listSessionsProvider = state.m_listSessionsProvider;
		listSessionsProvider.provide(state.m_queryRuntime, result);
		return result;
	}

	//-------------------------------------------------------------------------

	/**
	 * This function returns an XQuery session object given a session Id.
	 *
	 * @param 		x_state		The state created by begin().
	 * @param 		result		The sequence the session object is stored into.
	 * @param 		sessionId  A String. The session Id.
	 *
	 * @return      Returns the specified XQuery session object.
	 */
	public static OutputSequence get(Object x_state, OutputSequence result, XSString sessionId) throws TLException {
		assert x_state instanceof State;
		assert result != null;
		assert sessionId != null;
		// An empty ID leaves the result sequence unchanged rather than raising an error.
		if (!sessionId.isEmpty()) {
			State state = (State)x_state;
			ListSessionsProvider listSessionsProvider = state.m_listSessionsProvider;
			// The session is looked up by the text of the ID.
			listSessionsProvider.target(new SessionId(sessionId.toString()));
			listSessionsProvider.provide(state.m_queryRuntime, result);
		}
		return result;
	}

	//-------------------------------------------------------------------------

	/**
	 * This function kills a session given its session Id.
	 *
	 *
	 * @param		  sessionIdString  A String. The session Id of the session to be killed.
	 *
	 * @return      true for success and false otherwise.
	 *
	 * @throws 		TLException if a session cannot be terminated.
	 */
	public static XSBoolean kill (XSString sessionIdString) throws TLException {
		// Permission checks, the result and failures all come from AdminFacade.killSession().
		return AdminFacade.killSession(sessionIdString);
	}

	//-------------------------------------------------------------------------

	/**
	 * This function kills all sessions.
	 *
	 * @return      true for success and false otherwise.
	 *
	 * @throws 		TLException if a session cannot be terminated.
	 */
	public static XSBoolean killAll () throws TLException {
		return AdminFacade.killAllSessions();
	}

}
