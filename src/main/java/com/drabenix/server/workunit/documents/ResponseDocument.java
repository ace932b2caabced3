package com.drabenix.server.workunit.documents;

import com.drabenix.error.TLException;
import com.drabenix.error.TLIOException;
import com.drabenix.error.system.StreamClosedException;
import com.drabenix.server.workunit.WorkUnit;
import com.drabenix.server.workunit.documents.io.CloseSocket;
import com.drabenix.util.CancellationRequest;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A default implementation of response document as used by a common
 * <b>WorkUnit</b> object.
 */
public final class ResponseDocument  extends AbstractResponseDocument
{
    //
    //  Member variables.
    //
    private boolean m_streamAccessed;
    /**
     * Created on first request by getMetaData; the same instance is returned afterwards.
     */
    private DocumentMetaData m_metaData;
    /**
     * Holds a pending cancellation until the next write fires it; it is null both before cancel
     * and after the callback has run.
     */
    private CancellationRequest m_cancellationRequest;
    /**
     * Once set it is never cleared, so cancel accepts a request only once per document.
     */
    private boolean m_cancelled;
    /**
     * Wraps this document. It is created on the first session response and reused for every later
     * one.
     */
    private DataOutputStream m_dos;


    /**
     * Constructor.
     */
    public ResponseDocument()
    {
        //
        // do nothing
        //
    }

    /**
     * Constructor that takes a workunit, but does nothing with it.
     * This is needed to instantiate this class generically.
     */
    public ResponseDocument(WorkUnit workUnit)
    {
        // The work unit is ignored; this constructor exists only so that creation by work unit
        // works for this class.
        this();
    }


	/**
     * Adds a response document to this response document.  This method should
     * only be called before this document is in use.  Attempting to
     * add a response document after anyone is writing to the stream
     * will fail an assertion.
     *
     * @param  responseDocument  The response document to add
     */
    public final void addResponseDocument(AbstractResponseDocument
        responseDocument)
    {

        // Chaining must happen before the first write or flush, or bytes already written would
        // have bypassed the added document. This is checked only when assertions are enabled.
        assert (m_streamAccessed == false) :
            "Unable to add a request document when stream is in use";
        assert (responseDocument != null) :
            "The request document must be be instantiated.";

        // we do not want anyone writing to this stream, unless this is the
        // the writer being added
        responseDocument.setOutputStream(this.m_outputStream);
        // The added document takes over the current stream first and then becomes this document's
        // stream, so writes flow from this document through the added one. Adding A and then B to
        // a document on stream S gives this, then B, then A, then S.
        this.setOutputStream(responseDocument);
    }

    /**
     * Closes this document by closing the underlying output stream.
     * If this document has added any response documents, they are
     * reached through that stream and closed as well.
     *
     */
    public final void close() throws IOException
    {
         // close the stream so that the client will get a proper
         // freeing of the request.
         m_outputStream.close();
    }

     /**
     * Not needed for client response document.
     */
    public final void setByteOrderMark(byte[] byteOrderMarker) {}


    /**
     * Returns false as prolog is not allowed or required in a response
     * document.
     *
     * @return  False
     */
    public static final boolean isPrologAllowed() {return false;}

    /**
     * Flushes the stream for this responseDocument
     *
     * @throws IOException
     */
    public void flush()
        throws IOException
    {
        // A flush counts as stream use, so chaining is refused after it as well.
        m_streamAccessed = true;
        m_outputStream.flush();
    }


    /**
     * Returns the metadata associated with this document.
     *
     * @return          The document metadata.
     */
     public final DocumentMetaData getMetaData()
    {
        if (m_metaData == null)
            m_metaData = new DocumentMetaData();

        return m_metaData;
    }


     /**
     * Writes <code>b</code> as a byte value to the output stream for this
     * document, if <code>cancel(...)</code> was not called for this document,
     * otherwise the byte is not written and the pending cancellation
     * request is notified.
     *  <p>
     * This method does not need to be <code>synchronized</code> because only
     * one method is ever writing to this document at a time.
     * If a method needs to write to more than one response document,
     * it will add another response document to the parent document,
     * and have the results be written back through that document.
     *
     * @param   b   The byte to write.
     *
     * @throws  IOException
     */
    public void write(int b)
        throws IOException
    {
        m_streamAccessed = true;

        // With a pending cancellation, this byte is dropped and the callback fires exactly once.
        // The request is then cleared, so later writes reach the stream again.
        if (m_cancellationRequest == null)
            m_outputStream.write(b);
        else
        // we are cancelling this document.
        {
            //
            // notify the initiator of the cancellation
            // that the cancellation request has completed.
            //
            CancellationRequest request = m_cancellationRequest;

            //
            // null out the request so that it will not get
            // called multiple times
            //
            m_cancellationRequest = null;

            //
            // fire the callback indicating that the
            // the request has been successfully cancelled.
            // it is now ok for the initiator to
            // close the thread being used for this
            // response document, if necessary.
            //
            request.doCancelRequest();

            //
            // if we got here, the document was just cancelled.
            //
        }
    }

