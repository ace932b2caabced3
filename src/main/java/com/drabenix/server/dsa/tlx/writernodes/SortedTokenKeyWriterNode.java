package com.drabenix.server.dsa.tlx.writernodes;

import com.drabenix.error.TLException;
import com.drabenix.server.Server;
import com.drabenix.server.dsa.tlx.NativeField;
import com.drabenix.server.dsa.tlx.NodeWriteContext;
import com.drabenix.server.index.fulltext.LuceneIndexWriter;
import com.drabenix.server.transaction.TLTransaction;
import com.drabenix.server.xquery.io.DistinctSortedTokenKeyHandler;
import com.drabenix.server.xquery.io.TokenKey;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.NoncontiguousStringBuffer;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.IO;
import com.drabenix.util.jni.NativeShort;
import com.drabenix.util.nio.NativeBuffer;
import com.drabenix.xml.io.StoreException;
import com.drabenix.xquery.metadata.NodeLocation;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;

/**
 * Writes out the contents of a DistinctSortedTokenKeyHandler in sorted order suitable for an array search to identify
 * presence of a token.
 * 
 * A second field contains an ordered list of word pairs that divide up the set of index keys into ranges, based on
 * Strings.getDistance() between the words.
 */
public class SortedTokenKeyWriterNode extends TokenKeyWriterNode implements Synchronization
{
	protected DistinctSortedTokenKeyHandler m_tokenKeyHandler;

	/** buffer to contain all the content */

	protected NoncontiguousStringBuffer m_tokenBuffer;

	/** offset into field 0 */

	protected int m_tokenOffset;

	/** offset into field 1 */

	private int m_rangeOffset;

	private TokenKey m_startToken;

	private TokenKey m_endToken;

	private List<TokenRange> m_tokenRanges = new ArrayList<TokenRange>();

	/** location of most recent token */

	protected NodeLocation m_location;

	/** Indicates whether the document has multiple segments */

	private boolean m_hasMultiple;

	/** indicates that encoded stemmed */

	protected final static int STEM_MASK = 0x8000;

	// minimum number of words, not just distinct tokens because whitespace
	// between paragraphs contributes

	private static final int MIN_DISTANCE_DELTA = 150;

	/**
	 * Constructor
	 */

	public SortedTokenKeyWriterNode(NodeWriteContext writeContext, boolean fullText)
	{
		super(writeContext, fullText);

		// In embedded mode tokens are collected as space-separated text for the full-text index;
		// the key handler is still created.
		if (Server.isInEmbeddedMode())
		{
			m_tokenBuffer = new NoncontiguousStringBuffer(5000000L);
		}

		m_hasMultiple = false;
		createTokenKeyHandler();
	}

	// constructor

	@Override
	public void markParagraphBoundary(NodeLocation location)
	{
		m_location = location;
	}

	/** enqueue a token, stemmed or not */
	@Override
	public void writeNode() throws StoreException
	{
		if (Server.isInEmbeddedMode())
		{
			m_tokenBuffer.append(m_token + " ", false);
		}
		else
		{
			m_tokenKeyHandler.addKey(m_token, m_isStem, m_location, true);
		}
	}

	@Override
	public void end() throws TLException
	{
		try
		{
			// Native fields are written only outside embedded mode; in embedded mode the text
			// buffer is indexed after commit instead.
			if (!Server.isInEmbeddedMode())
			{
				writeTokens();
				writeRanges();
			}
		}
		finally
		{
			// The handler is ended even if writing throws.
			if (!Server.isInEmbeddedMode())
				m_tokenKeyHandler.end();
		}
	}

	@Override
	public void notifyOfSentence() throws TLException
	{
		if (Server.isInEmbeddedMode())
		{
			// Segments roll over only at sentence or paragraph boundaries, and only after
			// exceeding their maximum, so a segment can overrun by up to one sentence.
			if (m_tokenBuffer.getCurrentSegmentSize() > m_tokenBuffer.getSegmentMaxSize())
			{
				System.out.println(" Sentence break, segment size : "
						+ m_tokenBuffer.getCurrentSegmentSize() + "max size : " + m_tokenBuffer.getSegmentMaxSize());
				m_tokenBuffer.rollOver();
			}
		}
	}

	@Override
	public void notifyOfParagraph() throws TLException
	{
		if (Server.isInEmbeddedMode())
		{
			if (m_tokenBuffer.getCurrentSegmentSize() > m_tokenBuffer.getSegmentMaxSize())
			{
				System.out.println("pragraph break, segment size : " + m_tokenBuffer.getCurrentSegmentSize()
						+ "max size : " + m_tokenBuffer.getSegmentMaxSize());
				m_tokenBuffer.rollOver();
			}
		}
	}

