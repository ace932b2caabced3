package com.drabenix.server.xquery.io;

import com.drabenix.error.tlx.FieldWriteException;
import com.drabenix.error.tlx.OffsetOutOfBoundException;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.dsa.tlx.io.TLXOutputField;
import com.drabenix.server.dsa.tlx.jni.TLXNativeErrorMap;
import com.drabenix.server.jni.JXQueryException;
import com.drabenix.server.jni.TLXNativeQuery;
import com.drabenix.server.query.metanodes.TLSMetaNode;

public class TLXTokenOutputField extends TLXOutputField
{
    private final TLXNativeQuery m_queryRef;
    private final int m_dynamicResultId;
    private final boolean m_isInsert;

    /**
     * isInsert decides where a write with position 0 goes.
     */
    public TLXTokenOutputField(TLXNativeQuery queryRef,
                               int dynamicResultId,
                               int fieldNumber,
                               TLSMetaNode metanode,
                               int constraintSetNumber,
                               boolean isInsert)
    {
        super(fieldNumber, metanode, constraintSetNumber);
        m_queryRef = queryRef;
        m_dynamicResultId = dynamicResultId;
        m_isInsert = isInsert;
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
            if (length > 0)
            {
                // A zero position selects the insertion (0) or document-order (-2) position
                if (position == 0)
                    if (m_isInsert)
                        position = 0;
                    else
                        position = -2;

                // Any non-zero position is passed to the native query unchanged.
                m_queryRef.setFieldDataAtOffset(m_dynamicResultId, buffer, currOffset, length, position, m_fieldNumber, m_constraintSetNumber);
            }
        }
        catch (JXQueryException ex)
        {
            // Only the message is logged. The error code is kept in the mapped
            // FieldWriteException.
            TraceLogMessage.error(ex.getMessage());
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
        // Writes the whole buffer starting at index 0; a null buffer throws before any native
        // call.
        putDataAtOffset(buffer, 0, buffer.length, position);
    }
}
