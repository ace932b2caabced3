/*
 * Declares the operations on one stored collection: clearing or deleting it, creating and deleting
 * indexes named by a key with a cache flag, obtaining a field file by rid path for read or write
 * access, and setting and applying compression.
 */
package com.drabenix.server.dsa.tlx;

import com.drabenix.error.tlx.CollectionDeleteException;
import com.drabenix.error.tlx.CollectionIndexCreateException;
import com.drabenix.error.tlx.CollectionIndexDeleteException;
import com.drabenix.error.tlx.FieldFileCreateException;
import com.drabenix.error.tlx.UnknownFieldFileException;

public interface NativeCollectionManager {
    void clear();

    void createCollectionIndex(String indexKey, boolean useCache) throws CollectionIndexCreateException;

    void deleteCollectionIndex(String indexKey) throws CollectionIndexDeleteException;

    void delete() throws CollectionDeleteException;

    NativeFieldFile getNativeFile(String ridPath, boolean isWriteAccess) throws UnknownFieldFileException, FieldFileCreateException;

    void setCompression(long compressionLevel);

    void compress();
}
