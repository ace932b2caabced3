package com.drabenix.server.dsa.tlx.jni;

import com.drabenix.error.tlx.FieldReadException;
import com.drabenix.error.tlx.FieldWriteException;
import com.drabenix.error.tlx.OffsetOutOfBoundException;
import com.drabenix.error.tlx.UnknownFieldException;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.dsa.tlx.NativeField;
import com.drabenix.server.dsa.tlx.TLXConstants;
import com.drabenix.server.jni.Field;
import com.drabenix.server.jni.JXQueryException;
import com.drabenix.server.jni.TLXNativeQuery;
import com.drabenix.server.query.metanodes.TLSMetaNode;

import java.io.EOFException;

/**
 * It is a TLXField that is obtained from a TLXItem and used to read and write
 * tlx item database.
 *
 */
public class TLXField implements NativeField, TLXConstants {
    /**
     * It keeps reference to the query that was used to obtain this TLXItem.
     */
    private final TLXNativeQuery m_queryRef;

    /*
     * Keeps the field number that this field points to.
     */
    private final int m_fieldNumber;

    /**
     * This number represents the contiguous data pool id of the query. It is
     * used when TLXField is requested from the TLXItem for the result id of the
     * field.
     */
    private final int m_resultId;

    /**
     * This is spesific to TI, RV, LL fields that should contain any dynamic
     * number of results or query - based intersection of result sets of a field
     */
    private final int m_dynamicResultId;

    /**
     * A flag indicating that this field is a read only field or not.
     */
    private final boolean m_readOnly;

    /**
     * A flag indicating that this field is an updateable field or not.
     */
    private final boolean m_isUpdate;

    /**
     * Metanode that is wrapped.
     */
    private TLSMetaNode m_metaNode;

    /**
     * This field keeps the current constraint set number assigned to it.
     */
    private int m_constraintSetNumber;

    /**
     * String for the unique index constraint.
     */
    private static final String UNIQUE_INDEX_CONSTRAINT = "TU;;";

    /**
     * Constructor.
     */
    public TLXField(TLXNativeQuery queryRef, int fieldNumber, int resultId,
        boolean readOnly, boolean update, TLSMetaNode metaNode,
        int constraintSetNumber)
        throws UnknownFieldException, FieldReadException {
        // field number should not be negative. It is checked just to prevent
        // invoking native function in case of an error.
        if ((fieldNumber < 0) && (fieldNumber != Field.TOKEN_FIELD)) {
            // -90 is the only negative number accepted. Like numbers 6 and up, it is served from
            // the dynamic result id.
            Throwable cause = new Throwable("Field number cannot be negative. " +
                    "[" + fieldNumber + "]");

            throw new UnknownFieldException(cause);
        }

        // query reference cannot be null, and query should be ready at the time
        // fields are constructed. The check is to prevent stupid bugs in
        // development time.
        if (queryRef == null) {
            Throwable cause = new Throwable("Query ref [ null ] is not ready.");

            throw new FieldReadException(cause);
        }

        m_queryRef = queryRef;
        m_fieldNumber = fieldNumber;
        m_resultId = resultId;
        // The dynamic result id is read once here; later calls use this copy.
        m_dynamicResultId = m_queryRef.getDynamicResultId();
        m_readOnly = readOnly;

        // a field cannot be writable if it is set as readonly.
        m_isUpdate = !m_readOnly && update;

        m_metaNode = metaNode;
        m_constraintSetNumber = constraintSetNumber;
    }

    /**
     * A convenience method for preventing constructing each time with
     * null metanode and -1 as constraint set number
     */
    public TLXField(TLXNativeQuery queryRef, int fieldNumber, int resultId,
        boolean readOnly, boolean update)
        throws UnknownFieldException, FieldReadException {
        // With a null metanode, createUniqueConstraint never creates a constraint.
        this(queryRef, fieldNumber, resultId, readOnly, update, null, -1);
    }

    /**
     * Reads field data into given <code>buffer</code> from the
     * <code>offset</code>. First <code>bufferOffset</code> bytes of the
     * <code>buffer</code> are not touched and will remain intact. This method
     * returns number of bytes read.
     */
    public int getDataFromOffset(int offset, int length, byte[] buffer,
        int bufferOffset)
        throws OffsetOutOfBoundException, FieldReadException,
            EOFException {
        assert buffer != null : "Buffer to fill cannot be null.";

        // Only the buffer range is checked here; the field offset goes to the native side
        // unchecked. For example, with buffer.length 10 and bufferOffset 4, a length of 6 passes
        // and a length of 7 is rejected.
        if ((bufferOffset < 0) || (length < 0) ||
                (buffer.length < (bufferOffset + length))) {
            TraceLogMessage.error("Invalid [offset, length] = [" +
                    bufferOffset + "," + length + "]");

            // Offset is negative or length is negative or bytes to moved
            // go outside of the buffer.
            OffsetOutOfBoundException toe = new OffsetOutOfBoundException();
            toe.setArguments(bufferOffset, length);

            throw toe;
        }

        int bytesRead = 0;

        try {
            // A zero length returns 0 without calling the native query.
            if (length > 0) {
                // -90 and numbers from 6 up read through the dynamic result id and pass the field
                // number. Lower numbers read through m_resultId.
                if ((m_fieldNumber == Field.TOKEN_FIELD) || (m_fieldNumber >= 6)) {
                    // If this is a TI or RV or LL fields (regular TI fields
                    // always < 6)
                    bytesRead = m_queryRef.getFieldDataFromOffset(m_dynamicResultId,
                            buffer, bufferOffset, offset, length, m_fieldNumber);
                } else {
                    bytesRead = m_queryRef.getFieldDataFromOffset(m_resultId,
                            buffer, bufferOffset, offset, length);
                }
            }
        } catch (JXQueryException e) {
            TraceLogMessage.error(e);

            FieldReadException fre = new FieldReadException(TLXNativeErrorMap.getInstance()
                                                                             .getQueryException(
                        e.getErrorCode()));
            // The exception arguments hold the field offset, not the buffer offset.
            fre.setArguments(offset);

            throw fre;
        }

        return bytesRead;
    }

