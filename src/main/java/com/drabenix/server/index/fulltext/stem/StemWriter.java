package com.drabenix.server.index.fulltext.stem;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Writes the posted stemming data to the journal file on its own thread.
 */
public class StemWriter extends Thread {
	
	/**
	 * FIFO queue of committed documents; the journal gets them in the order post() was called.
	 */
	private final LinkedList<List<StemData>> m_postings;
	
	private final StemJournalController m_journalController;
	
	private StemIndex m_stemIndex;
	
	private boolean m_isClosed;
	
	/**
     * Constructs and starts the StemWriter instance, that polls posting data to
     * write to the journal.
     * @param stemingIndex the stemming index
	 */
	public StemWriter(final StemIndex stemingIndex) {
		m_stemIndex = stemingIndex;
		m_journalController = m_stemIndex.getStemJournalController();
		m_postings = new LinkedList<List<StemData>>();
		m_isClosed = false;
		// The thread starts here, so the journal controller must exist before this constructor
		// runs.
		start();
	}

	/**
     * Posts the data to a queue for asynchronous posting.
	 * @param data the stemming data
	 */
	public void post(List<StemData> data) {
		synchronized (m_postings) {
			m_postings.addLast(data);
			m_postings.notify();
		}
	}
	
	public void waitOnClose() {
		synchronized (m_postings) {
			// Tell to disconnect.
			m_isClosed = true;
			m_postings.notify();
			
			try {
				// Wait (indefinetely) for a notification
				// from the run method.
				m_postings.wait();
			} catch (InterruptedException ie) {
			}
		}
	}
	

	public void run() {
		while (true) {
			try {
				// Checked under the lock; the emptiness is checked again before removing.
				synchronized (m_postings) {
					if (m_postings.isEmpty() && !m_isClosed) {
						try {
							m_postings.wait();
						} catch (InterruptedException e) {}
					}
				}

				synchronized (m_postings) {
					if (!m_postings.isEmpty()) {
						// The write runs while holding m_postings, so post() blocks until it
						// finishes.
						writeToJournal(m_postings.removeFirst());
					} else if (m_isClosed) {
						// Closed.
						break;
					}
				}
			} catch (Throwable th) {
				m_stemIndex.trace("StemWriter::run() - error.", th);
			}
		}
		m_stemIndex.trace("**** StemWriter()::run() - no longer in service.");
		
		// Notify waiting thread.
		synchronized (m_postings) {
			m_postings.notifyAll();
		}
	}
	
	
	private void writeToJournal(List<StemData> sd) throws IOException {
		if (sd != null) {
			// Holding the controller monitor for the whole document keeps the reader's
			// synchronized reads out until every record of it is written.
			synchronized (m_journalController) {

				for (int i = 0, s = sd.size(); i < s; i++) {
					StemData d = sd.get(i);
					
					// 1. Write the basis String.
					m_journalController.writeValue(d.getStem());
					
					// 2. Write words counter.
					int wordsCount = d.wordCount();
					List<String> words = d.getWords();

					// The count is stored in 16 bits, as load() and StemReader read it.
					m_journalController.writeWordCounter((short) wordsCount);
					for (int j = 0 ; j < wordsCount ; j++) {
						m_journalController.writeValue(words.get(j));	
					}
				}
			}
			// The reader is woken only after the whole document is in the journal.
			m_stemIndex.endWriteDocument();
		}
	}
}
