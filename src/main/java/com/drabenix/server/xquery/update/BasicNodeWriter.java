package com.drabenix.server.xquery.update;

import com.drabenix.error.TLException;
import com.drabenix.error.TLIOException;
import com.drabenix.server.dsa.tlx.io.fieldwriters.PrefixWriter;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.CharArrayList;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Strings;
import com.drabenix.util.io.NativeWriter;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSAnyType;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.datamodel.DataModel;
import com.drabenix.xquery.tlx.datamodel.DataModelV3;

import java.util.Iterator;

/**
 * Writes node headers and node data to a data writer.
 *
 */
public final class BasicNodeWriter implements NodeWriter {


    //
    // CONSTANTS
    //

    /** "Length Field" data offset. */
    protected static final int LENGTH_FIELD_BYTE_OFFSET      = 14;


    //
    // Members
    //

    /** Target writer. */
    protected DataWriter       m_dataWriter;

    /** Prefix writer. */
    protected PrefixWriter     m_prefixWriter;

    /** The DataModel interface. */
    protected final DataModel  m_dataModel;

    /** Current node header. */
    protected final NodeHeader m_current;


    /** Buffer offset. */
    protected int m_bufferOffset;


    //
    // Constructor
    //

    /**
     * Constructor.
     *
     */
    public BasicNodeWriter(DataWriter dataWriter, PrefixWriter prefixWriter) {
        // m_current is one header reused for every node this writer writes; target() empties it
        // between targets.
        m_dataWriter   = dataWriter;
        m_prefixWriter = prefixWriter;

        m_dataModel    = DataModelV3.getInstance();
        m_current      = new NodeHeader();
    } // <init>()

    /**
     * Targets the writers that this node writer writes to.
     *
     *
     */
    public final void target(DataWriter dataWriter, PrefixWriter prefixWriter) {
        m_dataWriter   = dataWriter;
        m_prefixWriter = prefixWriter;
        // Drops the cached header so that no state from the previous target carries into the new
        // one.
        m_current.makeEmpty();
    } // target(DataWriter,PrefixWriter)

    /**
     * Starts the marker for the node that follows. This is the first
     * operation that this writer does in order to write a node.
     *
     */
    public void beginWrite(NodeHeader header) throws TLException {

        // (cache node header for optimization)
        m_current.assume(header);


        // link to prefix entry
        try {
            // The prefix is registered before the header is written, because the header carries
            // its index.
            final int prefixIndex =
                m_prefixWriter.addPrefixEntry(m_current.getPrefix());
            m_current.setPrefixIndex(prefixIndex);
        }
        catch (TLIOException ioe) {
            throw new TLException(ioe);
        }


        // The header starts with the incoming lexical size. The size is then zeroed so that the
        // data writes that follow count from 0; endData() patches the real length if the node ends
        // up incomplete.
        writeHeader(m_current.getLexicalSize());

        // no data written (yet)
        m_current.setLexicalSize(0);

    } // beginWrite(NodeHeader)

    /**
     * Marks the end of the data for the node that just finished in this
     * write process. This <em>must</em> be the last operation of the
     * node writer if the node was previously started with a call to
     * {@link #beginWrite beginWrite}.
     *
     * @param last      the <em>previous</em> last node header.
     * @param current   the current node header.
     */
    public void endWrite(NodeHeader last, NodeHeader current) {

        // (f#1, f#2)
        m_dataWriter.appendShort(last.getFieldNumber());
        // The previous node's field number and then the current node's are appended after the node
        // data.
        m_dataWriter.appendShort(current.getFieldNumber());


    } // endWrite(NodeHeader,NodeHeader)

    /**
     * Ends the incremental write process. This is a "fake" node write
     * process because <strong>no node</strong> data was actually written
     * except for possible padding bytes. Instead, it simply complete the
     * last <em>incomplete</em> node write process.
     *
     */
    public void endData() {

        // (current not complete)
        if (!m_current.isComplete()) {

            // (current length)
            final int currentLexLength = m_current.getLexicalSize();

            // (incremental node write process)
            setHeaderLengthField(currentLexLength);

        } // if (!NodeHeader.isNodeComplete())


        //
        // Padding adjustment
        //

        // (length)= lexical + canonical = total data to align
        final int lexLength       = m_current.getLexicalSize() +
                                    m_current.getCanonicalSize();
        // Padding covers lexical plus canonical size. It only extends the writer's length; no
        // padding bytes are written here.
        final int paddingLength   = m_dataModel.getDataPaddingSize(lexLength);

        // (adjust buffer length by padding)
        if (paddingLength > 0) {
            m_dataWriter.increaseLengthInBytes(paddingLength);
        }

    } // endData()