    /**
     * Put <code>length</code> bytes of data given in the
     * <code>buffer</code> starting at <code>offset</code> in the buffer.
     */
    public void putDataAtOffset(byte[] buffer, int offset, int length,
        int option) throws FieldWriteException {
        // These checks run only when assertions are enabled.
        assert !m_readOnly : "TLXField::putDataAtOffset(): The field is" +
            " set for read-only.";
        assert buffer != null : "TLXField::putDataAtOffset(): " +
            "Buffer is null.";
        assert offset >= 0 : "TLXField::putDataAtOffset(): " +
            "Buffer offset is negative.";
        assert length >= 0 : "TLXField::putDataAtOffset(): " +
            "Buffer length is negative.";
        assert buffer.length >= (offset + length) : "TLXField::" +
            "putDataAtOffset(): Bytes to put outside of the buffer boundary.";

        try {
            if (length > 0) {
                int putOption = option;

                // if option is REPLACE_CURRENT and this is a unique metanode, 
                // create index constraint on native side
                if (option == 0) {
                    // In native side, all unique indexes are REPLACE_CURRENT. 
                    // Therefore, user should define a constraint here in order 
                    // to make common native query processor to work correctly.
                    createUniqueConstraint();
                    
                    
                    // Updatable fields write with -2 instead of 0. Every other option is passed
                    // through unchanged.
                    if(m_isUpdate)
                    {
                        // In native side, all composite indexes are REPLACE_CURRENT. 
                        // Therefore, user should define a same operator for unchanging
                        // composite fields.
                        // put data with UPDATE option
                        putOption = -2;
                    }
                }
                
                // The dynamic path also passes the constraint set number, so the write refers to
                // the set that createUniqueConstraint used.
                if ((m_fieldNumber == Field.TOKEN_FIELD) || (m_fieldNumber >= 6)) {
                    // If this is a temporary index or a range view
                    m_queryRef.setFieldDataAtOffset(m_dynamicResultId, buffer,
                        offset, length, putOption, m_fieldNumber,
                        m_constraintSetNumber);
                } else {
                    m_queryRef.setFieldDataAtOffset(m_resultId, buffer, offset,
                        length, putOption);
                }
            }
        } catch (JXQueryException e) {
            TraceLogMessage.error(e);

            FieldWriteException we = new FieldWriteException(TLXNativeErrorMap.getInstance()
                                                                              .getQueryException(
                        e.getErrorCode()));

            throw we;
        }
    }

    /**
     * Writes <code>buffer</code> to this field at the beginning of the field.
     */
    public void putData(byte[] buffer, int option)
        throws OffsetOutOfBoundException, FieldWriteException {
        assert buffer != null : "Buffer input cannot be null.";

        // The whole buffer is written from buffer offset 0; an empty buffer writes nothing.
        putDataAtOffset(buffer, 0, buffer.length, option);
    }

    /**
     * Returns true if this field is read only.
     */
    public boolean isReadOnly() {
        return m_readOnly;
    }

    /**
     * Returns field number. Numbers below 6 are attributes; -90 and numbers
     * from 6 up are TI fields.
     */
    public int getFieldNumber() {
        return m_fieldNumber;
    }

    /**
     * If the field is associated with a metanode and this metanode has a unique
     * index, this method creates an index constraint on native side.
     *
     * @throws JXQueryException if the native constraint cannot be created
     */
    private void createUniqueConstraint() throws JXQueryException {    	
        // Read-only fields and fields without a metanode never create a constraint.
        if (!m_readOnly && (m_metaNode != null) &&
                m_metaNode.isUniqueConstraint()) {
            // The constraint text is "TU;;" followed by the metanode index, so index 3 gives
            // "TU;;3". The set number is -1 when the short constructor was used.
            m_queryRef.createConstraint(m_constraintSetNumber,
                UNIQUE_INDEX_CONSTRAINT + m_metaNode.getIndex());
        }
    }
}
