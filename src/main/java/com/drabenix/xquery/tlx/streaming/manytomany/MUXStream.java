/*
 * Routes stream calls to one of several child native streams, chosen by the field number of the
 * shared context node. add registers each stream under a parent field in a small hash, and create
 * must follow the last add because it sizes the saved-node array from the count. peekContext and
 * nextContext look the stream up again when the field changes. mark, nextNode and resetContent
 * then go to that selected stream. A node passed to save is returned by the next peek or read
 * before the stream itself is asked.
 */
package com.drabenix.xquery.tlx.streaming.manytomany;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.SequenceProfile;
import com.drabenix.xquery.tlx.canonical.CanonicalData;
import com.drabenix.xquery.tlx.streaming.AbstractNativeStream;
import com.drabenix.xquery.tlx.streaming.NativeStream;

public class MUXStream extends AbstractNativeStream {

    private final Node m_context;
    /**
     * There are 32 buckets. Slot 0 of each bucket holds its entry count, and slots from 1 up hold
     * entries that pack the field into the high 32 bits and the stream index into the low 32 bits.
     */
    private final long[][]        m_hash;
    private NativeStream[]        m_mux;
    private int                   m_currentIndex;
    private NativeStream          m_current;
    private int                   m_count;
    private int                   m_lastField;
    /**
     * One slot per stream, allocated in create. A non-null slot is a context stored by save that
     * has not been consumed yet.
     */
    private Node[] m_saved;
    private final Node m_localNode;

    private static final int HASH_TABLE_SIZE = 32;
    /**
     * Masking with 31 equals modulo 32 only because the size is a power of two, e.g. field 37 & 31
     * = 5.
     */
    private static final int HASH_TABLE_MODULO = HASH_TABLE_SIZE - 1; // power of 2 - 1
    private static final int MUX_TABLE_SIZE = 4;

    public MUXStream(SequenceProfile sequenceProfile, Node context) {
        super(sequenceProfile);
        m_context = context;

        // bucketized hash table
        // hash index is <numeric parent field number> modulo <hash table size>
        // each hash bucket contains a count in slot 0 of each entry and long integer
        // descriptors thereafter.
        //
        // mux (node streams) are appended as they appear
        m_hash     = new long[      HASH_TABLE_SIZE][];
        m_mux      = new NativeStream[    MUX_TABLE_SIZE];
        m_current  = null;
        m_count    = 0;
        m_lastField = -1;
        m_localNode = new Node(m_tlxQueryState);
    }

    public final void create() throws TLException {
        for (int i = 0; i < m_count; i++) {
            m_mux[i].create();
        }
        m_saved = new Node[m_count];
    }

    public final void initialize(QueryRuntime queryRuntime, Node context) {
    }

    public final void associate(CanonicalData canonicalData) {
        for (int i = 0; i < m_count; i++) {
            m_mux[i].associate(canonicalData);
        }
    }

    public final void mark(NodeIndex mark) throws TLException {
        m_current.mark(mark);
    }

    public final boolean nextContext(Node context) throws TLException {
        if (m_lastField != m_context.getFieldNumber()) {
            searchMux();
        }
        assert m_current != null : "MUXStream::nextContext(): m_current is null.";
        // A saved context takes precedence over the stream: it is copied out, released and its
        // slot cleared, so it is returned only once.
        if (m_saved[m_currentIndex] != null) {
            context.assume(m_saved[m_currentIndex]);
            m_saved[m_currentIndex].release();
            m_saved[m_currentIndex] = null;
            return true;
        }
        return m_current.nextContext(context);
    }

    public final boolean peekContext(Node context) throws TLException {
        // Unlike nextContext, this also looks up a stream when none is selected yet. The saved
        // node is copied but kept, so a following nextContext returns it again.
        if (m_current == null  ||  m_lastField != m_context.getFieldNumber()) {
            searchMux();
        }
        assert m_current != null : "MUXStream::peekContext(): m_current is null.";
        if (m_saved[m_currentIndex] != null) {
            context.assume(m_saved[m_currentIndex]);
            return true;
        }
        return m_current.peekContext(context);
    }

    public final boolean nextNode(Node node) throws TLException {
        assert m_current != null : "MUXStream::nextNode(): m_current is null.";
        return m_current.nextNode(node);
    }

