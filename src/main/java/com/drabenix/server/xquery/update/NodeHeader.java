/*
 * Holds the mutable header of one node: its meta node, field number, prefix, node index, node
 * type, data type, depth, byte sizes and a completeness flag. The attach overloads fill these
 * fields, assume and copy duplicate them from another header, and makeEmpty resets them. Emptiness
 * is judged by the field number alone. The storage size methods combine the canonical and lexical
 * sizes with the header, footer and padding sizes from the data model, which is fixed when the
 * header is built.
 */
package com.drabenix.server.xquery.update;

import com.drabenix.server.query.metanodes.TLSMetaNode;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.TLXAnalysisTools;
import com.drabenix.xquery.tlx.datamodel.DataModel;
import com.drabenix.xquery.tlx.datamodel.DataModelV3;

public final class NodeHeader 
{
    public static final NodeHeader NULL = new NodeHeader();
    /**
     * isEmpty compares against this value, so an attach whose meta node reports field number 0
     * leaves the header counting as empty.
     */
    public static final int NULL_FIELD_NUMBER = 0;

    protected final DataModel m_dataModel;
    protected TLSMetaNode m_tlsMetaNode; // unique identity for node type 
    protected int m_fieldNumber;  // encapsulates node name and node data type    
    protected CharArrayReference m_prefix; // if non-null, then the name unit consists of optional prefix and local name
    protected int m_prefixIndex;
    protected NodeIndex m_nodeIndex;
    protected int m_nodeType;
    protected int m_dataType;
    protected int m_depth;
    protected int m_lexicalSize;
    protected int m_canonicalSize;
    protected boolean m_isComplete;
    
    public NodeHeader() 
    {
        // The default constructor takes the DataModelV3 singleton; the copy constructor reuses the
        // source header's model instead.
        m_dataModel = DataModelV3.getInstance();
        // Each header allocates its own NodeIndex, and attach and assume fill it through
        // NodeIndex.assume rather than storing the caller's index object.
        m_nodeIndex = new NodeIndex();
        
        makeEmpty();   
    }
    
    public NodeHeader(NodeHeader header) 
    {
        m_dataModel = header.m_dataModel;
        m_nodeIndex = new NodeIndex();
        
        assume(header);
    }
    
    /**
     * The full form takes prefix, data type and depth from the caller. Canonical size is derived
     * from the data type only for the node types tested below; for any other type it is 0.
     */
    public final void attach(
        TLSMetaNode nodeSymbol, 
        CharArrayReference prefix, 
        NodeIndex nodeIndex, 
        int nodeType, 
        int dataType, 
        int depth, 
        int lexicalSize, 
        boolean isComplete)
    {
        m_nodeIndex.assume(nodeIndex);
        
        m_tlsMetaNode = nodeSymbol;
        // The field number is read from the meta node, so nodeSymbol must be non-null; unlike the
        // other overloads, this one has no assert.
        m_fieldNumber = m_tlsMetaNode.getFieldNumber();
        
        m_prefix = prefix;
        m_prefixIndex = 65535;
        
        m_nodeType = nodeType;
        
        m_dataType = dataType;

        m_depth = depth;
        
        // only node types 2 and 3 carry a canonical value
        if (2 == m_nodeType ||
            3 == m_nodeType)
        {            
            m_canonicalSize = 
                TLXAnalysisTools.getCanonicalSizeInBytes(m_dataType);
        }
        else
        {
            m_canonicalSize = 0;
        }
        
        m_lexicalSize = lexicalSize;
        
        m_isComplete = isComplete;
    }
    
    /**
     * The short form clears the prefix and takes data type and depth from the meta node. It always
     * sets canonical size to 0, whatever the node type.
     */
    public final void attach(
        TLSMetaNode nodeSymbol, 
        NodeIndex nodeIndex, 
        int nodeType, 
        int lexicalSize, 
        boolean isComplete)
    {
        assert (nodeSymbol != null);
        
        m_nodeIndex.assume(nodeIndex);
        
        m_tlsMetaNode = nodeSymbol;
        m_fieldNumber = m_tlsMetaNode.getFieldNumber();
        
        m_prefix = null;
        m_prefixIndex = 65535;
        
        m_nodeType = nodeType;
        
        m_dataType = m_tlsMetaNode.getDataType();
        m_depth = m_tlsMetaNode.getDepth();
        m_canonicalSize = 0;
        
        m_lexicalSize = lexicalSize;
        
        m_isComplete = isComplete;
    }
    
    public final void attach(
        TLSMetaNode nodeSymbol, 
        NodeIndex nodeIndex)
    {
        assert (nodeSymbol != null);
        
        // The node type comes from the meta node, lexical size starts at 0, and the header is
        // marked complete.
        attach(nodeSymbol, nodeIndex, nodeSymbol.getNodeType(), 0, true);
    }

    public final TLSMetaNode getMetaNode()
    {
        return m_tlsMetaNode;
    }
    
    public final int getFieldNumber()
    {
        return m_fieldNumber;
    }

    public final CharArrayReference getPrefix()
    {
        return m_prefix;
    }

    public final int getPrefixIndex() 
    {
        return m_prefixIndex;
    }
    
    public final NodeIndex getNodeIndex()
    {
        return m_nodeIndex;
    }
    
