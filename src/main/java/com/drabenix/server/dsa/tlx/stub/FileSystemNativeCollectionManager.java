/*
 * Implements NativeCollectionManager with empty bodies: every operation returns without doing
 * anything or throwing, and getNativeFile always returns null instead of a field file.
 */
package com.drabenix.server.dsa.tlx.stub;

import com.drabenix.error.tlx.CollectionDeleteException;
import com.drabenix.error.tlx.CollectionIndexCreateException;
import com.drabenix.error.tlx.CollectionIndexDeleteException;
import com.drabenix.error.tlx.FieldFileCreateException;
import com.drabenix.error.tlx.UnknownFieldFileException;
import com.drabenix.server.dsa.tlx.NativeCollectionManager;
import com.drabenix.server.dsa.tlx.NativeFieldFile;

public class FileSystemNativeCollectionManager implements NativeCollectionManager {
    
    public void clear() {

    }

    public void compress() {

    }

    public void createCollectionIndex(String indexName, boolean unique)
        throws CollectionIndexCreateException
    {

    }

    public void delete() throws CollectionDeleteException {

    }

    public void deleteCollectionIndex(String indexName)
        throws CollectionIndexDeleteException
    {

    }

    /**
     * Callers get null for any uniqueId and readOnly value, so they must check the result before
     * using it. None of the declared exceptions is ever thrown.
     */
    public NativeFieldFile getNativeFile(String uniqueId, boolean readOnly)
        throws UnknownFieldFileException, FieldFileCreateException
    {
        return null;
    }
    

    public void setCompression(long count) {

    }

}
