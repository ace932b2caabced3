/*
 * Streams the XML node events of an update into a pooled native buffer and hands the filled buffer
 * to a TLXOutputFile in batches. A caller opens each node with beginWrite, feeds its content
 * through the writeNodeData variants and finishes with end. beginWrite closes the pending node
 * through the NodeWriter, switches between a char buffer and a byte buffer by node type, and
 * records each field number in a bit vector. flushBuffer passes the buffer and those field numbers
 * to processStreamEvents and then clears both. end completes the last node, flushes with the
 * complete flag, counts failed updates and closes the output file, with each cleanup step in its
 * own finally block.
 */
package com.drabenix.server.xquery.update;

import com.drabenix.error.TLException;
import com.drabenix.error.tlx.NativeQueryException;
import com.drabenix.error.tlx.NodeLockedException;
import com.drabenix.error.tlx.QueryDocumentLockException;
import com.drabenix.server.collections.CollectionPrefixHandler;
import com.drabenix.server.dsa.tlx.io.TLXOutputFile;
import com.drabenix.server.dsa.tlx.jni.TLXNativeErrorMap;
import com.drabenix.server.entryid.EntryId;
import com.drabenix.server.jni.JXQueryException;
import com.drabenix.util.BitVector;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.CharArrayList;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.nio.NativeBuffer;
import com.drabenix.util.nio.NativeByteBuffer;
import com.drabenix.util.nio.NativeCharBuffer;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueTemplate;
import com.drabenix.xquery.QueryRuntime;

/**
 * Returning this from the append methods as a NativeBuffer makes the writer a NativeBuffer through
 * DataWriter, so chained appends keep going through the writer even after beginWrite swaps the
 * underlying buffer.
 */
public class NativeBufferWriter implements DataWriter {

    // parent
    protected TLXOutputFile m_nativeFieldFile;

    // information needed for collection tag name lookups
    private CollectionPrefixHandler m_prefixHandler;

    // a stateful XMl writer to the buffer
    private final NodeWriter m_nodeWriter;

    /**
     * Supplies both the char and the byte buffers; a buffer that is swapped out or released in
     * setComplete goes back here.
     */
    private NativeBufferPool m_bufferPool;

    // NOTE: this may be NativeCharBuffer or NativeByteBuffer and will change
    //  as the data types change. One can only switch to and from binary data
    //  after flushing the buffer, since both the data and field arrays will
    //  be reinterpreted differently.

    // underlying recyclable XML buffer
    protected NativeBuffer m_nativeBuffer;

    // XML data representations
    private final TypedValueTemplate m_typedValueTemplate;

    // previous and current node headers
    private final NodeHeader m_previous;
    /**
     * beginWrite copies m_current into m_previous before taking the incoming header, so the node
     * writer's endWrite can be given the previous header together with the next one.
     */
    private final NodeHeader m_current;

    // whether failed updates are counted when the writer ends
    private final boolean m_countUpdateFailure;
    /**
     * Filled only in end through countFailedUpdates, and only when m_countUpdateFailure is set;
     * reTarget resets it to zero.
     */
    private int m_numberUpdateFailures;

    /**
     * Makes close run its release steps only once.
     */
    private boolean m_isClosed;

    /**
     * One bit per field number written since the last flush; flushBuffer turns it into the array
     * passed to the output file and then clears it.
     */
    private BitVector m_fields;

    /**
     * Collects partial character chunks of a node with a canonical size until its last chunk
     * arrives.
     */
    private final UnsyncStringBuffer m_buffer;

    // constructors and resource management
    public NativeBufferWriter(TLXOutputFile nativeFieldFile,
        CollectionPrefixHandler prefixHandler, boolean countUpdateFailure) {

        assert nativeFieldFile != null;
        assert prefixHandler != null;

        m_nativeFieldFile = nativeFieldFile;
        m_prefixHandler = prefixHandler;

        m_countUpdateFailure = countUpdateFailure;
        m_numberUpdateFailures = 0;

        m_fields = new BitVector();

        m_typedValueTemplate = new TypedValueTemplate();

        m_bufferPool = NativeBufferPool.getInstance();
        // Writing starts in char mode; beginWrite swaps to a byte buffer only for node type 18.
        m_nativeBuffer = m_bufferPool.acquireCharBuffer();
            

        // The node writer is handed this writer rather than the buffer, so its output follows
        // whichever buffer is current.
        m_nodeWriter = new BasicNodeWriter(this, m_prefixHandler);

        m_previous = new NodeHeader();
        m_current = new NodeHeader();

        m_isClosed = false;

        m_buffer = new UnsyncStringBuffer();
    }


