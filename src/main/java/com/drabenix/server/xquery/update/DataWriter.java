package com.drabenix.server.xquery.update;

import com.drabenix.error.TLException;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.CharArrayList;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.nio.NativeBuffer;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;

/**
 * Defines an advanced byte-oriented node writers. Very useful for the
 * class that can be a data source (streaming one).
 *
 * @see NodeWriter#target
 */
public interface DataWriter extends NativeBuffer {


    /**
     * Initialize the DataWriter.
     *
     * @param runtime the query runtime.
     * @throws TLException thrown if the DataWriter cannot be
     *                init
     */
    void initialize(QueryRuntime runtime) throws TLException;


    /**
     * Implementations are also NativeBuffers. BasicNodeWriter writes headers through the
     * appendInt, appendShort and appendWord methods, and later patches the length field in place
     * with writeShortAtOffset at an offset scaled by getShift(). An implementation therefore has
     * to keep earlier header bytes addressable until the node is ended.
     */
    void end(boolean materializationEnd) throws TLException;

    /**
     * Writes a 16-bit unsigned short to the backing storage.
     * <p>
     * <strong>Note:</strong>
     * It is illegal to write beyond the <em>size</em> (or length) of the
     * data writer's backing storage.
     *
     * @param data      the short data to write.
     *
     * @throws TLException thrown because the value is out
     *                of bounds, or the backing storage couldn't
     *                be resized.
     */
    void writeUnsignedShort(int data)
        throws TLException;

    /**
     * Writes a 32-bit unsigned integer to the backing storage.
     * <p>
     * <strong>Note:</strong>
     * It is illegal to write beyond the <em>size</em> (or length) of the
     * data writer's backing storage.
     *
     * @param data      the int data to write.
     *
     * @throws TLException thrown because the value is out
     *                   of bounds.
     */
    void writeUnsignedInt(long data)
        throws TLException;

    /**
     * Writes a 64-bit unsigned long to the backing storage.
     * <p>
     * <strong>Note:</strong>
     * It is illegal to write beyond the <em>size</em> (or length) of the
     * data writer's backing storage.
     *
     * @param data      the long data to write.
     *
     * @throws TLException thrown because the value is out
     *                   of bounds.
     */
    void writeUnsignedLong(long data)
        throws TLException;

    /**
     * Starts the marker for the node that follows. This is the first
     * operation that this writer does in order to write a node.
     *
     * @param current   the current node header.
     *
     * @throws TLException if there are errors for the DataStore
     */
    void beginWrite(NodeHeader current)
        throws TLException;

    /**
     * Writes a character data, flushing the buffer if required.
     * <p>
     * In addition, the length of the node in the node header is also adjusted
     * to reflex the new lengths in bytes of data.
     *
     * @param value         A character data.
     * @param flushData     True if flush the data
     * @throws TLException if buffer cannot be resized and the write.
     */
    void writeNodeData(CharArrayReference value, boolean flushData)
        throws TLException;

    /**
     * Writes a list of character data.
     *
     * @param values        a list of character data
     * @param flushData     True if flush the data
     */
    void writeNodeData(CharArrayList values, boolean flushData)
        throws TLException;

    /**
     * Adds a byte data to the buffer and flush the changes if required.
     *
     * @param value         A byte data value
     * @param flushData     True if flush the data
     * @throws TLException
     */
    void writeNodeData(ByteArrayReference value, boolean flushData)
        throws TLException;

    /**
     * Writes a typed value and flush the buffer if required.
     *
     * @param value         A typed value
     * @param flushData     True if flush the data
     * @throws TLException
     */
    void writeTypedNodeData(TypedValue value, boolean flushData)
        throws TLException;

    /**
     * Makes sure that the underlying buffer is sufficient to hold more data.  If not, increase the capacity.
     *
     * @param length        Total length of the data that is currently written to the buffer
     * @throws TLException exception thrown because it's not able to resize it.
     */
    void ensure(int length)
        throws TLException;

    /**
     * Ensures that we have enough space for the current node + field numbers.
     * @param node the current node header
     * @throws TLException if a resize is required, but fails
     */
    void ensure(NodeHeader node)
        throws TLException;

    /**
     * Completes the previous node. This method should only be called
     * after a complete node is written.
     *
     * @param last a reference to the last node
     * @throws TLException if the previous node cannot be completed
     */
    void completePreviousNode(NodeHeader last)
        throws TLException;

    /**
     * Returns the number of update failures.
     *
     * @return the number of update failures
     * @exception TLException if the count cannot be obtained
     */
    int getNumberUpdateFailures()
        throws TLException;



    /**
     * Flushes the buffer to the output stream.
     *
     * @throws TLException an I/O Exception
     */
    void flushBuffer(boolean ignoreThreshold)
        throws TLException;


    /**
     * Declared to throw TLException, so a failure here reaches the caller. This interface fixes no
     * order between flushBuffer, end and close.
     */
    void close() throws TLException;

    /**
     * Marks the write as complete.
     */
    void setComplete()
        throws TLException;


}
