package com.drabenix.server.dsa.tlx.writernodes;

import com.drabenix.error.TLException;
import com.drabenix.server.dsa.tlx.NativeField;
import com.drabenix.server.dsa.tlx.NodeWriteContext;
import com.drabenix.server.dsa.tlx.TokenNodeWriteContext;
import com.drabenix.server.index.fulltext.stem.StemIndex;
import com.drabenix.server.index.fulltext.stem.StemIndexManager;
import com.drabenix.server.xquery.io.DuplicateTokenKeyHandler;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.jni.NativeShort;
import com.drabenix.util.nio.NativeBuffer;
import com.drabenix.xml.io.StoreException;

/**
 * Writes out a field produced by TokenWriterNode containing a contiguous sequence of token keys
 * (NativeKey objects).
 */

public class TokenKeyWriterNode extends TokenWriterNode
{
	public final static String TOKEN_RANDOM = "token.random";

	/** offset into field 0 */

	private int m_fieldOffset;

	/**
	 * Constructor
	 */

	public TokenKeyWriterNode(NodeWriteContext writeContext, boolean fullText)
	{
		super(writeContext, fullText);

		// The cast means a context that is not a TokenNodeWriteContext fails construction with
		// ClassCastException.
		m_writeContext = (TokenNodeWriteContext) writeContext;

		m_fieldOffset = 0;

		// The overridable start() runs here, before subclass field initializers; an override
		// replaces both the duplicate handler setup and the signature write.
		start();
		// The stem index of the document's collection (embedded mode, an index with stemming)
		// takes the stems of the document's words; a node without a write context has none.
		m_stemIndex = m_writeContext == null ? null
				: StemIndexManager.getInstance().lookup(m_writeContext.getNativeFile().getParentCollectionId());
		if (m_stemIndex != null)
			m_stemIndex.beginPostingDocument();
	}

	/** may be overridden by subclass */

	@Override
	public void initialize(CharArrayReference token, int count, int email, boolean isStem)
	{
		m_token = token;
		m_isStem = isStem;
		m_stem = null;
		m_fieldNumber = 2;
	}

	/** un-encoded stemmed form */

	@Override
	public void initialize(CharArrayReference stem, int count, int email, CharArrayReference stemmedToken)
	{
		// The first argument is stored as the token with its stem flag cleared, and stemmedToken
		// becomes m_stem.
		initialize(stem, count, email, false);
		m_stem = stemmedToken;

		if (m_stemIndex != null)
		{
			if (m_stem != null)
				m_stemIndex.add(m_stem, m_token);
		}
	}

	/** enqueue a token, stemmed or not */

	@Override
	public void writeNode() throws StoreException
	{
		// not a duplicate

		if (!isDuplicate())
		{
			// lower 15-bits of short is a positive number less than maximum short value

			int lengthAndFlag = m_token.length() << 1;

			// top bit of short is a flag indicating a stemmed token

			if (m_isStem)
				lengthAndFlag |= 0x8000;

			// Flushes first unless the 2-byte length and the chars both fit; a 5-char token needs
			// 2 + 10 = 12 bytes, and its length short is 0x800A if it is stemmed.
			ensureCapacity(NativeShort.LENGTH_IN_BYTES + (m_token.length() << 1));

			// append the shortened length + flag and the char data of the stem

			m_writeContext.getBuffer(0).appendShort(lengthAndFlag);
			m_writeContext.getBuffer(0).appendChars(m_token);

			// note the availability of this token

			addNew();
		}
	}

	/**
	 * Called after all of the tokens have been processed: extending classes may override
	 * this method to do further cleanup.
	 */

	@Override
	public void end() throws TLException
	{
		try
		{
			flush();
		}
		finally
		{
			m_duplicateHandler.end();
		}

	}

	public void flush() throws StoreException
	{
		NativeField field = m_writeContext.getNativeField(0);

		NativeBuffer buffer = m_writeContext.getBuffer(0);

		int length = buffer.getLengthInBytes();

		if (length > 0)
		{
			try
			{
				// Each flush writes at m_fieldOffset and then advances it, so successive buffers
				// land contiguously in field 0.
				field.putDataAtOffset((byte[]) buffer.getBuffer(), 0, length, m_fieldOffset);
			}

			catch (TLException e)
			{
				throw new StoreException(e.getMessage(), e);
			}

			m_fieldOffset += length;
		}

		// The buffer is cleared even when nothing was written.
		buffer.clear();
	}

	protected void ensureCapacity(int requiredSpace) throws StoreException
	{
		if (requiredSpace > m_writeContext.getBuffer(0).getAvailableInBytes())
			flush();
	}

	/** shared by derived class */

	protected void start()
	{
		m_duplicateHandler = new DuplicateTokenKeyHandler();

		// field signature

		m_writeContext.getBuffer(0).appendInt(0x54494752);
	}

	/** avoid emitting duplicate entries */

	protected boolean isDuplicate()
	{
		// Stems and plain keys are looked up through separate checks.
		return ((m_isStem) ? m_duplicateHandler.stemExists(m_token) : m_duplicateHandler.keyExists(m_token));
	}

	protected void addNew()
	{
		m_duplicateHandler.addNew(m_isStem, m_token);
	}

	/** avoids emitting duplicate keys in representations where minimal form is necessary */

	private DuplicateTokenKeyHandler m_duplicateHandler;

	protected TokenNodeWriteContext m_writeContext;

	protected StemIndex m_stemIndex;
}
