/*
 * A background thread that moves stem records from the journal file into the index's in-memory map
 * through addInternal. It sleeps on the journal controller's monitor whenever nothing is unread.
 * StemWriter wakes it through consume after each posting. Each record is a stem, a short count,
 * and that many compressed words. After each record is read, ensureSerialization may write the map
 * out and compact the journal.
 */
package com.drabenix.server.index.fulltext.stem;

import java.io.IOException;

public class StemReader extends Thread {
    
	private final StemIndex m_stemIndex;
	
    private final StemJournalController m_journalController;
    
    private boolean m_isClosed;
    
    public StemReader(final StemIndex stemingIndex) {
        m_stemIndex = stemingIndex;
        m_journalController = m_stemIndex.getStemJournalController();
        m_isClosed = false;
    }

    /**
     * StemIndex calls this last in its constructor, after load and the language setup, so reading
     * never overlaps loading.
     */
    public void begin() {
    	start();
    }
    
    public void consume() {
    	synchronized (m_journalController) {
    		m_journalController.notify();
    	}
    }
    
    /**
     * This blocks until run leaves its loop and calls notifyAll under the same monitor.
     */
    public void waitOnClose() {
    	synchronized (m_journalController) {
    		m_isClosed = true;
    		// Tell to disconnect.
    		m_journalController.notify();
    		
    		try {
    			// Wait (indefinetely) for a notification
    			// from the run method.
    			m_journalController.wait();
    		} catch (InterruptedException ie) {
    		}
    	}
    }
    
    
    public void run() {
        while (!m_isClosed) {
        	
        	synchronized (m_journalController) {
        		if (!m_isClosed && !m_journalController.isAvailableForRead()) {
        			try {
        				m_journalController.notify();
        				m_journalController.wait();
        			} catch (InterruptedException e) {}
        		}
        	}
        	
        	// After a close wake-up, the thread exits without reading any further.
        	if (m_isClosed) break;

            try {
            	if (m_journalController.isAvailableForRead()) {
            		readFromJournal();
            	}
            } catch (Throwable e) {
            	m_stemIndex.trace("StemReader::run() - error.", e);
            }
        }
        m_stemIndex.trace("**** StemReader()::run() - no longer in service.");
        synchronized (m_journalController) {
			m_journalController.notifyAll();
		}
    }


	private void readFromJournal() throws IOException {
		// Read the stem key.
		String key = m_journalController.readValue();
		// The count is the short that StemWriter wrote after casting the word count.
		short numOfValues = m_journalController.readWordCounter();
		for (int i = 0 ; i < numOfValues ; i++) {
			String value = m_journalController.readValue();
			m_stemIndex.addInternal(key, value);
		}
		
		// Serialize if needed.
		m_journalController.ensureSerialization(m_stemIndex);
	}
}
