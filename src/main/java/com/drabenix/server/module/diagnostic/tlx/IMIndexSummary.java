package com.drabenix.server.module.diagnostic.tlx;

import com.drabenix.error.TLException;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.NativeReader;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

/**
 * It provide some statistical view of an imindex.
 * you may also chose to get a summary or a complete view of the imindex.
 */
public class IMIndexSummary
{
    /////////////////////////////////////////////
    //              constants                  //
    /////////////////////////////////////////////
    //
    static private final int TREE_DEPTH = 1;
    /**
     * Depths are compared against the depth char of each native record: 1 starts a section, 2 is a
     * node and 3 is a bucket.
     */
    static private final int NODE_DEPTH = 2;
    static private final int BUCKET_DEPTH = 3;

    /////////////////////////////////////////////
    //              members                    //
    /////////////////////////////////////////////
    //
    // root element name.
    private QName m_summary;
    // top level element name.
    private QName m_stemIndex;
    // top level element name.
    private QName m_compositeIndex;
    // element name.
    private QName m_node;
    // element name.
    private QName m_bucket;
    // attribute name.
    private QName m_stemming;
    // attribute name.
    private QName m_keyLocation;
    // attribute name.
    private QName m_count;
    // attribute name.
    private QName m_size;

    private final QueryRuntime m_queryRuntime;
    // used to get name-table.
    private final OutputSequence m_outputSequence;
    // sequence to save result.
    private final InternalEntryId m_internalEntryId;
    // keep the documentId which we are processing.
    private final boolean m_hideDetails;
    // whether get details.
    private States m_state;
    // record current state.
    private int m_nodeId;
    // record current node.
    private CharArraySequence m_currentSequence;
    // current buffer provided by native.
    private int m_currentOffset;
    // current offset of m_currentSequence.
    private int m_bufferLength;
    // current buffer's length(might not equal to m_streamBuffer.length)
    private UnsyncStringBuffer m_currentValue;
    // current value of m_currentSequence.
    private IMIndexInfo m_currentIMIndexInfo;
    // wrap of information of current provide by next step by step.

    /////////////////////////////////////////////
    //              public method              //
    /////////////////////////////////////////////
    //

    /**
     * versy simple constructor.
     * 
     * @param queryRuntime used to get name-table.
     * @param outputSequence sequence to save result.
     * @param internalEntryId keep the documentId which we are processing.
     * @param hideDetails whether get details.
     */
    public IMIndexSummary(QueryRuntime queryRuntime,
            OutputSequence outputSequence, InternalEntryId internalEntryId,
            boolean hideDetails)
    {
        m_queryRuntime = queryRuntime;
        m_outputSequence = outputSequence;
        m_internalEntryId = internalEntryId;
        m_hideDetails = hideDetails;

        // END until summary() runs, so the loops there only run after it resets the state to
        // BEGIN.
        m_state = States.END;
        m_nodeId = 0;
        m_currentValue = new UnsyncStringBuffer();
        m_currentIMIndexInfo = new IMIndexInfo();

        initQname();
    }

