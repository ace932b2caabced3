/*
 * Wraps each streaming method of JXMLResultStream so that the count it returns is also written to
 * the query state's logger as a small StreamEvent record, then returned unchanged. initialize must
 * run before any stream call, because it is what sets m_logger; an earlier call would dereference
 * a null logger. Each override passes an empty method name, so records differ only by trace entry
 * number and count. An exhausted index still yields a record with -1, because the trace wraps the
 * result after the base class check. Token creation, releaseToken and delete are inherited without
 * tracing.
 */
package com.drabenix.xquery.tlx.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.TLXQueryLogger;
import com.drabenix.xquery.tlx.TLXQueryState;

public class JXMLResultStreamTracer extends JXMLResultStream {

	/**
	 * Kept from initialize only to reach its logger.
	 */
	protected TLXQueryState m_tlxQueryState;
    /**
     * Null until initialize succeeds.
     */
    protected TLXQueryLogger m_logger;

    public JXMLResultStreamTracer(long handle) {
        super(handle);
    }

    public final void initialize(TLXQueryState tlxQueryState, int nodeStackDepth) throws TLException {
        // The base initialize runs first, so a TLException from native setup leaves the logger
        // unset.
        super.initialize(tlxQueryState, nodeStackDepth);

        m_tlxQueryState = tlxQueryState;
        m_logger = m_tlxQueryState.getLogger();
    }

    public int streamContext(long token, int step, NodeIndex index, char[] array, int offset, int length, StreamProfile profile)
    throws TLException {
        // The base call completes before logging, so a thrown TLException produces no record.
        return traceStreamEvent("", super.streamContext(token, step, index, array, offset, length, profile));
    }

    public int streamContextMulti(long token, int step, NodeIndex index, char[] array, int offset, int length, StreamProfile profile) throws TLException {
        return traceStreamEvent("", super.streamContextMulti(token, step, index, array, offset, length, profile));
    }

    public int streamChildContextMulti(long token, NodeIndex index, char[] array, int offset, int length, StreamProfile profile) 
		throws TLException {
        return traceStreamEvent("", super.streamChildContextMulti(token, index, array, offset, length, profile));
    }

    public int streamContextByStep(long token, NodeIndex index, char[] array, int offset, int length, StreamProfile profile) 
		throws TLException {
        return traceStreamEvent("", super.streamContextByStep(token, index, array, offset, length, profile));
	}

    public int streamComplete(long token, NodeIndex index, char[] array, int offset, int length, StreamProfile profile) 
		throws TLException {
        return traceStreamEvent("", super.streamComplete(token, index, array, offset, length, profile));
    }

    public int streamProlog(long token, int step, NodeIndex index, char[] array, int offset, int length, StreamProfile profile) 
		throws TLException {
        return traceStreamEvent("", super.streamProlog(token, step, index, array, offset, length, profile));
    }

    public int streamAll(long token, NodeIndex index, int step, char[] array, int offset, int length, StreamProfile profile) 
		throws TLException {
        return traceStreamEvent("", super.streamAll(token, index, step, array, offset, length, profile));
    }

    public int streamAtomize(long token, NodeIndex index, int step, char[] array, int offset, int length, StreamProfile profile) 
		throws TLException {
        return traceStreamEvent("", super.streamAtomize(token, index, step, array, offset, length, profile));
    }

    public int streamContent(long token, int step, NodeIndex index, char[] array, int offset, int length, StreamProfile profile)
			throws TLException {
        return traceStreamEvent("", super.streamContent(token, step, index, array, offset, length, profile));
    }

    public int streamAttributes(long token, NodeIndex index, char[] array, int offset, int length, StreamProfile profile) 
		throws TLException {
		return traceStreamEvent("", super.streamAttributes(token, index, array, offset, length, profile));
	}

    public int streamContentByStep(long token, NodeIndex index, char[] array, int offset, int length, StreamProfile profile) 
		throws TLException {
        return traceStreamEvent("", super.streamContentByStep(token, index, array, offset, length, profile));
    }

    public int streamContentMulti(long token, NodeIndex index, int step, char[] array, int offset, int length, StreamProfile profile) 
		throws TLException {
        return traceStreamEvent("", super.streamContentMulti(token, index, step, array, offset, length, profile));
    }

    public int streamBinary(long token, NodeIndex index, byte[] array) throws TLException {
        // Binary streams are traced the same way, even though the base call skips the profile
        // check.
        return traceStreamEvent("", super.streamBinary(token, index, array));
    }

    public int streamBinaryMulti(long token, NodeIndex index, byte[] array) throws TLException {
        return traceStreamEvent("", super.streamBinaryMulti(token, index, array));
    }

    public int streamBinaryByStep(long token, NodeIndex index, byte[] array) throws TLException {
        return traceStreamEvent("", super.streamBinaryByStep(token, index, array));
    }

    public int streamChildren(long token, NodeIndex index, char[] array, int offset, int length, StreamProfile profile) {
        // Declares no TLException, like the base method, so the wrapper can't add one.
        return traceStreamEvent("", super.streamChildren(token, index, array, offset, length, profile));
    }

    public int streamChildrenMulti(long token, NodeIndex index, char[] array, int offset, int length, StreamProfile profile) {
        return traceStreamEvent("", super.streamChildrenMulti(token, index, array, offset, length, profile));
    }

    public int streamNamespaces(long token, CharArrayReference arrayReference) throws TLException {
        // Traces the namespace count like any other stream call.
        return traceStreamEvent("", super.streamNamespaces(token, arrayReference));
    }

    /**
     * Builds one record per call: a StreamEvent element whose Number, Method and Streamed children
     * each sit on their own line, with Number taken from the logger's trace entry; e.g. an empty
     * method and a count of 120 give an empty Method and Streamed 120. Returning the count lets
     * each override wrap its return expression directly.
     */
    public final int traceStreamEvent(String method, int streamed) {
        m_logger.log(
            "<StreamEvent>" + '\n' +
            "  <Number>" + m_logger.getTraceEntry() + "</Number>" + '\n' +
            "  <Method>" + method + "</Method>" + '\n' +
            "  <Streamed>" + streamed + "</Streamed>" + '\n' +
            "</StreamEvent>" + '\n');
        return streamed;
    }
}