    /**
     * Points a reused writer at another output file and prefix handler, resets the failure count
     * and empties both node headers so the next beginWrite does not end a node from the earlier
     * target.
     */
    public void reTarget(TLXOutputFile nativeFieldFile,
        CollectionPrefixHandler prefixHandler) {

        m_nativeFieldFile = nativeFieldFile;
        m_prefixHandler = prefixHandler;

        m_numberUpdateFailures = 0;

        m_nativeBuffer = m_bufferPool.acquireCharBuffer();

        m_nodeWriter.target(this, m_prefixHandler);

        m_previous.makeEmpty();
        m_current.makeEmpty();
    }
        
    // delegate semantics to the underlying native buffer
    public final Object getBuffer() {
        return m_nativeBuffer.getBuffer();
    }

    public final Class getBufferType() {
        return m_nativeBuffer.getBufferType();
    }

    public final void release() {
        m_nativeBuffer.release();
    }

    public final void clear() {
        m_nativeBuffer.clear();
    }

    public final int length() {
        return m_nativeBuffer.length();
    }

    public final int getLengthInBytes() {
        return m_nativeBuffer.getLengthInBytes();
    }

    public final int getCapacityInBytes() {
        return m_nativeBuffer.getCapacityInBytes();
    }

    public final int getAvailableInBytes() {
        return m_nativeBuffer.getAvailableInBytes();
    }

    public final void increaseLengthInBytes(int bytes) {
        m_nativeBuffer.increaseLengthInBytes(bytes);
    }

    public final int getCurrentOffset() {
        return m_nativeBuffer.getCurrentOffset();
    }

    public final int getShift() {
        return m_nativeBuffer.getShift();
    }

    /**
     * Returning this instead of the buffer keeps chained appends routed through the delegating
     * methods.
     */
    public final NativeBuffer appendInt(long value) {
        m_nativeBuffer.appendInt(value);
        return this;
    }

    public final NativeBuffer appendLong(long value) {
        m_nativeBuffer.appendLong(value);
        return this;
    }

    public final NativeBuffer appendFloat(float value) {
        m_nativeBuffer.appendFloat(value);
        return this;
    }

    public final NativeBuffer appendDouble(double value) {
        m_nativeBuffer.appendDouble(value);
        return this;
    }

    public final NativeBuffer appendShort(int value) {
        m_nativeBuffer.appendShort(value);
        return this;
    }

    public final NativeBuffer appendWord(byte msb, byte lsb) {
        m_nativeBuffer.appendWord(msb, lsb);
        return this;
    }

    public final NativeBuffer appendChar(char ch) {
        m_nativeBuffer.appendChar(ch);
        return this;
    }

    public final NativeBuffer appendChars(CharArrayReference ref) {
        m_nativeBuffer.appendChars(ref);
        return this;
    }

    public final NativeBuffer appendChars(String string) {
        m_nativeBuffer.appendChars(string);
        return this;
    }

    public final NativeBuffer appendByte(byte b) {
        m_nativeBuffer.appendByte(b);
        return this;
    }

    public final NativeBuffer appendBytes(ByteArrayReference ref) {
        m_nativeBuffer.appendBytes(ref);
        return this;
    }

    public final void writeIntAtOffset(int offset, int value) {
        m_nativeBuffer.writeIntAtOffset(offset, value);
    }

    public final void writeShortAtOffset(int offset, int value) {
        m_nativeBuffer.writeShortAtOffset(offset, value);
    }

    // DataWriter methods
    public void initialize(QueryRuntime runtime) {
        // Acquires a fresh char buffer if setComplete has released it, then clears it so a run
        // starts from an empty buffer.
        if (m_nativeBuffer == null) {

            m_nativeBuffer = m_bufferPool.acquireCharBuffer();
        }
        m_nativeBuffer.clear();
    }


    public final void writeUnsignedShort(int value) {
        m_nativeBuffer.appendShort(value);
    }

    public final void writeUnsignedInt(long value) {
        m_nativeBuffer.appendInt(value);
    }

    public final void writeUnsignedLong(long value) {
        m_nativeBuffer.appendLong(value);
    }
        
    // methods needed by pseudo-stream management
    public final void ensure(NodeHeader current) throws TLException {
        // Reserves the header's maximum size plus 8 bytes for the three values appended below (2 +
        // 2 + 4 bytes), flushing first when that much room is not left.
        ensure(8 + current.getMaxStorageSize());

        // worse case is the node header size plus 8 bytes for the
        // trailing field number and column values

        m_nativeBuffer.appendShort(current.getFieldNumber());
        m_nativeBuffer.appendShort(0);
        m_nativeBuffer.appendInt(0x41444441L);
    }