    public final void reset(Node context) throws TLException {
        // get lowest context id
        // of reset nodes, make sure they are not cached
        NodeIndex targetContext = new NodeIndex(Integer.MAX_VALUE);
        NodeIndex resetContext = context.m_index;
        for (int i = 0; i < m_count; i++) {
            // Each child receives a fresh copy of the caller's context, because reset rewrites
            // m_localNode's index, which is then read as that child's restart position.
            m_localNode.assume(context);
            m_mux[i].reset(m_localNode);
            NodeIndex entryContext = m_localNode.m_index;
            // Tracks the earliest restart position across all children. It starts at
            // Integer.MAX_VALUE so the first child always lowers it, and it becomes the context's
            // index at the end.
            if (entryContext.isBefore(targetContext)) {
                targetContext.assume(entryContext);
            }
            // clear saved node when it doesn't match the reset context
            if (m_saved[i] != null) {
                NodeIndex savedContextId = m_saved[i].m_index;
                // A saved node is kept only if it lies in [resetContext, entryContext). For
                // example, with reset at 10 and this child restarting at 15, a node at 12 stays,
                // while nodes at 8 or 15 are dropped. A reset index of 0 drops the saved node of
                // every child.
                if (resetContext.getIndex() == 0  ||  savedContextId.isBefore(resetContext)  ||  savedContextId.isAfterOrEqual(entryContext)) {
                    m_saved[i].release();
                    m_saved[i] = null;
                }
            }
        }
        context.setNodeIndex(targetContext);
    }

    public final void resetContent(Node context) throws TLException {
        m_current.resetContent(context);
    }

    public final void refresh() throws TLException {
        for (int i = 0; i < m_count; i++) {
            m_mux[i].refresh();
            // clear saved node
            if (m_saved[i] != null) {
                m_saved[i].release();
                m_saved[i] = null;
            }
        }
    }

    public final void close() {
        for (int i = 0; i < m_count; i++) {
            m_mux[i].close();
            // clear saved node
            if (m_saved[i] != null) {
                m_saved[i].release();
                m_saved[i] = null;
            }
        }
    }

    public final void blockHeaderOptimizations() {
        // NOP
    }

    public final boolean save(Node node) {
        assert m_currentIndex >= 0  &&  m_currentIndex < m_count : "MUXStream::save(): m_currentIndex out of range.";
        assert node != null : "MUXStream::save(): node is null.";
        // Reuses an existing saved node by copying the new contents into it, instead of allocating
        // another.
        if (m_saved[m_currentIndex] == null) {
            m_saved[m_currentIndex] = node.copy();
        }
        else {
            m_saved[m_currentIndex].assume(node);
        }
        return true;
    }

    public final void add(int parentField, NativeStream nativeStream) {
        assert parentField >= 0 : "MUXStream::add(): parentField is negative.";
        assert nativeStream != null : "MUXStream::add(): nativeStream is null.";
        // grow table if necessary
        if (m_count == m_mux.length) {
            // The stream array grows by 4 slots at a time, e.g. from 4 to 8 when the fifth stream
            // is added.
            NativeStream[] newMuxStream = new NativeStream[m_count + MUX_TABLE_SIZE];
            System.arraycopy(m_mux, 0, newMuxStream, 0, m_count);
            m_mux = newMuxStream;
        }
        // store entry
        m_mux[m_count] = nativeStream;
        // update hash
        int index = parentField & HASH_TABLE_MODULO;
        long[] bucket = m_hash[index];
        if (bucket == null) {
            m_hash[index] = new long[4];
            bucket = m_hash[index];
        }
        else if (bucket.length == bucket[0] + 1) {
            long[] newBucket = new long[bucket.length + 4];
            System.arraycopy(bucket, 0, newBucket, 0, bucket.length);
            m_hash[index] = newBucket;
            bucket = newBucket;
        }
        // Pre-increments the count to find the slot. For example, field 37 added as stream 2
        // stores (37 << 32) | 2 in slot 1 of bucket 5.
        bucket[(int)++bucket[0]] = (((long)parentField) << 32) | m_count;
        m_count++;
        nativeStream.blockHeaderOptimizations();
    }

    private void searchMux() {
        int currentField = m_context.getFieldNumber();
        long[] bucket = m_hash[currentField & HASH_TABLE_MODULO];

        assert bucket != null  &&  bucket.length > 0 : "MUXStream::searchMux(): no bucket defined.";
        assert bucket[0] > 0 : "MUXStream::searchMux(): no fields in bucket.";

        int index = -1;
        int len = (int)bucket[0];
        // With a single entry, the field comparison is skipped and that entry's stream is used.
        if (len == 1) {
            index = (int)(bucket[1] & 0x00000000FFFFFFFF);
        }
        else {
            assert len <= bucket.length : "MUXStream::searchMux(): length invalid.";
            for (int i = 1; i <= len; i++) {
                long entry = bucket[i];
                // With several entries, they are scanned in insertion order and the first whose
                // high half equals the field wins.
                if ((int)(entry >>> 32) == currentField) {
                    index = (int)(entry & 0x00000000FFFFFFFF);
                    break;
                }
            }
        }
        assert index >= 0 : "MUXStream::searchMux(): no matching stream.";
        m_current = m_mux[index];
        m_currentIndex = index;
        m_lastField = currentField;
    }
}
