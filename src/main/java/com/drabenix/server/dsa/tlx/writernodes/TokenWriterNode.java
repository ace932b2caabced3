/*
 * Writes one word token into a user-data field, and splits it across several data entries when it
 * is longer than the content buffer. A caller calls initialize with the token, its index and its
 * field number, then calls writeNode. writeNode copies the token into the buffer piece by piece
 * and sends each piece through storeTokenEntryToDisk and writeTokenEntry. writeTokenEntry writes
 * the token-field header only when the field number differs from the one given to the previous
 * initialize call. It writes the token-data header only for the first piece, so state carried
 * between initialize calls decides which headers appear.
 */
package com.drabenix.server.dsa.tlx.writernodes;

import com.drabenix.error.TLException;
import com.drabenix.error.tlx.FieldReadException;
import com.drabenix.error.tlx.FieldWriteException;
import com.drabenix.server.dsa.tlx.NodeWriteContext;
import com.drabenix.server.dsa.tlx.TLXStorageConstants;
import com.drabenix.server.dsa.tlx.fieldtypes.UserDataFieldType;
import com.drabenix.server.jni.Field;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.StoreException;
import com.drabenix.xquery.metadata.NodeLocation;
import com.drabenix.xquery.semantic.SemanticInfo;

public class TokenWriterNode extends WriterNode {
    /**
     * Size asked for a private content buffer; a token longer than the buffer is stored as several
     * pieces.
     */
    public final static int LARGEST_WORD_SIZE = 64;
    private final static int XML_ENUM_TOKEN_FIELD = 20;
    private final static int XML_ENUM_TOKEN_DATA = 22;
    private final static int WORD_STEM = 59;
    protected CharArrayReference m_token;
    protected int m_fieldNumber;
    private int m_tokenIndex;
    private int m_tokenFieldNumber;
    /**
     * True when initialize got the same field number as the previous call, which keeps
     * writeTokenEntry from opening a new token-field header.
     */
    private boolean m_isSameField;
    /**
     * Set while writeNode stores the second and later pieces of a long token, so writeTokenEntry
     * writes their data with no headers.
     */
    private boolean m_isContinuation;
    protected boolean m_isStem;
    protected CharArrayReference m_stem;

    public TokenWriterNode(NodeWriteContext context, boolean ownsBuffer) {
        super(context, ownsBuffer);
    }

    protected int getDesiredBufferSize() {
        return LARGEST_WORD_SIZE;
    }
    
    public void initialize(CharArrayReference token, int tokenIndex, int tokenFieldNumber, boolean isStem) {
        assert(token != null) : "TokenWriterNode::initialize(): token is null.";
        m_token = token;
        m_tokenIndex = tokenIndex;
        // Compared before m_tokenFieldNumber is overwritten, so it sees the previous token's field
        // number; on the first call it compares against the default 0.
        m_isSameField = m_tokenFieldNumber == tokenFieldNumber;
        m_tokenFieldNumber = tokenFieldNumber;
        m_isStem = isStem;
        m_stem = null;
        m_fieldNumber = Field.TOKEN_FIELD;
        setIsComplete(false);
    }
    
    public void initialize(CharArrayReference token, int tokenIndex, int tokenFieldNumber, CharArrayReference stem) {
        assert(token != null) : "TokenWriterNode::initialize(): token is null.";
        // The three-argument form sets m_stem to null, so the stem must be assigned after it.
        initialize(token, tokenIndex, tokenFieldNumber, false);
        m_stem = stem;
    }
    
