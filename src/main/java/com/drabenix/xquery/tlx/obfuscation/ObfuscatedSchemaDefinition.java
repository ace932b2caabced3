/*
 * Wraps a schema definition so that nodes whose ordinals are set in a bit vector vanish from its
 * answers. Each node query first lets the wrapped definition fill the SchemaIterator, then removes
 * the flagged ordinals from it. Hidden nodes are therefore dropped after selection rather than
 * excluded during it. The node count shrinks by the number of flagged bits, and lookup by ordinal
 * expects callers to ask only for visible nodes. The bit vector is held by reference and read on
 * every call.
 */
package com.drabenix.xquery.tlx.obfuscation;

import com.drabenix.util.BitVector;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.common.SchemaIterator;
import com.drabenix.xquery.metadata.DelegatingSchemaDefinition;

/**
 * Schema definition that hides the nodes flagged in the given bit vector
 * from all node lookups of the wrapped definition.
 */

public class ObfuscatedSchemaDefinition extends DelegatingSchemaDefinition {

    /**
     * Ordinals to hide. Its set bits should all name nodes of the wrapped definition, since
     * getNodeCount subtracts their count.
     */
    private final BitVector m_hiddenNodes;

    public ObfuscatedSchemaDefinition(SchemaDefinition source, BitVector hiddenNodes) {
        super(source);
        m_hiddenNodes = hiddenNodes;
    }

    public MetaNode getMetaNode(int ordinal) {
        // Precondition, checked only when assertions are enabled: the ordinal must not be flagged.
        assert !m_hiddenNodes.test(ordinal);
        return super.getMetaNode(ordinal);
    }

    public int getNodeCount() {
        // Example: a wrapped definition with 12 nodes and 3 flagged bits reports 9.
        return super.getNodeCount() - m_hiddenNodes.count();
    }

    public void getMetaNodes(SchemaIterator selector, int type, QName name, SchemaComponent component, MetaNode context) {
        super.getMetaNodes(selector, type, name, component, context);
        // The removal must come after the super call, because the wrapped definition writes its
        // full selection into the selector first. The same order holds in every query method
        // below.
        selector.remove(m_hiddenNodes);
    }

    public void getBinaryMetaNodes(SchemaIterator selector, int type, CharSequence encoding, MetaNode context) {
        super.getBinaryMetaNodes(selector, type, encoding, context);
        selector.remove(m_hiddenNodes);
    }

    public void getChildNodes(SchemaIterator selector, QName name, SchemaComponent component, MetaNode context) {
        super.getChildNodes(selector, name, component, context);
        selector.remove(m_hiddenNodes);
    }

    public void getDescendantNodes(SchemaIterator selector, QName name, SchemaComponent component, MetaNode context, boolean orSelf) {
        super.getDescendantNodes(selector, name, component, context, orSelf);
        selector.remove(m_hiddenNodes);
    }

    public void getAncestorNodes(SchemaIterator selector, QName name, SchemaComponent component, MetaNode context, boolean orSelf) {
        super.getAncestorNodes(selector, name, component, context, orSelf);
        selector.remove(m_hiddenNodes);
    }

    public void getParentNodes(SchemaIterator selector, QName name, SchemaComponent component, MetaNode context) {
        super.getParentNodes(selector, name, component, context);
        selector.remove(m_hiddenNodes);
    }

    public void getAttributeNodes(SchemaIterator selector, QName name, SchemaComponent component, MetaNode context) {
        super.getAttributeNodes(selector, name, component, context);
        selector.remove(m_hiddenNodes);
    }

    public void getSelfNode(SchemaIterator selector, QName name, SchemaComponent component, MetaNode context) {
        super.getSelfNode(selector, name, component, context);
        selector.remove(m_hiddenNodes);
    }
}
