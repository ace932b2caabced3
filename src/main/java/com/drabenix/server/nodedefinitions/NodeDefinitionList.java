/*
 * Keeps a numbered registry of node definitions and indexes each one by its parent's number. The
 * index is split into attribute and element children, held both as ordered lists and as maps keyed
 * by name. Subclasses supply storage, lookup by name, persistence and prefix handling through the
 * abstract hooks, while this class numbers new definitions, rejects duplicates on request and
 * maintains the indexes. A definition enters by allocation, which gives it the next number, or by
 * bulk loading, which clears everything first and keeps the numbers already in the data. Parent
 * number -1 marks a root, and a null parent definition is turned into -1 when children are
 * queried.
 */
package com.drabenix.server.nodedefinitions;

import com.drabenix.error.TLException;
import com.drabenix.error.server.DuplicateNodeDefinitionException;
import com.drabenix.error.server.InvalidNodeNumberOnNodeDefinitionAllocateException;
import com.drabenix.error.server.NodeDefinitionAllocationException;
import com.drabenix.error.server.NodeDefinitionFromDTDException;
import com.drabenix.error.server.NodeDefinitionGenerationEnhancementException;
import com.drabenix.error.server.NodeDefinitionGenerationException;
import com.drabenix.error.server.NodeDefinitionNotFoundException;
import com.drabenix.error.server.RootNodeNotFoundException;
import com.drabenix.error.server.SchemaException;
import com.drabenix.server.dataobjects.CollectionDescriptor;
import com.drabenix.server.dataobjects.NodeDefinitionData;
import com.drabenix.server.dataobjects.NodeDefinitions;
import com.drabenix.server.dataobjects.NodeStorageAnnotation;
import com.drabenix.server.dataobjects.types.NodeTypeType;
import com.drabenix.server.xml.DTD;
import com.drabenix.server.xml.Schema;
import com.drabenix.util.IntObjectMap;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.tlx.prefixes.PrefixHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class NodeDefinitionList {

    /**
     * Maps node number to definition; entries are added only through put, and allocate derives
     * each new number from the entry count.
     */
    private final IntObjectMap<NodeDefinition> m_nodes;
    /**
     * Maps parent number to all its children, attributes and elements together, in the order they
     * were indexed; key -1 holds the roots.
     */
    private final IntObjectMap<List<NodeDefinition>> m_parentChildMap =
            new IntObjectMap<List<NodeDefinition>>();
    /**
     * Maps parent number to its attribute children only, in indexing order.
     */
    private final IntObjectMap<List<NodeDefinition>> m_parentChildAttributeMap =
            new IntObjectMap<List<NodeDefinition>>();
    /**
     * Maps parent number to every child whose type is not ATTRIBUTE, so binary and any other types
     * are stored here alongside elements.
     */
    private final IntObjectMap<List<NodeDefinition>> m_parentChildElementMap =
                    new IntObjectMap<List<NodeDefinition>>();
    /**
     * Holds the raw data objects in the order they were allocated or loaded; getNodeDefinitions
     * hands out this same object.
     */
    private NodeDefinitions m_nodeDefinitionDatas;
    /**
     * Maps parent number to its attribute children keyed by QName; a second child with the same
     * name under one parent replaces the first here but stays in the lists.
     */
    private IntObjectMap<Map<QName, NodeDefinition>> m_parentChildAttributeQNameMap;
    /**
     * Same as the attribute name map, for children whose type is not ATTRIBUTE.
     */
    private IntObjectMap<Map<QName, NodeDefinition>> m_parentChildElementQNameMap;

    public NodeDefinitionList() {
        super();
        m_nodes = new IntObjectMap<NodeDefinition>();
        m_nodeDefinitionDatas = new NodeDefinitions();
        m_parentChildAttributeQNameMap = new IntObjectMap<Map<QName, NodeDefinition>>();
        m_parentChildElementQNameMap = new IntObjectMap<Map<QName, NodeDefinition>>();
    }

    /**
     * Overload with no storage annotation; the duplicate check still runs.
     */
    public final NodeDefinition allocateNodeDefinition(final QName name,
            final NodeDefinitionData node, final int sequence)
                    throws NodeDefinitionAllocationException {
        return allocateNodeDefinition(name, node, sequence, null);
    }

    /**
     * Looks for a definition with the same name, parent number, type and content type first; a
     * match raises DuplicateNodeDefinitionException before any number is assigned, otherwise
     * numbering and indexing go through allocate.
     */
    public final synchronized NodeDefinition allocateNodeDefinition(final QName name,
            final NodeDefinitionData node, final int sequence,
            NodeStorageAnnotation storageAnnotation)
                    throws NodeDefinitionAllocationException {
        assertNodeExistentPriorAllocate(name, node.getParentNode(), node.getNodeType(),
                                        node.getContentType());
        return allocate(name, node, sequence, storageAnnotation);
    }

    /**
     * Overload with no storage annotation and no duplicate check.
     */
    public final NodeDefinition allocate(final QName name, final NodeDefinitionData node,
            final int sequence) throws NodeDefinitionAllocationException {
        return allocate(name, node, sequence, null);
    }

    public final synchronized NodeDefinition allocate(final QName name,
            final NodeDefinitionData node, final int sequence,
            NodeStorageAnnotation storageAnnotation)
                    throws NodeDefinitionAllocationException {
        // Numbers run upward from 1 by entry count: with three definitions stored, the new one
        // gets 4. The number is written into node before the check below, so it stays set even if
        // the check fails.
        node.setNumber(size() + 1);
        // A child must be numbered after its parent: number 4 with parent 4 or 7 is rejected,
        // while a root with parent -1 always passes because numbers start at 1.
        if (node.getNumber() <= node.getParentNode()) {
            final InvalidNodeNumberOnNodeDefinitionAllocateException e =
                    new InvalidNodeNumberOnNodeDefinitionAllocateException();
            e.setArguments(node.getNumber(), node.getParentNode());
            throw e;
        }

        // The subclass creates the definition first; if that throws, the indexes and raw data list
        // are left untouched.
        final NodeDefinition nd =
                performAllocateNodeDefinition(name, node, sequence, storageAnnotation);
        // Only ATTRIBUTE selects the attribute indexes; every other node type is indexed as an
        // element.
        addParentChildRelationship(nd, (node.getNodeType().equals(NodeTypeType.ATTRIBUTE)));
        m_nodeDefinitionDatas.addNode(node);
        return nd;
    }

    /**
     * @param number The number of the NodeDefinition we are looking for; -1 yields null.
     * @return The NodeDefinition, if it exists for such <code>number</code>
     * @throws NodeDefinitionNotFoundException
     */
    public final synchronized NodeDefinition get(final int number)
            throws NodeDefinitionNotFoundException {
        // -1 stands for no parent, so it returns null instead of throwing; any other number
        // without an entry throws NodeDefinitionNotFoundException.
        NodeDefinition nodeDef = null;
        if (number != -1) {
            nodeDef = m_nodes.get(number);
            if (nodeDef == null) {
                final NodeDefinitionNotFoundException e = new NodeDefinitionNotFoundException();
                e.setArguments("node #" + number);
                throw e;
            }
        }
        return nodeDef;
    }

    public final synchronized NodeDefinition get(final String docName,
            final NodeTypeType nodeType)
            throws NodeDefinitionNotFoundException {
        return performGet(docName, nodeType);
    }

    /**
     * Use this function only if you don't know the parent NodeDefinition identifier.
     */
    public final synchronized NodeDefinition get(final QName name,
            final NodeDefinition parentNodeDef,
            final NodeTypeType nodeType)
            throws NodeDefinitionNotFoundException {
        return get(name, parentNodeDef, nodeType, null);
    }

    public final synchronized NodeDefinition get(final QName name,
            final NodeDefinition parentNodeDef,
            final NodeTypeType nodeType,
            final String contentType)
            throws NodeDefinitionNotFoundException {
        // A null name is rejected here rather than being passed to the subclass lookup.
        if (name == null) {
            final NodeDefinitionNotFoundException e = new NodeDefinitionNotFoundException();
            e.setArguments("QName is null- content might be binary");
            throw e;
        }
        return performGet(name, parentNodeDef, nodeType, contentType);
    }

    /**
     * Use this function ONLY if you know the parent NodeDefinition identifier.
     */
    public final synchronized NodeDefinition get(final QName name,
            final int parentNodeNumber,
            final NodeTypeType nodeType,
            final String contentType)
            throws NodeDefinitionNotFoundException {
        return performGet(name, parentNodeNumber, nodeType, contentType);
    }

    public synchronized NodeDefinitions getNodeDefinitions() {
        return m_nodeDefinitionDatas;
    }

    /**
     * Get a list of children of a NodeDefinition.<br>
     * The list is allowed to be empty but not NULL.
     */
    public final synchronized List<NodeDefinition> getImmediateChildrenNodeDefinitions(final
            NodeDefinition nodeDef) {
        // A null definition becomes -1, so passing null lists the root definitions.
        return retrieveImmediateChildrenNodeDefinitions(getNodeNumberFormParentNode(nodeDef));
    }

    /**
     * Get a list of element children of a NodeDefinition.<br>
     * The list is allowed to be empty but not NULL.
     *
     * @param nodeDef
     * @return the list of element children
     */
    public final synchronized List<NodeDefinition> getImmediateElementChildrenNodeDefinitions(
            final NodeDefinition nodeDef) {
        return retrieveImmediateElementChildrenNodeDefinitions(getNodeNumberFormParentNode(nodeDef));
    }

    /**
     * Get a list of attribute children of a NodeDefinition.<br>
     * The list is allowed to be empty but not NULL.
     *
     * @param nodeDef
     * @return the list of attribute children
     */
    public final synchronized List<NodeDefinition> getImmediateAttributeChildrenNodeDefinitions(
            final NodeDefinition nodeDef) {
        return retrieveImmediateAttributeChildrenNodeDefinitions(
                                                                 getNodeNumberFormParentNode(nodeDef));
    }

    /**
     * Returns all node definitions that are without a parent node (root).
     */
    public final synchronized List<NodeDefinition> getRootNodeDefinitions() {
        // Roots are whatever was indexed with parent number -1.
        return retrieveImmediateChildrenNodeDefinitions(-1);
    }

    /**
     * Counts the entries in m_nodes, the same count allocate uses to pick the next number.
     */
    public final synchronized int size() {
        return m_nodes.size();
    }

    public synchronized Iterator<NodeDefinition> iterator() {
        return m_nodes.iterator();
    }

    /**
     * Clear all information.
     */
    public final synchronized void clear() {
        // Subclass state is emptied first, then every index and the raw data list; m_nodes is not
        // cleared by this method itself, clearNodeDefinitions does that.
        performEmpty();
        m_parentChildMap.clear();
        m_parentChildAttributeMap.clear();
        m_parentChildElementMap.clear();
        m_nodeDefinitionDatas.clearNode();
        m_parentChildAttributeQNameMap.clear();
        m_parentChildElementQNameMap.clear();
    }

    public final synchronized List<NodeDefinition> getAttributeNodeDefinitionsFromParent(
            final NodeDefinition node) {
        // A null node gives the attributes indexed under parent -1.
        return getImmediateAttributeChildrenNodeDefinitions(node);
    }

    /**
     * Load the information.
     */
    public final synchronized void load(final QueryRuntime runtime,
            final CollectionDescriptor sdinfo) throws NodeDefinitionAllocationException {
        loadNodeDefinitions(runtime, sdinfo.getNodeDefinitions().getNode());
    }

    public final synchronized void loadNodeDefinitions(final QueryRuntime runtime,
            final NodeDefinitionData[] nodes) throws NodeDefinitionAllocationException {
        // A null array leaves the current contents as they are, whereas an empty array clears
        // everything.
        if (nodes != null) {
            // Also locks m_nodes, so any code synchronizing on that map waits until the reload
            // finishes.
            synchronized (m_nodes) {
                clear();
                for (int i = 0; i < nodes.length; i++) {
                    final NodeDefinitionData nodeDataObject = nodes[i];
                    // Unlike allocate, numbers are taken from the data as given, with no duplicate
                    // check and no check that a child comes after its parent.
                    final NodeDefinition nodeDefImpl =
                            performAddNodeDefinition(runtime, nodeDataObject);
                    addParentChildRelationship(nodeDefImpl,
                                               (nodeDataObject.getNodeType().equals(
                                                                                    NodeTypeType.ATTRIBUTE)));
                    m_nodeDefinitionDatas.addNode(nodeDataObject);
                }
            }
        }
    }

    public final synchronized void refresh(final QueryRuntime runtime, final boolean hard)
            throws TLException {
        refreshNodeDefinitionList(runtime, hard);
    }

    public final synchronized NodeDefinition addNewNodeOnUpdate(final QueryRuntime runtime,
            final QName qn, final NodeDefinitionData node, final int sequence) throws TLException {
        return addNewNode(runtime, qn, node, sequence);
    }

    public final synchronized void persist(final boolean hard) throws TLException {
        save(hard);
    }

    public final synchronized PrefixHandler getPrefixHandler() throws TLException {
        return acquirePrefixHandler();
    }

    public synchronized void allocateNodeDefinitionsFromSchema(
            final QueryRuntime runtime, final Schema schema, final QName collectionName)
                    throws SchemaException, RootNodeNotFoundException,
                    NodeDefinitionGenerationEnhancementException,
                    NodeDefinitionGenerationException, TLException {
        // The schema performs the conversion with this list as its target; unlike the DTD overload
        // this one is not final and can be overridden.
        schema.convertToNodeDefinitionList(runtime, this, collectionName);
    }

    public final synchronized void allocateNodeDefinitionsFromSchema(final DTD dtdFile,
            final QName collectionName) throws NodeDefinitionFromDTDException {
        dtdFile.convertToNodeDefinitionList(this, collectionName);
    }

    protected final synchronized List<NodeDefinition> retrieveImmediateChildrenNodeDefinitions(
            final int parentNode) {
        // Returns the stored list itself when present, so a caller's changes show up in the index;
        // otherwise an immutable empty list, never null.
        List<NodeDefinition> r = m_parentChildMap.get(parentNode);
        if (r == null) {
            r = Collections.emptyList();
        }
        return r;
    }

    protected final synchronized List<NodeDefinition> retrieveImmediateAttributeChildrenNodeDefinitions(
            final int parentNode) {
        List<NodeDefinition> r = m_parentChildAttributeMap.get(parentNode);
        if (r == null) {
            r = Collections.emptyList();
        }
        return r;
    }

    protected final synchronized List<NodeDefinition> retrieveImmediateElementChildrenNodeDefinitions(
            final int parentNode) {
        List<NodeDefinition> r = m_parentChildElementMap.get(parentNode);
        if (r == null) {
            r = Collections.emptyList();
        }
        return r;
    }

    protected final synchronized Map<QName, NodeDefinition>
    retrieveImmediateAttributeChildrenMap(final int parentNode) {
        // Returns the stored name map for the parent, or an immutable empty map when the parent
        // has no attribute children.
        Map<QName, NodeDefinition> r = m_parentChildAttributeQNameMap.get(parentNode);
        if (r == null) {
            r = Collections.emptyMap();
        }
        return r;
    }

    protected final synchronized Map<QName, NodeDefinition>
    retrieveImmediateElementChildrenMap(final int parentNode) {
        Map<QName, NodeDefinition> r = m_parentChildElementQNameMap.get(parentNode);
        if (r == null) {
            r = Collections.emptyMap();
        }
        return r;
    }

    protected abstract void save(boolean hard) throws TLException;

    protected abstract NodeDefinition addNewNode(QueryRuntime runtime, final QName name,
            final NodeDefinitionData node, final int sequence) throws TLException;

    protected abstract void refreshNodeDefinitionList(QueryRuntime runtime, boolean hard)
            throws TLException;

    protected abstract PrefixHandler acquirePrefixHandler() throws TLException;

    protected abstract NodeDefinition performAllocateNodeDefinition(
            final QName name,
            final NodeDefinitionData node,
            final int sequence,
            NodeStorageAnnotation storageAnnotation)
                    throws NodeDefinitionAllocationException;

    protected abstract void performEmpty();

    protected abstract NodeDefinition performGet(final String docName,
            final NodeTypeType nodeType)
            throws NodeDefinitionNotFoundException;

    protected abstract NodeDefinition performGet(final QName name,
            final NodeDefinition parentNodeDef,
            final NodeTypeType nodeType,
            final String contentType)
            throws NodeDefinitionNotFoundException;

    protected abstract NodeDefinition performGet(final QName name,
            final int parentNodeNumber,
            final NodeTypeType nodeType,
            final String contentType)
            throws NodeDefinitionNotFoundException;

    protected abstract NodeDefinition performAddNodeDefinition(final QueryRuntime runtime,
            final NodeDefinitionData nodeDataObject)
                    throws NodeDefinitionAllocationException;

    /**
     * Not synchronized itself; every caller in this class already holds the lock. Each definition
     * lands in three places: the name map and the list for its kind, and the combined list.
     */
    protected void addParentChildRelationship(final NodeDefinition node, final boolean isAttribute) {
        final int parentNodeNumber = node.getParentNodeNumber();

        Map<QName, NodeDefinition> r;
        if (isAttribute) {
            r = m_parentChildAttributeQNameMap.get(parentNodeNumber);
        } else {
            r = m_parentChildElementQNameMap.get(parentNodeNumber);
        }

        if (r == null) {
            r = new HashMap<QName, NodeDefinition>();
            if (isAttribute) {
                m_parentChildAttributeQNameMap.put(parentNodeNumber, r);
            } else {
                m_parentChildElementQNameMap.put(parentNodeNumber, r);
            }
        }
        // A second child with the same name under the same parent overwrites the earlier map
        // entry.
        r.put(node.getName(), node);

        List<NodeDefinition> l;
        if (isAttribute) {
            l = m_parentChildAttributeMap.get(parentNodeNumber);
        } else {
            l = m_parentChildElementMap.get(parentNodeNumber);
        }

        if (l == null) {
            l = new ArrayList<NodeDefinition>();
            if (isAttribute) {
                m_parentChildAttributeMap.put(parentNodeNumber, l);
            } else {
                m_parentChildElementMap.put(parentNodeNumber, l);
            }
        }
        // Lists are only appended to, so order follows indexing order and a definition indexed
        // twice appears twice.
        l.add(node);

        l = m_parentChildMap.get(parentNodeNumber);
        if (l == null) {
            l = new ArrayList<NodeDefinition>();
            m_parentChildMap.put(parentNodeNumber, l);
        }
        l.add(node);
    }

    protected static int getNodeNumberFormParentNode(final NodeDefinition node) {
        // -1 is the root key used throughout the parent maps.
        return (node == null) ? -1 : node.getNodeNumber();
    }

    protected synchronized void put(final int number, final NodeDefinition node) {
        // The only place m_nodes gains entries, so the numbering in allocate counts exactly what
        // was put here.
        m_nodes.put(number, node);
    }

    protected synchronized void clearNodeDefinitions() {
        m_nodes.clear();
    }

    private void assertNodeExistentPriorAllocate(final QName name,
            final int parentNumber,
            final NodeTypeType nodeType,
            final String contentType)
                    throws NodeDefinitionAllocationException {
        // The lookup serves as an existence test: a normal return means a match and raises the
        // duplicate error, while NodeDefinitionNotFoundException means the name is free.
        try {
            performGet(name, parentNumber, nodeType, contentType);
            throw new DuplicateNodeDefinitionException();

        } catch (NodeDefinitionNotFoundException e) {
            return;
        }
    }
}