    public void writeNode() throws StoreException {
        assert(m_token != null): "TokenWriterNode::write(): m_token is null.";
        m_isContinuation = false;
        // Assumes an empty content buffer, which writeNode leaves behind by clearing it at the
        // end. Example with a 64-char buffer and a 150-char token: the loop stores two non-final
        // 64-char pieces, then storeEntry stores the last 22 chars as the final piece.
        int pieceLength = writeToContentBuffer(m_token);
        int entryLengh = pieceLength;
        while (entryLengh < m_token.getLength()) {
            storeTokenEntryToDisk(m_fieldNumber, 3, 48, pieceLength, null, 0, false);
            m_isContinuation = true;

            clearContentBuffer();
            // This overload takes an absolute array index, so the reference's own offset is added
            // to the count already written.
            pieceLength = writeToContentBuffer(m_token, m_token.getOffset() + entryLengh, m_token.getLength() - entryLengh);
            entryLengh += pieceLength;
        }
        storeEntry(pieceLength);
        clearContentBuffer();
        m_isContinuation = false;
    }

    /**
     * Token nodes take no action on paragraph, sentence, end or semantic-info notifications.
     */
    public void markParagraphBoundary(NodeLocation location) {
    }

    public void notifyOfSentence() throws TLException {
    }

    public void notifyOfParagraph() throws TLException {
    }

    public void end() throws TLException {
    }

    public void onSemanticInfo(SemanticInfo semanticInfo, Object target) throws TLException {
    }

    /**
     * Empty override, so in this class the meta-data entry requested by storeTokenEntryToDisk
     * writes nothing.
     */
    protected void writeMetaDataUserEntry(int fieldNumber, int userDataEntryNumber, int userDataPrefixNumber, int metaFlags) {
    }

    private void storeEntry(int dataLength) throws StoreException {
        storeTokenEntryToDisk(m_fieldNumber, 3, 48, dataLength, null, 0, true);
    }
    
    /**
     * Replaces the flags when the token is a stem, writes the data entry, then passes its entry
     * number with NO_PREFIX to writeMetaDataUserEntry.
     */
    protected void storeTokenEntryToDisk(int fieldNumber, int type, int flags, int length, String prefix, int metaFlags, boolean isFinal) throws StoreException {
        // Special Case:  If this is a stem, use the stem flag.
        if (m_isStem)
            flags = WORD_STEM;
            
         int entryNumber = writeTokenEntry(fieldNumber, m_tokenIndex, type, flags, length, isFinal);
         int prefixNumber = TLXStorageConstants.NO_PREFIX;
         
         writeMetaDataUserEntry(fieldNumber, entryNumber, prefixNumber, metaFlags);
    }

    protected int writeTokenEntry(int fieldNumber, int tokenIndex, int type, int flags, int length, boolean isFinal) throws StoreException {
        try {
            UserDataFieldType userDataFieldType = m_writeContext.getUserDataFieldType(fieldNumber, m_metaNode);
            
            // A token field header (XML_ENUM_TOKEN_FIELD) is followed by one
            // data entry (XML_ENUM_TOKEN_DATA) per token, keyed by the token index.
            
            // This check simply allows fields of the same name to be put under
            // the same field entry.
            
            if (!m_isSameField && !m_isContinuation) {
                // Opens a token-field header keyed by m_tokenFieldNumber, followed by its physical
                // header.
                userDataFieldType.writeHeader(
                    XML_ENUM_TOKEN_FIELD, flags, m_tokenFieldNumber, 
                    -1, 0);
                userDataFieldType.writePhysicalHeader(0, -1, 0);
            }
            
            if (!m_isContinuation)
                userDataFieldType.writeHeader(
                    XML_ENUM_TOKEN_DATA, flags, tokenIndex, 
                    -1, 0);
            
            // Only the first length chars of the buffer are written; isFinal is true only for the
            // token's last piece.
            int entryNumber = userDataFieldType.writeData(m_contentBuffer, 0, length, isFinal);
            return entryNumber;
        } catch (FieldReadException cannotReadException) {
            StoreException e = 
                new StoreException(
                    "Could not access user-data field at field number " +
                    fieldNumber, cannotReadException);
            e.setCode("28016");
            e.setArgs(new Object[]{new Integer(fieldNumber)});
                
            throw e;
        } catch (FieldWriteException cannotWriteException) {
            StoreException e = 
                new StoreException(
                    "Could not write user entry.", cannotWriteException);
            e.setCode("28017");
                
            throw e;
        }
    }
}
