/*
 * Output sequence wrapper that closes the rules data source file when the delegated sequence is
 * marked complete.
 */
package com.drabenix.server.datasources.file;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.DelegatingNodeOutputSequence;
import com.drabenix.xml.io.NodeOutputSequence;
import com.drabenix.xquery.QueryRuntime;

public class CloseFileOutputSequenceDecorator extends DelegatingNodeOutputSequence {

    private final QueryRuntime m_queryRuntime;
    private RulesDataSourceFile m_rulesDataSourceFile;
    /**
     * Prevents a second close on repeated setComplete calls, and it is set only after close
     * returns.
     */
    private boolean m_closeAlreadyCalled;

    public CloseFileOutputSequenceDecorator(QueryRuntime queryRuntime, NodeOutputSequence delegate, RulesDataSourceFile rulesDataSourceFile) {
        super(delegate);
        m_queryRuntime = queryRuntime;
        m_rulesDataSourceFile = rulesDataSourceFile;
    }

    public void setComplete() throws TLException {
        try {
            super.setComplete();
        } finally {
            // Runs in finally, so the file still gets closed if the delegate's setComplete throws.
            if (!m_closeAlreadyCalled) {
                m_rulesDataSourceFile.close(m_queryRuntime);
                m_closeAlreadyCalled = true;
            }
        }
    }


}
