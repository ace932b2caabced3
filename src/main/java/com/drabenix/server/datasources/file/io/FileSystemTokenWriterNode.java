package com.drabenix.server.datasources.file.io;

import com.drabenix.error.TLException;
import com.drabenix.server.Server;
import com.drabenix.server.datasources.file.manage.FileSystemTransaction;
import com.drabenix.server.dsa.tlx.MetaData;
import com.drabenix.server.dsa.tlx.writernodes.TokenKeyWriterNode;
import com.drabenix.server.index.FieldSetable;
import com.drabenix.server.index.fulltext.FullTextIndex;
import com.drabenix.server.index.fulltext.LuceneIndexWriter;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.AggregateStringReader;
import com.drabenix.xml.io.StoreException;
import com.drabenix.xquery.semantic.Concepts;
import com.drabenix.xquery.semantic.SemanticInfo;

import java.util.LinkedList;
import java.util.Queue;

import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;

/**
 * Buffers a document's tokens in memory and writes them to the full-text index when the
 * transaction commits, deleting any partial output on rollback.
 */
public class FileSystemTokenWriterNode extends TokenKeyWriterNode implements Synchronization, FieldSetable
{
    private final MetaData m_metaData;
    
    // Volatile buffer
    private final UnsyncStringBuffer m_currentBuffer;
    /**
     * 128 Kb chunks rolled out of m_currentBuffer, written together with it on the next commit.
     */
    private final Queue<String> m_buffers;
    /**
     * Buffer offset of the last sentence or paragraph boundary; 0 means none.
     */
    private int m_lastMarker;

    // Document identification
    private final String m_docUniqueId;
    /**
     * True once any segment reached the index, so rollback knows there is something to delete.
     */
    private boolean m_alreadyWriteToIndex;
    /**
     * Set once the document spills past one segment, and never reset.
     */
    private boolean m_hasMultiple;
    
    /** The language associated with this fulltext index */
    private String m_language;
    
    /** Indicates whether the fulltext index supports leading wildcards */    
    private boolean m_isWithWildcards;
    
    private String m_docTitle;
    private String m_mailSubject;
    
    /**
     * 5 * 1024 * 1024: the cap on text sent to the index in one addDocument call.
     */
    private static final int MAX_SEGMENT_SIZE = 5242880;   // 5M
    /**
     * 128 * 1024: the size at which m_currentBuffer is rolled into m_buffers.
     */
    private static final int MAX_SINGLE_BUFFER_SIZE = 131072;   // 128 Kb
    /**
     * Tokens of this length or longer are not indexed.
     */
    private static final int MAX_TOKEN_LENGTH = 128;
    
    /**
     * Maintains references to the tokens added into the index for a given document.
     *
     * @param documentId
     * @param metaData
     * @param index
     * @param skipDelete true to keep any existing index document for this id
     */
    public FileSystemTokenWriterNode(final String documentId, final MetaData metaData, final FullTextIndex index, boolean skipDelete)
    {
        super(null, false);
        
        //Used to avoid un-necessary deep-cloning;
        m_token = CharArrayReference.NULL_REFERENCE;
        
        // Buffers exist only in embedded mode; elsewhere they stay null, and writeNode and the
        // marker callbacks do nothing.
        if (Server.isInEmbeddedMode()) 
        {
            m_currentBuffer = new UnsyncStringBuffer(MAX_SINGLE_BUFFER_SIZE);
            m_buffers = new LinkedList<String>();
        }
        else
        {
            m_currentBuffer = null;
            m_buffers = null;
        }
        
        m_lastMarker = 0;
        m_alreadyWriteToIndex = false;
        
        assert documentId != null: "Invalid document unique id <null>";
                    
        m_docUniqueId = documentId;
        m_docTitle = "";
        m_mailSubject = "";
        
        // Make sure the document no longer exists. In Lucene an update is delete + create
        if (!skipDelete)
            ClearExistingIndexDocument();
        
        m_metaData = metaData;
        m_hasMultiple = false;
        // The language and wildcard setting are read once here and reused for every write.
        m_language = index.getLanguage().getFullName().toString();
        m_isWithWildcards = index.isWithWildcards();
    }

