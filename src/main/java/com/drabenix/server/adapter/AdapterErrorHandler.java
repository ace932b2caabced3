/*
 * Collects the exceptions raised while an adapter loads its data sources and reports them later in
 * one batch. Callers record failures with addError as they happen, and handleError then sends each
 * one to the query runtime and empties the list. The adapter name given to the constructor is
 * stamped on every entry.
 */
package com.drabenix.server.adapter;

import com.drabenix.error.TLException;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.QueryRuntime;

import java.util.ArrayList;
import java.util.List;

/**
 * Error handling entry point for the adapter.
 * <p>
 */
public class AdapterErrorHandler implements AdapterFaultTolerant {

    /**
     * Holds one recorded failure with the adapter name and data source id needed to build its log
     * message.
     */
    static class AdapterErrorEntry {

        AdapterErrorEntry(final String adapterName, final String dataSourceId, final TLException e) {
            m_adapterName = adapterName;
            m_sourceInfo = dataSourceId;
            m_exception = e;
            // The error code is read once here, so the message shows the code the exception had
            // when it was recorded.
            m_errorCode = m_exception.getCode();
        }

        private String getErrorMessage() {
            UnsyncStringBuffer sb = new UnsyncStringBuffer();
            sb.append("adapter-name: ").append(m_adapterName).append(". source-info: ").append(m_sourceInfo);
            sb.append(", error-code: ").append(m_errorCode);
            sb.append(", error : ").append(m_exception.getMessage());
            return sb.toString();            
        }

        void raise(final QueryRuntime queryRuntime) throws TLException {
            queryRuntime.getSystemLog().error(getErrorMessage(), m_exception);
            // Each error is written twice: once to the system log with the full message, and once
            // to the runtime's own log.
            queryRuntime.log(2, m_exception);
        }

        private final String m_adapterName;
        private final String m_errorCode;
        private final TLException m_exception;
        private final String m_sourceInfo;

    }

    public AdapterErrorHandler(final String adapterName) {
        m_adapterName = adapterName;
        m_errors = new ArrayList<AdapterErrorEntry>();
    }

    public void addError(String dataSourceId, final TLException exception) {
        m_errors.add(new AdapterErrorEntry(m_adapterName, dataSourceId, exception));
    }

    public void handleError(QueryRuntime rt) throws TLException {
        if (!m_errors.isEmpty()) {
            try {
                // If one raise throws, the rest of the list is not reported. The finally block
                // still clears every entry, so each error is reported at most once.
                for (AdapterErrorEntry aee : m_errors) {
                    aee.raise(rt);
                }
            } finally {
                reset();
            }
        }
    }

    private void reset() {
        m_errors.clear();
    }

    private final String m_adapterName;
    private final List<AdapterErrorEntry> m_errors;
}