    public final int getNodeType()
    {
        return m_nodeType;
    }
    
    public final int getDataType()
    {
        return m_dataType;
    }
    
    public final int getDepth()
    {
        return m_depth;
    }

    public final int getHeaderSize()
    {
        return m_dataModel.getNodeHeaderSize();
    }
    
    public final int getFooterSize()
    {
        return m_dataModel.getNodeFooterSize();
    }
    
    public final int getCanonicalSize()
    {
        return m_canonicalSize;
    }
    
    public final int getLexicalSize()
    {
        return m_lexicalSize;
    }
    
    public final int getTotalDataSize()
    {
        // For example, a canonical size of 8 and a lexical size of 12 give 20 data bytes.
        return (m_canonicalSize + m_lexicalSize);
    }
        
    public final int getPaddingSize()
    {
        // Padding is computed on each call from the current total, so it follows later changes
        // made by bumpLexicalSize or setLexicalSize.
        return m_dataModel.getDataPaddingSize(getTotalDataSize());
    }
    
    /**
     * A complete header yields header + data + padding + footer. For example, with a header of 16,
     * data of 20, padding of 4 and a footer of 8, the result is 48. An incomplete header is
     * budgeted at the data model's maximum node size instead of its current sizes.
     */
    public final int getMaxStorageSize()
    {
        int result;
        
        if (m_isComplete)
        {
            int totalDataSize = getTotalDataSize();
            
            result = 
                m_dataModel.getNodeHeaderSize() + 
                totalDataSize + 
                getPaddingSize() + 
                m_dataModel.getNodeFooterSize();
        }
        else
        {
            result = m_dataModel.getMaxNodeSize();
        }
        
        return result;
    }
    
    public final boolean isComplete()
    {
        return m_isComplete;
    }
    
    /**
     * Only the lexical size grows; canonical size and padding are not stored here, so the totals
     * are recomputed when next queried.
     */
    public final void bumpLexicalSize(int additionalSize)
    {
        m_lexicalSize += additionalSize;
    }

    public final void setLexicalSize(int newSize)
    {
        m_lexicalSize = newSize;
    }
    
    public final void setIsComplete(boolean flag)
    {
        m_isComplete = flag;
    }
    
    public final void setPrefixIndex(int prefix)
    {
        m_prefixIndex = prefix;
    }
    
    /**
     * Every field except the final m_dataModel is overwritten. The meta node and prefix references
     * are shared with rhs, while the node index is filled into this header's own NodeIndex.
     */
    public final void assume(NodeHeader rhs)
    {
        m_nodeIndex.assume(rhs.m_nodeIndex);
        m_tlsMetaNode = rhs.m_tlsMetaNode; 
        m_fieldNumber = rhs.m_fieldNumber;
        
        m_prefix = rhs.m_prefix;
        m_prefixIndex = rhs.m_prefixIndex;
        
        m_nodeType = rhs.m_nodeType;
        
        m_dataType = rhs.m_dataType;
        m_depth = rhs.m_depth;
        
        m_canonicalSize = rhs.m_canonicalSize;
        m_lexicalSize = rhs.m_lexicalSize;
        
        m_isComplete = rhs.m_isComplete;
    }
    
    public final NodeHeader copy()
    {
        return new NodeHeader(this);
    }
    
    public final void makeEmpty()
    {
        m_nodeIndex.clear();
        m_tlsMetaNode = null;
        m_fieldNumber = NULL_FIELD_NUMBER;
        m_prefix = null;
        m_prefixIndex = 65535;
        m_depth = 0;
        m_nodeType = 0;
        m_dataType = 0;
        m_canonicalSize = 0;
        m_lexicalSize = 0;
        // An empty header counts as complete, so getMaxStorageSize takes the computed path with
        // zero data sizes instead of the maximum node size.
        m_isComplete = true;
    }

    public final boolean isEmpty()
    {
        // Only the field number decides emptiness; other fields are not checked.
        return (NULL_FIELD_NUMBER == m_fieldNumber);
    }
    
    @Override
    public final String toString()
    {
        StringBuffer result = new StringBuffer();
        
        if (!isEmpty())
        {
            result.append(NodeTypes.getNameById(m_nodeType));

            result.append("[");
            
            // The data type is used directly as an index into DataTypes.NAMES, so it must lie
            // within that array's bounds.
            result.append("dt(").append(DataTypes.NAMES[m_dataType]).append(")");

            result.append("fn(").append(m_fieldNumber).append(")");
            
            result.append("id(").append(m_nodeIndex).append(")");
            
            result.append("prefix(").append(m_prefix).append(")");
            
            result.append("depth(").append(m_depth).append(")");
            
            result.append("canon-size(").append(m_canonicalSize).append(")");
            
            result.append("lexic-size(").append(m_lexicalSize).append(")");
            
            result.append(m_isComplete ? "(complete)" : "(incomplete)");
            
            result.append("]");
        }
        else
        {
            // An empty header prints only its field number, and skips the node-type and data-type
            // name lookups.
            result.append("NoNodeType");

            result.append("[");
            
            result.append("fn(").append(m_fieldNumber).append(")");
            
            result.append("]");
        }
        
        return result.toString();
    }
}