    /**
     * Cleanup previous version.
     */
    private void ClearExistingIndexDocument()
    {
        LuceneIndexWriter.getInstance().deleteDocument(m_docUniqueId);
    }
    
    /**
     * Called back manually based on the sequence of SAX events.
     * 
     * @throws StoreException
     */
    public void writeNode() throws StoreException
    {
        if (m_currentBuffer != null)
        {
            int tokenLength = m_token.length();
            
            // We may write a single token
            if (tokenLength < MAX_TOKEN_LENGTH) 
            {
                // The +1 counts the trailing space. When the next token would push past 5M, the
                // text up to the last marker is written first.
                if (isLimit(tokenLength + 1)) 
                {
                    m_hasMultiple = true;
                    commitCurrent(false);
                }
                
                // Runs after a possible commit, which may already have shortened the buffer.
                ensureCurrentBufferCapacity(tokenLength);
                m_currentBuffer.append(m_token).append(' ');
            }
        }
    }
    
    /**
     * Defines a potential guiding point for buffered content rollover.
     * 
     * @throws TLException
     */
    public void notifyOfSentence() throws TLException
    {
        if (m_currentBuffer != null)
        {
            // Records the current length, so a mid-stream commit cuts right after the last
            // complete sentence.
            m_lastMarker = m_currentBuffer.length();
        }
    }
    
    /**
     * Defines a potential guiding point for buffered content rollover.
     * 
     * @throws TLException
     */
    public void notifyOfParagraph() throws TLException
    {
        if (m_currentBuffer != null)
        {
            // Records the current length, so a mid-stream commit cuts right after the last
            // complete paragraph.
            m_lastMarker = m_currentBuffer.length();
        }
    }
    
    /**
     * Called back remotely by the Tokenizer.
     * 
     * @throws TLException
     */
    public void onSemanticInfo(SemanticInfo semanticInfo, Object value) throws TLException
    {
       if (semanticInfo == Concepts.TITLE) {
           // Only the first non-empty title is kept; later ones are ignored.
           if (Strings.lengthOf(m_docTitle) == 0) {
               m_docTitle = value.toString();
           }
       } else if (semanticInfo == Concepts.SUBJECT) {
           // Only the first non-empty subject is kept.
           if (Strings.lengthOf(m_mailSubject) == 0)
               m_mailSubject = value.toString();           
       }
    }

    /**
     * Called in the "start()" method of underlying logic. Now the token should be tracked in a buffer instance variable and
     * not pushed down to the parent.
     * 
     * @param fieldNumber
     */
    public void setFieldNumber(int fieldNumber)
    {
    }
    
    public void end() throws TLException
    {
        //Do nothing; everything will be done in the afterCompletion() method
    }
    
    /**
     * Assigns a transaction rollback context.
     */
    protected void start()
    {
        if (Server.isInEmbeddedMode()) {
            try
            {
                Transaction transaction = Server.getInstance().getTransactionManager().getTransaction();

                if (transaction != null && transaction instanceof FileSystemTransaction)
                {
                    // Only FileSystemTransaction gets the callback; otherwise, or if the lookup
                    // fails, afterCompletion never runs and nothing buffered is written.
                    transaction.registerSynchronization(this);
                }
            }
            catch (Throwable t)
            {
                // Does nothing
            }        
        }
    }
    
    public void afterCompletion(int status)
    {
        // On commit, everything left is written; on rollback, earlier segments are deleted; any
        // other status leaves the index as it is.
        if (status == Status.STATUS_COMMITTED)
        {
            commitCurrent(true);
        }
        else if (status == Status.STATUS_ROLLEDBACK)
        {
            rollbackFromIndex();
        }
    }

