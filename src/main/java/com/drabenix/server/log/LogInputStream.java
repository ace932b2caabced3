package com.drabenix.server.log;

import com.drabenix.util.io.IO;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Vector;

/**
 * Provides access to the contents of multiple files.<br>
 * <br>
 * The sequence of files is header, files, footer. Then all of the
 * files are accessed using a SequenceInputStream instance.
 */
public final class LogInputStream
extends java.io.InputStream {

	/**
	 * getBytes uses the platform default charset. Both tags are plain ASCII.
	 */
	private final static byte[] logBegin ="<log>".getBytes();
	
	private final static byte[] logEnd   ="</log>".getBytes();

	/* Pointer of the current input stream used to read in the contents of a list of files */ 
	private final InputStream m_inputStream;
	
	/**
	 * The files are wrapped between <log> and </log> so the joined content has one root element.
	 * Null or empty input reads as "<log></log>". A missing or unreadable file throws.
	 */
	LogInputStream(
			final File[] files)
		throws IOException {
		
			final Vector streams = new Vector();
			
			streams.add(new ByteArrayInputStream(logBegin));
			
			try {
			if (files!=null&&files.length>0) {
				for (int i=0, length=files.length; i<length; ++i) {
					if (!files[i].exists()) {
						throw new IOException("The log file "+files[i].getCanonicalPath()+" does not exist.");
					}
					if (!files[i].canRead()) {
						throw new IOException("The log file "+files[i].getCanonicalPath()+" can not be read.");
					}
					streams.add(new FileInputStream(files[i]));					
				}
			}
			} catch (IOException e) {
				for (int j=0, size=streams.size(); j<size; ++j) {
					IO.close((InputStream) streams.get(j));
				}
				throw e;
			}
			// Add a closing log tag.
			streams.add(new ByteArrayInputStream(logEnd));
			
			m_inputStream = new SequenceInputStream(streams.elements());		
		}		

	public final int read()
	throws IOException {
		// Every read locks Log4JLogManagerImpl.class, so reads serialize with any other code
		// holding that lock.
		synchronized (Log4JLogManagerImpl.class) {
			return m_inputStream.read();		
		}
	}

	public final int read(byte[] b)
	throws IOException {
		synchronized (Log4JLogManagerImpl.class) {
			return m_inputStream.read(b);	
		}
	}

	public final int read(byte[] b, int off, int len)
	throws IOException {
		synchronized (Log4JLogManagerImpl.class) {
			return m_inputStream.read(b, off, len);	
		}
	}

	public void close()
	throws IOException {
		m_inputStream.close();
	}
}
