/*
 * Reads the tokens stored in field 2 of a document's TLX output file, in chunks of up to 4096
 * bytes. The constructor opens the file. start loads the first chunk and returns the token count
 * from its first four bytes. hasNext and next then walk the tokens, refilling the buffer as the
 * field offset advances, and end closes the file. Each token is a two-byte header followed by two
 * bytes per character.
 */
package com.drabenix.server.module.diagnostic;

import com.drabenix.error.TLException;
import com.drabenix.server.dsa.tlx.NativeField;
import com.drabenix.server.dsa.tlx.io.TLXOutputFile;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.NativeReader;
import com.drabenix.util.jni.NativeInteger;
import com.drabenix.util.jni.NativeShort;

import java.io.EOFException;

public class TokenReader {
    
    public TokenReader(InternalEntryId id) throws TLException {
        initialize(id);
        m_buffer = new byte[BUFFER_SIZE];
        m_bufferSize = 0;
        m_currentBufferOffset = 0;
        m_fieldOffset = 0;
        m_value = new UnsyncStringBuffer();
        m_token = new Token();
    }
    
    
    /**
     * Must be called once before hasNext and next, because it loads the first chunk and steps past
     * the four-byte count.
     */
    public int start() throws TLException {
        m_bufferSize = read();
        m_currentBufferOffset = 0;
        m_fieldOffset += m_bufferSize;
        int numberOfTokens = NativeInteger.byteToInt(m_buffer, m_currentBufferOffset);
        m_currentBufferOffset += 4;
        return numberOfTokens;
    }

    
    /**
     * Refills only once the current chunk is used up. Returns false once a read returns 0, or -1
     * at the end of the field.
     */
    public boolean hasNext() throws TLException {
        if (m_currentBufferOffset == m_bufferSize) {
            m_bufferSize = read();
            m_currentBufferOffset = 0;
            m_fieldOffset += m_bufferSize;
        }
        return m_bufferSize > 0;
    }

    
    /**
     * The returned Token and its text buffer are reused, so copy the value before calling next
     * again. Example: header 0x8006 marks a stem whose 6 bytes hold three characters.
     */
    public Token next() throws TLException {
        m_value.clear();
        ensure(NativeShort.LENGTH_IN_BYTES);
        int extractedShort = NativeReader.readUnsignedShort(m_buffer, m_currentBufferOffset);
        m_currentBufferOffset += NativeShort.LENGTH_IN_BYTES;
        // high bit flags a stem, the remaining bits hold the token length in bytes
        boolean isStem = (extractedShort & 0x8000) != 0;
        int tokenLen = extractedShort & 0x7fff;
        byte[] buffer = ensure(tokenLen);
        int bytesRemainedInBuffer = 0;
        if (buffer != null) {
            for (bytesRemainedInBuffer = 0; bytesRemainedInBuffer < buffer.length; bytesRemainedInBuffer += NativeShort.LENGTH_IN_BYTES) {
                extractedShort = NativeReader.readUnsignedShort(buffer, bytesRemainedInBuffer);
                m_value.append((char) extractedShort);
            }
        }
        // Characters not covered by the carried-over bytes come from the refilled buffer. Example:
        // tokenLen 10 with 4 bytes carried over gives 2 characters from the remainder and (10 - 4)
        // >> 1 = 3 from the new chunk.
        int tokenCh = (tokenLen - bytesRemainedInBuffer) >> 1;
        for (int i = 0; i < tokenCh; ++i) {            
            extractedShort = NativeReader.readUnsignedShort(m_buffer, m_currentBufferOffset);
            m_value.append((char) extractedShort);
            m_currentBufferOffset += NativeShort.LENGTH_IN_BYTES;
        }
        m_token.assign(isStem, m_value);
        return m_token;
    }

    
    public void end() throws TLException {
        m_outputFile.close(false);
    }
    
    
    /**
     * Returns the number of bytes placed in m_buffer, or -1 when getDataFromOffset throws
     * EOFException.
     */
    protected int read() throws TLException {
        int bytesRead = -1;
        try {
            bytesRead = m_tokenField.getDataFromOffset(m_fieldOffset, BUFFER_SIZE, m_buffer, 0);
        } catch (EOFException ex) {
            // end of field: report -1
        }
        return bytesRead;
    }
    
    
    /**
     * When the next tokenLen bytes run past the chunk, it copies the unread tail, loads the next
     * chunk from the field offset, and returns the tail for the caller to decode first. Otherwise
     * it returns null and leaves the buffer untouched.
     */
    protected byte[] ensure(int tokenLen) throws TLException {
        int remainingInOldBuffer = m_bufferSize - m_currentBufferOffset;
        byte[] oldBufferRemainder = null;
        if (tokenLen > remainingInOldBuffer) {
            oldBufferRemainder = new byte[remainingInOldBuffer];
            System.arraycopy(m_buffer, m_currentBufferOffset, oldBufferRemainder, 0, remainingInOldBuffer);
            m_bufferSize = read();
            m_currentBufferOffset = 0;
            m_fieldOffset += m_bufferSize;
        }       
        return oldBufferRemainder;
    }
    
    
    /**
     * Runs from the constructor before the buffer is allocated, so a failure to open the file
     * throws before any other state is set.
     */
    protected void initialize(InternalEntryId id) throws TLException {    
        m_outputFile = new TLXOutputFile(id, false, false);
        m_outputFile.open(id.getDocumentId().getId());
        m_tokenField = m_outputFile.getField(2, null);
    }
    
    
    private TLXOutputFile m_outputFile;
    
    private final byte[] m_buffer;
    
    private NativeField m_tokenField;
    
    private int m_bufferSize;
    
    private int m_currentBufferOffset;
    
    /**
     * Position in the field of the next chunk to read. Each read adds the number of bytes it
     * returned.
     */
    private int m_fieldOffset;
    
    private final UnsyncStringBuffer m_value;
    
    private final Token m_token;
    
    private static final int BUFFER_SIZE = 4096;

}
