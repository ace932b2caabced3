/*
 * Base for user data nodes that carry a name prefix and a namespace-qualified name. The prefix
 * text is read from a prefix table kept in field 5 of the native file. That table object is built
 * once per read context and cached in the context's additional map, so sibling nodes reuse it.
 * fetchPrefix loads the table lazily, and reset closes it only when it is not the instance cached
 * in the context. getFullyQualifiedName builds the QName either through the sequence's name table
 * or directly.
 */
package com.drabenix.server.dsa.tlx.userdatanodes;

import com.drabenix.error.tlx.FieldReadException;
import com.drabenix.error.tlx.UnknownFieldException;
import com.drabenix.server.dsa.tlx.TLXStorageConstants;
import com.drabenix.server.dsa.tlx.fieldtypes.PrefixTableFieldType;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.NodeOutputSequence;

import java.io.IOException;

public abstract class PrefixedUserDataNode extends UserDataNode {
    /**
     * Key under which the shared prefix table is stored in the read context's additional map.
     */
    private static final String PREFIX_FIELD_TYPE = "Prefix_Field_Type";
    /**
     * Field number in the native file that holds the prefix table.
     */
    private static final int PREFIX_FIELD_NUMBER = 5;

    /**
     * Static, so one lock guards the first load across all instances and all read contexts.
     */
    private static final Object m_prefixLock = new Object();
    protected PrefixTableFieldType
    m_prefixFieldType;

    protected boolean hasPrefix() {
        return m_metaData.getPrefixLookup() != TLXStorageConstants.NO_PREFIX;
    }

    public void reset() {
        // Computed before super.reset(), so the check sees the read context as it was before the
        // reset. A table that is the one cached in the context is shared with other nodes and must
        // stay open.
        boolean shared = m_prefixFieldType != null && m_readContext != null
                && m_readContext.getAdditionalContextMap().get(PREFIX_FIELD_TYPE) == m_prefixFieldType;
        super.reset();

        // Only a table that is not the cached one is closed. A failure to close is ignored,
        // because the reference is dropped just after.
        if (m_prefixFieldType != null && !shared) {
            try {
                m_prefixFieldType.close();
            }
            catch (IOException ioe) { }
        }

        m_prefixFieldType = null;
    }

    protected CharArrayReference fetchPrefix() throws FieldReadException {
        // Returns null rather than an empty prefix when the metadata has no prefix lookup, and
        // callers pass that null on as the prefix.
        if (m_metaData.getPrefixLookup() == TLXStorageConstants.NO_PREFIX) return null;

        if (m_prefixFieldType == null) {
            // The table is fetched or built only on this node's first prefix lookup.
            loadPrefixFieldType();
        }

        // TODO: local buffer here? Going to be short. Might drop to charbuffer?
        UnsyncStringBuffer sb = new UnsyncStringBuffer();
        // Appends the table entry chosen by the metadata's prefix lookup value to sb.
        m_prefixFieldType.readPrefixEntry(m_metaData.getPrefixLookup(), sb);

        return sb;
    }

    //
    // TODO: Move this to intializeNodeOutputSequence as the names are constant.
    //
    protected QName getFullyQualifiedName(NodeOutputSequence nodeSequence, String localName) {
        assert (nodeSequence != null) : "PrefixedUserDataNode::getFullyQualifiedName(): nodeOutputSequence is null.";
        assert (localName != null) : "PrefixedUserDataNode::getFullyQualifiedName(): localName is null.";
        assert (m_nodeDefinition != null) : "PrefixedUserDataNode::getFullyQualifiedName(): m_nodeDefinition is null.";

        QNameTable qNameTable;
        QName qName;
        String namespaceUri;

        qNameTable = nodeSequence.getNameTable();
        // With a name table, the QName comes from the table's get. Without one, a new QName is
        // made on each call, with a null namespace when the definition has none.
        if (qNameTable != null) {
            qName = qNameTable.get((namespaceUri = m_nodeDefinition.getNamespaceUri()), localName);
        } else {
            namespaceUri = m_nodeDefinition.getNamespaceUri();
            qName = new QName(((namespaceUri != null)? new CharString(namespaceUri) : null), new CharString(localName));
        }
        return qName;
    }

    /**
     * Most of the time prefixed data nodes are children of a data node. As
     * such the prefix field type normally gets looked up at least several of
     * times. Make it such that it doesn't have to while protecting the initial
     * load so more than one prefix node can call this.
     */
    private void loadPrefixFieldType() throws FieldReadException {
        // The cached table is first read without the lock. The lock is taken only when the table
        // is missing, and the map is checked again inside it, so two nodes racing on the first
        // load do not both build a table.
        m_prefixFieldType = (PrefixTableFieldType)m_readContext.getAdditionalContextMap().get(PREFIX_FIELD_TYPE);
        if (m_prefixFieldType == null) {
            synchronized (m_prefixLock) {
                m_prefixFieldType = (PrefixTableFieldType)m_readContext.getAdditionalContextMap().get(PREFIX_FIELD_TYPE);
                if (m_prefixFieldType == null) {
                    try {
                        m_prefixFieldType = new PrefixTableFieldType(m_readContext.getNativeFile().getField(PREFIX_FIELD_NUMBER, null), m_readContext.getEncoding());
                        // Caching the table in the context lets later nodes in the same read share
                        // it, and it also makes reset leave the table open.
                        m_readContext.getAdditionalContextMap().put(PREFIX_FIELD_TYPE, m_prefixFieldType);
                    }
                    catch (UnknownFieldException ufe) {
                        assert (false) : "Prefix field unknown.";
                    }
                }
            }
        }
    }

}
