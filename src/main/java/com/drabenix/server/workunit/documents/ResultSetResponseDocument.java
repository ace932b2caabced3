package com.drabenix.server.workunit.documents;

import com.drabenix.server.workunit.WorkUnit;
import com.drabenix.server.workunit.documents.io.MessageOutputStream;
import com.drabenix.util.diagnostics.Diagnostic;
import com.drabenix.util.io.IO;
import com.drabenix.util.io.MonitorOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * ResultSetResponseDocument is a response document implementation used by
 * a <b>WorkUnit</b> to write out an internal result set.
 */
public final class ResultSetResponseDocument
    extends        AbstractResponseDocument
{
    //
    // Member variables.
    //

    private WorkUnit m_workUnit;
    /**
     * This private field hides the inherited stream field; writes go through this monitor stream,
     * while getOutputStream still returns the base stream.
     */
    private MonitorOutputStream m_outputStream;

    //
    // Constants.
    //

    private static final String META_DATA_IS_XML       = "is-xml";
    /**
     * These keys name the entries in the metadata map handed to the message stream.
     */
    private static final String META_DATA_CONTENT_TYPE = "content-type";
    private static final String META_DATA_QUERY_OPTIONS= "query-options";
    private static final String META_DATA_STATEMENT_ID = "statement-id";
    private static final String META_DATA_REQUEST_ID   = "request-id";

    /**
     * Constructor for to use in the initiation of the output stream used
     * for this document.
     *
     * @param  workUnit   The work unit that owns this document.
     */
    public ResultSetResponseDocument(WorkUnit workUnit)
    {
        // A work unit is required because init reads the metadata, parameters, ID and function
        // from it.
        assert(workUnit != null);

        m_workUnit = workUnit;
    }

    /**
     * Used to initialize this document's data output stream when it is
     * needed.  This method will be called when the this document is
     * lazily initialized.
     *
     * @throws IOException
     */
    private void init() throws IOException
    {
        if (m_outputStream == null)
        {
            Map metaData = new HashMap();
            // is-xml is true unless the work unit's response document marks its content as
            // non-XML.
            metaData.put(META_DATA_IS_XML, new Boolean (!m_workUnit.getResponseDocument().getMetaData().isNonXML().isSetTrue()));

            metaData.put(META_DATA_CONTENT_TYPE,
                m_workUnit.getResponseDocument().getMetaData().getType());

            metaData.put(META_DATA_QUERY_OPTIONS,
                m_workUnit.getFunctionParameters().getQueryOptions());

            metaData.put(META_DATA_STATEMENT_ID,
                m_workUnit.getFunctionParameters().getStatementID());

            metaData.put(META_DATA_REQUEST_ID, m_workUnit.getId());

            // Writes flow from the monitor stream through the message stream to this base stream,
            // so the base stream must already be set before the first write.
            OutputStream out = getOutputStream();
            MessageOutputStream msgBuffer = new MessageOutputStream(out);

            //
            //  these work unit functions need header, footer and data format
            //
            int function = m_workUnit.getFunction();

            // Only these function codes get header, footer and data format; all others are written
            // without them.
            if ((function == 26) ||
                (function == 13) ||
                (function == 24))
            {
                msgBuffer.setIsHeaderRequired(true);
                msgBuffer.setIsFooterRequired(true);
                msgBuffer.setIsDataFormatRequired(true);
            }

            // When the diagnostics monitor file is enabled, the monitor stream also records to
            // that file; otherwise it has no file.
            if (Diagnostic.isServerIOMonitorFileEnabled())
            {
                String monitorFile = Diagnostic.getServerIOMonitorFile();
                m_outputStream = new MonitorOutputStream(monitorFile,msgBuffer,true);
            }
            else
                m_outputStream = new MonitorOutputStream(null,msgBuffer,false);

            ((MessageOutputStream)m_outputStream.getOutputStream()).setMetaData(metaData);
        }
    }

    /**
     * Writes the specified byte value to this document.
     *
     * @param   b   The byte value to be written.
     *
     * @throws IOException
     */
    public final synchronized void write(int b) throws IOException
    {
        // The stream is created on the first write; the method's lock keeps two writers from both
        // running init.
        if (m_outputStream == null)
            init();

        m_outputStream.write(b);
    }

    /**
     * Writes the specified byte value array to this document.
     *
     * @param  data The data to write
     *
     * @throws IOException
     */
    public final synchronized void write(byte[] data) throws IOException
    {
        assert(data != null) : "Error: The 'data' parameter must not be NULL.";

        if (m_outputStream == null)
            init();

        m_outputStream.write(data);
    }

    /**
     * Writes the specified byte value array to this document.
     *
     * @param  data The data to write
     *
     * @throws IOException
     */
    public final synchronized void write(byte[] data, int off, int len)
        throws IOException
    {
        assert(data != null) : "Error: The 'data' parameter must not be NULL.";
        assert(off  >= 0)    : "Error: The 'offset' parameter must be greater than or equal to zero (0).";
        assert(len  >= 0)    : "Error: The 'length' parameter must be greater than or equal to zero (0).";

        if (m_outputStream == null)
            init();

        m_outputStream.write(data, off, len);
    }

    /**
     * Flushes this document's stream.
     *
     * @throws IOException
     */
    public synchronized void flush() throws IOException
    {
        if (m_outputStream == null)
            init();

        m_outputStream.flush();
    }

    /**
     * Closes this document's stream.
     *
     * @throws IOException
     */
    public final synchronized void close() throws IOException
    {
        // Initialization is done here too, so a document with no data still closes through the
        // full stream chain.
        if (m_outputStream == null)
            init();

        IO.close(m_outputStream);

        // The work unit is released. The stream field stays set, so later calls do not run init
        // again, which would need the work unit.
        m_workUnit = null;
    }
}