	protected void createTokenKeyHandler()
	{
		m_tokenKeyHandler = new DistinctSortedTokenKeyHandler(true);
	}

	@Override
	protected void start()
	{
		/** necessary for transaction synch */

		if (Server.isInEmbeddedMode())
		{
			try
			{
				// Registration makes afterCompletion run when the transaction ends; if it fails,
				// the error is ignored and this document's text is never indexed.
				Transaction transaction = Server.getInstance().getTransactionManager().getTransaction();

				if (transaction instanceof TLTransaction)
					transaction.registerSynchronization(this);
			}
			catch (Throwable e)
			{
				// registration is best-effort
			}
		}
	}

	/**
	 * This is a strict comparison: needing 10 bytes with exactly 10 available reports no room and
	 * leads to a flush.
	 */
	protected static boolean checkCapacity(NativeBuffer buffer, int requiredSpace)
	{
		// return true if there is space available in the buffer
		return requiredSpace < buffer.getAvailableInBytes();
	}

	/**
	 * Writes the buffered bytes at fieldOffset and returns their count so the caller can advance
	 * its offset; the buffer is cleared even when empty, and 0 is returned.
	 */
	protected static int flush(NativeField field, NativeBuffer buffer, int fieldOffset) throws TLException
	{
		int buffLength = buffer.getLengthInBytes();

		if (buffLength > 0)
			field.putDataAtOffset((byte[]) buffer.getBuffer(), 0, buffLength, fieldOffset);

		buffer.clear();

		return buffLength;
	}

	private static void logLargeFile(String storeId, long nbrSegments)
	{
		Writer writer = null;

		try
		{
			String logsHome = System.getProperties().getProperty("tigerlogic.home");
			String fileName = logsHome + File.separator + "largebuffer" + ".txt";

			// Appends a line of the form storeId, tab, segment count to largebuffer.txt under the
			// tigerlogic.home directory; IO errors are ignored.
			writer = new BufferedWriter(new FileWriter(fileName, true));

			writer.write(storeId);
			writer.write("\t");
			writer.write(String.valueOf(nbrSegments));
			writer.write("\r\n");
			writer.close();
		}
		catch (IOException e)
		{
			// ignore
		}
		finally
		{
			IO.close(writer);
		}
	}

	/** called from an after transaction notification */

	protected void writeLucene()
	{
		if (m_tokenBuffer.getNumOfSegments() > 1)
			logLargeFile(m_writeContext.getNativeFile().getUniqueId(), m_tokenBuffer.getNumOfSegments());

		/** Indicates whether index flag has to be set to multiple or single */

		int count = 0;

		// A document written again replaces its earlier index entries, as on the file-system engine.
		LuceneIndexWriter.getInstance().deleteDocument(m_writeContext.getNativeFile().getUniqueId());

		UnsyncStringBuffer buffer = m_tokenBuffer.getNextSegment();

		while (buffer != null)
		{
			count++;

			// The first segment is added with the multiple flag false and every later one with
			// true.
			if (count > 1)
			{
				m_hasMultiple = true;
				System.out.println("Writing index, segment " + count + " : " + buffer.getLength());
			}

			LuceneIndexWriter
				.getInstance()
				.addDocument(m_writeContext.getNativeFile().getUniqueId(), buffer.toString(), null, m_hasMultiple, "", "");

			buffer.clear();

			buffer = m_tokenBuffer.getNextSegment();
		}
	}

	public void afterCompletion(int status)
	{
		/* write entire searchable buffer to index file */

		if (Server.isInEmbeddedMode() && status == Status.STATUS_COMMITTED)
		{
			writeLucene();
		}
	}

	public void beforeCompletion()
	{
		// no action
	}

	/** final write of sorted token keys into document tree */

