/*
 * Supplies a base for NativeFieldFile implementations in which every method throws
 * UnsupportedOperationException, whatever its arguments. This covers opening, field lookup,
 * closing, deletion, target and end, and the id getters. A subclass overrides only the operations
 * it supports, and calling any other one fails at run time instead of doing nothing.
 */
package com.drabenix.server.dsa.tlx;

import com.drabenix.error.TLException;
import com.drabenix.error.tlx.DocumentIdAlreadyExistException;
import com.drabenix.error.tlx.DocumentIdDoesNotExistException;
import com.drabenix.error.tlx.FieldFileCreateException;
import com.drabenix.error.tlx.FieldFileDeleteException;
import com.drabenix.error.tlx.FieldReadException;
import com.drabenix.error.tlx.NativeQueryException;
import com.drabenix.error.tlx.UnknownFieldException;
import com.drabenix.error.tlx.UnknownFieldFileException;
import com.drabenix.server.names.Id;
import com.drabenix.server.query.metanodes.TLSMetaNode;

public abstract class AbstractNativeFieldFile implements NativeFieldFile {
    /**
     * Throws before looking at name, create or forWrite, so none of the declared checked
     * exceptions can come from this base; a subclass that opens field files must override it.
     */
    public void open(final String name,
                     final boolean create,
                     final boolean forWrite) throws UnknownFieldFileException,
                                                    FieldFileCreateException,
                                                    DocumentIdDoesNotExistException,
                                                    DocumentIdAlreadyExistException,
                                                    NativeQueryException {
        throw new UnsupportedOperationException();
    }


    public void openForDelete(final String name) throws DocumentIdDoesNotExistException,
        FieldFileDeleteException, NativeQueryException {
        throw new UnsupportedOperationException();
    }


    /**
     * Provides no default field lookup for any field number or reader type.
     */
    public NativeField getField(int fieldNumber, TLSMetaNode readerType)
        throws UnknownFieldException, FieldReadException {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    public void close(boolean saveChanges) throws TLException {
        throw new UnsupportedOperationException();
    }

    /**
     * Deletes the currently opened field file. The method raises an exception if the field file is not opened or if there is any
     * error while deleting the underlying data file.
     *
     * @throws FieldFileDeleteException thrown if there is any error while deleting the underlying data file.
     */
    public void delete() throws FieldFileDeleteException {
        // In this base the call throws UnsupportedOperationException whether or not a field file
        // is open, not FieldFileDeleteException.
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    public void delete(boolean forceDelete) throws TLException {
        // Separate from delete(), so overriding one of the two leaves the other still throwing.
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    public String getUniqueId() {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    public void target(final String id) throws TLException {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    public void end(final boolean output) throws TLException {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws rather than returning null, so a null check cannot detect an absent parent on a
     * subclass that does not override this method.
     */
    public Id getParentCollectionId() {
        throw new UnsupportedOperationException();
    }
}