    /**
     * Writes the specified character array to the backing storage of this
     * data writer and ends the data.
     * <p>
     * In addition, the length of the node in the node header is also adjusted
     * to reflex the new lengths in bytes of data.
     *
     * @param data      the data to write.
     */
    public final void writeCompleteData(CharArrayReference data)
        throws TLException {

        // (write data)
        writeDataInternal(data);

        // (end data)
        endData();

    } // writeCompleteData(CharArrayReference)


    /**
     * Writes the specified list of character array references to the
     * backing storage of this data writer and ends the data. Nothing is
     * written if the list is empty.
     *
     * @param data      the data to write.
     */
    public final void writeCompleteData(CharArrayList data)
        throws TLException {

        // An empty list writes nothing and skips endData(), unlike the single-reference overload,
        // which always ends the data.
        if (data.size() > 0) {

            // (write data)
            Iterator elements = data.iterator();
            while (elements.hasNext()) {
                CharArrayReference element =
                    (CharArrayReference) elements.next();
                writeDataInternal(element);
            }

            // (end data)
            endData();

        }

    } // writeCompleteData(CharArrayList)


    /**
     * Writes the specified character array to the backing storage of this
     * data writer. This data is <strong>not</strong> terminated so any
     * additional character data can be appended.
     * <p>
     * Once the last character data has been written, the application
     * must call {@link #endData} to <em>correctly</em> terminate the
     * data. This <em>ends</em> the node itself.
     * <p>
     * In addition, the length of the node in the node header is also adjusted
     * to reflex the new lengths in bytes of data.
     *
     * @param data      the data to write.
     */
    public final void writeInCompleteData(CharArrayReference data)
        throws TLException {

        writeDataInternal(data);

    } // writeInCompleteData(CharArrayReference)




    /**
     * Writes the specified list of character array references to the
     * backing storage of this data writer without ending the data.
     *
     * @param data      the data to write.
     */
    public final void writeInCompleteData(CharArrayList data)
        throws TLException {

        // endData() is not called; the caller must end the data later.
        Iterator elements = data.iterator();
        while (elements.hasNext()) {
            CharArrayReference element = (CharArrayReference) elements.next();
            writeDataInternal(element);
        }

    } // writeInCompleteData(CharArrayList)




    /**
     * Writes the specified byte array to the data portion of the
     * backing store and ends the data.
     *
     * @param bytes     the data to write.
     */
    public final void writeCompleteData(ByteArrayReference bytes)
        throws TLException {


        // (write data)
        writeDataInternal(bytes);

        // (end data)
        endData();

    } // writeCompleteData(ByteArrayReference)




    /**
     * Writes the specified byte array to the data portion of the
     * backing store without ending the data.
     *
     * @param bytes     the data to write.
     */
    public final void writeInCompleteData(ByteArrayReference bytes)
        throws TLException {

        writeDataInternal(bytes);

    } // writeInCompleteData(ByteArrayReference)




    /**
     * Writes the specified typed value to the backing storage of this
     * data writer.
     * <p>
     * <strong>Note:</strong>
     * The typed value is written <em>in raw form</em>. No assumptions
     * are made on the structure and particular of that data model.
     * This is <em>just</em> a detail left to the typed value itself.
     *
     * @param value     the typed value to write.
     *
     */
    public final void writeTypedData(TypedValue value) {

        // writeNativeFormat needs an XSAnyType. The lexical size grows only by the characters, 2
        // bytes each, and no check against getMaxNodeDataSize() is made here.
        assert value != null;
        assert value instanceof XSAnyType;

        // (write native typed data)
        ((XSAnyType) value).writeNativeFormat(m_dataWriter);

        // (write value)
        m_dataWriter.appendChars(value);

        // (length)= value length * # of bytes per character
        m_current.bumpLexicalSize(value.length() << 1);

    } // writeTypedData(TypedValue)






