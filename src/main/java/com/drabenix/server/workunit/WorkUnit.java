package com.drabenix.server.workunit;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.server.log.WorkUnitLogContextImpl;
import com.drabenix.server.workunit.documents.ExceptionResponse;
import com.drabenix.server.workunit.documents.RequestDocument;
import com.drabenix.server.workunit.documents.ResponseDocument;
import com.drabenix.util.CancellationRequest;
import com.drabenix.util.ExecutionStack;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogEventLevel;
import com.drabenix.util.nlog.LogListener;
import com.drabenix.xml.io.OutputSequenceMarshaller;

import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One client request as the transport delivers it: the function code and name, the request id,
 * the header {@link Parameters}, the request body and the stream the response goes to. The server
 * answers through {@link #getResponseDocument()}, records errors and warnings as the request's
 * status and closes the unit when the request is done; the transport then sends the response and
 * reports the status.
 * <p>
 * An error added with {@link #addStatus(TLException, boolean)} is also answered to the client, as
 * an {@link ExceptionResponse} naming the error and the errors it wraps, unless the response has
 * already begun or the unit is closed.
 */
public class WorkUnit implements WorkUnitLogContext {

	/** Status level of errors (the level scale of the server's log). */
	public static final int LEVEL_ERROR = 2;
	/** Status level of warnings. */
	public static final int LEVEL_WARNING = 4;

	private final int m_function;
	private final String m_functionName;
	private final String m_requestId;
	private final Parameters m_parameters;
	private final RequestDocument m_requestDocument;
	private final Sink m_sink;
	private final ResponseDocument m_responseDocument;
	private final ExecutionStack m_executionStack = new ExecutionStack();
	private final List<Status> m_status = new ArrayList<Status>();
	private WorkUnitLogContext m_logContext;
	private OutputSequenceMarshaller m_marshaller;
	private int m_flags;
	private byte[] m_xid;
	private boolean m_exceptionSent;
	private boolean m_closed;

	/**
	 * @param function the function code (4 logon, 2 logoff, 13 query, ...)
	 * @param functionName the function's name, for logs and errors
	 * @param requestId the id that names the request while it runs (e.g. to abort it)
	 * @param parameters the request header
	 * @param requestDocument the request body, or null
	 * @param responseSink where the response is written; closed when the unit is closed
	 */
	public WorkUnit(int function, String functionName, String requestId, Parameters parameters,
			RequestDocument requestDocument, OutputStream responseSink) {
		m_function = function;
		m_functionName = functionName;
		m_requestId = requestId;
		m_parameters = parameters;
		m_requestDocument = requestDocument;
		m_sink = new Sink(responseSink);
		m_responseDocument = new ResponseDocument(this);
		m_responseDocument.setOutputStream(m_sink);
	}

	public int getFunction() {
		return m_function;
	}

	public String getFunctionName() {
		return m_functionName;
	}

	public String getRequestId() {
		return m_requestId;
	}

	/** The request id, under which the request is known while it runs. */
	public String getId() {
		return m_requestId;
	}

	public Parameters getFunctionParameters() {
		return m_parameters;
	}

	public RequestDocument getRequestDocument() {
		return m_requestDocument;
	}

	public ResponseDocument getResponseDocument() {
		return m_responseDocument;
	}

	/** The XA flags of an XA participant call (XAResource.TM*). */
	public int getFlags() {
		return m_flags;
	}

	public void setFlags(int flags) {
		m_flags = flags;
	}

	/** The global transaction id of an XA participant call, or null. */
	public byte[] getXid() {
		return m_xid;
	}

	public void setXid(byte[] xid) {
		m_xid = xid;
	}

	/** The units the request runs; cancelling the request cancels them. */
	public ExecutionStack getExecutionStack() {
		return m_executionStack;
	}

	public void setLogContext(WorkUnitLogContext logContext) {
		m_logContext = logContext;
	}

	public LogEvent getLogEvent(LogListener owner) {
		return logContext().getLogEvent(owner);
	}

	public LogEvent getLogEvent(LogEventLevel level, LogListener owner) {
		return logContext().getLogEvent(level, owner);
	}

	private synchronized WorkUnitLogContext logContext() {
		if (m_logContext == null) {
			m_logContext = new WorkUnitLogContextImpl(this);
		}
		return m_logContext;
	}

	/** Attaches the marshaller streaming the result, or detaches it (null) once the result is complete. */
	public synchronized void associate(OutputSequenceMarshaller marshaller) {
		m_marshaller = marshaller;
	}

	/** Cancels the running units and the response: its next write aborts the writing work. */
	public void cancel(CancellationRequest request) {
		m_executionStack.cancel(request);
		m_responseDocument.cancel(request);
	}

	/** Records an error. */
	public void addStatus(TLException error) {
		addStatus(LEVEL_ERROR, error);
	}

	/**
	 * Records an error and, with {@code respond}, answers it to the client when nothing of the
	 * response was sent yet. The part of a result still held by the associated marshaller is
	 * then dropped, so no result follows the exception response.
	 */
	public void addStatus(TLException error, boolean respond) {
		addStatus(LEVEL_ERROR, error);
		if (respond) {
			respond(error);
		}
	}

	/** Records a message of a level (e.g. {@link #LEVEL_WARNING}). */
	public synchronized void addStatus(int level, TLMessageEnabled message) {
		m_status.add(new Status(level, message));
	}

	/** The recorded errors and warnings, in order. */
	public synchronized List<Status> getStatus() {
		return Collections.unmodifiableList(new ArrayList<Status>(m_status));
	}

	private synchronized void respond(TLException error) {
		if (m_closed || m_sink.m_written) {
			return;
		}
		if (m_marshaller != null) {
			m_marshaller.ignoreResults();
		}
		List<String> names = new ArrayList<String>();
		List<String> messages = new ArrayList<String>();
		for (Throwable t = error; t != null; t = t.getCause()) {
			if (t instanceof TLException && !names.contains(((TLException) t).getCode())) {
				names.add(((TLException) t).getCode());
				messages.add(t.getMessage());
			}
		}
		try {
			ExceptionResponse.prepareAndSendByteBuffer(new DataOutputStream(m_sink),
				names.toArray(new String[names.size()]), messages.toArray(new String[messages.size()]));
			m_exceptionSent = true;
		} catch (IOException e) {
			m_status.add(new Status(LEVEL_ERROR, new TLException(e)));
		}
	}

	/**
	 * Ends the request: closes the response (which sends its end to the client) and the request
	 * body. Closing again does nothing.
	 */
	public synchronized void close() {
		if (m_closed) {
			return;
		}
		m_closed = true;
		try {
			// After an exception response the response documents wrote nothing, and closing them
			// would only append an empty result.
			try {
				if (m_exceptionSent) {
					m_sink.close();
				} else {
					m_responseDocument.close();
				}
			} finally {
				if (m_requestDocument != null) {
					m_requestDocument.close();
				}
			}
		} catch (IOException e) {
			m_status.add(new Status(LEVEL_ERROR, new TLException(e)));
		}
	}

	/** One recorded error or warning with its level. */
	public static final class Status {
		private final int m_level;
		private final TLMessageEnabled m_message;

		Status(int level, TLMessageEnabled message) {
			m_level = level;
			m_message = message;
		}

		public int getLevel() {
			return m_level;
		}

		public TLMessageEnabled getMessage() {
			return m_message;
		}

		public String toString() {
			return m_message.getMessage();
		}
	}

	/** The transport's stream; notes whether anything was sent and closes it once. */
	private static final class Sink extends FilterOutputStream {
		boolean m_written;
		private boolean m_closed;

		Sink(OutputStream out) {
			super(out);
		}

		public void write(int b) throws IOException {
			m_written = true;
			out.write(b);
		}

		public void write(byte[] b, int off, int len) throws IOException {
			m_written = true;
			out.write(b, off, len);
		}

		public void close() throws IOException {
			if (!m_closed) {
				m_closed = true;
				super.close();
			}
		}
	}
}
