package com.drabenix.server.io;

import com.drabenix.error.TLException;
import com.drabenix.error.server.FilterOperationFailedException;
import com.drabenix.error.server.FilterThreadFailedException;
import com.drabenix.error.server.FilterThreadFailedIOException;
import com.drabenix.error.server.FilterThreadFailedRunAsynchronousException;
import com.drabenix.error.server.FilterThreadFailedRunException;
import com.drabenix.error.server.FilterThreadFailedWellFormedException;
import com.drabenix.parser.WellFormedException;
import com.drabenix.server.database.filters.Filter;
import com.drabenix.server.database.filters.PipeInputStream;
import com.drabenix.server.database.filters.PipeOutputStream;
import com.drabenix.util.exception.ApplicationException;
import com.drabenix.util.log.ErrorPriority;
import com.drabenix.xml.io.NodeOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceBridge;
import com.drabenix.xml.parser.XMLParser;
import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This filter handles writing the query results to the <code>OutputSequence</code>.
 */
public class WriterFilter implements Filter
{
    // fields -----------------------------------------------------------------

    public static final String DEFAULT_OUTGOING_ENCODING = "UTF-8";

    /**
     * Compiled Query
     */
    private final QueryRuntime m_queryRuntime;

    /**
     * OutputSequence to where the query result will be written
     */
    protected NodeOutputSequence m_outputSequence;

    /**
     * Any error encountered during the asynchronous process
     */
    private volatile TLException m_TLException;

    /**
     * Must always be properly initialized
     */
    private String m_outgoingEncoding;

    /**
     * Write side of the pipe. The constructor creates it and setOutputStream can replace it;
     * getPipeOutputStream hands it to the producer.
     */
    private PipeOutputStream m_pipeOutputStream;

    /**
     * Read side, built over the current m_pipeOutputStream. run feeds it to the parser, so
     * it is consumed on whichever thread runs run.
     */
    protected PipeInputStream m_pipeInputStream;

    /**
     * Only passed to the pipe and reported by isRunningAsynchronous; starting a thread is left to
     * runAsynchronous.
     */
    private boolean m_runASynchronous;

    /**
     * Stays null until runAsynchronous; terminate and join treat null as nothing to wait for.
     */
    private Thread m_workerThread;

    /**
     * Replaced on every call to run.
     */
    private XMLParser m_xmlParser;

    // constructors -----------------------------------------------------------

    /**
     * Creates a new instance of <code>WriterFilter</code>.
     *
     * @param queryRuntime
     *         Compiled Query
     * @param outputSequence
     *         Object that hold OutputSequence to where the query result will be written
     * @param runAsynchronous
     *         <true> to indicate that the filter should be executed
     *         on its own thread, <false> otherwise
     */
    public WriterFilter(QueryRuntime queryRuntime, NodeOutputSequence outputSequence, boolean runAsynchronous)
    {
        // Uses UTF-8 when no encoding is given.
        this(queryRuntime, outputSequence, runAsynchronous, DEFAULT_OUTGOING_ENCODING);
    }

    /**
     * Creates a new instance of <code>WriterFilter</code>.
     *
     * @param queryRuntime
     *         Compiled Query
     * @param outputSequence
     *         Object that hold OutputSequence to where the query result will be written
     * @param outgoingEncoding
     *         The encoding to use to encode any strings
     *         before returning them to the client
     */
    public WriterFilter(QueryRuntime queryRuntime, NodeOutputSequence outputSequence, String outgoingEncoding)
    {
        // This form always runs asynchronously.
        this(queryRuntime, outputSequence, true, outgoingEncoding);
    }

    /**
     * Creates a new instance of <code>WriterFilter</code>.
     *
     * @param queryRuntime
     *         Compiled Query
     * @param outputSequence
     *         Object that hold OutputSequence to where the query result will be written
     */
    public WriterFilter(QueryRuntime queryRuntime, NodeOutputSequence outputSequence)
    {
        // Asynchronous, with UTF-8 encoding.
        this(queryRuntime, outputSequence, true, DEFAULT_OUTGOING_ENCODING);
    }

