/*
 * Opens the file named by uniqueId through SystemFile and hands out one SystemFileField per
 * offset. Each field is cached, so repeated getField calls for the same offset return the same
 * object. open must run before getField, because fields are built on the SystemFile that open
 * creates. close closes that file and empties the cache, and delete removes the file by path.
 */
package com.drabenix.server.dsa.tlx.stub;

import com.drabenix.error.TLException;
import com.drabenix.error.tlx.DocumentIdDoesNotExistException;
import com.drabenix.error.tlx.FieldFileCreateException;
import com.drabenix.error.tlx.FieldFileDeleteException;
import com.drabenix.error.tlx.FieldReadException;
import com.drabenix.error.tlx.NativeQueryException;
import com.drabenix.error.tlx.UnknownFieldException;
import com.drabenix.error.tlx.UnknownFieldFileException;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.dsa.tlx.AbstractNativeFieldFile;
import com.drabenix.server.dsa.tlx.NativeField;
import com.drabenix.server.query.metanodes.TLSMetaNode;
import com.drabenix.util.IntObjectMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SystemFieldFile extends AbstractNativeFieldFile {
    private SystemFile m_file;
    private boolean m_canWrite;
    private String m_uniqueId;
    private final IntObjectMap<SystemFileField> m_nativeFields = 
        new IntObjectMap<SystemFileField>();

    @Override
    public void open(String uniqueId, boolean readOnly, boolean caching)
        throws UnknownFieldFileException, FieldFileCreateException
    {
        // Callers must pass a non-empty id; this check runs only when assertions are enabled.
        assert uniqueId != null && uniqueId.length() > 0;
        m_uniqueId = uniqueId;
        m_canWrite = readOnly;
        try {
            // A FileNotFoundException is logged and rethrown as FieldFileCreateException carrying
            // uniqueId. In that case m_uniqueId is already set to the new id.
            m_file = new SystemFile(uniqueId, m_canWrite);
        } catch (FileNotFoundException ex) {
            TraceLogMessage.error("SystemFieldFile.open(): not a file.", ex);
            FieldFileCreateException ce = new FieldFileCreateException(ex);
            ce.setArguments(uniqueId);
            throw ce;
        }
        
    }

    @Override
    public void openForDelete(String uniqueId) throws DocumentIdDoesNotExistException, FieldFileDeleteException, NativeQueryException {
        
    }

    @Override
    public NativeField getField(int offset, TLSMetaNode unmanaged)
        throws UnknownFieldException, FieldReadException
    {
        assert offset >= 0;

        SystemFileField field = m_nativeFields.get(offset);
        if (field == null) {
            // Each field receives the negation of the stored flag. The unmanaged argument is not
            // used.
            field = new SystemFileField(m_file, offset, !m_canWrite);
            m_nativeFields.put(offset, field);
        }
        return field;
    }

    @Override
    public void delete() throws FieldFileDeleteException {
        // Uses uniqueId as the path. File.delete signals failure only through its return value,
        // which is dropped here, so this method does not throw.
        new File(m_uniqueId).delete();
    }

    @Override
    public void delete(boolean allParts) throws TLException {
        delete();
    }

    @Override
    public void close(boolean allParts) throws TLException {
        // An IOException on close is logged and, with assertions enabled, raises AssertionError;
        // otherwise it is swallowed. In either case the cache is still cleared.
        if (m_file != null) {
            try {
                m_file.close();
            } catch (IOException ex) {
                TraceLogMessage.error(ex);
                assert false : ex.getMessage();
            }
        }
        m_nativeFields.clear();
    }

    @Override
    public String getUniqueId() {
        return m_uniqueId;
    }
    
    @Override
    public void target(String dbName) throws TLException {
        throw new UnsupportedOperationException();
    }
    
}
