package com.drabenix.server.xquery.io;

import com.drabenix.error.tlx.FieldReadException;
import com.drabenix.error.tlx.OffsetOutOfBoundException;
import com.drabenix.server.dsa.tlx.jni.TLXNativeErrorMap;
import com.drabenix.server.jni.JXQueryException;
import com.drabenix.server.jni.TLXNativeQuery;
import com.drabenix.server.query.metanodes.TLSMetaNode;

import java.io.EOFException;

/**
 * Keeps its own query reference and result ID so it can read from the native field; writes are
 * inherited from TLXTokenOutputField.
 */
public class TLXTokenKeyOutputField extends TLXTokenOutputField
{
    private final TLXNativeQuery m_queryRef;
    private final int m_dynamicResultId;

    public TLXTokenKeyOutputField(TLXNativeQuery queryRef,
                                  int dynamicResultId,
                                  int fieldNumber,
                                  TLSMetaNode metanode,
                                  int constraintSetNumber,
                                  boolean isInsert)
    {
        super(queryRef, dynamicResultId, fieldNumber, metanode, constraintSetNumber, isInsert);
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
        assert buf != null : "Buffer to fill cannot be null.";

        // Rejects a negative position or length, or a range past the end of buf, before any native
        // call.
        if (pos < 0 || len < 0 || buf.length < pos + len)
        {
            OffsetOutOfBoundException ex = new OffsetOutOfBoundException();
            ex.setArguments(pos, len);
            throw ex;
        }

        int result = 0;
        try
        {
            // A zero length returns 0 without reading.
            if (len > 0)
            {
                result = m_queryRef.getFieldDataFromOffset(m_dynamicResultId, buf, pos, offset, len, m_fieldNumber);
            }
        }
        catch (JXQueryException ex)
        {
            // Unlike the metadata field, the native error is not trace-logged before it is
            // rethrown.
            FieldReadException new_ex = new FieldReadException(TLXNativeErrorMap.getInstance().getQueryException(ex.getErrorCode()));
            new_ex.setArguments(offset);
            throw new_ex;
        }
        return result;
    }
}
