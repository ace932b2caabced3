/*
 * An execution unit created per call through FACTORY, capturing the runtime's execution stack, the
 * thread that created it and the expression text. enter pushes it on the stack and exit pops, so
 * the two must be paired. cancel stores the request and interrupts the captured thread, and
 * checkCancelled runs that request when one has been stored.
 */
package com.drabenix.server.module;

import com.drabenix.util.CancellationRequest;
import com.drabenix.util.ExecutionStack;
import com.drabenix.util.ExecutionUnit;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.module.BuiltInModule;

import java.io.IOException;
import java.io.Writer;

class PauseRequest implements ExecutionUnit {
    public static final BuiltInModule.ContextFactory FACTORY = new BuiltInModule.ContextFactory() {
        public Object create(QueryRuntime runtime, String expression) {
            return new PauseRequest(runtime, expression);
        }
    };

    private final Thread m_current;
    private final ExecutionStack m_executionStack;
    private final String m_expression;
    /**
     * Null until cancel is called; checkCancelled reads it.
     */
    private CancellationRequest m_cancellationRequest;        

    PauseRequest(QueryRuntime runtime, String  expression) {
        m_executionStack = runtime.getExecutionStack();
        m_current        = Thread.currentThread();
        m_expression     = expression;
    }

    public com.drabenix.util.StackTraceElement getStackTraceElement() {
        return new com.drabenix.util.StackTraceElement(m_expression);
    }

    public void describe(Writer writer) throws IOException {
        writer.write(m_expression);
    }

    public void cancel(CancellationRequest cancellationRequest) {
        // Recorded before the interrupt, so the interrupted pause sees it.
        m_cancellationRequest = cancellationRequest;
        m_current.interrupt();
    }

    public boolean isInteractive() {
        return(true);
    }

    public final void enter() {
        // A runtime without an execution stack leaves enter and exit as no-ops.
        if (m_executionStack != null) {
            m_executionStack.push(this);
        }
    }

    public final void exit() {
        if (m_executionStack != null) {
            m_executionStack.pop();
        }
    }

    public final void checkCancelled() {
        if (m_cancellationRequest != null) {
            m_cancellationRequest.doCancelRequest();
        }
    }
}