    public void beginWrite(NodeHeader current) throws TLException {

        // Nothing is pending on the first call or after completePreviousNode or reTarget emptied
        // the header, so no node is ended then.
        if (!m_current.isEmpty())
            m_nodeWriter.endWrite(m_previous, current);

        m_previous.assume(m_current);
        m_current.assume(current);

        // node type 18 is written to a byte buffer
        if (current.getNodeType() == 18) {

            // The buffer must be flushed before the swap, because the char and byte buffers
            // interpret data and fields differently; the flush also clears m_fields, so the new
            // buffer's field set starts empty.
            if (isBufferCharBased()) {
                flushBuffer();

                m_bufferPool.releaseCharBuffer((NativeCharBuffer) m_nativeBuffer);
                m_nativeBuffer = m_bufferPool.acquireByteBuffer();
            }

        } else { // move to XML streaming

            if (!isBufferCharBased()) {
                flushBuffer();

                m_bufferPool.releaseByteBuffer((NativeByteBuffer) m_nativeBuffer);
                m_nativeBuffer = m_bufferPool.acquireCharBuffer();
            }
        }

        // remember the fields written into the current buffer
        int index = m_current.getFieldNumber();
        // Setting an already-set bit changes nothing, so each field number appears once in the
        // flushed array.
        if (!m_fields.test(index)) m_fields.set(index);

        m_nodeWriter.beginWrite(m_current);
    }


    // Support for typed access to content scalars.


    public void writeNodeData(CharArrayReference reference,
        boolean isCompleted) throws TLException {

        // With a canonical size of zero the characters go straight to the node writer. Otherwise
        // incomplete chunks collect in m_buffer and the text becomes a typed value when the last
        // chunk arrives: chunks "12" and then "34" (completed) give a typed value built from
        // "1234".
        if (m_current.getCanonicalSize() == 0) {

            // No canonical size: the character data is passed through
            // as it is.

            if (isCompleted) m_nodeWriter.writeCompleteData(reference);
            else m_nodeWriter.writeInCompleteData(reference);

        } else {

            // Partial content is collected until the data is complete,
            // then converted into a typed value.

            if (isCompleted) {

                TypedValue value;
                int type = m_current.getDataType();

                if (m_buffer.length() > 0) {

                    value = m_typedValueTemplate.typedValueFor(type, 
                        m_buffer.append(reference));
                    // Cleared so the next typed node does not inherit this node's text.
                    m_buffer.clear();

                } else {

                    value = m_typedValueTemplate.typedValueFor(type, reference);
                }

                m_nodeWriter.writeTypedData(value);
                // Released only after the node writer has used the value.
                value.release();

                // finalize the view
                m_nodeWriter.endData();

            } else m_buffer.append(reference);
        }
    }

    public void writeNodeData(CharArrayList value,
        boolean isCompleted) throws TLException {

        if (isCompleted) m_nodeWriter.writeCompleteData(value);
        else m_nodeWriter.writeInCompleteData(value);
    }

    public void writeCompleteNodeData(CharArrayList value) 
        throws TLException {
        m_nodeWriter.writeCompleteData(value);
    }

    public void writeNodeData(ByteArrayReference value,
        boolean isCompleted) throws TLException {

        if (isCompleted) m_nodeWriter.writeCompleteData(value);
        else m_nodeWriter.writeInCompleteData(value);
    }


    public void writeTypedNodeData(TypedValue value,
        boolean isCompleted) throws TLException {

        // The value is written the same way whether or not isCompleted is set.
        m_nodeWriter.writeTypedData(value);
    }

            
    /**
     * The buffer is never grown: when the requested bytes exceed the space left, the batch is
     * flushed and writing restarts in the emptied buffer.
     */
    public final void ensure(int amount) throws TLException {
        if (amount > m_nativeBuffer.getAvailableInBytes()) {
            flushBuffer();
        }
    }

    public void flushBuffer() throws TLException {
        flushBuffer(false);
    }

