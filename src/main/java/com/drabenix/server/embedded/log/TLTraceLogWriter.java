/*
 * Writes each LogEvent as an XML document into the trace collection, running the write as a system
 * action inside a transaction under a temporary system session, then passes the same text to the
 * runtime's TL logger. Logging is switched off in RequestStateManager around the write, so events
 * raised during it do not re-enter log. Document ids come from the cycling nextId counter, so
 * older documents get overwritten. Failures are printed to standard output, not thrown.
 */
package com.drabenix.server.embedded.log;

import com.drabenix.error.TLException;
import com.drabenix.server.Server;
import com.drabenix.server.TLSWriteable;
import com.drabenix.server.action.Action;
import com.drabenix.server.action.SystemAction;
import com.drabenix.server.action.TransactionAction;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DocumentId;
import com.drabenix.server.session.Session;
import com.drabenix.server.session.SessionFactory;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.XMLParser;
import com.drabenix.xquery.Writeable;

import java.io.StringReader;

/**
 * Logs log events to tltrace collection using system actions.
 */
public class TLTraceLogWriter extends NativeLogWriter {

    /**
     * The private constructor makes getInstance the only way in, so all events share one id
     * counter.
     */
    private static final TLTraceLogWriter TLTRACE = new TLTraceLogWriter();

    private TLTraceLogWriter() {}

    public static TLTraceLogWriter getInstance() {
        return TLTRACE;
    }

    public void log(LogEvent event) {
        // Events are written only when the server is ready and logging is on; with logging off,
        // for example during a write, the event is printed instead; with the server not ready, it
        // is dropped.
        if (Server.getInstance().isServerReady() && RequestStateManager.isLoggingEnabled()) {
            try {
                //disabling logging to avoid recursive logging
                RequestStateManager.enableLogging(false);
                // nextId returns 1 up to 51 and then restarts at 1, so the 52nd event reuses
                // document id 1.
                LogAction logAction = new LogAction(nextId(), event); 
                Action action = new TransactionAction(logAction);
                new SystemAction(action, true).execute();
            } catch (Exception ex) {
                System.out.println("Exception while logging to tltrace: " + ex.getMessage());
                System.out.println(getStackTrace(ex));
            } finally {
                //enable logging as next operation, regardless of error
                RequestStateManager.enableLogging(true);
            }
        } else if (!RequestStateManager.isLoggingEnabled())
            System.out.println("TLTrace: logging disabled. event: " + event.toString());
    }

    /**
     * Concatenates formatted frames with no separator; if formatting fails, the error is printed
     * and the partial text is returned.
     */
    private static String getStackTrace(Exception ex) {
        StringBuffer s = new StringBuffer();
        try {
            StackTraceElement[] frames = ex.getStackTrace();
            for (int x = 0; x < frames.length; x++)
                s.append(formatStackFrame(frames[x]));
        } catch (Exception e) {
            System.out.println("TLTrace: exception while formating stack trace: " + e.getMessage());
        }
        return s.toString();
    }

    private static String formatStackFrame(StackTraceElement frame) {
        return frame.getClassName() + '.' + frame.getMethodName() + '(' + frame.getFileName() +
            frame.getLineNumber() + ')';
    }

    private static class LogAction extends Action {
        private final int m_id;
        private final LogEvent m_logEvent;

        public LogAction(int id, LogEvent logEvent) {
            super();
            m_id = id;
            m_logEvent = logEvent;
        }

        @Override
        public void doExecute() throws TLException {
            Writeable dst = null;
            //disabling logging to avoid recursive logging
            RequestStateManager.enableLogging(false);            
            // The caller's session is saved so that the innermost finally can restore it after the
            // system session is released.
            Session previousSession = RequestStateManager.getUserSession();
            Session systemSession = SessionFactory.createSystemSession();
            
            RequestStateManager.setSession(systemSession);
            String textContent = "";
            try {
                InternalEntryId entryId = new InternalEntryId(CollectionId.TLTRACE_COLLECTION);
                entryId.setDocumentId(new DocumentId(CollectionId.TLTRACE_COLLECTION, String.valueOf(m_id)));
                dst = new TLSWriteable(entryId);
                OutputSequence os;
                // overwrite an existing document with the same id, otherwise create a new one
                if (CollectionInstanceFactory.getCollection(CollectionId.TLTRACE_COLLECTION).documentExists(ServerRuntime.getInstance(),entryId.getDocumentId()))
                	os = dst.getOutputSequence(ServerRuntime.getInstance(), 1, null);	
                else{
                	os = dst.getOutputSequence(ServerRuntime.getInstance(), 0, null);
                }
                
                // If an earlier step throws, textContent stays empty, and the TL logger call below
                // then logs an empty string.
                textContent = new TraceLogFormatter(m_logEvent).getContents();
                XMLParser xmlParser = new XMLParser( os, new StringReader(textContent));
                xmlParser.parse();
            } catch (Exception ex) {
                System.out.println("Exception while logging to tltrace: " + ex.getMessage());
                System.out.println(getStackTrace(ex));
            } finally {
                if (dst != null)
                    dst.end(ServerRuntime.getInstance());
                // Nested finally blocks make the session release, the TL logger call, and the
                // restoring of logging and the previous session each run even when an earlier step
                // throws.
                try {
                    systemSession.flagForTermination();
                    systemSession.release();
                } finally {
                    //also write to the TL logger
                    try {
                        ServerRuntime.getInstance().getTLLogger().logError(ServerRuntime.getInstance(), textContent);
                    } catch (Exception ex) {
                        System.out.println("Exception while logging to tltrace: " + ex.getMessage());
                        System.out.println(getStackTrace(ex));
                    } finally {
                        //enable logging as next operation, regardless of error
                        RequestStateManager.enableLogging(true);
                        RequestStateManager.setSession(previousSession);
                    }
                }
            }
        }
    }
}