    /**
     * Creates a new instance of <code>WriterFilter</code>.
     *
     * @param queryRuntime
     *         Compiled Query
     * @param outputSequence
     *         Object that hold OutputSequence to where the query result will be written
     * @param runAsynchronous
     *         <true> to indicate that the filter should be executed
     *         on its own thread, <false> otherwise
     * @param outgoingEncoding
     *         The encoding to use to encode any strings
     *         before returning them to the client
     */
    public WriterFilter(QueryRuntime queryRuntime, NodeOutputSequence outputSequence,
            boolean runAsynchronous, String outgoingEncoding)
    {
        m_queryRuntime = queryRuntime;
        m_outputSequence = outputSequence;
        m_runASynchronous = runAsynchronous;
        m_outgoingEncoding = outgoingEncoding;

        // The pipe gets the same encoding and async flag as the filter. The input stream wraps it,
        // so bytes the producer writes become the parser's input.
        m_pipeOutputStream = new PipeOutputStream(outgoingEncoding, runAsynchronous);
        m_pipeInputStream = new PipeInputStream(m_pipeOutputStream);
    }

    // interface methods ------------------------------------------------------

    /**
     * Allows the filter to close any supporting streams before this
     * filter is allowed to be garbage collected.
     *
     * @exception IOException
     *         Thrown if there is a problem closing the
     *         stream for this filter
     */
    public void close() throws IOException
    {
        // --- safely close the input/output streams
        if (m_pipeInputStream != null)
        {
            // The reader is closed before the writer. The writer is flushed before close so
            // buffered bytes are handed on first.
            m_pipeInputStream.close();
        }
        if (m_pipeOutputStream != null)
        {
            m_pipeOutputStream.flush();
            m_pipeOutputStream.close();
        }
    }

    /**
     * Get the error code set during the filter's asynchronous
     * process; <code>null</code> if no error is set encountered.
     *
     * @return
     *         Any <code>TLException</code> that was thrown
     *         during the filter's asynchronous process to
     *         indicate what went wrong; <code>null</code>
     *         otherwise
     */
    public TLException getTLException()
    {
        // Stays null until notifyOfError runs. After that it is always the first error recorded.
        return m_TLException;
    }

    /**
     * Not supported by this filter.
     *
     * @exception UnsupportedOperationException
     *         Always thrown
     */
    public InputStream getInputStream()
    {
        throw new UnsupportedOperationException("This operation is not supported.");
    }

    /**
     * Obtain the PipeOutputStream of this WriterFilter.<br><br>
     *
     * @return
     *         The PipeOutputStream of this WriterFilter
     *
     * @exception TLException
     *         Thrown if this method is unable to get the
     *         PipeOutputStream of this WriterFilter
     */
    public PipeOutputStream getPipeOutputStream() throws TLException
    {
        // --- inform the PipeOutputStream that this WriterFilter object is
        //     the consumer of its data
        m_pipeOutputStream.setFilterToJoin(this);
        // Registers this filter as the consumer on every call, not just the first.
        return m_pipeOutputStream;
    }

    /**
     * Obtain the output encoding used by this filter for encoding strings.
     *
     * @return
     *         The output encoding used by this filter for
     *         encoding strings
     */
    public String getOutputEncoding()
    {
        return m_outgoingEncoding;
    }

    /**
     * A <code>boolean</code> value indicating whether
     * this instance is running asynchronously or
     * not.
     *
     * @return
     *         <true> indicating that this instance is
     *         running asynchronously; <false> otherwise
     */
    public boolean isRunningAsynchronous()
    {
        return m_runASynchronous;
    }

    /**
     * Allows the producer of this FilterStream to inform this filter
     * that it cannot continue generating output.
     *
     * @param tlError
     *         The error object describing why
     *         the producer cannot continue producing data
     */
    public synchronized void notifyOfError(TLException tlError)
    {
        // The first error is kept as the reported one. A later error is attached as its cause
        // when no cause is set yet.
        // Throwable.initCause succeeds at most once per exception and throws IllegalStateException
        // if a cause is already set.
        if (m_TLException == null)
        {
            // --- initialize the exception object
            m_TLException = tlError;
        }
        else
        {
            // --- the exception object has been init, so we assume that this
            //     new error is the cause of the past error(s)
            try
            {
                m_TLException.initCause(tlError);
            }
            catch (IllegalStateException ignored)
            {
            }
        }
    }

