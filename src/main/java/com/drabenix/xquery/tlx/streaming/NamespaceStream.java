package com.drabenix.xquery.tlx.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.buffer.Buffer;
import com.drabenix.util.io.NativeReader;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.SequenceProfile;
import com.drabenix.xquery.tlx.TLXUtils;
import com.drabenix.xquery.tlx.canonical.CanonicalData;

/**
 * Streams the namespaces in scope for a parent attribute/element context.
 */
public class NamespaceStream extends AbstractNativeStream
{
    /**
     * The stream of contexts for which to produce namespaces;
     * spans either single or multi-field contexts.
     */
    private final NativeStream m_contextStream;
    
    /**
     * The set of NamespaceNodes to stream out;
     * overwritten on each iteration.
     */
    private Namespace [] m_namespaces;
    
    /**
     * The number of namespaces found while processing a single context.
     */
    private int m_count;
    
    /**
     * The current context NodeIndex.
     */
    private final NodeIndex m_context;
    
    /**
     * The index of the next namespace to stream out.
     */
    private int m_index;
    
    /**
     * The native storage token for the namespaces.
     */
    private long m_token;
    
    /**
     * The buffer in which to read namespaces from the native layer.
     */
    private final Buffer m_buffer;
    
    /**
     * The number of entries by which to increase the size of the NamespaceNode [].
     */
    private static final int ALLOCATION_SIZE = 8;
    
    /**
     * Creates a NamespaceStream.
     * @param sequenceProfile
     * the sequence profile.
     * @param contextStream
     * the stream of contexts for which to produce namespaces.
     */
    public NamespaceStream(final SequenceProfile sequenceProfile,
                           final NativeStream contextStream)
    {
        super(sequenceProfile);
        
        assert contextStream != null
            : "NamespaceStream(): contextStream is null.";
            
        m_contextStream = contextStream;
        m_namespaces = new Namespace[NamespaceStream.ALLOCATION_SIZE];
        // Starts at -1 because nextNode() pre-increments, so the first slot it reads is 0.
        m_index = -1;
        m_context = new NodeIndex();
        m_buffer = m_tlxQueryState.allocateBuffer();
    }
    
    public final void create()
    throws TLException
    {
        m_contextStream.create();
        // The token is created only after the context stream and is deleted in close(); populate()
        // reads namespaces through it.
        m_token = m_result.createToken(-1);
    }
    
    public final void initialize(final QueryRuntime runtime,
                                 final Node node)
    {
        m_contextStream.initialize(runtime, node);
    }
    
    public final void associate(final CanonicalData canonicalData)
    {
        m_contextStream.associate(canonicalData);
    }
    
    public final void mark(final NodeIndex nodeIndex)
    throws TLException
    {
        m_contextStream.mark(nodeIndex);
    }
    
    public final boolean nextContext(final Node contextNode)
    throws TLException
    {
        // Only the read position rewinds here. The definitions loaded by refresh() stay in place
        // and are tested again against the new context.
        m_index = -1;
        
        if (m_contextStream.nextContext(contextNode))
        {   
            // nextNode() tests every loaded definition's scope against this index.
            m_context.assume(contextNode.m_index);
            
            return true;
        }
        else
        {
            return false;
        }
    }
    
    public final boolean peekContext(final Node contextNode)
    throws TLException
    {
        return m_contextStream.peekContext(contextNode);
    }
    
