/*
 * Declares byte access to one numbered field: reads copy into a caller's array, and writes place a
 * whole array or a slice of one at an entry offset.
 */
package com.drabenix.server.dsa.tlx;

import com.drabenix.error.tlx.FieldReadException;
import com.drabenix.error.tlx.FieldWriteException;
import com.drabenix.error.tlx.OffsetOutOfBoundException;

import java.io.EOFException;

public interface NativeField {
    /**
     * NativeFieldInputStream treats the result as the number of bytes copied: it stops reading on
     * 0 and does not advance its offset on -1.
     */
    int getDataFromOffset(int entryOffsetToRead, int length, byte[] retDataArray, int offset) throws OffsetOutOfBoundException, FieldReadException, EOFException;

    void putDataAtOffset(byte[] data, int dataOffset, int length, int entryOffset) throws OffsetOutOfBoundException, FieldWriteException;

    void putData(byte[] data, int entryOffsetToWrite) throws OffsetOutOfBoundException, FieldWriteException;

    boolean isReadOnly();

    int getFieldNumber();
}
