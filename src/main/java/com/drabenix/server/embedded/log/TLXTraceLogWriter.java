/*
 * Writes an error code and message as a small tlx-trace element into the trace collection through
 * a system action wrapped in a transaction, then sends the message to the runtime's TL logger. The
 * write runs under a temporary system session, and the caller's session is restored afterwards.
 * Document ids come from the cycling counter in NativeLogWriter.
 */
package com.drabenix.server.embedded.log;

import com.drabenix.error.TLException;
import com.drabenix.server.Server;
import com.drabenix.server.TLSWriteable;
import com.drabenix.server.action.Action;
import com.drabenix.server.action.SystemAction;
import com.drabenix.server.action.TransactionAction;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DocumentId;
import com.drabenix.server.session.Session;
import com.drabenix.server.session.SessionFactory;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.Writeable;

public class TLXTraceLogWriter extends NativeLogWriter {
    private static final QName NAME = new QName(null, "tlx-trace");
    private static final QName ERROR = new QName(null, "error-code");

    private static final TLXTraceLogWriter TLXTRACE = new TLXTraceLogWriter();

    private TLXTraceLogWriter() {}

    public static TLXTraceLogWriter getInstance() {
        return TLXTRACE;
    }

    public void log(String errorCode, String message) {
        // Before the server is ready this does nothing; logging is not switched off around the
        // write here, and exceptions from execute reach the caller.
        if (Server.getInstance().isServerReady()) {
            LogAction logAction = new LogAction(nextId(), errorCode, message);
            Action action = new TransactionAction(logAction);
            new SystemAction(action, true).execute();
        }
    }

    private static class LogAction extends Action {
        private final int m_id;
        private final String m_errorCode;
        private final UnsyncStringBuffer m_content;

        public LogAction(int id, String errorCode, String textContent) {
            super();
            m_id = id;
            m_errorCode = errorCode;
            m_content = new UnsyncStringBuffer(textContent);
        }

        @Override
        public void doExecute() throws TLException {
            Writeable dst = null;
            Session previousSession = RequestStateManager.getUserSession();
            Session systemSession = SessionFactory.createSystemSession();
            RequestStateManager.setSession(systemSession);
            try {
                InternalEntryId entryId = new InternalEntryId(CollectionId.TLTRACE_COLLECTION);
                entryId.setDocumentId(new DocumentId(CollectionId.TLTRACE_COLLECTION, String.valueOf(m_id)));
                dst = new TLSWriteable(entryId);
                // The calls below emit, in order, the tlx-trace element, its error-code attribute
                // and the message as text, then mark the sequence complete.
                OutputSequence os = dst.getOutputSequence(ServerRuntime.getInstance(), 2, null);
                os.storeElement(1, null, NAME, 0, null, false);
                os.storeAttribute(2, null, ERROR, new UnsyncStringBuffer(m_errorCode), 1, null, null, true);
                os.storeText(3, m_content, 1, true);
                os.setComplete();
            } finally {
                if (dst != null)
                    dst.end(ServerRuntime.getInstance());
                try {
                    systemSession.flagForTermination();
                    systemSession.release();
                } finally {
                    RequestStateManager.setSession(previousSession);
                }
            }
            // Reached only after a successful write; a TL logger failure is printed and not
            // thrown.
            try {
                ServerRuntime.getInstance().getTLLogger().logError(ServerRuntime.getInstance(), m_content.toString());
            } catch (Exception ex) {
                System.out.println("exception while logging: " + ex.getMessage());
            }
        }
    }
}
