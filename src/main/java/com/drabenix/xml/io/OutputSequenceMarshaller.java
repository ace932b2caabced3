package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Writes a result sequence to a client in the stream layout of the binary event protocol (see
 * {@link AbstractMarshaller}, {@link Marshalling}; the redo log writer and reader use the same
 * layout). Shorts are big-endian; each char of a string takes one to three bytes. Names get ids
 * local to the stream. The stream is flushed at completion and, with {@link #setFlushLimit(int)},
 * after every so many top-level items.
 */
public class OutputSequenceMarshaller extends AbstractMarshaller {

	private final OutputStream m_stream;
	private final boolean m_closeOnComplete;
	private final HashMap<QName, Integer> m_names = new HashMap<>();
	private boolean m_ignoreResults;
	private boolean m_recover;
	private boolean m_broken;
	private int m_flushLimit = Integer.MAX_VALUE;
	private int m_items;

	public OutputSequenceMarshaller(OutputStream stream) {
		this(stream, false);
	}

	/** @param closeOnComplete whether {@link #setComplete()} closes the stream */
	public OutputSequenceMarshaller(OutputStream stream, boolean closeOnComplete) {
		super(false);
		m_stream = new BufferedOutputStream(stream, 8192);
		m_closeOnComplete = closeOnComplete;
	}

	/** From now on items are not written: the client gets an empty result. */
	public void ignoreResults() {
		m_ignoreResults = true;
	}

	/** A failing stream (e.g. a client gone) stops the output silently instead of failing the query. */
	public void recoverOnIOException() {
		m_recover = true;
	}

	/** Flushes the stream after every {@code items} top-level items. */
	public void setFlushLimit(int items) {
		m_flushLimit = Math.max(items, 1);
	}

	protected void failed(IOException e) throws TLException {
		m_broken = true;
		if (!m_recover)
			super.failed(e);
	}

	protected boolean isIgnored() {
		return m_ignoreResults || m_broken;
	}

	/** Ends the result: flushes the stream (and closes it if asked to). */
	public void setComplete() throws TLException {
		super.setComplete();
		if (m_broken) {
			if (m_closeOnComplete) {
				try {
					m_stream.close();
				} catch (IOException e) {
					// the output has already stopped
				}
			}
			return;
		}
		try {
			m_stream.flush();
			if (m_closeOnComplete)
				m_stream.close();
		} catch (IOException e) {
			failed(e);
		}
	}

	protected void writeHeader(CharArrayReference encoding) throws IOException {
		m_stream.write(Marshalling.PROTOCOL_HEADER);
		writeShort(1);
		writeShort(0);
		writeString(encoding);
	}

	protected void doMark() throws IOException {
		if (++m_items >= m_flushLimit) {
			m_items = 0;
			m_stream.flush();
		}
	}

	protected void writeShort(int value) throws IOException {
		m_stream.write(value >> 8);
		m_stream.write(value);
	}

	protected void writeString(CharArrayReference string) throws IOException {
		if (string == null)
			writeShort(-1);
		else
			writeString(string.getArray(), string.getOffset(), string.getLength());
	}

	protected void writeString(char[] string, int offset, int length) throws IOException {
		writeShort(length);
		for (int i = offset; i < offset + length; i++) {
			char c = string[i];
			if (c < 0x80)
				m_stream.write(c);
			else if (c < 0x800) {
				m_stream.write(0xC0 | c >> 6);
				m_stream.write(0x80 | c & 0x3F);
			} else {
				m_stream.write(0xE0 | c >> 12);
				m_stream.write(0x80 | c >> 6 & 0x3F);
				m_stream.write(0x80 | c & 0x3F);
			}
		}
	}

	protected int writeName(QName name) throws IOException {
		if (name == null)
			return 0;
		Integer id = m_names.get(name);
		if (id == null) {
			m_names.put(name, id = m_names.size() + 1);
			writeShort(Marshalling.NAME);
			writeShort(id);
			writeString(name.getNamespaceURI());
			writeString(name.getLocalName());
		}
		return id;
	}

	protected void writeBinary(byte[] value, int offset, int length) throws IOException {
		m_stream.write(value, offset, length);
	}
}
