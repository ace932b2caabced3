/*
 * JByteBufferWrapper holds at most one ByteBuffer at a time and passes reads, writes and
 * positioning calls through to it. Each accessor first checks that a buffer is held; if not, it
 * logs and throws a TLXJException tagged INVALID_INPUT, except getByteArray, which throws
 * ApplicationException instead. allocateBuffer must therefore run before any accessor, and
 * deleteBuffer returns the wrapper to the empty state.
 */
package com.drabenix.server.jni;

import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.util.exception.ApplicationException;
import com.drabenix.util.exception.ChainableException;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class JByteBufferWrapper implements IErrorCode
        //-------------------------------------------------
{
    private ByteBuffer m_buffer = null;

    // --- reusable array filled and returned by getByteArray()
    private byte[] m_localByteA = new byte[16 * 1024];

    /**
     * Replaces any earlier buffer and returns the new buffer's capacity.
     */
    public final int allocateBuffer(ByteBuffer iBuffer)
    {
        m_buffer = iBuffer;
        return m_buffer.capacity();
    }

    /**
     * Clears the held buffer whatever the argument is, and always returns 0.
     */
    public final int deleteBuffer(ByteBuffer iBuffer)
    {
        m_buffer = null;
        return 0;
    }

    /**
     * Always logs and throws; no buffer is linked.
     */
    public final int linkBuffer(ByteBuffer iBuffer, ByteBuffer iRealBuffer)
    {
        UnsupportedOperationException uoException =
                new UnsupportedOperationException("JByteBufferWrapper.linkBuffer() - This method is not yet implemented.");
        TraceLogMessage.error(uoException);
        throw uoException;
    }

    public ByteBuffer getBuffer()
    {
        return m_buffer;
    }

    /**
     * Advances the held buffer's position by length and returns the buffer itself, not the
     * destination array.
     */
    public Buffer get(byte[] dst, int offset, int length) throws ChainableException
    {
        if (m_buffer == null)
        {
            TLXJException tlexp = new TLXJException("Buffer is null");
            tlexp.setErrorCode(INVALID_INPUT);
            TraceLogMessage.error(tlexp);
            throw tlexp;
        }

        return m_buffer.get(dst, offset, length);
    }

    /**
     * Returns the same 16384-byte array on every call, so a later call overwrites earlier results.
     * Only the first length bytes are meaningful.
     */
    public byte[] getByteArray(int length) throws ApplicationException
    {
        if (m_buffer == null)
        {
            ApplicationException appExp = new ApplicationException("Buffer is null");
            TraceLogMessage.error(appExp);
            throw appExp;
        }

        // A length above 16384 throws IndexOutOfBoundsException, and a length greater than the
        // bytes remaining throws BufferUnderflowException.
        m_buffer.get(m_localByteA, 0, length);

        return m_localByteA;
    }

    /**
     * Advances the held buffer's position by length. If fewer than length bytes remain,
     * BufferOverflowException is thrown.
     */
    public Buffer put(byte[] src, int offset, int length) throws ChainableException
    {
        if (m_buffer == null)
        {
            TLXJException tlexp = new TLXJException("Buffer is null");
            tlexp.setErrorCode(INVALID_INPUT);
            TraceLogMessage.error(tlexp);
            throw tlexp;
        }

        return m_buffer.put(src, offset, length);
    }

    public Buffer position(int position) throws ChainableException
    {
        if (m_buffer == null)
        {
            TLXJException tlexp = new TLXJException("Buffer is null");
            tlexp.setErrorCode(INVALID_INPUT);
            TraceLogMessage.error(tlexp);
            throw tlexp;
        }

        return m_buffer.position(position);
    }

    public Buffer limit(int limit) throws ChainableException
    {
        if (m_buffer == null)
        {
            TLXJException tlexp = new TLXJException("Buffer is null");
            tlexp.setErrorCode(INVALID_INPUT);
            TraceLogMessage.error(tlexp);
            throw tlexp;
        }

        return m_buffer.limit(limit);
    }
}
