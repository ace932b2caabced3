package com.drabenix.server.io;

import com.drabenix.error.TLException;
import com.drabenix.error.TLIOException;
import com.drabenix.server.datasources.DataSourceFile;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.io.IteratingSerializer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Delegating InputStream implementation that reads the contents of a DataSourceFile and
 * delegates future read operations to another InputStream that was built from the contents
 * of the DataSourceFile.
 *
 */
public class DataSourceFileInputStream extends InputStream
{
    private final QueryRuntime m_queryRuntime;
    private final InputStream m_delegatingInputStream;
    private final DataSourceFile m_dataSourceFile;
    
    /**
     * Construct an input stream for a DataSourceFile.
     * @param queryRuntime the QueryRuntime to use for I/O operations
     * @param dataSourceFile the DataSourceFile to read data from
     * @throws TLException
     */
    public DataSourceFileInputStream(QueryRuntime queryRuntime, DataSourceFile dataSourceFile)
        throws TLException
    {
        m_queryRuntime              = queryRuntime;
        // The stream is built before m_dataSourceFile is assigned. If building throws, this class
        // never closes the data source file.
        m_delegatingInputStream     = buildInputStream(dataSourceFile);
        m_dataSourceFile            = dataSourceFile;
    }

    public int read(byte[] b) throws IOException
    {
        return m_delegatingInputStream.read(b);
    }
    public int read(byte[] b, int off, int len) throws IOException
    {
        return m_delegatingInputStream.read(b, off, len);
    }
    public long skip(long n) throws IOException
    {
        return m_delegatingInputStream.skip(n);
    }
    public int available() throws IOException
    {
        return m_delegatingInputStream.available();
    }
    public void close() throws IOException
    {
        // The data source file is closed even if closing the delegate throws.
        try
        {
            m_delegatingInputStream.close();
        }
        finally
        {
            m_dataSourceFile.close(m_queryRuntime);
        }
    }
    public synchronized void mark(int readLimit)
    {
        m_delegatingInputStream.mark(readLimit);
    }
    public synchronized void reset() throws IOException
    {
        m_delegatingInputStream.reset();
    }
    /**
     * Mark and reset support is whatever the delegate offers.
     */
    public boolean markSupported()
    {
        return m_delegatingInputStream.markSupported();
    }
    public int read() throws IOException
    {
        return m_delegatingInputStream.read();
    }
    
    /**
     * Build an input stream for the data stored within a file.  This input stream
     * is based upon the data returned from the query method.  All data is read from
     * the InputSequence returned by the query method and when we expose our own input stream
     * it will return the data just read from the InputSequence.
     * @param dataSourceFile DataSourceFile to build input stream for
     * @return A read-only input stream of the contents of the file.  For performance
     * reasons the contents of the file may not be accessible at the time the InputStream
     * is returned from this method.
     * @throws TLException 
     */
    private static InputStream buildInputStream(DataSourceFile dataSourceFile)
        throws TLException
    {
        // The query runs at construction, not on the first read().
        final InputSequence inputSequence = dataSourceFile.query(new DefaultSystemContext());

        InputUtility.setupForRead(inputSequence, true);
        
        // next() places the sequence on its first item before it is handed to the serializer.
        // Whether there is any data is decided here.
        final boolean dataSourceDataFound = inputSequence.next();

        if ( dataSourceDataFound )
        {
            return new IteratingSerializer(inputSequence, true)
            {
                // Closing the stream ends the input sequence. TLIOException wraps the TLException
                // so it fits close()'s IOException signature.
                public final void close() throws IOException
                {
                    try
                    {
                        inputSequence.end();
                    }
                    catch (TLException tlException)
                    {
                        throw new TLIOException(tlException);
                    }
                }

            };
        }
        else
        {
            // When there is no data, the input sequence is ended and reads report end of stream at once.
            inputSequence.end();
            return new ByteArrayInputStream(new byte[0]);
        }
    }

}
