/*
 * Input sequence wrapper that closes the rules data source file with the query runtime once the
 * wrapped sequence ends.
 */
package com.drabenix.server.datasources.file;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.AbstractInputSequenceDecorator;
import com.drabenix.xquery.io.InputSequence;

public class CloseFileInputSequenceDecorator extends AbstractInputSequenceDecorator {
    private final QueryRuntime m_queryRuntime;
    private final RulesDataSourceFile m_rulesDataSourceFile;

    public CloseFileInputSequenceDecorator(QueryRuntime queryRuntime, RulesDataSourceFile rulesDataSourceFile, InputSequence input) {
        super(input);
        m_queryRuntime = queryRuntime;
        m_rulesDataSourceFile = rulesDataSourceFile;
    }

    public void end() throws TLException {
        try {
            super.end();
        }
        finally {
            // Runs in finally, so the file is released even when ending the delegate throws.
            m_rulesDataSourceFile.close(m_queryRuntime);
        }
    }

}
