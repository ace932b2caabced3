package com.drabenix.server.module;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CancelRequestCancelledException;
import com.drabenix.error.server.CancelRequestPermissionFailureException;
import com.drabenix.error.server.CancelTimedOutException;
import com.drabenix.error.server.InvalidRequestIdException;
import com.drabenix.error.server.ListRequestsPermissionFailureException;
import com.drabenix.error.server.RequestAlreadyCancelledException;
import com.drabenix.error.server.RequestCompletedBeforeCancelFulfilledException;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.session.Session;
import com.drabenix.server.workunit.WorkUnit;
import com.drabenix.util.CancellationRequest;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.ExecutionStack;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSLong;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.module.BuiltInModule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RequestFunctions extends BuiltInModule {
	//-------------------------------------------------------------------------

	/**The sole instance of this class.*/
	private static final RequestFunctions INSTANCE;

	/**A value of type xsd:long, attached to -1.*/
	private static final XSLong UNSPECIFIED = new XSLong();

	/**A map used for the implementation of pause(), resume(), and
	 * abort().  Cancellation requires being able to map a request ID
	 * into a set of paused PauseRequests.
	 */
	private static final Map<CharArrayReference, Set<PauseRequest>> PAUSED_REQUESTS;

	static {
		// The value must be -1 before any call to the two-argument abort() passes UNSPECIFIED on
		// as the cancel timeout.
		UNSPECIFIED.attach(-1L);
		// The constructor does not touch PAUSED_REQUESTS, so creating INSTANCE before the map is
		// assigned is harmless.
		INSTANCE = new RequestFunctions();
		PAUSED_REQUESTS = new HashMap<CharArrayReference, Set<PauseRequest>>();
	}


	//=========================================================================

	/**The private default constructor.
	 */
	private RequestFunctions () {
		// pause() expects its first argument to be a PauseRequest, and list() and abort() expect a
		// QueryRuntime. Each registration below pairs the function name with the matching factory.
		super("xdms:modules:requests", RequestFunctions.class.getResourceAsStream("xdms_modules_requests.xml"));
		register("pause", PauseRequest.FACTORY);
		register("list", QUERY_RUNTIME_FACTORY);
		register("abort", QUERY_RUNTIME_FACTORY);
	}

	//=========================================================================

	/**
	 * Returns the request Id of the currently executing request.
	 *
	 * @param 		requestId  output parameter -- the string will be assigned
	 * 				the request ID.
	 *
	 * @return      The current request Id.
	 */
	public static XSString id(XSString requestId) {
		assert requestId != null;
		RequestStateManager.getInstance();
		String requestIdString = RequestStateManager.getRequestId();
		// With no current request ID, the result is the empty string value rather than an error.
		if (requestIdString != null) {
			requestId.attach(requestIdString);
		}
		else {
			requestId.makeEmpty();
		}
		return requestId;
	}

	//-------------------------------------------------------------------------

	/**
	 * This call lists current XQuery jobs given in string format.
	 *
	 * @param 		queryRuntime	The query runtime used to report errors.
	 * @param 		result			The sequence the request IDs are stored into.
	 *
	 * @return      The sequence of current XQuery jobs.
	 *
	 * @throws 		TLException  If the caller is not an admin.
	 */
	public static OutputSequence list(Object queryRuntime, OutputSequence result) throws TLException {
		QueryRuntime x_queryRuntime = (QueryRuntime)queryRuntime;
		RequestStateManager.getInstance();
		Iterator i = RequestStateManager.getRequestIds();
		XSString idStr = new XSString();
		// Non-admins are reported through the runtime's error(), not by a direct throw here.
		if (!RequestStateManager.getUserSession().getUser().isMemberOfSecurityGroup("admin"))
			x_queryRuntime.error(new ListRequestsPermissionFailureException());
		while (i.hasNext()) {
			idStr.attach((String)i.next());
			result.storeTypedValue(idStr);
		}
		return result;
	}

	//-------------------------------------------------------------------------

	/**
	 * Aborts a request.  The wait timeout defaults to -1.
	 *
	 * @param 		x_queryRuntime	The query runtime used to report errors and warnings.
	 * @param 		request_Id_exp  The request ID.
	 *
	 * @return      true for success, empty if the cancel is still pending,
	 * 				and false otherwise.
	 *
	 * @throws 		TLException  if the request ID is invalid.
	 */
	public static XSBoolean abort(Object x_queryRuntime, XSString request_Id_exp) throws TLException {
		// call abort() with a wait timeout of -1
		return abort(x_queryRuntime, request_Id_exp, UNSPECIFIED);
	}
	
	//-------------------------------------------------------------------------

	/**
	 * Aborts a request.
	 *
	 * @param 		x_queryRuntime	The query runtime used to report errors and warnings.
	 * @param 		request_Id  The request ID.
	 * @param 		waitTimeout  The timeout passed to the cancel of the request's
	 * 				execution stack.
	 *
	 * @return      true for success, empty if the cancel is still pending,
	 * 				and false otherwise.
	 *
	 * @throws 		TLException  if the request ID is invalid.
	 */
	public static XSBoolean abort(Object x_queryRuntime, XSString request_Id, XSLong waitTimeout) throws TLException {
		assert request_Id != null;
		assert waitTimeout != null;

		// An empty ID yields the empty sequence before any lookup or permission check.
		if (request_Id.isEmpty())
			return XSBoolean.EMPTY;

		// If the request ID was specified, find the WorkUnit corresponding to it.
		RequestStateManager.getInstance();
		WorkUnit workUnit = RequestStateManager.getRequest(request_Id.toString());

		// Cancel the request.
		if (workUnit != null) {
			Session session = RequestStateManager.getUserSession();
			// If the caller is not the owner of the request and the caller is not an admin,
			// throw an exception.
			if (!session.getUser().isMemberOfSecurityGroup("admin") && !RequestStateManager.getSession(workUnit).getUser().getLoginName().equals(session.getUser().getLoginName()))
			((QueryRuntime)x_queryRuntime).error(new CancelRequestPermissionFailureException());

			// To cancel the request, we push the request's execution stack onto our own,
			// causing all query terminators of the entire request depth stack to be set,
			// then do a cancel() of the request's execution stack.  If we just did the
			// latter without the former, a race condition will occur.  We pop the request's
			// execution stack immediately after cancel() returns.
			RequestStateManager.getInstance();
			ExecutionStack currentExecutionStack = RequestStateManager.getCurrentWorkUnit().getExecutionStack();
			currentExecutionStack.push(workUnit.getExecutionStack());
			int result = workUnit.getExecutionStack().cancel(waitTimeout.getLongValue());
			// The pop restores our own stack to its state before the push, whatever cancel()
			// returned.
			currentExecutionStack.pop();

			if (result == ExecutionStack.CANCEL_SUCCESS)
				return XSBoolean.TRUE;
			else {
				if (result == ExecutionStack.CANCEL_PENDING) {
					((QueryRuntime)x_queryRuntime).warning(new CancelTimedOutException());
					return XSBoolean.EMPTY;
				}
				else if (result == ExecutionStack.ALREADY_CANCELLED)
					((QueryRuntime)x_queryRuntime).warning(new RequestAlreadyCancelledException());
				else if (result == ExecutionStack.QUERY_COMPLETED)
					((QueryRuntime)x_queryRuntime).warning(new RequestCompletedBeforeCancelFulfilledException());
				else if (result == ExecutionStack.CANCEL_ABORTED)
					((QueryRuntime)x_queryRuntime).warning(new CancelRequestCancelledException());

				// ALREADY_CANCELLED, QUERY_COMPLETED, CANCEL_ABORTED and any unlisted code all
				// return false. Only the three named codes add a warning.
				return XSBoolean.FALSE;
			}
		}
		// If a PauseRequest waiting on the given Id exists, cancel() it.
		else {
			// No running request has this ID, but pause() calls may be waiting on it. Each one is
			// cancelled, and the entry is dropped so a later resume() finds nothing.
			synchronized (PAUSED_REQUESTS) {
				Set s = PAUSED_REQUESTS.get(request_Id);
				if (s != null) {
					synchronized (s) {
						Iterator i = s.iterator();
						while (i.hasNext()) {
							PauseRequest pr = (PauseRequest)i.next();
							pr.cancel(new CancellationRequest());
						}
						s.clear();
					}
					PAUSED_REQUESTS.remove(request_Id);
				}
			}
			((QueryRuntime)x_queryRuntime).error(new InvalidRequestIdException(request_Id.toString()));
			return XSBoolean.FALSE;
		}
	}

	//-------------------------------------------------------------------------

	/**
	 * @return	The one and only instance of this class.
	 */
	public static RequestFunctions getInstance () {
		return INSTANCE;
	}

	//-------------------------------------------------------------------------

	/**
	 * Pauses the current XQuery request thread until another request thread
	 * calls resume() for the given request ID, or until the timeout expires.
	 *
	 * @return      true if the pause was ended by resume(), false otherwise.
	 */
	public static XSBoolean pause (Object x_pauseRequest, XSString x_requestId, XSLong x_timeout) {
		assert x_pauseRequest instanceof PauseRequest;
		assert x_requestId != null;
		assert x_timeout != null;

		PauseRequest pauseRequest = (PauseRequest)x_pauseRequest;

		// Default to the current request Id if necessary.
		if (x_requestId.isEmpty()) {
			// With no ID given, the caller waits for a resume() of its own request ID.
			id(x_requestId);
		}

		// Convert timeout into milliseconds.
		final long millis =	x_timeout.isEmpty() ? 0L : x_timeout.getLongValue();

		// Pause until "resume" is called.
		int woken = 0;
		Set requests;
		synchronized (PAUSED_REQUESTS) {
			requests = PAUSED_REQUESTS.get(x_requestId);
			if (requests == null) {
				requests = new HashSet();
				// The key is a copy because the caller's XSString can be re-attached to another
				// value later.
				PAUSED_REQUESTS.put(x_requestId.copy(true), requests);
			}
			synchronized (requests) {
				requests.add(pauseRequest);
			}
		}
		// wait() releases this lock. resume() clears the set under the same lock before
		// notifyAll(), so an empty set after waking means a resume ended the wait. After a timeout
		// the set still holds this request, so the result is false.
		synchronized (requests) {
			pauseRequest.enter();
			try {
				// A resume() or abort() that cleared the set before this point is not waited for;
				// the interrupt of an abort() still ends the pause through wait().
				if (requests.contains(pauseRequest) || Thread.currentThread().isInterrupted())
					requests.wait(millis);
				woken = requests.isEmpty() ? 1 : 0;
			 }
			catch (InterruptedException ie) {
				// The InterruptedException is not rethrown. checkCancelled() decides whether the
				// cancellation surfaces.
				pauseRequest.checkCancelled();
			}
			finally {
				pauseRequest.exit();
				// Runs on every exit path, so a timed-out or cancelled pause leaves nothing in the
				// set.
				requests.remove(pauseRequest);
			}
		}

		return XSBoolean.getBoolean(woken == 1);
	}

	//-------------------------------------------------------------------------

	/**
	 * Resumes the XQuery requests paused on the given request ID.  This call
	 * does not fail if no request is paused on the ID; a resume() that runs
	 * before the matching pause() has no effect on it.
	 *
	 * @param 		x_requestId  The request Id.
	 *
	 * @return      true if a paused request was resumed, false otherwise,
	 * 				and empty for an empty request Id.
	 */
	public static XSBoolean resume (XSString x_requestId) {
		assert x_requestId != null;
		final XSBoolean ret;
		if (!x_requestId.isEmpty()) {
			Set requests;
			synchronized (PAUSED_REQUESTS) {
				requests = PAUSED_REQUESTS.get(x_requestId);
				if (requests != null) {
					// The entry is unmapped before notifying, so a pause() on the same ID after
					// this point gets a fresh set.
					PAUSED_REQUESTS.remove(x_requestId);
				}
			}
			// A set that is mapped but empty means every pause on the ID has already timed out or
			// been cancelled, so false is returned.
			if (requests != null && !requests.isEmpty()) {
				synchronized (requests) {
					requests.clear();
					requests.notifyAll();
				}
				ret = XSBoolean.TRUE;
			}
			else {
				ret = XSBoolean.FALSE;
			}
		}
		else {
			ret = XSBoolean.EMPTY;
		}
		return ret;
	}

}
