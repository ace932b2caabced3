package com.drabenix.xquery.tlx.streaming.binary;

import com.drabenix.error.TLException;
import com.drabenix.xquery.common.SchemaIterator;
import com.drabenix.xquery.tlx.SequenceProfile;
import com.drabenix.xquery.tlx.TLXMetaNode;
import com.drabenix.xquery.tlx.streaming.AbstractBinaryStream;

/**
 * This <code>Stream</code> streams <code>Node</code> objects from RDB that are already named and have
 * schema information, i.e., fields that represent elements or attributes.
 */
public class BinaryStream extends AbstractBinaryStream {

	/**
	 * Instance of the iterator over the schema information for this <code>Stream</code>, for example,
	 * information about the element <code><BOOK></code> or the attribute <code>@id</code>.
	 */
	private final SchemaIterator m_schemaIterator;

	public BinaryStream(SequenceProfile nextStream, SchemaIterator schemaIterator) {
		super(nextStream);

		assert schemaIterator != null : "BinaryStream(): schemaIterator is null.";

		m_schemaIterator = schemaIterator;
	}

	/**
	 * One multi-field token covers every field the schema iterator yields.
	 */
	@Override
	public void create() throws TLException {

		// create the token as specified by the supplied <code>SchemaIterator</code> object

		m_token = m_result.createMultiToken(getFieldNumbers());
	}

	/**
	 * A TLException from delete is reported only through the assertion. With assertions disabled,
	 * close() returns normally.
	 */
	@Override
	public void close() {
		try {

			// delete the native token factory entry

			m_result.delete(m_token);
		}
		catch (TLException exception) {
			assert false : exception.getMessage();
		}
	}

	/**
	 * Streams <code>Node</code> objects from RDB.
	 *
	 * @return <b>true</b> if the stream has not been exhausted; otherwise, returns <b>false</b>.
	 */
	@Override
	protected final boolean stream() throws TLException {

		// stream all nodes of the fields of this stream

		m_streamed = m_result.streamBinaryMulti(m_token, m_mark, m_bytes);

		// return result of streaming

		return m_streamed >= 0;
	}

	/**
	 * Returns field numbers for native token.
	 * 
	 * @return field numbers for native token.
	 */
	private int[] getFieldNumbers() {
		// next() is called getCount() times and each call advances the shared iterator, so entries
		// are consumed from its current position.
		int[] fieldNumbers = new int[m_schemaIterator.getCount()];

		for (int loop = 0; loop < fieldNumbers.length; loop++) {
			// Every entry must be a TLXMetaNode, or the cast throws ClassCastException.
			fieldNumbers[loop] = ((TLXMetaNode)m_schemaIterator.next()).getFieldNumber();
		}

		return fieldNumbers;
	}
}
