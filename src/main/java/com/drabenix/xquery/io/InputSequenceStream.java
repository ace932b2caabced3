package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.DelegatingOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream of the XML text (UTF-8) of a sequence, binary documents as their bytes:
 * serialize() writes the sequence through its storeAll (the current item of a positioned sequence,
 * such as a function's argument; every item of one not positioned yet), then the stream reads it.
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

	/**
	 * As serialize(sequence, end); iterate also writes the items after the current one, one by one
	 * (a sequence not positioned is written whole by its storeAll, which leaves it on its last item).
	 */
	protected void serialize(InputSequence sequence, boolean end, boolean iterate) throws TLException, IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final OutputSequenceSerializer serializer = OutputSequenceSerializer.newInstanceUTF8(bytes);
		// Binary content outside any element (a binary document, such as a stored DTD) is its bytes.
		final OutputSequence output = new DelegatingOutputSequence(serializer) {
			@Override
			public void storeBinary(int nodeId, CharArrayReference contentType, byte[] value, int offset, int length,
				int depth, boolean isComplete) throws TLException {
				if (depth > 0) {
					super.storeBinary(nodeId, contentType, value, offset, length, depth, isComplete);
					return;
				}
				serializer.setComplete();
				bytes.write(value, offset, length);
			}
		};
		try {
			do
				sequence.storeAll(output, 0);
			while (iterate && sequence.next());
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