    /** Writes the data portion of the node. */
    private void writeDataInternal(CharArrayReference data)
        throws TLException {


        //
        // Write character buffer to native buffer
        //

        // (information)
        int data_length_in_chars = data.length();
        // Two bytes per character: 10 chars give 20 bytes.
        int data_length_in_bytes = data_length_in_chars << 1; // (* 2)


        // (data = empty)
        if (Strings.lengthOf(data) > 0) {

            final int current_lex_length = m_current.getLexicalSize();

            // (current + length <= maximum)
            if (current_lex_length + data_length_in_bytes <= m_dataModel.getMaxNodeDataSize()) {

                // (write data)
                m_dataWriter.appendChars(data);

                // (current length)
                m_current.bumpLexicalSize(data_length_in_bytes);

            }

            // (current + buffer length > maximum)
            else {

                // (loop = cycle through characters)
                // Offsets are relative to the reference, as getSubSequence takes them.
                int offset = 0;
                // Each pass fills the current node up to the maximum, marks it incomplete, and
                // continues in a new node. Example with a maximum of 100, a current size of 40 and
                // 200 bytes of data: the first cut is 60 bytes (30 chars), leaving 140; the second
                // cut is 100 bytes, leaving 40 for the tail.
                while (m_current.getLexicalSize() + data_length_in_bytes >
                       m_dataModel.getMaxNodeDataSize()) {

                    //
                    // Finish partial write
                    //

                    // (data cut)
                    int datacut_len_in_bytes = m_dataModel.getMaxNodeDataSize() -
                                               m_current.getLexicalSize();
                    // The cut is measured in chars from offset, which starts at 0.
                    int datacut_len_in_chars = datacut_len_in_bytes >> 1;
                    int datacut_end          = offset + datacut_len_in_chars;
                    CharArrayReference datacut = data.getSubSequence(offset,
                                                                     datacut_end);

                    // (write data)
                    m_dataWriter.appendChars(datacut);
                    // The sub-sequence is released as soon as it has been appended.
                    datacut.release();

                    // (end write as incomplete)
                    endWriteIncomplete();


                    //
                    // Start/continue write
                    //

                    // (readjust)
                    data_length_in_bytes -= datacut_len_in_bytes;
                    offset               += datacut_len_in_chars;

                    // (reset length)
                    m_current.setLexicalSize(0);

                    // (need to start another incomplete write of the data)
                    if (data_length_in_bytes > m_dataModel.getMaxNodeDataSize()) {
                        // A header is written here only if the remainder still exceeds one node.
                        // Otherwise the header for the final piece is written after the loop with
                        // its exact length; in the example above, 40.
                        beginWrite(m_current);
                    }

                } // while

                //
                // Write remaining data
                //

                // (remaining length in characters)
                final int remaining_length_in_chars = data_length_in_bytes >> 1;

                // (local getSubSequence(int,int))
                final CharArrayReference data_writable;

                // (local writable data = original data)
                if (offset == 0) {
                    // The caller's reference is used as is and is not released below.
                    data_writable = data;
                }
                // (local writable data = cut data)
                else {
                    // The tail runs from offset to data_length_in_chars.
                    data_writable = data.getSubSequence(offset, data_length_in_chars);
                }

                // (length)= cut data
                m_current.setLexicalSize(data_length_in_bytes);

                // (header)
                writeHeader(data_length_in_bytes);
                // (incomplete data flush)
                m_current.setLexicalSize(0);


                /** cut+node = writable data */
                if (remaining_length_in_chars > 0) {

                    // (write buffer)
                    m_dataWriter.appendChars(data_writable);

                    // (current length)
                    m_current.bumpLexicalSize(data_length_in_bytes);

                }

                // (data cut)
                if (offset != 0) {
                    // Only the sub-sequence created above is released; the caller's reference is
                    // left alone.
                    data_writable.release();
                }

            } // if

        } // if

    } // writeDataInternal(CharArrayReference)




