package com.drabenix.server.index.fulltext.stem;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.IO;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Responsible for reading and writing data to the journal file.
 * <code>StemJournalController</code> is also triggered for serializing 
 * data to the serialize file and for re-initializing the header of
 * the journal file. 
 *
 */
public class StemJournalController {

	/**
	 * The header holds a short length plus UTF-16 chars, so a language name of at most 31 chars
	 * fits (2 + 31*2 = 64).
	 */
	public static final int HEADER_SIZE = 64; // first 64 bytes reserved for the header,
	                                     // which holds the fulltext language.
	
	public static final int SERIALIZATION_THREADHOLD = 5*1024*1024; // = 5MB
	
    private final RandomAccessFile m_dataFile;

    /**
    * The offset where the next data will be written.
    */
    private int m_lastWriteOffset;

    /**
    * The offset where the next data will be read.
    */
    private int m_lastReadOffset;
    
    private final StemTracing m_stemTracing;
    
    private final UnsyncStringBuffer m_tempStringBuffer;

    
    /**
     * Contructs an instance of this journal controller.
     * @param file the journal file instance.
     * @param creating if <code>true</code>, the journal is creating the data.
     * @param tracing the trace log of the stemming index.
     * @throws IOException
     */
    public StemJournalController(final File file, final boolean creating,
    		final StemTracing tracing) throws IOException {

    	m_dataFile = new RandomAccessFile(file, "rw");
    	m_stemTracing = tracing;
    	m_tempStringBuffer = new UnsyncStringBuffer();
    	
        if (creating) {
            initFileHeader();
        } else {
            // Reopening writes at the end of the file and reads from the header, so every existing
            // record is replayed.
            m_lastWriteOffset = (int) m_dataFile.length();
            m_lastReadOffset = HEADER_SIZE;
        }
    }
    
    
    public synchronized void close() {
    	IO.close(m_dataFile);
    }


    /**
     * Writes the value to the data file.
     * @param value the string
     * @throws IOException
     */
    public synchronized void writeValue(final String value) throws IOException {
    	try {
    		m_dataFile.seek(m_lastWriteOffset);
    		int len = value.length();
    		m_dataFile.writeShort(len);
    		m_dataFile.writeChars(value);
    		// Each value takes 2 bytes for its length plus 2 per char: "run" takes 2 + 3*2 = 8
    		// bytes.
    		m_lastWriteOffset += (len << 1) + 2;
    	} catch (IOException e) {
    		m_stemTracing.trace("writeValue: " + value + " error.", e);
    		throw e;
    	}
    }

    
    /**
     * Writes the given integer into the data file.
     * @param value the integer data
     * @throws IOException
     */
    public synchronized void writeWordCounter(final short value) throws IOException {
    	try {
    		m_dataFile.seek(m_lastWriteOffset);
    		m_dataFile.writeShort(value);
    		m_lastWriteOffset += 2;
    	} catch (IOException e) {
    		m_stemTracing.trace("writeWordCounter(): " + value + " error.", e);
    		throw e;
    	}
    }

    
    public synchronized boolean isAvailableForRead() {
       // Reads must stay behind writes; equal offsets mean nothing is unread.
       return (m_lastReadOffset < m_lastWriteOffset);
    }
    

