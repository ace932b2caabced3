/*
 * Exposes one numbered field of a shared SystemFile as a NativeField. Reads and writes are
 * forwarded to the SystemFile together with this object's field number, so several field objects
 * can share one file and each reaches only its own field's data. An IOException from the file is
 * logged and turned into a FieldReadException or a FieldWriteException. The read-only flag is
 * stored and reported by isReadOnly.
 */
package com.drabenix.server.dsa.tlx.stub;

import com.drabenix.error.tlx.FieldReadException;
import com.drabenix.error.tlx.FieldWriteException;
import com.drabenix.error.tlx.OffsetOutOfBoundException;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.dsa.tlx.NativeField;

import java.io.IOException;

public class SystemFileField implements NativeField {

    private SystemFile m_fileRef;
    private int m_fieldNumber;
    private boolean m_readOnly;


    /**
     * These asserts run only when assertions are enabled; with them off, a null file reference is
     * not caught until the first read or write.
     */
    public SystemFileField(SystemFile fileRef, int fieldNumber, boolean readOnly) {
        assert (fileRef != null);
        assert (fieldNumber >= 0);

        m_fileRef = fileRef;
        m_fieldNumber = fieldNumber;
        m_readOnly = readOnly;
    }

    /**
     * Reads up to requestLengthIn bytes of this field, starting at fieldOffsetIn, into
     * bufferIn at offsetIn. Returns the count reported by the underlying system file.
     */
    public int getDataFromOffset(int fieldOffsetIn, int requestLengthIn, byte[] bufferIn, int offsetIn) throws OffsetOutOfBoundException, FieldReadException {
        assert (fieldOffsetIn >= 0);
        assert (requestLengthIn >= 0);
        assert (bufferIn != null);
        assert (offsetIn >= 0);
        // The buffer must hold requestLengthIn bytes from offsetIn, e.g. offsetIn 10 and a length
        // of 20 need a buffer of at least 30.
        assert (bufferIn.length >= (requestLengthIn + offsetIn));

        try {
            // Returns 0 when the file's metadata has no data for the request, since
            // SystemFile.read maps a -1 lookup to 0. Otherwise it returns the count from
            // RandomAccessFile.read, which can be less than requested or -1 at end of file.
            return m_fileRef.read(m_fieldNumber, fieldOffsetIn, bufferIn, offsetIn, requestLengthIn);
        } catch (IOException e) {
            TraceLogMessage.error("SystemFileField.getDataFromOffset(): " + e.getMessage(), e);
            throw new FieldReadException();
        }
    }


    /**
     * Writes lengthIn bytes of dataIn, starting at startIndexInBufferIn, to this field
     * at fieldOffsetIn.
     */
    public void putDataAtOffset(byte[] dataIn, int startIndexInBufferIn,
                                int lengthIn, int fieldOffsetIn) throws OffsetOutOfBoundException, FieldWriteException {
        assert (dataIn != null);
        assert (startIndexInBufferIn >= 0);
        assert (lengthIn >= 0);
        assert (dataIn.length >= (startIndexInBufferIn + lengthIn));
        assert (fieldOffsetIn >= 0);

        try {
            // Each write is appended at the end of the system file, and its position is recorded
            // against this field and offset, so earlier bytes are not overwritten in place.
            m_fileRef.write(m_fieldNumber, fieldOffsetIn, dataIn, startIndexInBufferIn, lengthIn);
        } catch (IOException e) {
            TraceLogMessage.error("SystemFileField.putDataFromOffset(): write error.", e);
            throw new FieldWriteException(e);
        }
    }

    public void putData(byte[] memBufferIn, int fieldOffsetIn) throws OffsetOutOfBoundException, FieldWriteException {
        assert (memBufferIn != null) : "Error. Buffer given not allocated.";

        // Writes the whole array, starting at index 0.
        putDataAtOffset(memBufferIn, 0, memBufferIn.length, fieldOffsetIn);
    }


    public final int getFieldNumber() {
        return m_fieldNumber;
    }

    public final boolean isReadOnly() {
        return m_readOnly;
    }
}