    /**
     * Generate result to output sequences.
     * 
     * @throws TLException
     */
    public void summary() throws TLException
    {
        m_state = States.BEGIN;
        JIMIndexDiagnostic iterator = new JIMIndexDiagnostic(m_internalEntryId,
                m_hideDetails);
        try
        {
            // The state carries over between buffers, so a section or node that began in one
            // buffer continues in the next.
            while (m_state != States.END && iterator.hasNext())
            {
                // next() returns the same array that hasNext() refills, so each buffer is fully
                // parsed before the outer loop asks for another.
                m_currentSequence = new CharArraySequence(iterator.next());
                m_bufferLength = m_currentSequence.getLength();
                // Records are read from offset 0 of every buffer, which assumes no record is split
                // across two buffers.
                m_currentOffset = 0;

                while (m_state != States.END && nextInfo())
                {
                    // This must run before the switch so that the depth of the record just read
                    // can move a node or bucket state on. BEGIN, STEMMING and COMPOSITE ignore
                    // depth: the record after the root is always stored as the stem-index.
                    stateTransition();
                    switch (m_state)
                    {
                        case BEGIN:
                            storeRootElement();
                            storeCountAndSize();
                            // The first record becomes the root, carrying its own count and size.
                            m_state = States.STEMMING;
                            break;
                        case STEMMING:
                            storeElement(m_stemIndex, m_currentIMIndexInfo.m_depth);
                            storeCountAndSize();
                            m_state =
                                (m_hideDetails) ? States.COMPOSITE
                                        : States.STEMMING_NODE;
                            break;
                        case COMPOSITE:
                            storeElement(m_compositeIndex,
                                m_currentIMIndexInfo.m_depth);
                            storeCountAndSize();
                            // With details hidden, the composite header is the last record stored,
                            // and any remaining data is never read.
                            m_state =
                                (m_hideDetails) ? States.END
                                        : States.COMPOSITE_NODE;
                            break;
                        case STEMMING_NODE:
                        // Consecutive depth-2 records stay in this state and each becomes a
                        // sibling node element.
                        case COMPOSITE_NODE:
                            storeElement(m_node, m_currentIMIndexInfo.m_depth);
                            storeCountAndSize();
                            break;
                        case STEMMING_BUCKET:
                        case COMPOSITE_BUCKET:
                            storeElement(m_bucket, m_currentIMIndexInfo.m_depth);
                            // The value references the shared key buffer that the next nextInfo()
                            // overwrites, so it has to be stored right away.
                            storeAttribute(
                                (m_state == States.STEMMING_BUCKET) ? m_stemming
                                        : m_keyLocation,
                                m_currentIMIndexInfo.m_value,
                                m_currentIMIndexInfo.m_depth + 1);
                            storeCountAndSize();
                            break;
                        default:
                            m_state = States.END;
                    }
                }
            }
            m_outputSequence.setComplete();
        }
        finally
        {
            // Native resources are released even when a store call throws.
            iterator.end();
        }
    }

    /////////////////////////////////////////////
    //              private method             //
    /////////////////////////////////////////////
    //
    /**
     * state transition procedure.
     */
    private void stateTransition()
    {
        // Only node and bucket states react to depth. A depth-1 record after either of them always
        // opens the composite section, and a record at the current depth keeps the state.
        switch (m_state)
        {
            case STEMMING_NODE:
            case COMPOSITE_NODE:
                switch (m_currentIMIndexInfo.m_depth)
                {
                    case TREE_DEPTH:
                        m_state = States.COMPOSITE;
                        break;
                    case BUCKET_DEPTH:
                        m_state =
                            (m_state == States.STEMMING_NODE) ? States.STEMMING_BUCKET
                                    : States.COMPOSITE_BUCKET;
                        break;
                }
                break;
            case STEMMING_BUCKET:
            case COMPOSITE_BUCKET:
                switch (m_currentIMIndexInfo.m_depth)
                {
                    case TREE_DEPTH:
                        m_state = States.COMPOSITE;
                        break;
                    case NODE_DEPTH:
                        m_state =
                            (m_state == States.STEMMING_BUCKET) ? States.STEMMING_NODE
                                    : States.COMPOSITE_NODE;
                        break;
                }
        }
    }

    /**
     * get next info, which means the value, count, size and depth.
     * 
     * @return true if have next info.
     */
    private boolean nextInfo()
    {
        // Record layout: key length L (one char), L key chars, count (two chars), size (two
        // chars), depth (one char), so L+6 chars in all. For L=3 the offset goes 0, 1, 4, 6, 8, 9.
        if (m_currentOffset < m_bufferLength)
        {
            char keySize = m_currentSequence.charAt(m_currentOffset++);
            // A zero length ends the buffer. The unused tail is zero-filled before each fetch, so
            // parsing stops there. A char is never negative.
            if (keySize > 0)
            {
                // This buffer is reused for every record, so the previous key is lost here.
                m_currentValue.clear();
                m_currentValue.append(m_currentSequence,
                    m_currentOffset,
                    keySize);
                m_currentOffset += keySize;

                int count = NativeReader.readInt(m_currentSequence.getArray(),
                    m_currentOffset);
                m_currentOffset += 2;

                int size = NativeReader.readInt(m_currentSequence.getArray(),
                    m_currentOffset);
                m_currentOffset += 2;

                char depth = m_currentSequence.charAt(m_currentOffset++);

                m_currentIMIndexInfo.set(m_currentValue, count, size, depth);
                return true;
            }
        }
        return false;
    }