    /**
     * An empty buffer makes no native call, but the finally block still clears the buffer and the
     * fields, on failure as well, so the next batch never resends data.
     */
    public void flushBuffer(boolean isComplete) throws TLException {

        try {

            if (m_nativeBuffer.getLengthInBytes() > 0) {

                int[] fields = m_fields.toArray();

                if (isBufferCharBased()) {

                    char[] chars = (char[]) m_nativeBuffer.getBuffer();
                    m_nativeFieldFile.processStreamEvents(chars,
                        m_nativeBuffer.length(), fields, isComplete);

                } else {

                    byte[] bytes = (byte[]) m_nativeBuffer.getBuffer();
                    m_nativeFieldFile.processStreamEvents(bytes,
                        m_nativeBuffer.length(), fields, isComplete);
                }
            }

        } catch (JXQueryException exception) {

            // handleNativeException throws by itself; the throw here only ends the branch for
            // Java's flow rules.
            throw handleNativeException(exception.getErrorCode());

        } finally {
            m_nativeBuffer.clear();
            m_fields.clear();
        }
    }
        
    /**
     * Emptying m_current keeps a later beginWrite from ending the same node a second time.
     */
    public void completePreviousNode(NodeHeader current) throws TLException {

        m_nodeWriter.endWrite(m_previous, current);
        m_current.makeEmpty();
    }

    /**
     * Returns the buffer to the pool matching its actual type; setting it to null makes repeated
     * calls do nothing, and initialize can acquire a new one.
     */
    public void setComplete() throws TLException {

        if (m_nativeBuffer != null) {

            if (m_nativeBuffer instanceof NativeCharBuffer) {

                m_bufferPool.releaseCharBuffer((NativeCharBuffer) m_nativeBuffer);
            } else {

                m_bufferPool.releaseByteBuffer((NativeByteBuffer) m_nativeBuffer);
            }

            m_nativeBuffer = null;
        }
    }

    public void close() throws TLException {

        if (!m_isClosed) {

            m_isClosed = true;

            m_typedValueTemplate.release();
            setComplete();

            m_fields.clear();
        }
    }

    /**
     * The flush runs only when no exception is pending and the buffer holds data; NodeHeader.NULL
     * is passed as the next header because no node follows.
     */
    public final void end(boolean isException) throws TLException {

        try {

            if (!isException && !isBufferEmpty()) {

                if (!m_current.isEmpty()) completePreviousNode(
                    NodeHeader.NULL);

                flushBuffer(true);
            }

        } catch (TLException exception) {
            // Marks the failure so the output file is closed below as failed.
            isException = true;

            throw exception;
        } finally {

            // Each cleanup step sits in a finally block, so a throw from counting failures or from
            // the prefix handler still lets the file close.
            try {
                countUpdateFailure();

            } finally {

                m_fields.clear();

                try {
                    m_prefixHandler.setComplete();

                } finally {

                    // Closes the file only while it is still open.
                    if (m_nativeFieldFile.isOpen()) m_nativeFieldFile.close(
                        isException);
                }
            }
        }
    }

    public int getNumberUpdateFailures() throws TLException {
        return m_numberUpdateFailures;
    }


    private boolean isBufferEmpty() {
        return m_nativeBuffer.getLengthInBytes() == 0;
    }

    private boolean isBufferCharBased() {
        return m_nativeBuffer.getBufferType() == char.class;
    }

    /**
     * Asks the output file only if counting is enabled and the file is still open, and maps a
     * native error code to a TLException.
     */
    private void countUpdateFailure() throws TLException {

        try {

            if (m_countUpdateFailure && m_nativeFieldFile.isOpen()) {
                m_numberUpdateFailures = m_nativeFieldFile.countFailedUpdates();
            }

        } catch (JXQueryException exception) {

            throw new TLException(TLXNativeErrorMap.getInstance().getQueryException(
                exception.getErrorCode()));
        }
    }

    /**
     * Maps a native error code to its query exception; for the two lock exceptions it adds the
     * swapped entry id of the output file's internal representation as argument. Class names are
     * compared for equality, so only those exact classes match, not subclasses.
     */
    private NativeQueryException handleNativeException(int errorCode)
        throws NativeQueryException {

        NativeQueryException exception =
            TLXNativeErrorMap.getInstance().getQueryException(errorCode);

        // Set the entry id as argument for lock exceptions

        if (QueryDocumentLockException.class.getName().equals(exception.getClass().getName())) {

            ((QueryDocumentLockException) exception).setArguments(
                EntryId.swap(m_nativeFieldFile.getInternalRepresentation()).toString());

        } else if (NodeLockedException.class.getName().equals(exception.getClass().getName())) {

            ((NodeLockedException) exception).setArguments(
                EntryId.swap(m_nativeFieldFile.getInternalRepresentation()).toString());
        }

        throw (exception);
    }

    @Override
    public final String toString() {

        // Yields an empty string once setComplete has released the buffer.
        return (m_nativeBuffer != null) ? m_nativeBuffer.toString() : "";
    }
}
