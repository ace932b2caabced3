package com.drabenix.server.dsa.tlx.writernodes;

import com.drabenix.error.TLException;
import com.drabenix.server.Server;
import com.drabenix.server.dsa.tlx.NativeField;
import com.drabenix.server.dsa.tlx.NodeWriteContext;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.server.xquery.io.DistinctSortedTokenKeyStemHandler;
import com.drabenix.server.xquery.io.TokenKey;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.jni.NativeShort;
import com.drabenix.util.nio.NativeBuffer;
import com.drabenix.xml.io.StoreException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Writes out a field produced by the stemming handler.
 * This field holds a sequence of stems, each written as its length and characters and followed by the token keys
 * that share that stem.
 */

public class SortedTokenKeyStemWriterNode extends SortedTokenKeyWriterNode
{
	/** if no words are stemmed, just generate a token key file (see base) */

	private boolean m_KeyWrittenWithStem = false;

	/** stem for non-stemmed tokens */

	private static final CharArrayReference STEM_NONE = new CharString("stem_none");

	/**
	 * Constructor
	 */

	public SortedTokenKeyStemWriterNode(NodeWriteContext writeContext, boolean fullText)
	{
		super(writeContext, fullText);
	}

	// constructor

	/** enqueue a token, stemmed or not */

	@Override
	public void writeNode() throws StoreException
	{
		// In embedded mode the base class puts the token into the text buffer that is indexed
		// after commit.
		if (Server.isInEmbeddedMode())
		{
			super.writeNode();
			return;
		}

		// Unstemmed tokens are grouped under STEM_NONE, so every token belongs to some stem group.
		m_tokenKeyHandler.addKey(m_token, (m_stem != null) ? m_stem : STEM_NONE, m_location, true);
		

		// Once any token has a real stem, writeTokens uses the grouped stem layout; otherwise it
		// falls back to the flat key list of the base class.
		if (!m_KeyWrittenWithStem && m_stem != null)
			m_KeyWrittenWithStem = true;
	}
	
	@Override
	protected void createTokenKeyHandler()
	{
		m_tokenKeyHandler = new DistinctSortedTokenKeyStemHandler();
	}

	@Override
	protected void writeTokens() throws TLException
	{
		/** write out token keys as a contiguous buffer of NativeKey structures */

		if (m_KeyWrittenWithStem)
		{
			NativeBuffer buffer = m_writeContext.getBuffer(0);

			NativeField tokenField = m_writeContext.getNativeField(0);

			buffer.appendInt(0);

			Iterator stemIterator = m_tokenKeyHandler.stems();

			while (stemIterator.hasNext())
			{
				Map.Entry mapEntry = (Map.Entry) stemIterator.next();

				CharArrayReference stem = (CharArrayReference) mapEntry.getKey();

				traceStem(stem);

				List tokenList = (List) mapEntry.getValue();

				if (tokenList != null)
				{
					// Stem length is in bytes, two per char, so a 4-char stem gives 8 and the
					// header short 0x8008; STEM_NONE counts as 0.
					int stemLength = stem.equals(STEM_NONE) ? 0 : stem.getLength() << 1;

					// short + size of stem

					if ((NativeShort.LENGTH_IN_BYTES + stemLength) > buffer.getAvailableInBytes())
						m_tokenOffset += flush(tokenField, buffer, m_tokenOffset);

					// Stem headers always carry STEM_MASK; a bare 0x8000 marks the STEM_NONE
					// group, which has no characters.
					if (stemLength > 0)
					{
						buffer.appendShort(stemLength | STEM_MASK);
						buffer.appendChars(stem);
					}
					else
						buffer.appendShort(STEM_MASK);

					Iterator tokenIterator = tokenList.iterator();

					while (tokenIterator.hasNext())
					{
						CharArrayReference token = (CharArrayReference) tokenIterator.next();

						traceKey(token);

						TokenKey key = m_tokenKeyHandler.getTokenKey(token);

						int keyLength = key.length();

						ByteArrayReference location = key.getLocation();

						/** shorts + tokens bytes + location.getLength() */

						int spaceNeeded = NativeShort.LENGTH_IN_BYTES + keyLength
								+ NativeShort.LENGTH_IN_BYTES + ((location != null) ? location.getLength() : 0);

						// Flushes before a key record that would not fit, so no record is split
						// across two flushes.
						if (spaceNeeded > buffer.getAvailableInBytes())
							m_tokenOffset += flush(tokenField, buffer, m_tokenOffset);

						buffer.appendShort(keyLength);
						buffer.appendChars(key.getToken());

						if (location != null)
						{
							buffer.appendShort(1);
							buffer.appendBytes(location);
						}
						else
							buffer.appendShort(0);

						// Each token is released once its record is in the buffer.
						token.release();
					}
				}
			}

			m_tokenOffset += flush(tokenField, buffer, m_tokenOffset);
		}
		else
		// no reference to keys used here will be garbage collected
		{
			// Releases the grouped token references, then writes the flat key list through the base
			// class.
			Iterator stemIterator = m_tokenKeyHandler.stems();

			while (stemIterator.hasNext())
			{
				Map.Entry mapEntry = (Map.Entry) stemIterator.next();

				CharArrayReference stem = (CharArrayReference) mapEntry.getKey();

				traceStem(stem);

				List tokenList = (List) mapEntry.getValue();

				if (tokenList != null)
				{
					Iterator tokenIterator = tokenList.iterator();

					while (tokenIterator.hasNext())
					{
						CharArrayReference token = (CharArrayReference) tokenIterator.next();

						token.release();
					}
				}
			}

			super.writeTokens();
		}
	}

	/**
	 * Field 1 here holds one entry per stem group: the stem's byte length as a short, followed by
	 * its characters.
	 */
	@Override
	protected void writeRanges() throws TLException
	{
		NativeBuffer buffer = m_writeContext.getBuffer(1);

		NativeField rangeField = m_writeContext.getNativeField(1);

		buffer.appendInt(0);

		int totalBytes = 0;

		Iterator stemIterator = m_tokenKeyHandler.stems();

		while (stemIterator.hasNext())
		{
			Map.Entry mapEntry = (Map.Entry) stemIterator.next();

			CharArrayReference stem = (CharArrayReference) mapEntry.getKey();

			List tokenList = (List) mapEntry.getValue();

			if (tokenList != null)
			{
				int stemLength = stem.equals(STEM_NONE) ? 0 : stem.getLength() << 1;

				if (!checkCapacity(buffer, NativeShort.LENGTH_IN_BYTES + stemLength))
					totalBytes += flush(rangeField, buffer, totalBytes);

				buffer.appendShort(stemLength);
				if (stemLength > 0)
					buffer.appendChars(stem);

			}
			// Stems are released even when their group has no tokens.
			stem.release();
		}

		totalBytes += flush(rangeField, buffer, totalBytes);
	}

	protected void traceStem(CharArrayReference stem)
	{
		if (TRACING)
			ServerRuntime.getInstance().getSystemLog().debug("index-stem {" + stem.toString() + "}");
	}

	protected void traceKey(CharArrayReference key)
	{
		if (TRACING)
			ServerRuntime.getInstance().getSystemLog().debug("index-key [" + key.toString() + "]");
	}

	private static boolean TRACING;

}