    /**
     * Called to write and array of bytes to this document.  If
     * <code>cancel(...)</code> was called for this document,
     * then the data is not written and the pending cancellation
     * request is notified.
     * <p>
     * This method does not need to be <code>synchronized</code> because only
     * one method is ever writing to this document at a time.
     * If a method needs to write to more than one response document,
     * it will add another response document to the parent document,
     * and have the results be written back through that document.
     *
     * @param   data    Data to write
     *
     * @throws IOException
     */
    public void write(byte[] data)
        throws IOException
    {
        // Same cancellation rule as the single-byte write; the whole array is dropped.
        m_streamAccessed = true;

        if (m_cancellationRequest == null)
            m_outputStream.write(data);
        else
        // we are cancelling this document.
        {
            //
            // notify the initiator of the cancellation
            // that the cancellation request has completed.
            //
            CancellationRequest request = m_cancellationRequest;

            //
            // null out the request so that it will not get
            // called multiple times
            //
            m_cancellationRequest = null;


            //
            // fire the callback indicating that the
            // the request has been successfully cancelled.
            // it is now ok for the initiator to
            // close the thread being used for this
            // response document, if necessary.
            //
            request.doCancelRequest();


            //
            // if we got here, the document was just cancelled.
            //
        }
    }

    /**
     * Called to write and array of bytes to this document.
     * If the <code>cancel(...)</code> method has been called
     * for this document, then the data is not written and the
     * pending cancellation request is notified.
     *
     * @param   data    Data to write
     * @param   offset  Offset to begin writing data
     * @param   length  Number of bytes to write
     *
     * @throws IOException
     */
    public void write(byte[] data, int offset, int length)
        throws IOException
    {
        m_streamAccessed = true;

        // Same cancellation rule; the whole range is dropped.
        if (m_cancellationRequest == null)
            m_outputStream.write(data, offset, length);
        else
        // we are cancelling this document.
        {
            //
            // notify the initiator of the cancellation
            // that the cancellation request has completed.
            //
            CancellationRequest request = m_cancellationRequest;

            //
            // null out the request so that it will not get
            // called multiple times
            //
            m_cancellationRequest = null;


            //
            // fire the callback indicating that the
            // the request has been successfully cancelled.
            // it is now ok for the initiator to
            // close the thread being used for this
            // response document, if necessary.
            //
            request.doCancelRequest();

            //
            // if we got here, the document was just cancelled.
            //
        }
    }

    /**
     * Requests cancellation of a piped document.
     *
     * @param  request  The cancellation request.
     */
    public final void cancel(CancellationRequest request)
    {
        // Only the first request is kept. A later request is ignored, even after the first has
        // fired, and its callback is never called.
        if (!m_cancelled)
        {
            m_cancellationRequest = request;
            m_cancelled = true;
        }
    }

    /**
     * Overrides the <code>setOutputStream(...)</code> method of the base class
     * <b>AbstractResponseDocument</b>, in order to ensure that no stream
     * is set once this document's stream is in use.
     *
     * @param  outputStream The stream to use for writing the document
     */
    public final void setOutputStream(OutputStream outputStream)
    {
        // Assertions are checked only when enabled; without them the stream is replaced even while
        // in use.
        assert (m_streamAccessed == false) :
            "Unable to add response documents when stream in use.";
        super.setOutputStream(outputStream);
    }

    /**
     * Writes login response information to the request document's output
     * stream.  An exception will be thrown if there are any problems writing
     * to the stream.
     *
     * @param   sessionId  Session that was issued
     */
    public void writeLogonResponse(String sessionId)
        throws IOException, TLException
    {
        // Any IOException from wrapping or sending closes the socket when the stream supports that
        // and is rethrown wrapped in a StreamClosedException.
        try
        {
            // Initialize the output stream.
            initDataOutputStream();
            // Send the response(s).
            SessionResponse.prepareAndSendByteBufferForLogon(m_dos, sessionId);
        }
        catch (IOException ioe)
        {
            // Only a stream that implements CloseSocket can drop the connection; any other stream
            // is left as it is.
            if (m_outputStream instanceof CloseSocket)
                ((CloseSocket)m_outputStream).closeSocket();
            throw new TLIOException(new StreamClosedException(ioe));
        }
    }

