/*
 * Declares the lifecycle of a field file named by a rid string. It is opened for read or write
 * access, or opened for deletion. Fields are then fetched by number together with a TLSMetaNode
 * type. Finally the file is closed, synchronously or not, or deleted. The file also exposes a
 * unique id, its parent collection id, and a target call that takes a database name.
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

public interface NativeFieldFile {
    /**
     * Besides the read or write flag, open takes createOnExists; whether the rid's document id
     * exists is reported through DocumentIdDoesNotExistException or
     * DocumentIdAlreadyExistException.
     */
    void open(String ridString, boolean isWriteAccess, boolean createOnExists)
            throws UnknownFieldFileException, FieldFileCreateException, DocumentIdDoesNotExistException, DocumentIdAlreadyExistException, NativeQueryException;

    void openForDelete(String ridString)
            throws DocumentIdDoesNotExistException, FieldFileDeleteException, NativeQueryException;

    NativeField getField(int fieldNumber, TLSMetaNode type) throws UnknownFieldException, FieldReadException;

    void close(boolean synchronuously) throws TLException;

    void delete() throws FieldFileDeleteException;

    /**
     * Unlike delete(), this variant takes a sync flag and reports failure as the broader
     * TLException.
     */
    void delete(boolean syncIfNecessary) throws TLException;

    String getUniqueId();

    void target(String databaseName) throws TLException;

    Id getParentCollectionId();
}
