package com.drabenix.server.index;

import com.drabenix.error.TLException;
import com.drabenix.server.dsa.tlx.writernodes.SortedTokenKeyStemWriterNode;
import com.drabenix.server.dsa.tlx.writernodes.TokenWriterNode;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.fulltext.AbstractFullTextListener;
import com.drabenix.xquery.fulltext.Word;
import com.drabenix.xquery.semantic.SemanticInfo;

import java.util.Date;

/**
 * Implementation of FullTextListener that streams word information directly into
 * a given writer node.
 */
public class FullTextIndexListener extends AbstractFullTextListener implements FieldSetable
{
	/**
	 * Constructor.
	 * @param writerNode the writer node in which to write to.
	 */
	public FullTextIndexListener( TokenWriterNode writerNode )
	{
		super();

		m_tokenWriterNode = writerNode;
		// Stays -1 until setFieldNumber is called; words written before then carry -1 as their
		// field.
		m_currentField = -1;
        // Decided once from the writer's runtime class.
        m_isNotifyWordAndStem = writerNode instanceof SortedTokenKeyStemWriterNode;
	}

	/**
	 * Writes the word and its stem to the token writer node.
	 */
	public void notifyOfWord( int position, Word word ) throws TLException
	{
		assert( null != m_tokenWriterNode );
		assert( null != word );

        if (m_isNotifyWordAndStem)
        {
    		//Forward to the wordtree node to write.
    		m_tokenWriterNode.initialize( word.getBasis(), position, m_currentField, word.getStemmed());
    		m_tokenWriterNode.writeNode();
        }
        else
        {
            //forward to token node to write
            m_tokenWriterNode.initialize(word.getBasis(), position, m_currentField, word.getStemmed());
            m_tokenWriterNode.writeNode(); 
        }
	}

	/** 
	 * @see com.drabenix.xquery.fulltext.SemanticInfoListener#onSemanticInfo
	 */
	public void onSemanticInfo(SemanticInfo info, Object obj) throws TLException
	{
        // Semantic info goes to the writer unchanged.
        m_tokenWriterNode.onSemanticInfo(info, obj);
	}

	/**
	 * @see com.drabenix.xquery.fulltext.FullTextListener#beginDocument(CharArrayReference)
	 */
	public void beginDocument( CharArrayReference id ) throws TLException
	{
		// Not much needs to be done.
	}

	/**
	 * @see com.drabenix.xquery.fulltext.FullTextListener#setTitle(CharArrayReference)
	 */
	public void setTitle( CharArrayReference title )
	{
		// Ignore
	}

	/**
	 * @see com.drabenix.xquery.fulltext.FullTextListener#setFileType(CharArrayReference)
	 */
	public void setFileType( CharArrayReference fileType )
	{
		// Ignore
	}

	/**
	 * @see com.drabenix.xquery.fulltext.FullTextListener#setDomain(CharArrayReference)
	 */
	public void setDomain( CharArrayReference domain )
	{
		// Ignore
	}

	/**
	 * @see com.drabenix.xquery.fulltext.FullTextListener#setLastModifiedDate(Date)
	 */
	public void setLastModifiedDate( Date lastModifiedDate )
	{
		// Ignore
	}

	/**
	 * @see com.drabenix.xquery.fulltext.FullTextListener#endDocument()
	 */
	public void endDocument() throws TLException
	{
		// Marks the document's end on the writer. beginDocument does nothing, so a document's
		// setup happens in the writer, not here.
		m_tokenWriterNode.end();
	}

	/**
	 * @see com.drabenix.server.index.FieldSetable#setFieldNumber(int)
	 */
	public void setFieldNumber( int fieldNumber )
	{
		// Applies to every word written after this call, until the next call.
		m_currentField = fieldNumber;
	}

	/** The writer node in which to write to. */
	private TokenWriterNode m_tokenWriterNode;

	/** The current field number. */
	private int m_currentField;
    
    private boolean m_isNotifyWordAndStem = false;
}
