package com.drabenix.server.io;

import com.drabenix.error.TLException;
import com.drabenix.server.datasources.DataSourceFile;
import com.drabenix.server.datasources.DataSourceFileParameters;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.xml.io.NodeOutputSequence;
import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class encapsulates the creation and delegation of output to a server-side WriterFilter object.
 * This class is typically used by server-side methods to provide output streaming capabilities.
 *
 */
public class DataSourceFileOutputStream extends OutputStream
{
    private final QueryRuntime m_queryRuntime;
    private final WriterFilter m_delegatingFilter;
    private final OutputStream m_delegatingOutputStream;
    private InternalEntryId m_dataSourceFileEntryId;
    private DataSourceFile m_dataSourceFile;
    private boolean m_isClosed;

    /**
     * Create a new DataSourceFileOutputStream which either inserts into or overwrites the
     * contents of a data source file.
     * @param queryRuntime the QueryRuntime to use for I/O operations
     * @param dataSourceFileEntryId entry id whose document id is updated on close when inserting
     * @param dataSourceFile DataSourceFile to write the contents of
     * @param overwrite a flag which should be set to true if the contents of the data source
     * file should be overwritten.
     * @throws TLException For errors communcating with server
     */
    public DataSourceFileOutputStream(QueryRuntime queryRuntime,
                                      InternalEntryId dataSourceFileEntryId,
                                      DataSourceFile dataSourceFile, 
                                      boolean overwrite)
        throws TLException
    {
        m_queryRuntime              = queryRuntime;
        m_isClosed = false;

        DataSourceFileParameters dataSourceFileParameters = new DataSourceFileParameters();

        NodeOutputSequence outputSource;

        // Insert mode keeps the entry id, so close() can copy the server-assigned document id into
        // it.
        if ( ! overwrite )
        {
            m_dataSourceFileEntryId     = dataSourceFileEntryId;
            m_dataSourceFile            = dataSourceFile;

            dataSourceFileParameters.assign(0, false);
            outputSource = m_dataSourceFile.getOutputSourceForInsert(dataSourceFileParameters);
        }
        else
        {
            // Overwrite mode drops the entry id, so close() never updates a document id.
            m_dataSourceFileEntryId     = null;
            m_dataSourceFile            = dataSourceFile;
            dataSourceFileParameters.assign(dataSourceFile.getValidatingVersion(),false,true);
            outputSource = m_dataSourceFile.getOutputSourceForUpdate(dataSourceFileParameters);
        }

        // The filter runs asynchronously and consumes the pipe. Bytes written here reach
        // outputSource through that pipe. A failure in the filter surfaces only on the next write,
        // flush or close.
        m_delegatingFilter = new WriterFilter(queryRuntime, outputSource, true);
        m_delegatingFilter.runAsynchronous();
        m_delegatingOutputStream = m_delegatingFilter.getPipeOutputStream();
    }
    
    /**
     * Create a new DataSourceFileOutputStream for a data source file.
     * @param queryRuntime the QueryRuntime to use for I/O operations
     * @param dataSourceFile DataSourceFile to write the contents of
     * @param overwrite true if the contents of the data source file should be overwritten
     * @throws TLException for errors communicating with server
     */
    public DataSourceFileOutputStream(QueryRuntime queryRuntime, DataSourceFile dataSourceFile, boolean overwrite)
        throws TLException
    {
        // No entry id is passed, so even an insert leaves no document id to update.
        this(queryRuntime, null, dataSourceFile, overwrite);
    }

    public void write(byte[] b) throws IOException
    {
        checkForFilterErrors();
        m_delegatingOutputStream.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        checkForFilterErrors();
        m_delegatingOutputStream.write(b, off, len);
    }

    public void flush() throws IOException
    {
        checkForFilterErrors();
        m_delegatingOutputStream.flush();
    }

    public void close() throws IOException
    {
        if(!m_isClosed)
        {
            try
            {
                // A filter error recorded before close is thrown here, ahead of closing the pipe.
                checkForFilterErrors();
                m_delegatingOutputStream.close();
                // This must follow closing the pipe, which ends the written document.
                updateDocumentId();
                // The flag is set only after every step succeeds. If one throws, a later close()
                // repeats the steps, including closing the data source file again.
                m_isClosed = true;
            }
            finally
            {
                // The data source file is closed whether or not the steps above succeed.
                m_dataSourceFile.close(m_queryRuntime);
            }
        }
    }

    public void write(int b) throws IOException
    {
        checkForFilterErrors();
        m_delegatingOutputStream.write(b);
    }

    /**
     * Checks for errors in the delegating writer filter.  If an error has occured, an IOException
     * is thrown.
     * @throws IOException
     */
    private void checkForFilterErrors() throws IOException
    {
        // Once the filter records an error, every later call fails. The original TLException is
        // kept as the cause.
        if ( m_delegatingFilter.getTLException() != null )
        {
            IOException ioException = new IOException("Failure writing to backing datasource");
            ioException.initCause(m_delegatingFilter.getTLException());
            throw ioException;
        }
    }
    
    /**
     * Update the entry id's documentId to the documentId assigned
     * by the server when the newly created document is written.
     */
    private void updateDocumentId()
    {
        if(null != m_dataSourceFileEntryId)
        {
            m_dataSourceFileEntryId.setDocumentId(m_dataSourceFile.getInternalEntryId().getDocumentId());
        }
    }
}