    public synchronized String readValue() throws IOException {
    	int len = 0;
    	try {
            m_dataFile.seek(m_lastReadOffset);
            len = m_dataFile.readShort();
            
            m_tempStringBuffer.setLength(0);
            for (int i = 0 ; i < len ; i++) {
            	m_tempStringBuffer.append(m_dataFile.readChar());
            }
            m_lastReadOffset += (len << 1) + 2;
            return m_tempStringBuffer.toString();
    	} catch (IOException e) {
    		if (m_stemTracing != null) {
    			m_stemTracing.trace("StemJournalController::readValue()- error.", e);
    			m_stemTracing.trace("lastReadOffset = " + m_lastReadOffset);
    			m_stemTracing.trace("lastWriteOffset = " + m_lastWriteOffset);
    			m_stemTracing.trace("len = " + len);
    		}
    		throw e;
    	}
    }
    
    
    public synchronized short readWordCounter() throws IOException {
    	try {
    		m_dataFile.seek(m_lastReadOffset);
    		short value = m_dataFile.readShort();
    		m_lastReadOffset += 2;
    		
    		return value;
    		
    	} catch (IOException e) {
    		if (m_stemTracing != null) {
    			m_stemTracing.trace("StemJournalController::readWordCounter() error.", e);
    			m_stemTracing.trace("lastReadOffset = " + m_lastReadOffset);
    			m_stemTracing.trace("lastWriteOffset = " + m_lastWriteOffset);
    		}
    		throw e;
    	}
    }

    
    /**
     * For every <code>THREADHOLD</code> of serialization quantity,
     * the journal file may be serialized.
     * 
     * @return boolean <code>true</code> if the serializing is performed.
     * @throws IOException 
     */
    public synchronized boolean ensureSerialization(StemIndex stemIndex) throws IOException {
    	boolean serialized = false;
     
    	// Only consumed bytes count toward the threshold; unread data alone never triggers
    	// compaction.
    	if (m_lastReadOffset > SERIALIZATION_THREADHOLD) {
    		serialized = true;
    		
    		stemIndex.trace("Data size before serialize: " + (m_lastWriteOffset - m_lastReadOffset));
    		
    		// 1. Ask StemIndex to serialize.
    		stemIndex.serialize();
    		
    		// 2. Rewrite the journal to contain only the 64-byte metadata header
    		//    and the unread data.
    		int wo = HEADER_SIZE; // = 64
    		
    		// 2.1 Copy the data from the last read position to last write position 
    		//     right after the header.
    		if (m_lastReadOffset < m_lastWriteOffset) {
    			// read/write by 4K.
    			final int FOURK = 4 * 1024;
    			byte[] buffer = new byte[FOURK];
    			int ro = m_lastReadOffset;
    			int sz = 0;
    			while (ro < m_lastWriteOffset) {
    				sz = Math.min(m_lastWriteOffset - ro, FOURK);
    				m_dataFile.seek(ro);
    				m_dataFile.read(buffer, 0, sz);
    				m_dataFile.seek(wo);
    				m_dataFile.write(buffer, 0, sz);
    				ro += sz;
    				wo += sz;
    			}
    		}
    		m_lastWriteOffset = wo;
    		m_lastReadOffset = HEADER_SIZE;
    		// Cuts off the now-duplicated tail after the moved records.
    		m_dataFile.setLength(m_lastWriteOffset);
    		if (m_stemTracing != null) {
    			m_stemTracing.trace("====== file size after serialized: " + (m_lastWriteOffset - m_lastReadOffset));
    			m_stemTracing.trace("====== Wo. and Ro. : " + m_lastWriteOffset + ", " + m_lastReadOffset);
    		}
    	}
    	return serialized;
    }
    
    /**
     * Resets the read and write offsets and truncates the journal file
     * to its 64-byte header.
     * @throws IOException
     */
    public void initFileHeader() throws IOException {
    	// The header bytes, which hold the language, are kept; all records are discarded.
    	m_lastReadOffset  = HEADER_SIZE;
    	m_lastWriteOffset = HEADER_SIZE;
    	m_dataFile.setLength(HEADER_SIZE);
    }
    
    
    
    /**
     * Writes the fulltext language to the header of the journal.
     * 
     * @param lang   the fulltext language as <code>CharArrayReference</code>.
     * @throws IOException
     */
    protected synchronized void writeFulltextLanguage(CharArrayReference lang) throws IOException {
    	char[] value = lang.getArray();
    	
    	// Write fulltext language at offset 0.
        m_dataFile.seek(0);
        m_dataFile.writeShort(value.length);
        for (char c : value) {
        	m_dataFile.writeChar(c);
        }
    }
    
    
    /**
     * Reads the fulltext language from the header of the journal file.
     * 
     * @return <code>CharArrayReference</code>, the fulltext language name.
     * @throws IOException
     */
    protected synchronized CharArrayReference readFulltextLanguage() throws IOException {
    	// Read fulltext language from offset 0.
    	m_dataFile.seek(0);
    	// The length is read as a signed short, matching writeFulltextLanguage.
    	int llen = m_dataFile.readShort();
    	char[] value = new char[llen];
    	for (int i = 0 ; i < llen ; i++) {
    		value[i] = m_dataFile.readChar();
    	}
    	return new CharString(value);
    }
}