    /** Writes the data portion of the node. */
    private void writeDataInternal(ByteArrayReference data)
            throws TLException {

        int data_length_in_bytes = data.getLength();
        // Relative to the reference, as getSubSequence takes it.
        int offset               = 0;

        final int max_node_size  = m_dataModel.getMaxNodeDataSize();

        int lex_size = m_current.getLexicalSize();

        // (data = empty)
        if (data_length_in_bytes > 0) {

            // not going to cross the byte boundary
            if (lex_size + data_length_in_bytes <= max_node_size) {
                // (write data)
                m_dataWriter.appendBytes(data);
                // (current length)
                m_current.bumpLexicalSize(data_length_in_bytes);

            } // if
            else {
                // Finish partial write
                // (data cut)
                int datacut_len_in_bytes = max_node_size - lex_size;
                // The cut fills this node and the rest goes to a new node, cut again if it still
                // exceeds one. Example with a maximum of 100, a current size of 70 and 50 bytes of
                // data: 30 bytes fill this node, and 20 go to a new node.
                int datacut_end          = offset + datacut_len_in_bytes;
                ByteArrayReference datacut = data.getSubSequence(offset,
                                                                 datacut_end);

                // (write data)
                m_dataWriter.appendBytes(datacut);
                datacut.release();

                // (end write as incomplete)
                endWriteIncomplete();
                // finish write
                data_length_in_bytes -= datacut_len_in_bytes;
                // The lexical size is zeroed before beginWrite() so the new node's header starts
                // from 0.
                offset               += datacut_len_in_bytes;
                // (reset length)
                m_current.setLexicalSize(0);

                // Open a new node for the remaining part
                beginWrite(m_current);

                // Fill the remaining
                if (data_length_in_bytes > 0) {
                    // Runs only when bytes remain after the cut. beginWrite() has already written
                    // the new node's header.
                    datacut = data.getSubSequence(offset,
                                                  offset + data_length_in_bytes);

                    // (write remaining part, cut again if it exceeds one node)
                    writeDataInternal(datacut);
                    datacut.release();

                } // if

            } // else

        } // if

    } // writeDataInternal(ByteArrayReference)




    /**
     * Writes the node header (node index, node and data type, prefix
     * index, depth and lexical length) using raw native number writer
     * methods.
     *
     * @param lexLength the length of the lexical data.
     * @exception TLException if the header room cannot be secured.
     */
    private void writeHeader(final int lexLength) throws TLException {

        // (secure header room)
        m_dataWriter.ensure(m_current);


        //
        // Ordinal Header
        //

        // (buffer offset)
        m_bufferOffset = m_dataWriter.getCurrentOffset();

        // NodeIndex (index, fraction)
        final NodeIndex index = m_current.getNodeIndex();
        // The header starts at m_bufferOffset with two ints, the index and then the fraction, 4
        // bytes each.
        m_dataWriter.appendInt(index.getIndex());
        m_dataWriter.appendInt(index.getFraction());


        //
        // Fixed Data
        //

        // (swap on little-endian)
        if (NativeWriter.isLittleEndian()) {
            // Node type and data type share one 16-bit word. The argument order depends on
            // platform byte order so that the two bytes land in a fixed order.
            m_dataWriter.appendWord((byte)m_current.getNodeType(),
                                          (byte)m_current.getDataType());
        }
        else {
            m_dataWriter.appendWord((byte)m_current.getDataType(),
                                          (byte)m_current.getNodeType());
        }

        // (prefix, depth, lexical length)
        m_dataWriter.appendShort(m_current.getPrefixIndex());
        m_dataWriter.appendShort(m_current.getDepth());
        // The lexical length must stay at byte 14 of the header, where setHeaderLengthField()
        // patches it.
        m_dataWriter.appendShort(lexLength);


    } // writeHeader()


    /** Writes the node length into the header of the current node. */
    private void setHeaderLengthField(final int lexLength) {

        final int shift  = m_dataWriter.getShift();
        // The length field is 14 bytes past the header start (index 4 + fraction 4 + type word 2 +
        // prefix 2 + depth 2). It is scaled by getShift() to match the offset units of
        // m_bufferOffset; a shift of 1 gives 7.
        final int offset = m_bufferOffset + (LENGTH_FIELD_BYTE_OFFSET >> shift);

        m_dataWriter.writeShortAtOffset(lexLength, offset);

    } // setHeaderLengthField()


    /** Marks the current node as incomplete and writes its field numbers. */
    private void endWriteIncomplete() {

        // (lex length setting = incomplete marker)
        final int mark = 65535;
        // 65535, the largest unsigned 16-bit value, marks the node as incomplete in the length
        // field.
        setHeaderLengthField(mark);


        // (front-end, back-end f#)
        m_dataWriter.appendShort(m_current.getFieldNumber());
        // The same field number is written twice, once as front-end and once as back-end.
        m_dataWriter.appendShort(m_current.getFieldNumber());


    } // endWriteIncomplete()


    /**
     * Debug form showing the current header, the header offset and the writer.
     */
    public final String toString() {
        StringBuffer str = new StringBuffer();

        // (current node)
        str.append("node(").append(m_current).append(")");

        // (current offset)
        str.append("buffer-offset(").append(m_bufferOffset).append(")");

        // (buffer)
        str.append("buffer(").append(m_dataWriter).append(")");

        return str.toString();
    }

} // class BasicNodeWriter