    public void beforeCompletion()
    {
    }

    /**
     * Removes from the index all tokens written from the current document.
     */
    private void rollbackFromIndex()
    {
        if (m_alreadyWriteToIndex)
        {
            // Delete all partial work performed 
            LuceneIndexWriter.getInstance().deleteDocument(m_docUniqueId);
            // Reset so that a second rollback does not delete again.
            m_alreadyWriteToIndex = false;
        }
    }
    
    /**
     * Flushes in memory token descriptors to the index.
     */
    private void commitCurrent(boolean written)
    {
        // Last ditch effort that should not happen
        assert m_lastMarker <= m_currentBuffer.length(): "Marker overrun: "  + m_lastMarker; 

        // Example: with 1000 chars buffered and a marker at 800, a mid-stream commit writes the
        // chunks plus the first 800 chars and keeps 200; on completion all 1000 are written.
        if (m_currentBuffer.length() > 0)
        {
            // Extract up to the last marker, or the whole buffer on completion or when there is no marker
            int extractedSize = (m_lastMarker != 0 && !written) ? m_lastMarker : m_currentBuffer.length();
                
            // Get the string representation which does a deep clone! - also note that we can't use the same instance
            m_buffers.add(m_currentBuffer.getSubSequence(0, extractedSize).toString());
            
            // Assert the current language
            LuceneIndexWriter.getInstance().setLanguage(m_language);

            // Each reader gets its own iterator, so the wildcard variant reads the same chunks
            // twice.
            if (m_isWithWildcards) {
                LuceneIndexWriter.getInstance().addDocument(
                    m_docUniqueId, 
                    new AggregateStringReader(m_buffers.iterator()), 
                    new AggregateStringReader(m_buffers.iterator()), 
                    String.valueOf(m_metaData.getSourceLastUpdateTimestamp()),
                    m_hasMultiple,
                    m_docTitle,
                    m_mailSubject);
            } else {
                LuceneIndexWriter.getInstance().addDocument(
                    m_docUniqueId, 
                    new AggregateStringReader(m_buffers.iterator()), 
                    String.valueOf(m_metaData.getSourceLastUpdateTimestamp()),
                    m_hasMultiple,
                    m_docTitle,
                    m_mailSubject);      
            }
            
            // Keep the remainder past the extracted part
            CharArrayReference value = m_currentBuffer.getSubSequence(extractedSize, m_currentBuffer.length());
                        
            // The kept remainder starts the next segment; the marker and chunk list are reset
            // because their text is now in the index.
            m_currentBuffer.clear();
            m_currentBuffer.append(value);
            m_alreadyWriteToIndex = true;
            
            m_lastMarker = 0;
            m_buffers.clear();
        }
    }
    
    /**
     * Moves the current buffer into the buffer list when adding to it would exceed 128Kb.
     * 
     * @param additional
     */
    private  void ensureCurrentBufferCapacity(int additional)
    {
        // Algorithm for rollover
        if (m_currentBuffer.length() + additional > MAX_SINGLE_BUFFER_SIZE)
        {
            // Buffer in list
            m_buffers.add(m_currentBuffer.toString());
            
            // Reset work buffer
            m_currentBuffer.clear();
            // Marker offsets refer to the old buffer contents, so they are dropped with them.
            m_lastMarker = 0;
        }
    }
    
    /**
     * Indicates whether adding the given length would exceed the 5M segment size.
     * 
     * @param additional
     */
    private boolean isLimit(int additional)
    {
        // Counts every chunk as full size, e.g. 39 chunks give 5111808, leaving 131072 for the
        // buffer and next token; at 40 chunks any token crosses the limit.
        return m_buffers.size() * MAX_SINGLE_BUFFER_SIZE + m_currentBuffer.length() + additional > MAX_SEGMENT_SIZE;        
    }
}