    /**
     * add root element to result.
     * 
     * @throws TLException
     */
    private void storeRootElement() throws TLException
    {
        // Node ids grow by one for each element and attribute across the whole summary. The root
        // sits at depth 0.
        m_outputSequence.storeElement(++m_nodeId,
            null,
            m_summary,
            0,
            null,
            false);
    }

    /**
     * add element to result.
     * 
     * @param qName element name.
     * @param depth depth of the element.
     * @throws TLException
     */
    private void storeElement(QName qName, int depth) throws TLException
    {
        m_outputSequence.storeElement(++m_nodeId,
            null,
            qName,
            depth,
            null,
            false);
    }

    /**
     * add attribute to result.
     * 
     * @param qName attribute name.
     * @param cRef attribute value.
     * @param depth depth of the attribute.
     * @throws TLException
     */
    private void storeAttribute(QName qName, CharArrayReference cRef, int depth)
            throws TLException
    {
        m_outputSequence.storeAttribute(++m_nodeId,
            null,
            qName,
            cRef,
            depth,
            null,
            null,
            true);
    }

    /**
     * store count and size.
     * 
     * @throws TLException
     */
    private void storeCountAndSize() throws TLException
    {
        // Count must be stored before getSize() is called, because both getters return the same
        // shared buffer.
        storeAttribute(m_count,
            m_currentIMIndexInfo.getCount(),
            m_currentIMIndexInfo.m_depth + 1);
        storeAttribute(m_size,
            m_currentIMIndexInfo.getSize(),
            m_currentIMIndexInfo.m_depth + 1);
    }

    /**
     * init QName.
     */
    private void initQname()
    {
        // Falls back to a private table when the runtime has none.
        QNameTable qNameTable =
            (m_queryRuntime.getNameTable() != null) ? m_queryRuntime.getNameTable()
                    : new QNameTable();
        m_summary = qNameTable.get(null, "imindex-summary");
        m_stemIndex = qNameTable.get(null, "stem-index");
        m_compositeIndex = qNameTable.get(null, "composite-index");
        m_node = qNameTable.get(null, "node");
        m_bucket = qNameTable.get(null, "bucket");
        m_stemming = qNameTable.get(null, "stem");
        m_keyLocation = qNameTable.get(null, "key-loc");
        m_count = qNameTable.get(null, "count");
        m_size = qNameTable.get(null, "size");
    }

    /////////////////////////////////////////////
    //              inner-class                //
    /////////////////////////////////////////////
    //

    private class IMIndexInfo
    {
        /////////////////////////////////////////////
        //              members                    //
        /////////////////////////////////////////////
        //
        private CharArrayReference m_value;
        // value of stem or key location.
        private int m_count;
        // count.
        private int m_size;
        // size.
        private int m_depth;
        // depth.

        private UnsyncStringBuffer m_localBufer;

        /////////////////////////////////////////////
        //              public method              //
        /////////////////////////////////////////////
        //
        IMIndexInfo()
        {
            set(CharArrayReference.NULL_REFERENCE, 0, 0, 0);
            // set() in the line above does not touch this buffer, so it can be created afterwards.
            m_localBufer = new UnsyncStringBuffer();
        }

        void set(CharArrayReference value, int count, int size, int depth)
        {
            m_value = value;
            m_count = count;
            m_size = size;
            m_depth = depth;
        }

        /**
         * The returned reference is overwritten by the next getCount() or getSize() call.
         */
        CharArrayReference getCount()
        {
            m_localBufer.clear();
            return m_localBufer.append(m_count);
        }

        CharArrayReference getSize()
        {
            m_localBufer.clear();
            return m_localBufer.append(m_size);
        }

    }

    /**
     * provide state informaiton.
     */
    private enum States
    {
        BEGIN, STEMMING, STEMMING_NODE, STEMMING_BUCKET, COMPOSITE, COMPOSITE_NODE, COMPOSITE_BUCKET, END
    };
}
