package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequenceSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream of the XML text (UTF-8) of a sequence: serialize() writes the sequence, then the
 * stream reads it.
 */
public class InputSequenceStream extends InputStream {
	private ByteArrayInputStream m_input = new ByteArrayInputStream(new byte[0]);
	private int m_size;

	public InputSequenceStream() {}

	public void serialize(InputSequence sequence) throws TLException, IOException {
		serialize(sequence, true);
	}

	/** Serializes the sequence; end says whether to end it afterwards. */
	public void serialize(InputSequence sequence, boolean end) throws TLException, IOException {
		serialize(sequence, end, false);
	}

	/** As serialize(sequence, end); fromCurrent first writes the item the sequence is already on. */
	protected void serialize(InputSequence sequence, boolean end, boolean fromCurrent) throws TLException, IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final OutputSequenceSerializer serializer = OutputSequenceSerializer.newInstanceUTF8(bytes);
		try {
			if (fromCurrent)
				sequence.store(0, serializer, 0);
			sequence.storeAll(serializer, 0);
			serializer.setComplete();
		}
		finally {
			if (end)
				sequence.end();
		}
		m_size = bytes.size();
		m_input = new ByteArrayInputStream(bytes.toByteArray());
	}

	/** True when the serialized sequence produced no text. */
	public boolean isEmpty() {
		return m_size == 0;
	}

	@Override
	public int read() throws IOException {
		return m_input.read();
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		return m_input.read(buffer, offset, length);
	}

	@Override
	public int available() {
		return m_input.available();
	}
}