    /**
     * Writes logoff response information to the request document output stream
     */
    public void writeLogoffResponse()
        throws IOException
    {
        try
        {
            initDataOutputStream();
            // Send the response(s).
            SessionResponse.prepareAndSendByteBufferForLogoff(m_dos);
        }
        catch (IOException ioe)
        {
            if (m_outputStream instanceof CloseSocket)
                ((CloseSocket)m_outputStream).closeSocket();
            throw new TLIOException(new StreamClosedException(ioe));
        }
    }

    /**
     * Writes commit response information to the request document output stream
     */
    public void writeCommitResponse()
        throws IOException
    {
        try
        {
            initDataOutputStream();
            // Send the response(s).
            SessionResponse.prepareAndSendByteBufferForCommit(m_dos);
        }
        catch (IOException ioe)
        {
            if (m_outputStream instanceof CloseSocket)
                ((CloseSocket)m_outputStream).closeSocket();
            throw new TLIOException(new StreamClosedException(ioe));
        }
    }


    /**
     * Writes rollback response information to the request document
     * output stream
     */
    public void writeRollbackResponse()
        throws IOException
    {
        try
        {
            initDataOutputStream();
            // Send the response(s).
            SessionResponse.prepareAndSendByteBufferForRollback(m_dos);
        }
        catch (IOException ioe)
        {
            if (m_outputStream instanceof CloseSocket)
                ((CloseSocket)m_outputStream).closeSocket();
            throw new TLIOException(new StreamClosedException(ioe));
        }
    }

    /**
     * Writes txn param information to the request document output stream
     */
    public void writeTxnParamsResponse()
        throws IOException
    {
        try
        {
            initDataOutputStream();
            // Send the responses.
            SessionResponse.prepareAndSendByteBufferForTxParam(m_dos);
        }
        catch (IOException ioe)
        {
            if (m_outputStream instanceof CloseSocket)
                ((CloseSocket)m_outputStream).closeSocket();
            throw new TLIOException(new StreamClosedException(ioe));
        }
    }

    /**
     * Writes begin response information to the request document output stream
     */
    public void writeBeginResponse()
        throws IOException
    {
        try
        {
            initDataOutputStream();
            // Send the responses.
            SessionResponse.prepareAndSendByteBufferForBegin(m_dos);
        }
        catch (IOException ioe)
        {
            if (m_outputStream instanceof CloseSocket)
                ((CloseSocket)m_outputStream).closeSocket();
            throw new TLIOException(new StreamClosedException(ioe));
        }
    }

    /**
     * Writes XA response information to the request document output stream
     */
    public void writeXAResponse()
        throws IOException
    {
        try
        {
            initDataOutputStream();
            // Send the response.
            SessionResponse.prepareAndSendByteBufferForXAOperation(m_dos);
        }
        catch (IOException ioe)
        {
            if (m_outputStream instanceof CloseSocket)
                ((CloseSocket)m_outputStream).closeSocket();
            throw new TLIOException(new StreamClosedException(ioe));
        }

    }

    /**
     * Writes exception information to request document output stream
     */
    public void writeSessionExceptionResponse(String exceptionName,
        String exceptionMessage)
    {
        // Write failures are absorbed here: the socket is closed when possible but no exception
        // reaches the caller.
        try
        {
            initDataOutputStream();
            // The exception name and message are sent as one-element arrays.
            ExceptionResponse.prepareAndSendByteBuffer(m_dos,
                new String[]{exceptionName}, new String[]{exceptionMessage});
        }
        catch (IOException ioe)
        {
            // Close the socket just to be safe.
            if (m_outputStream instanceof CloseSocket)
                ((CloseSocket)m_outputStream).closeSocket();
        }
    }

    /**
     * Initialize the data output stream.
     */
    private void initDataOutputStream()
    {
        if (m_dos == null)
        {
            // The check is repeated under the lock so that two threads starting together do not
            // each create their own wrapper.
            synchronized (this)
            {
                if (m_dos == null)
                    m_dos = new DataOutputStream(this);
            }
        }
    }
}
