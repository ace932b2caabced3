package com.drabenix.server.xquery.io;

import com.drabenix.error.tlx.FieldReadException;
import com.drabenix.error.tlx.FieldWriteException;
import com.drabenix.error.tlx.OffsetOutOfBoundException;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.dsa.tlx.io.PrologMetaNode;
import com.drabenix.server.dsa.tlx.io.TLXOutputField;
import com.drabenix.server.dsa.tlx.jni.TLXNativeErrorMap;
import com.drabenix.server.jni.JXQueryException;
import com.drabenix.server.jni.TLXNativeQuery;

import java.io.EOFException;

/**
 * TLXMetaDataOutputField is an extension of the {@link com.drabenix.server.dsa.tlx.io.TLXOutputField} class
 * using the native Server's TLX method.
 *
 */
public class TLXMetaDataOutputField extends TLXOutputField
{
    private final TLXNativeQuery m_queryRef;
    private final int m_dynamicResultId;

    /**
     * Always bound to field 1 with the DOCUMENT metanode and constraint set -1, whatever the
     * query.
     */
    public TLXMetaDataOutputField(TLXNativeQuery queryRef, int dynamicResultId)
    {
        super(1, PrologMetaNode.DOCUMENT, -1 );
        m_queryRef = queryRef;
        m_dynamicResultId = dynamicResultId;
    }

    /**
     * Returns the data stored at the given offset and fill in the data into the array.
     *
     * @param offset The offset to getField
     * @param len    The number of bytes to write
     * @param buf    The target byte[] array to write data to
     * @param pos    The position in the target byte[] array to write at
     * @return int    Number of bytes read
     * @throws com.drabenix.error.tlx.OffsetOutOfBoundException
     *
     */
    public int getDataFromOffset(int offset, int len, byte[] buf, int pos) throws OffsetOutOfBoundException, FieldReadException, EOFException
    {
        // Only the target range in buf is checked here; offset goes to the native query unchecked.
        assert buf != null : "Buffer to fill cannot be null.";

        if (pos < 0 || len < 0 || buf.length < pos + len)
        {
            OffsetOutOfBoundException ex = new OffsetOutOfBoundException();
            ex.setArguments(pos, len);
            throw ex;
        }

        int result = 0;
        try
        {
            // A zero length returns 0 without calling into the native query.
            if (len > 0)
            {
                result = m_queryRef.getFieldDataFromOffset(m_dynamicResultId, buf, pos, offset, len, m_fieldNumber);
            }
        }
        catch (JXQueryException ex)
        {
            // The native error is logged, then mapped to a FieldReadException that records the
            // offset being read.
            TraceLogMessage.error(ex);
            FieldReadException new_ex = new FieldReadException(TLXNativeErrorMap.getInstance().getQueryException(ex.getErrorCode()));
            new_ex.setArguments(offset);
            throw new_ex;
        }
        return result;
    }

    /**
     * Puts the int value to the corresponding TLX offset(based on the position information of the CsNode) by passing
     * the TLSMetaNode byte value.
     *
     * @param buffer     The buffer to put the value to the underlying TLX
     * @param currOffset The current offset in the buffer array
     * @param length     The length of this value
     * @param position   The position of this value
     * @throws com.drabenix.error.tlx.OffsetOutOfBoundException
     *
     */
    public void putDataAtOffset(byte[] buffer, int currOffset, int length, int position) throws OffsetOutOfBoundException, FieldWriteException
    {
        try
        {
            // A zero length is a no-op. The buffer range is not checked before the native write.
            if (length > 0)
            {
                m_queryRef.setFieldDataAtOffset(m_dynamicResultId, buffer, currOffset, length, -2, m_fieldNumber, m_constraintSetNumber);
            }
        }
        catch (JXQueryException ex)
        {
            // The native error code is mapped through TLXNativeErrorMap, so callers see a
            // FieldWriteException rather than JXQueryException.
            TraceLogMessage.error(ex);
            throw new FieldWriteException(TLXNativeErrorMap.getInstance().getQueryException(ex.getErrorCode()));
        }
    }

    /**
     * Puts the int value to the corresponding TLX offset(based on the position information of the CsNode) by passing
     * the TLSMetaNode byte value.
     *
     * @param buffer     The buffer to put the value to the underlying TLX
     * @param position   The position of this value
     * @throws com.drabenix.error.tlx.OffsetOutOfBoundException
     *
     */
    public void putData(byte[] buffer, int position) throws OffsetOutOfBoundException, FieldWriteException
    {
        // Writes the whole buffer from index 0, so buffer must not be null.
        putDataAtOffset(buffer, 0, buffer.length, position);
    }
}
