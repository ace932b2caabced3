/*
 * Holds the shared state of a recovery agent, namely the names of files to recover and a flag set
 * when any exist, and reads a transaction id from a JMS message property, logging and wrapping any
 * JMS failure in the server's own exception.
 */
package com.drabenix.server.replication.redo.recovery;

import com.drabenix.error.server.JmsMessagePropertyGetException;
import com.drabenix.server.messaging.log.JMSLogger;
import com.drabenix.server.replication.log.RedoLogger;
import com.drabenix.server.replication.redo.RedoConstants;
import com.drabenix.util.UnsyncStringBuffer;

import java.io.File;
import java.util.Arrays;

import javax.jms.JMSException;
import javax.jms.Message;

public abstract class Recovery {
    private boolean m_logExists;

    protected String[] m_recoverFiles;

    /**
     * Returns the flag, which is true only when setup found at least one file to recover.
     */
    public boolean hasErrorOccured() {
        return m_logExists;
    }

    /** Prepares the recovery state from the files to recover. */
    private void initializeRecoverContext() {
        RedoLogger.getInstance().logInfo("Recovery Agent intializing ... ");
        m_logExists = false;
        //Build recover dir path.
        String path = new UnsyncStringBuffer(RedoConstants.REDO_DIR).append(File.separator).append("temp").toString();
        File dir = new File(path);
        assert dir.isDirectory(): "This file should present the redo directory.";
        if (m_recoverFiles != null && m_recoverFiles.length > 0) {
            // Sorts the names in place into lexical order; a null or empty array leaves the flag
            // false.
            Arrays.sort(m_recoverFiles);
            m_logExists = true;
        }
    }
    
    protected long getTransactionIdFromMessage(Message message) throws JmsMessagePropertyGetException {
        try {
            return message.getLongProperty("a");
        } catch (JMSException e1) {
            JMSLogger.getInstance().logError("Failed on message.getLongProperty. Name = a");
            JmsMessagePropertyGetException e2 = new JmsMessagePropertyGetException(e1);
            e2.setArguments(long.class.getName(), "a");
            throw e2;
        }
    }

}