    /**
     * ***************************************************************************
     * Generates the filter results and writes the results to
     * its output stream.  This method is useful when the calling
     * thread wants to run the filter asynchronously.  If calling
     * this method, {@link #runSynchronous} should not be called since
     * it makes no sense to have the client thread wait on another
     * thread when it itself should be running in parallel
     * <p/>
     * ***************************************************************************
     */
    public void run()
    {
        // --- create an output sequence bridge to the old output sequence
        OutputSequence oos = new OutputSequenceBridge(m_outputSequence);
        // Set by each catch so the finally block reports only on failure.
        boolean hadError = false;

        // Parsing reads m_pipeInputStream until the producer's output ends. Under runAsynchronous
        // this is the daemon worker thread.
        try
        {
            // --- construct the parser
            m_xmlParser = new XMLParser(oos, m_pipeInputStream, m_queryRuntime);

            // --- parse the xml from the input stream
            m_xmlParser.parse();
        }
        catch (IOException ioe)
        {
            // IOException and WellFormedException come before the general catch so each keeps its
            // specific wrapper type.
            hadError = true;
            notifyOfError(new FilterThreadFailedIOException(ioe));
        }
        catch (WellFormedException wfe)
        {
            hadError = true;
            notifyOfError(new FilterThreadFailedWellFormedException(wfe));
        }
        catch (Exception e)
        {
            // Catches any other Exception. Errors are not caught, so hadError stays false and
            // nothing is reported for them.
            hadError = true;
            notifyOfError(new FilterThreadFailedRunException(e));
        }
        finally
        {
            // --- there may have been an exception during the process
            //    of executing this filter
            if (hadError)
            {
                // run cannot throw checked exceptions, so a failure to report is dropped.
                try
                {
                    // Reports m_TLException, the first error recorded. That may be one the
                    // producer passed in earlier, not the one just caught.
                    oos.notify(ErrorPriority.ERROR, m_TLException);
                }
                catch (TLException ignored)
                {
                }
            }
        }
    }

    /**
     * ***************************************************************************
     * Generates the filter results and writes the results to
     * its output stream.  This method is useful when the calling
     * thread wants to run the filter asynchronously.  If calling
     * this method, {@link #runSynchronous} should not be called since
     * it makes no sense to have the client thread wait on another
     * thread when it itself should be running in parallel.
     * <p/>
     * <b>Note:</b> This instance of {@link Filter} must not be
     * garbage collected until the thread running it asynchronously
     * has terminated.
     * <p/>
     *
     * @exception FilterThreadFailedException
     *         Thrown if there is a problem executing this filter
     *         asynchronously
     * @see WriterFilter#run
     * ***************************************************************************
     */
    public void runAsynchronous() throws FilterThreadFailedException
    {
        // Any failure to create or start the thread comes back wrapped in
        // FilterThreadFailedRunAsynchronousException.
        try
        {
            // The thread runs this object's run method and is named after the class.
            m_workerThread = new Thread(this, WriterFilter.class.getName());
            // Daemon, so it never keeps the JVM alive; callers that need the result must call
            // join.
            m_workerThread.setDaemon(true);
            m_workerThread.start();
        }
        catch (Exception e)
        {
            // --- safely close the worker thread
            terminate();

            // --- throw the error
            throw new FilterThreadFailedRunAsynchronousException(e);
        }
    }

    /**
     * ***************************************************************************
     * Not supported by this filter; use {@link #runAsynchronous} instead.
     *
     * @throws UnsupportedOperationException
     *          Always thrown
     * @see #run
     * @see #runAsynchronous
     * ***************************************************************************
     */
    public void runSynchronous() throws FilterOperationFailedException, ApplicationException
    {
        // Always throws; only runAsynchronous drives this filter.
        throw new UnsupportedOperationException("This operation is not supported.");
    }

    /**
     * Not supported by this filter.
     *
     * @param inputStream
     *        Ignored
     *
     * @exception UnsupportedOperationException
     *        Always thrown
     */
    public void setInputStream(InputStream inputStream) throws TLException
    {
        throw new UnsupportedOperationException("This operation is not supported.");
    }

    /**
     * Sets the OutputStream where this filter's results are to be written.
     *
     * @param outputStream
     *        The stream where this filter's results are to be written
     */
    public void setOutputStream(OutputStream outputStream) throws TLException
    {
        // Throws ClassCastException unless the argument is a PipeOutputStream. The read side is
        // rebuilt so m_pipeInputStream reads the new stream.
        m_pipeOutputStream = (PipeOutputStream) outputStream;
        m_pipeInputStream = new PipeInputStream(m_pipeOutputStream);
    }

    // internal methods -------------------------------------------------------

    private void terminate()
    {
        // --- interrupt a still running worker thread and wait for it to end
        if (null != m_workerThread && m_workerThread.isAlive())
        {
            // Interrupts, then waits with no timeout, so this blocks until the worker ends. Any
            // exception, including InterruptedException, is ignored.
            try
            {
                m_workerThread.interrupt();
                m_workerThread.join();
            }
            catch (Exception ignored)
            {
                ;
            }
        }
    }

    /**
     * Does nothing if the worker was never started or has already ended; otherwise waits with no
     * timeout.
     */
    public void join() throws InterruptedException
    {
        if ((m_workerThread != null) && m_workerThread.isAlive())
        {
            m_workerThread.join();
        }
    }
}