	protected void writeTokens() throws TLException
	{
		/** write out token keys as a contiguous buffer of NativeKey structures */

		NativeBuffer buffer = m_writeContext.getBuffer(0);

		NativeField tokenField = m_writeContext.getNativeField(0);

		// The field starts with a 4-byte zero int; because it sits in the buffer, the first flush
		// counts it in m_tokenOffset.
		buffer.appendInt(0);

		Iterator iter = m_tokenKeyHandler.keys();

		TokenKey previous = null;

		while (iter.hasNext())
		{
			CharArrayReference token = (CharArrayReference) iter.next();

			TokenKey node = m_tokenKeyHandler.getTokenKey(token);

			int tokenLength = node.length();

			ByteArrayReference location = node.getLocation();

			// Flushes first if the length short, the chars, the location flag short and the
			// location bytes would not all fit.
			if (!checkCapacity(buffer, NativeShort.LENGTH_IN_BYTES + tokenLength + NativeShort.LENGTH_IN_BYTES
					+ ((location != null) ? location.getLength() : 0)))
				m_tokenOffset += flush(tokenField, buffer, m_tokenOffset);

			// The stem flag is set after the capacity check, so the check uses the real byte
			// length.
			if (node.isStem())
				tokenLength |= STEM_MASK;

			buffer.appendShort(tokenLength);
			buffer.appendChars(node.getToken());

			if (location != null)
			{
				buffer.appendShort(1);
				buffer.appendBytes(location);
			}
			else
			{
				buffer.appendShort(0);
			}

			// Keys arrive in sorted order, so each range spans a contiguous stretch of the sorted
			// key list.
			addTokenForRange(node);

			previous = node;

			token.release();
		}

		// Closes the trailing open range with the last key; a start with no later key forms no
		// range.
		if (m_startToken != null && m_startToken != previous)
		{
			m_endToken = previous;
			m_tokenRanges.add(newTokenRange());
		}

		m_tokenOffset += flush(tokenField, buffer, m_tokenOffset);
	}

	/**
	 * Builds the same ranges as writeTokens without writing any key records.
	 */
	protected void buildRanges() throws TLException
	{
		Iterator iter = m_tokenKeyHandler.keys();

		TokenKey previous = null;

		while (iter.hasNext())
		{
			CharArrayReference token = (CharArrayReference) iter.next();

			TokenKey node = m_tokenKeyHandler.getTokenKey(token);

			addTokenForRange(node);

			previous = node;
		}

		if (m_startToken != null && m_startToken != previous)
		{
			m_endToken = previous;
			m_tokenRanges.add(newTokenRange());
		}
	}

	/** generate final list of ranges to be used as an index */

	protected void writeRanges() throws TLException
	{
		NativeBuffer buffer = m_writeContext.getBuffer(1);

		NativeField rangeField = m_writeContext.getNativeField(1);

		buffer.appendInt(0);

		for (TokenRange range : m_tokenRanges)
		{
			// Each range record is a start-length short, the start chars, an end-length short and
			// the end chars, with no stem flag.
			int sfLength = range.m_start.length();
			int efLength = range.m_end.length();

			if (!checkCapacity(buffer, NativeShort.LENGTH_IN_BYTES + sfLength + NativeShort.LENGTH_IN_BYTES
					+ efLength))
				m_rangeOffset += flush(rangeField, buffer, m_rangeOffset);

			buffer.appendShort(range.m_start.length());
			buffer.appendChars(range.m_start.getToken());
			buffer.appendShort(range.m_end.length());
			buffer.appendChars(range.m_end.getToken());
		}

		// Clearing the list means a second call writes no ranges.
		m_tokenRanges.clear();

		// flush the ranges to disk
		m_rangeOffset += flush(rangeField, buffer, m_rangeOffset);
	}

	/** bottleneck for capture of range-related tokens */

	private void addTokenForRange(TokenKey node)
	{
		if (m_startToken == null)
		{
			m_startToken = node;
		}
		else
		{
			// A range closes at the first key whose distance from the start exceeds 150, so 151
			// closes it and 150 does not; that key becomes the end, and the next key starts a new
			// range.
			if (Strings.getDistance(m_startToken.getToken(), node.getToken()) > MIN_DISTANCE_DELTA)
			{
				m_endToken = node;
				m_tokenRanges.add(newTokenRange());
			}
		}
	}

	/** generate a sortable token range from m_startToken and m_endToken and reset */

	private TokenRange newTokenRange()
	{
		int distance = Strings.getDistance(m_startToken.getToken(), m_endToken.getToken());

		TokenRange range = new TokenRange(m_startToken, m_endToken, distance);

		// Reset so the next key added starts a new range.
		m_startToken = null;
		m_endToken = null;

		return range;
	}

	/**
	 * A distance range between two keys
	 */

	private class TokenRange
	{
		public TokenRange(TokenKey start, TokenKey end, int distance)
		{
			this.m_start = start;
			this.m_end = end;
			this.m_distance = distance;
		}

		/**
		 * Orders ranges by distance alone; ranges with equal distances compare as 0.
		 */
		public int compareTo(Object o)
		{
			TokenRange range = (TokenRange) o;

			int nResult;

			if (this.m_distance == range.m_distance)
				nResult = 0;
			else if (this.m_distance < range.m_distance)
				nResult = -1;
			else
				nResult = 1;

			return nResult;
		}

		private TokenKey m_start;

		private TokenKey m_end;

		private int m_distance;
	}
}