    public final boolean nextNode(final Node node)
    {
        // Released first, so a false return still leaves the node with nothing from the previous
        // namespace.
        node.release();
        
        // Once m_index reaches m_count this guard keeps it there. Later calls return false until a
        // reset or a new context sets it back to -1.
        if (m_index < m_count)
        {
            while (++m_index < m_count)
            {
                // Scopes are half-open: start inclusive, end exclusive. An end read as negative
                // was stored as NodeIndex.MAX, so that scope contains every later context.
                final Namespace namespace = m_namespaces[m_index];
                
                // verify that the definition's scope contains the context
                if (namespace.m_start.isBeforeOrEqual(m_context) &&
                    namespace.m_end.isAfter(m_context))
                {
                    node.m_nodeType = NodeTypes.NAMESPACE_ATTRIBUTE;
                    node.m_prefixIndex = namespace.m_prefixIndex;
                    node.m_value = namespace.m_namespace;
                    node.m_isChunked = false;
                    node.m_isComplete = true;
                    
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Prepares this stream to be streamed a single context.
     * @param contextNode
     * this stream's context node.
     * @throws TLException
     * if there is a persistence error.
     */
    public final void reset(final Node contextNode)
    throws TLException
    {
        m_index = -1;
        m_contextStream.reset(contextNode);
    }
    
    /**
     * Prepares this stream to be restreamed multi-field content.
     */
    public void resetContent(final Node contextNode)
    {
        // Leaves the context stream and the loaded definitions untouched; only the read position
        // rewinds.
        m_index = -1;
    }
    
    public final void refresh()
    throws TLException
    {
        m_index = -1;
        // Cleared before populate(), so add() overwrites from slot 0 and reuses the Namespace
        // objects already in the array.
        m_count = 0;
        m_contextStream.refresh();
        populate();
    }
    
    public final void close()
    {
        m_contextStream.close();
        m_buffer.release();
        
        // XXX: PERFORMANCE: perhaps reduce the size of m_namespaces
        //      if it is significantly larger than it needs to be?
        for (int i = 0; i < m_namespaces.length; ++i)
        {
            final Namespace namespace = m_namespaces[i];
            
            if (namespace != null)
            {
                namespace.release();
                // A null slot makes the next add() allocate a new Namespace instead of reusing
                // this released one.
                m_namespaces[i] = null;
            }
        }
        
        try
        {
            // A failed delete only trips the assertion. With assertions off it is ignored and
            // close() still returns normally.
            m_result.delete(m_token);
        }
        catch (final TLException tle)
        {
            assert false : "NamespaceStream::close(): couldn't delete native token.";
        }
    }
    
    public final void blockHeaderOptimizations()
    {
        m_contextStream.blockHeaderOptimizations();
    }
    
    public final boolean save(final Node destinationNode)
    {
        return m_contextStream.save(destinationNode);
    }
    
    /**
     * Populates namespace data from the native layer into
     * the cursor.
     * @throws
     * TLException
     * if there is a problem reading from the native layer.
     */
    private void populate()
    throws TLException
    {
        final char [] array = m_buffer.getArray();
        final int initStart = m_buffer.getOffset();
        // The length is counted in chars of the buffer array. Zero skips the loop and leaves
        // m_count at 0.
        final int initLength = m_result.streamNamespaces(m_token, m_buffer);
        final int initEnd = initStart + initLength;
        
        int start = initStart;
        int end = initEnd;
        
        while (start < end)
        {
            // each record: start index, end index, prefix index,
            // URI length and URI data
            final NodeIndex startIndex = new NodeIndex();
            final NodeIndex endIndex = new NodeIndex();
            // Record layout in chars: start index at offsets 0 to 3, end index at 4 to 7, prefix
            // index at 8, URI length at 9, URI data from 10. If the data length is 20, the record
            // spans 30 chars and the next record starts at start + 30.
            startIndex.read(array, start);
            endIndex.read(array, start + 4);
            final int prefixIndex = NativeReader.readUnsignedShort(array, start + 8);
            final int namespaceLength = NativeReader.readUnsignedShort(array, start + 9);
            // The data length comes from getUTFDataLength, not straight from the stored URI
            // length.
            final int dataLength = TLXUtils.getUTFDataLength(namespaceLength);
            final int totalLength = 10 + dataLength;
            
            // A record must not straddle a refill, because the loop only refills when start lands
            // exactly on end.
            assert (start + totalLength) <= end
                : "NamespaceStream::populate(): namespace URI is not wholly in this buffer.";
            
            add(startIndex,
                endIndex.isNegative() ? NodeIndex.MAX : endIndex,
                prefixIndex,
                new CharString(array, start + totalLength - dataLength, dataLength));
            
            start += totalLength;
            
            if (start == end)
            {
                // we've reached the end of the current buffer,
                // so reset for a possible further read
                start = initStart;
                // The next batch is parsed from initStart again. A zero-length read makes end
                // equal to initStart and ends the loop.
                end = initStart + m_result.streamNamespaces(m_token, m_buffer);
            }
        }
    }
    
    /**
     * Adds a namespace definition to the namespaces array,
     * growing the array if necessary.
     * @param startIndex
     * the start node index of the definition's scope.
     * @param endIndex
     * the end node index of the definition's scope.
     * @param prefixIndex
     * the namespace prefix index.
     * @param namespace
     * the namespace URI.
     */
    private void add(final NodeIndex startIndex,
                     final NodeIndex endIndex,
                     final int prefixIndex,
                     final CharArrayReference namespace)
    {
        // Growth is linear by ALLOCATION_SIZE: 8 slots become 16, then 24.
        if (m_count == m_namespaces.length)
        {
            // grow array if needed
            final Namespace [] tempArray = new Namespace[m_count + ALLOCATION_SIZE];
            System.arraycopy(m_namespaces, 0, tempArray, 0, m_count);
            m_namespaces = tempArray;
        }
        
        // Slots past m_count may still hold a Namespace from an earlier populate(). It is reused
        // after release() drops its old URI.
        Namespace namespaceDefinition = m_namespaces[m_count];
        
        if (namespaceDefinition == null)
        {
            m_namespaces[m_count] = new Namespace();
            namespaceDefinition = m_namespaces[m_count];
        }
        else
        {
            namespaceDefinition.release();
        }
        
        namespaceDefinition.m_start.assume(startIndex);
        namespaceDefinition.m_end.assume(endIndex);
        namespaceDefinition.m_prefixIndex = prefixIndex;
        namespaceDefinition.m_namespace = namespace;
        
        ++m_count;
    }
    
    /**
     * A single namepace definition.
     */
    private static final class Namespace
    {
        private final NodeIndex m_start;
        private final NodeIndex m_end;
        private int m_prefixIndex;
        private CharArrayReference m_namespace;
        
        /**
         * Creates a Namespace.
         */
        public Namespace()
        {
            m_start = new NodeIndex();
            m_end = new NodeIndex();
        }
        
        /**
         * Release this namespce definition.
         */
        public final void release()
        {
            // Everything is cleared so a reused slot carries nothing over from its previous
            // definition.
            m_prefixIndex = -1;
            m_start.clear();
            m_end.clear();
            
            if (m_namespace != null)
            {
                m_namespace.release();
                m_namespace = null;
            }
        }
    }
}
