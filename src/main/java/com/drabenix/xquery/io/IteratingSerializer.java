package com.drabenix.xquery.io;

import com.drabenix.error.TLException;

import java.io.IOException;

/**
 * An InputStream of the XML text of a sequence, which is serialized when the stream is created,
 * from the item it is on (callers move it to its first item to see whether there is any), or from
 * its first when it is not positioned, to its last; end says whether closing the stream ends the
 * sequence (a native sequence may be ended once only). Subclasses add what closing must release.
 */
public class IteratingSerializer extends InputSequenceStream {
	private final InputSequence m_sequence;
	private final boolean m_end;

	public IteratingSerializer(InputSequence sequence, boolean end) throws TLException {
		m_sequence = sequence;
		m_end = end;
		try {
			serialize(sequence, false, true);
		} catch (IOException e) {
			throw new TLException(e);
		}
	}

	@Override
	public void close() throws IOException {
		if (m_end) {
			try {
				m_sequence.end();
			} catch (TLException e) {
				throw new IOException(e);
			}
		}
	}
}
