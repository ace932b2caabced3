/*
 * Provides a base for NativeField implementations. getFieldNumber is left abstract, and every
 * read, write and read-only query throws UnsupportedOperationException, so a subclass overrides
 * only the operations it supports.
 */
package com.drabenix.server.dsa.tlx;

import com.drabenix.error.tlx.FieldReadException;
import com.drabenix.error.tlx.FieldWriteException;
import com.drabenix.error.tlx.OffsetOutOfBoundException;

import java.io.EOFException;

public abstract class AbstractNativeField implements NativeField {

    /**
     * {@inheritDoc}
     */
    public abstract int getFieldNumber();

    /**
     * {@inheritDoc}
     */
    public int getDataFromOffset(int fragmentOffset, int length, byte[] array, int offset)
            throws OffsetOutOfBoundException, FieldReadException, EOFException {
        throw new UnsupportedOperationException();
    }

    public void putDataAtOffset(byte[] array, int offset, int length, int offsetInValue)
            throws OffsetOutOfBoundException, FieldWriteException {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    public void putData(byte[] array, int length) throws OffsetOutOfBoundException, FieldWriteException {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    public boolean isReadOnly() {
        // Throws instead of answering false, so code that checks isReadOnly before writing fails
        // on any subclass that does not override it.
        throw new UnsupportedOperationException();
    }
}
