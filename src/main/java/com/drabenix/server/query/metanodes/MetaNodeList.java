package com.drabenix.server.query.metanodes;

import com.drabenix.error.TLException;
import com.drabenix.error.server.NodeDefinitionNotFoundException;
import com.drabenix.server.dataobjects.NodeDefinitionData;
import com.drabenix.server.dataobjects.types.NodeTypeType;
import com.drabenix.server.nodedefinitions.NodeDefinition;
import com.drabenix.server.nodedefinitions.NodeDefinitionList;
import com.drabenix.server.query.metanodes.filters.CompositeMetaNodeFilter;
import com.drabenix.server.query.metanodes.filters.MetaNodeContentTypeFilter;
import com.drabenix.server.query.metanodes.filters.MetaNodeFilter;
import com.drabenix.server.query.metanodes.filters.MetaNodeInstanceFilter;
import com.drabenix.server.query.metanodes.filters.MetaNodeNameFilter;
import com.drabenix.server.query.metanodes.filters.MetaNodeSchemaTypeFilter;
import com.drabenix.server.query.metanodes.filters.MetaNodeTypeFilter;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.IntObjectMap;
import com.drabenix.util.nlog.component.DynamicNodeComponentLog;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.util.xml.SchemaTypeFactory;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.NodeKind;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.common.SchemaIterator;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.tlx.TLXMetaNode;
import com.drabenix.xquery.tlx.TLXSchemaDefinition;
import com.drabenix.xquery.tlx.prefixes.PrefixHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * MetaNodeList is responsible for getting all meta-nodes that are related to a
 * given meta-node (belonging to a specific axis) and its name and type.
 * </p>
 */
public class MetaNodeList implements TLXSchemaDefinition {

    /**
     * Depth and name tables of the meta-nodes, indexed by field number.
     */
    private int[] m_depthTable;
    private QName[] m_nameTable;

    /**
     * Backing {@link NodeDefinitionList}.
     */
    private final NodeDefinitionList m_backingNodeDefinitionList;

    /**
     * Child meta-nodes handed out to the iterator. They are not stored in the
     * backing list.
     */
    private IntObjectMap<MetaNode> m_childNodes;

    /**
     * Creates an instance of MetaNodeList backed by input backingNodeDefinitionList .
     *
     * @param backingNodeDefinitionList
     *            backing {@link NodeDefinitionList}.
     */
    public MetaNodeList(final NodeDefinitionList backingNodeDefinitionList) {
        // The only null check is this assert; with assertions disabled, a null list is accepted.
        assert backingNodeDefinitionList != null;

        m_backingNodeDefinitionList = backingNodeDefinitionList;
    }

    /**
     * Returns depth table.
     *
     * @return depth table.
     * @throws TLException
     */
    public int[] getDepthTable() throws TLException {
        // Tables are built lazily on first access; refresh and getFieldName rebuild them.
        if (m_depthTable == null) {
            loadTables();
        }

        return m_depthTable;
    }

    /**
     * Returns name table.
     *
     * @return name table
     * @throws TLException
     */
    public QName[] getNameTable() throws TLException {
        if (m_nameTable == null) {
            loadTables();
        }

        return m_nameTable;
    }

    /**
     * Returns the QName of a field, given its field number.
     *
     * @param queryRuntime
     *            XQuery runtime.
     * @param index
     *            field number.
     * @return QName of specified field.
     */
    public final QName getFieldName(QueryRuntime queryRuntime, int index)
            throws TLException {
        if (m_nameTable == null) {
            loadTables();
        }

        // An index past the end of the table is treated like an unnamed field rather than
        // throwing.
        QName fieldName = index < m_nameTable.length ? m_nameTable[index] : null;

        // A missing name triggers a refresh of the backing list without reload, which rebuilds
        // both tables. The names are then mapped into the runtime's QNameTable. After the refresh,
        // the index must fall within the rebuilt table.
        if (fieldName == null) {
            refresh(queryRuntime, false);
            computeLocalNameTable(queryRuntime);
            fieldName = m_nameTable[index];
        }

        return fieldName;
    }

    /**
     * Returns corresponding meta node for passed meta node handle.
     *
     * @param handle
     *            meta node handle.
     * @return corresponding meta node.
     */
    public synchronized MetaNode getMetaNode(int handle) {
        // The pseudo-root is tested first because it has no node definition in the backing list.
        if (handle == SchemaDefinition.PSEUDO_ROOT.getHandle()) {
            return SchemaDefinition.PSEUDO_ROOT;
        }

        // Child handles carry bit 30 and have no entry in the backing list, so they must be
        // resolved before the backing lookup. m_childNodes is keyed by the handle with that bit
        // cleared.
        if (isChildNode(handle)) {
            return m_childNodes.get(getChildNodeHandle(handle));
        }

        try {
            return m_backingNodeDefinitionList.get(handle).getMetaNode();
        } catch (final NodeDefinitionNotFoundException e) {
            // A missing definition for a handle of 6 or more is logged and rethrown unchecked.
            // Lower handles yield null instead, so callers passing small handles must cope with a
            // null result.
            if (handle >= 6) {
                DynamicNodeComponentLog.getInstance().log(
                        "Node definition not found from given handle: " + handle,
                        e);
                throw new RuntimeException(
                        "Node definition not found from given handle: " + handle,
                        e);
            }
            // Handles below 6 without a node definition yield no meta node.
            return null;
        }
    }

    /**
     * Returns object for node looked up by name key.
     *
     * @param nameKey
     *            name based look-up key {@link QName}.
     * @param parent
     *            parent meta node.
     * @param nodeType
     *            type of node.
     * @return node for given parameters.
     * @throws TLException
     */
    public synchronized TLXMetaNode lookup(QName nameKey, TLXMetaNode parent, String nodeType) throws TLException {

        try {
            // A non-null parent must be a TLSMetaNode. A null parent is passed on as a null parent
            // definition.
            NodeDefinition parentNodeDefinition = parent == null ? null : ((TLSMetaNode) parent).getNodeDefinition();
            final NodeDefinition nodeDefinition = m_backingNodeDefinitionList.get(nameKey, parentNodeDefinition, NodeTypeType.valueOf(nodeType));

            return nodeDefinition.getMetaNode();
        } catch (final NodeDefinitionNotFoundException exc) {
            // A missing definition is only logged, and the method then returns null.
            DynamicNodeComponentLog.getInstance().log("MetaNodeList:lookup(): node definition not found: " + nameKey.toString());
        }

        return null;
    }

    /**
     * Adds new meta-data node.
     *
     * @param queryRuntime
     *            XQuery runtime.
     * @param name
     *            name of the node.
     * @param nodeType
     *            type of the node.
     * @param schemaType
     *            schema type.
     * @param parentNodeHandle
     *            parent's node handle.
     * @param updateOption
     *            update option.
     * @param contentType
     *            content type.
     * @return new node meta-node structure.
     * @throws TLException
     */
    public synchronized TLXMetaNode addNewMetaNode(final QueryRuntime queryRuntime, final QName name, final String nodeType, final int schemaType, final int parentNodeHandle, final int updateOption,
            final CharArrayReference contentType) throws TLException {
        final NodeDefinitionData nodeDefinitionData = new NodeDefinitionData();

        nodeDefinitionData.setLocalName(name.getLocalName().toString());
        nodeDefinitionData.setNodeType(NodeTypeType.valueOf(nodeType));
        // The integer schemaType is resolved to its QName through SchemaTypeFactory.
        nodeDefinitionData.setSchemaType(SchemaTypeFactory.getInstance().getSchemaType(schemaType).getQName());
        // An absent namespace URI or content type is stored as null.
        nodeDefinitionData.setNamespaceUri(name.getNamespaceURI() != null ? name.getNamespaceURI().toString() : null);
        nodeDefinitionData.setParentNode(parentNodeHandle);
        nodeDefinitionData.setContentType(contentType != null ? contentType.toString() : null);

        DynamicNodeComponentLog.getInstance().log("MetaNodeList::addNewMetaNode()-- adding new node definition" + this);

        return m_backingNodeDefinitionList.addNewNodeOnUpdate(queryRuntime, name, nodeDefinitionData, updateOption).getMetaNode();
    }

    /**
     * Saves table to persistent storage.
     *
     * @param force
     *            force flag.
     * @throws TLException
     */
    public synchronized void persist(final boolean force) throws TLException {
        m_backingNodeDefinitionList.persist(force);
    }

    /**
     * Returns the binary nodes on the given axis that have the given content
     * type.
     *
     * @param sdi
     *            SchemaIterator to which the set returned is to be added.
     * @param axis
     *            relative meta-data node axis.
     * @param deduplicate
     *            content type to filter on.
     * @param meta
     *            meta-data node for which the axis is referenced.
     */
    public void getBinaryMetaNodes(final SchemaIterator sdi, final int axis, final CharSequence deduplicate, final MetaNode meta) {
        clearAndInitializeSchemaIterator(sdi);

        // Only binary nodes (type 18) whose content type matches the deduplicate argument pass.
        // nodeSchemaOnly is false, so the child axis never creates a child meta-node here.
        getMetaNodes(sdi, axis, meta, getBinaryNodeFilter(deduplicate), false);
    }

    /**
     * Returns schema definition's root.
     *
     * @return pseudo root node.
     */
    public MetaNode getRoot() {
        return SchemaDefinition.PSEUDO_ROOT;
    }

    /**
     * Retrieves all child nodes, given a name and its schema component.
     *
     * @param sdi
     *            SchemaIterator to add to.
     * @param name
     *            QName to filter on.
     * @param schemaComp
     *            Schema component to filter on.
     * @param meta
     *            The node for which all children are requested.
     */
    public void getChildNodes(final SchemaIterator sdi, final QName name, final SchemaComponent schemaComp, final MetaNode meta) {
        final CompositeMetaNodeFilter compositeNameFilter = new CompositeMetaNodeFilter();

        compositeNameFilter.addMetaNodeFilter(new MetaNodeNameFilter(name));
        // NODE_SCHEMA_COMP means any node kind. No schema-type filter is added, and the child
        // lookup may create a child meta-node.
        addFilterBasedOnSchemaComponent(schemaComp == SchemaComponent.NODE_SCHEMA_COMP ? null : schemaComp, compositeNameFilter);

        getChildNodes(sdi, meta, compositeNameFilter, schemaComp == SchemaComponent.NODE_SCHEMA_COMP);
    }

    /**
     * Refreshes meta-node list and other necessary data-structures.
     *
     * @param queryRuntime
     *            XQuery runtime.
     * @param reload
     *            reload flag passed to the backing list.
     * @throws TLException
     */
    public void refresh(final QueryRuntime queryRuntime, final boolean reload) throws TLException {
        m_backingNodeDefinitionList.refresh(queryRuntime, reload);

        // Tables are rebuilt after the backing refresh so that field numbers reflect the refreshed
        // definitions. Names are not mapped into a QNameTable on this path.
        loadTables();
    }

    /**
     * Returns an prefix handler for prefix mapping information.
     *
     * @return prefix handler.
     */
    public PrefixHandler getPrefixHandler() throws TLException {
        return m_backingNodeDefinitionList.getPrefixHandler();
    }

    private static void addFilterBasedOnSchemaComponent(final SchemaComponent schemaComp, final CompositeMetaNodeFilter compositeNameFilter) {
        if (schemaComp != null) {
            final BaseAtomicType baseAtomicType = BaseAtomicType.getBaseAtomicType(schemaComp);
            compositeNameFilter.addMetaNodeFilter(new MetaNodeSchemaTypeFilter(baseAtomicType));
        }
    }

    /**
     * Collects the meta-nodes on the child axis of input meta-node.
     *
     * @param sdi
     *            SchemaIterator to add to.
     * @param meta
     *            original node.
     * @param filter
     *            schema-based filter.
     * @param nodeSchemaOnly
     *            <code>true</code> if any node kind is requested; a child
     *            meta-node is then created when no children are found.
     */
    private void getChildNodes(final SchemaIterator sdi, final MetaNode meta, final MetaNodeFilter filter, final boolean nodeSchemaOnly) {
        clearAndInitializeSchemaIterator(sdi);

        // -- The starting node is pseudo-root,
        if (SchemaDefinition.PSEUDO_ROOT.equals(meta)) {
            getChildNodesOfPseudoRoot(sdi, filter);
        } else {
            NodeDefinition nodeDefinition = null;
            List<NodeDefinition> nodeDefinitions;

            if (meta != null) {
                try {
                    // With assertions disabled, a lookup failure leaves nodeDefinition null, and
                    // the child lookup proceeds with it.
                    nodeDefinition = getNodeDefinitionForMetaNode(meta);
                } catch (final Exception exc) {
                    DynamicNodeComponentLog.getInstance().log(exc);
                    assert false : "Unable to find meta-node in backing list";
                }
            }

            if (nodeSchemaOnly) {
                nodeDefinitions = Collections.emptyList();
            } else {
                nodeDefinitions = m_backingNodeDefinitionList.getImmediateElementChildrenNodeDefinitions(nodeDefinition);
            }

            // nodeDefinitions is always empty when nodeSchemaOnly is true, so this branch is taken
            // exactly when any node kind is requested. The filter is not applied to the child
            // meta-node created here.
            if (nodeSchemaOnly && nodeDefinitions.isEmpty()) {
                sdi.target(this);
                // The child meta-node is handed out under its encoded handle but stored under the
                // plain one, which is the key getMetaNode uses after clearing bit 30. Entries are
                // never removed from m_childNodes here.
                final TLXChildMetaNode childNode = new TLXChildMetaNode(meta);
                sdi.include(makeChildNodeHandle(childNode.getHandle()));
                // m_childNodes is created on first use and stays null until this branch runs.
                synchronized (this) {
                    if (m_childNodes == null) {
                        m_childNodes = new IntObjectMap<MetaNode>();
                    }
                    m_childNodes.put(childNode.getHandle(), childNode);
                }
            } else {
                setSchemaIteratorFromNodeDefinitionList(nodeDefinitions, sdi, filter);
            }
        }
    }

    /**
     * An helper method to retrieve child nodes of pseudo-root. Its children
     * are the root elements.
     *
     * @param sdi
     *            SchemaIterator to populate.
     * @param filter
     *            node filter to apply
     */
    private void getChildNodesOfPseudoRoot(final SchemaIterator sdi, final MetaNodeFilter filter) {
        clearAndInitializeSchemaIterator(sdi);

        // We need to iterate and set handles into schema iterator...
        setSchemaIteratorFromNodeDefinitionList(m_backingNodeDefinitionList.getRootNodeDefinitions(), sdi, filter);
    }

    /**
     * Retrieves all descendant nodes, given a name and its schema component.
     *
     * @param sdi
     *            SchemaIterator to add to.
     * @param name
     *            QName to filter on.
     * @param schemaComp
     *            Schema component to filter on.
     * @param meta
     *            The node for which all descendants are requested.
     * @param includeSelf
     *            Include self?
     */
    public void getDescendantNodes(final SchemaIterator sdi, final QName name, final SchemaComponent schemaComp, final MetaNode meta, final boolean includeSelf) {
        final CompositeMetaNodeFilter compositeNameFilter = new CompositeMetaNodeFilter();

        compositeNameFilter.addMetaNodeFilter(new MetaNodeNameFilter(name));

        if (!includeSelf) {
            compositeNameFilter.addMetaNodeFilter(getBaseNodeRejectionFilter(meta));
        }

        addFilterBasedOnSchemaComponent(schemaComp, compositeNameFilter);

        getDescendantNodes(sdi, meta, compositeNameFilter);
    }

    /**
     * Retrieves attribute and binary descendant-or-self nodes.
     *
     * @param sdi
     *            SchemaIterator to add to.
     * @param axis
     *            one of 2 (attribute), 4 (descendant) or 5
     *            (descendant-or-self).
     * @param name
     *            QName to filter on.
     * @param schemaComp
     *            Schema component to filter on.
     * @param meta
     *            The node for which the nodes are requested.
     */
    public void getDescendentAttributeAndBinaryNodes(final SchemaIterator sdi, final int axis, final QName name,
                    final SchemaComponent schemaComp, final MetaNode meta) {
        assert axis == 2 || axis == 4 || axis == 5;

        NodeDefinition contextNodeDefinition = null;
        final CompositeMetaNodeFilter compositeFilter;
        List<NodeDefinition> resultsList;

        clearAndInitializeSchemaIterator(sdi);
        compositeFilter = new CompositeMetaNodeFilter();
        compositeFilter.addMetaNodeFilter(new MetaNodeNameFilter(name));
        addFilterBasedOnSchemaComponent(schemaComp, compositeFilter);

        /*
         * If the context node is itself an attribute (node type 2) and the
         * axis is attribute or descendant-or-self, the returned set is that
         * single attribute.
         */
        if (meta.getNodeType() == 2 && (axis == 2 || axis == 5)) {
            // The single attribute still goes through the name and schema filters, so a name
            // mismatch yields an empty result.
            resultsList = new ArrayList<NodeDefinition>(1);
            resultsList.add(getNodeDefinitionForMetaNode(meta));

        } else {
            if (axis == 2) {
                compositeFilter.addMetaNodeFilter(getAttributeFilter());
            } else {
                compositeFilter.addMetaNodeFilter(getBinaryOrAttributeFilter());
                if (axis != 5) {
                    // The descendant axis excludes the context node itself.
                    compositeFilter.addMetaNodeFilter(getBaseNodeRejectionFilter(meta));
                }
            }

            // The context definition is appended after its descendants so it can pass on the
            // descendant-or-self axis. On the descendant axis, the rejection filter added above
            // removes it again.
            contextNodeDefinition = getNodeDefinitionForMetaNode(meta);
            // The returned list is appended to, so getDescendantNodeDefinitions must return a list
            // that accepts additions.
            resultsList = contextNodeDefinition.getDescendantNodeDefinitions();
            resultsList.add(contextNodeDefinition);
        }

        setSchemaIteratorFromNodeDefinitionList(resultsList, sdi, compositeFilter);
    }

    /**
     * Collects the meta-nodes on the descendant axis of input meta-node.
     *
     * @param sdi
     *            SchemaIterator to add to.
     * @param meta
     *            original node.
     * @param filter
     *            filter to use for meta-nodes.
     */
    private void getDescendantNodes(final SchemaIterator sdi, final MetaNode meta, final MetaNodeFilter filter) {
        clearAndInitializeSchemaIterator(sdi);

        // -- The starting node is pseudo-root,
        if (SchemaDefinition.PSEUDO_ROOT.equals(meta)) {
            getDescendantNodesOfPseudoRoot(sdi, filter);
        } else {
            final NodeDefinition nodeDefinition = getNodeDefinitionForMetaNode(meta);

            // The node itself is appended after its descendants. Whether it survives depends on
            // the caller's filter: the public getDescendantNodes adds a rejection filter when
            // includeSelf is false. The returned list must accept additions.
            final List<NodeDefinition> results = nodeDefinition.getElementDescendantSelfNodeDefinitions();

            results.add(nodeDefinition);

            setSchemaIteratorFromNodeDefinitionList(results, sdi, filter);
        }
    }

    /**
     * Retrieves all ancestors, given a name and its schema component.
     *
     * @param sdi
     *            SchemaIterator to add to.
     * @param name
     *            QName to filter on.
     * @param schemaComp
     *            Schema component to filter on.
     * @param meta
     *            The node for which all ancestors are requested.
     * @param includeSelf
     *            include node in loop back axis?
     */
    public void getAncestorNodes(final SchemaIterator sdi, final QName name, final SchemaComponent schemaComp, final MetaNode meta, final boolean includeSelf) {
        final CompositeMetaNodeFilter compositeNameFilter = new CompositeMetaNodeFilter();

        compositeNameFilter.addMetaNodeFilter(new MetaNodeNameFilter(name));

        if (!includeSelf) {
            compositeNameFilter.addMetaNodeFilter(getBaseNodeRejectionFilter(meta));
        }

        addFilterBasedOnSchemaComponent(schemaComp, compositeNameFilter);

        getAncestorNodes(sdi, meta, compositeNameFilter);
    }

    /**
     * Collects the meta-nodes on the ancestor axis of input meta-node.
     *
     * @param sdi
     *            SchemaIterator result to populate.
     * @param meta
     *            original node.
     * @param filter
     *            node filter to apply to populating of schema iterator.
     */
    private void getAncestorNodes(final SchemaIterator sdi, final MetaNode meta, final MetaNodeFilter filter) {
        clearAndInitializeSchemaIterator(sdi);

        // -- The starting node is pseudo-root,
        if (SchemaDefinition.PSEUDO_ROOT.equals(meta)) {
            getAncestorNodesOfPseudoRoot(sdi, filter);
        } else {
            final NodeDefinition nodeDefinition = getNodeDefinitionForMetaNode(meta);

            // Results come in this order: the ancestors, then the node itself, then the
            // pseudo-root. The pseudo-root has no definition and is added separately through the
            // same filter.
            final List<NodeDefinition> results = nodeDefinition.getAncestorNodeDefinitions();

            results.add(nodeDefinition);
            setSchemaIteratorFromNodeDefinitionList(results, sdi, filter);
            addPseudoRootToResults(sdi, filter);
        }
    }

    /**
     * Retrieves parent, if any
     *
     * @param sdi
     *            SchemaIterator to add to.
     * @param name
     *            QName to filter on.
     * @param schemaComp
     *            Schema component to filter on.
     * @param meta
     *            The node for which the parent is requested.
     */
    public void getParentNodes(final SchemaIterator sdi, final QName name, final SchemaComponent schemaComp, final MetaNode meta) {
        final CompositeMetaNodeFilter compositeNameFilter = new CompositeMetaNodeFilter();

        compositeNameFilter.addMetaNodeFilter(new MetaNodeNameFilter(name));

        addFilterBasedOnSchemaComponent(schemaComp, compositeNameFilter);

        getParentNodes(sdi, meta, compositeNameFilter);
    }

    /**
     * Adds the parent, if any, of input meta-node.
     *
     * @param sdi
     *            result.
     * @param meta
     *            original node.
     * @param filter
     *            schema-based filter.
     */
    private void getParentNodes(final SchemaIterator sdi, final MetaNode meta, final MetaNodeFilter filter) {
        clearAndInitializeSchemaIterator(sdi);

        // -- The starting node is pseudo-root,
        if (!SchemaDefinition.PSEUDO_ROOT.equals(meta)) {
            // The pseudo-root has no parent, so the result stays empty for it.
            final MetaNode parent = meta.getParent();

            if (filter.passesFilter(parent)) {
                sdi.include(parent.getHandle());
            }
        }
    }

    /**
     * Retrieves the attribute nodes of a given base node.
     *
     * @param sdi
     *            SchemaIterator result.
     * @param name
     *            name to match on.
     * @param schemaComp
     *            schema component to filter on.
     * @param meta
     *            the base node.
     */
    public void getAttributeNodes(final SchemaIterator sdi, final QName name, final SchemaComponent schemaComp, final MetaNode meta) {
        final CompositeMetaNodeFilter compositeNameFilter = new CompositeMetaNodeFilter();

        compositeNameFilter.addMetaNodeFilter(new MetaNodeNameFilter(name));

        addFilterBasedOnSchemaComponent(schemaComp, compositeNameFilter);

        getAttributeNodes(sdi, meta, compositeNameFilter);
    }

    /**
     * Retrieves the attribute nodes of a given base node.
     *
     * @param sdi
     *            result.
     * @param meta
     *            the base node.
     * @param filter
     *            schema-based filter.
     */
    private synchronized void getAttributeNodes(final SchemaIterator sdi, final MetaNode meta, final MetaNodeFilter filter) {
        clearAndInitializeSchemaIterator(sdi);

        // -- The starting node is pseudo-root,
        if (!SchemaDefinition.PSEUDO_ROOT.equals(meta)) {
            // The pseudo-root has no attributes, so the result stays empty for it.
            final List<NodeDefinition> attributesNodeDefinitions = getNodeDefinitionForMetaNode(meta).getAttributeNodeDefinitions();
            setSchemaIteratorFromNodeDefinitionList(attributesNodeDefinitions, sdi, filter);
        }
    }

    /**
     * Gets 'self' axis node.
     *
     * @param sdi
     *            result.
     * @param name
     *            name to filter on
     * @param schemaComp
     *            schema component to filter on.
     * @param meta
     *            self-node.
     */
    public void getSelfNode(final SchemaIterator sdi, final QName name, final SchemaComponent schemaComp, final MetaNode meta) {
        final CompositeMetaNodeFilter compositeNameFilter = new CompositeMetaNodeFilter();

        compositeNameFilter.addMetaNodeFilter(new MetaNodeNameFilter(name));

        addFilterBasedOnSchemaComponent(schemaComp, compositeNameFilter);

        getSelfNode(sdi, meta, compositeNameFilter);
    }

    /**
     * Computed the local QName names based on the context of the QNameTable
     * provided by the QueryRuntime object.
     *
     * @param queryRuntime
     *            The QueryRuntime object.
     */
    private void computeLocalNameTable(final QueryRuntime queryRuntime) {
        final QNameTable qnameTable = queryRuntime.getNameTable();
        assert qnameTable != null : "MetaNodeList::computeLocalNameTable(): nameTable is null.";

        // The new table has the same length as the loaded one and leaves null slots null, so
        // unnamed fields stay unnamed after the mapping.
        final QName[] newNames = new QName[m_nameTable.length];

        for (int i = 0; i < m_nameTable.length; i++) {
            final QName qname = m_nameTable[i];

            if (qname != null) {
                newNames[i] = qnameTable.get(qname.getNamespaceURI(), qname.getLocalName());
            }
        }

        // The array reference is replaced, not updated in place. Callers that already hold the
        // array from getNameTable keep the unmapped names.
        m_nameTable = newNames;
        // Slot 3 is forced to QName.EMPTY after the mapping, overriding whatever name was loaded
        // for that field. The table always has at least 6 entries because nodeCount is at least 1,
        // so index 3 is in range.
        m_nameTable[3] = QName.EMPTY;
    }

    /**
     * Gets 'self' axis node.
     *
     * @param sdi
     *            result.
     * @param meta
     *            self-node.
     * @param filter
     *            schema-based filter.
     */
    private void getSelfNode(final SchemaIterator sdi, final MetaNode meta, final MetaNodeFilter filter) {
        assert meta != null;

        clearAndInitializeSchemaIterator(sdi);

        // The self axis also works for the pseudo-root, since no backing lookup is made.
        if (filter.passesFilter(meta)) {
            sdi.include(meta.getHandle());
        }
    }

    /**
     * Gets meta-node(s) from the given axis.
     *
     * @param sdi
     *            result.
     * @param axis
     *            axis number.
     * @param name
     *            name to filter on.
     * @param schemaComp
     *            schema component to filter on.
     * @param meta
     *            given meta-node.
     */
    public void getMetaNodes(final SchemaIterator sdi, final int axis, final QName name, final SchemaComponent schemaComp, final MetaNode meta) {
        final CompositeMetaNodeFilter compositeNameFilter = new CompositeMetaNodeFilter();

        compositeNameFilter.addMetaNodeFilter(new MetaNodeNameFilter(name));
        // Any node kind is assumed when the schema component is NODE_SCHEMA_COMP, or when both
        // name and component are null. No schema-type filter is added in that case.
        final boolean nodeSchemaOnly = schemaComp == SchemaComponent.NODE_SCHEMA_COMP || (schemaComp == null && name == null);
        addFilterBasedOnSchemaComponent(nodeSchemaOnly ? null : schemaComp, compositeNameFilter);

        getMetaNodes(sdi, axis, meta, compositeNameFilter, nodeSchemaOnly);
    }

    /**
     * Gets meta-node(s) from the given axis.
     *
     * @param sdi
     *            result.
     * @param axis
     *            axis number.
     * @param meta
     *            given meta-node.
     * @param filter
     *            schema-based filter.
     * @param nodeSchemaOnly
     *            <code>true</code> if any node kind is requested.
     */
    private void getMetaNodes(final SchemaIterator sdi, final int axis, final MetaNode meta, final MetaNodeFilter filter, final boolean nodeSchemaOnly) {
        switch (axis) {
            case 0:
                // ancestors without the base node itself
                final CompositeMetaNodeFilter compositeFilter = new CompositeMetaNodeFilter();

                compositeFilter.addMetaNodeFilter(filter);
                // Case 0 requires both the caller's filter and the rejection of the base node to
                // pass; case 1 keeps the base node.
                compositeFilter.addMetaNodeFilter(getBaseNodeRejectionFilter(meta));

                getAncestorNodes(sdi, meta, compositeFilter);
                break;

            case 1:
                getAncestorNodes(sdi, meta, filter);
                break;

            case 2:
                getAttributeNodes(sdi, meta, filter);
                break;

            case 3:
                getChildNodes(sdi, meta, filter, nodeSchemaOnly);
                break;

            // Both descendant axes use the descendant-or-self lookup; the descendant axis also
            // rejects the base node.
            case 4:
                final CompositeMetaNodeFilter descendantFilter = new CompositeMetaNodeFilter();

                descendantFilter.addMetaNodeFilter(filter);
                descendantFilter.addMetaNodeFilter(getBaseNodeRejectionFilter(meta));

                getDescendantNodes(sdi, meta, descendantFilter);
                break;

            case 5:
                getDescendantNodes(sdi, meta, filter);
                break;

            case 6:
                getParentNodes(sdi, meta, filter);
                break;

            case 7:
                getSelfNode(sdi, meta, filter);
                break;

            default:
                assert false : "Unsupported meta-node axis type: " + axis;
        }
    }

    /**
     * Returns the number of elements in this list.
     *
     * @return number of elements in this list.
     */
    public int getNodeCount() {
        return m_backingNodeDefinitionList.size() + 1; // +1 for Root.
    }

    /**
     * Loads meta-node list and all other necessary data-structures.
     *
     * @throws TLException
     */
    protected synchronized void loadTables() throws TLException {
        final int nodeCount = getNodeCount();
        // Both tables are indexed by field number, not by handle, and have 5 slots beyond the node
        // count. With 10 definitions, nodeCount is 11 and each table has 16 entries. Every field
        // number must be below that length.
        m_depthTable = new int[nodeCount + 5];
        m_nameTable = new QName[nodeCount + 5];

        assert getMetaNode(0) == SchemaDefinition.PSEUDO_ROOT : "MetaNodeList::loadTables(): root is not pseudo-root.";

        // Handle 0 is the pseudo-root, as the assert checks, so the walk starts at 1 and covers
        // the nodeCount - 1 backing definitions.
        for (int nodeHandle = 1; nodeHandle < nodeCount; nodeHandle++) {
            final TLXMetaNode metaNode = (TLXMetaNode) getMetaNode(nodeHandle);
            final int field = metaNode.getFieldNumber();
            m_depthTable[field] = metaNode.getDepth();
            final int nodeType = metaNode.getNodeType();

            // binary nodes are named by their content type
            m_nameTable[field] = nodeType == NodeKind.BINARY ? new QName(null, metaNode.getContentType()) : metaNode.getName();
        }
    }

    /**
     * An helper method provide results of pseudo-root to schema iterator.
     *
     * @param sdi
     *            SchemaIterator result to populate.
     * @param filter
     *            node filter to apply to populating of schema iterator.
     */
    private void getAncestorNodesOfPseudoRoot(final SchemaIterator sdi, final MetaNodeFilter filter) {
        clearAndInitializeSchemaIterator(sdi);
        addPseudoRootToResults(sdi, filter);
    }

    /**
     * An helper method to retrieve descendant nodes of pseudo-root.
     *
     * @param sdi
     *            SchemaIterator to populate.
     * @param filter
     *            node filter to apply to populating of schema iterator.
     */
    private void getDescendantNodesOfPseudoRoot(final SchemaIterator sdi, final MetaNodeFilter filter) {
        clearAndInitializeSchemaIterator(sdi);

        final List<NodeDefinition> allDescendantNodeDefinitions = new ArrayList<NodeDefinition>();

        for (final NodeDefinition rootNodeDefinition : m_backingNodeDefinitionList.getRootNodeDefinitions()) {
            // Each root definition is listed explicitly, in addition to its element descendants.
            allDescendantNodeDefinitions.add(rootNodeDefinition);
            allDescendantNodeDefinitions.addAll(rootNodeDefinition.getElementDescendantSelfNodeDefinitions());
        }

        // The pseudo-root is added before the root elements and their descendants, so it comes
        // first in the result.
        addPseudoRootToResults(sdi, filter);

        // We need to iterate and set handles into schema iterator...
        setSchemaIteratorFromNodeDefinitionList(allDescendantNodeDefinitions, sdi, filter);
    }

    /**
     * Gets nodes definition from backing nodes definition.
     *
     * @param meta
     *            meta node to get its node definition.
     * @return nodes definition from backing nodes definition.
     * @throws RuntimeException
     *             if couldn't find node definition for given meta-node.
     */
    private NodeDefinition getNodeDefinitionForMetaNode(final MetaNode meta) {
        try {
            // An unknown handle is logged and rethrown unchecked. Every axis helper that calls
            // this fails with a RuntimeException rather than returning an empty result.
            return m_backingNodeDefinitionList.get(meta.getHandle());
        } catch (final NodeDefinitionNotFoundException e) {
            DynamicNodeComponentLog.getInstance().log("Node definition not found from given handle: " + meta.getHandle(), e);
            throw new RuntimeException("Node definition not found from given handle: " + meta.getHandle(), e);
        }
    }

    /**
     * Iterate given list opts nodeDefinitionList and filter it through given
     * meta-data filter and inject it to schema iterator.
     *
     * @param nodeDefinitionList
     *            node definition list to be iterate.
     * @param sdi
     *            schema iterator to populate all remaining handles to it.
     * @param filter
     *            filter to be applied before adding handle to schema iterator.
     */
    private static void setSchemaIteratorFromNodeDefinitionList(final List<NodeDefinition> nodeDefinitionList, final SchemaIterator sdi, final MetaNodeFilter filter) {
        assert nodeDefinitionList != null;
        assert sdi != null;
        assert filter != null;

        // Locking the list keeps iteration consistent with other code that locks the same list
        // while modifying it. Handles are added in list order, each one filtered on its own.
        synchronized (nodeDefinitionList) {
            for (final NodeDefinition nodeDefinition : nodeDefinitionList) {
                final MetaNode metaNode = nodeDefinition.getMetaNode();

                if (filter.passesFilter(metaNode)) {
                    sdi.include(metaNode.getHandle());
                }
            }
        }
    }

    /**
     * An helper method to add pseudo-root to schema iterator.
     *
     * @param sdi
     *            SchemaIterator to add to.
     * @param filter
     *            filter applied before adding pseudo-root
     */
    private static void addPseudoRootToResults(final SchemaIterator sdi, final MetaNodeFilter filter) {
        if (filter.passesFilter(SchemaDefinition.PSEUDO_ROOT)) {
            sdi.include(SchemaDefinition.PSEUDO_ROOT.getHandle());
        }
    }

    /**
     * An helper method to initialize schema iterator.
     *
     * @param sdi
     *            schema iterator to be initialized.
     */
    private void clearAndInitializeSchemaIterator(final SchemaIterator sdi) {
        // Each lookup starts by clearing the iterator and targeting this list. Nested helpers
        // clear again, which is harmless only because they do so before any handle is added.
        sdi.clear();
        sdi.target(this);
    }

    /*
     * Builds a MetaNodeFilter for binary node type with given content type.
     *
     * @param contentType content type.
     *
     * @return MetaNodeFilter for binary node type with given content type.
     */
    private static MetaNodeFilter getBinaryNodeFilter(final CharSequence contentType) {
        final MetaNodeTypeFilter metaNodeTypeFilter = new MetaNodeTypeFilter();
        // 18 is the binary node type, the same type that loadTables names by content type.
        metaNodeTypeFilter.addAllowedNodeType(18);

        final MetaNodeContentTypeFilter metaNodeContentTypeFilter = new MetaNodeContentTypeFilter(contentType);

        final CompositeMetaNodeFilter compositeMetaNodeFilter = new CompositeMetaNodeFilter();

        compositeMetaNodeFilter.addMetaNodeFilter(metaNodeTypeFilter);
        compositeMetaNodeFilter.addMetaNodeFilter(metaNodeContentTypeFilter);

        return compositeMetaNodeFilter;
    }

    /*
     * Builds a MetaNodeFilter for attribute node.
     *
     * @return MetaNodeFilter for attribute node.
     */
    private static MetaNodeFilter getAttributeFilter() {
        final MetaNodeTypeFilter metaNodeTypeFilter = new MetaNodeTypeFilter();

        metaNodeTypeFilter.addAllowedNodeType(2);

        return metaNodeTypeFilter;
    }

    /*
     * Builds a MetaNodeFilter for binary or attribute node.
     *
     * @return MetaNodeFilter for binary or attribute node.
     */
    private static MetaNodeFilter getBinaryOrAttributeFilter() {
        final MetaNodeTypeFilter metaNodeTypeFilter = new MetaNodeTypeFilter();

        metaNodeTypeFilter.addAllowedNodeType(18);
        metaNodeTypeFilter.addAllowedNodeType(2);

        return metaNodeTypeFilter;
    }

    /*
     * Builds a MetaNodeFilter to reject given node.
     *
     * @param meta node to be rejected.
     *
     * @return MetaNodeFilter to reject given node.
     */
    private static MetaNodeInstanceFilter getBaseNodeRejectionFilter(final MetaNode meta) {
        final MetaNodeInstanceFilter metaNodeInstanceFilter = new MetaNodeInstanceFilter();

        metaNodeInstanceFilter.addMetaNodeToReject(meta);

        return metaNodeInstanceFilter;
    }

    /**
     * Retrieves the iterator for node definitions.
     *
     * @return iterator.
     */
    public Iterator<NodeDefinition> getNodeIterator() {
        return m_backingNodeDefinitionList.iterator();
    }

    /**
     * Child meta-node handles are the plain handle with bit 30 set, so 5 becomes 0x40000005.
     * getChildNodeHandle clears that bit again and isChildNode tests it. Handles from the backing
     * list must therefore stay below 0x40000000, or getMetaNode will look them up in m_childNodes.
     * A negative handle shifts to a negative value and is never treated as a child.
     */
    private static int makeChildNodeHandle(final int handle) {
        return 0x40000000 | handle;
    }

    /**
     * Masking with 0xbfffffff clears only bit 30, so 0x40000005 yields 5, which is the key used in
     * m_childNodes. Bit 31 and the low bits pass through unchanged.
     */
    private static int getChildNodeHandle(final int handle) {
        return handle & 0xbfffffff;
    }

    /**
     * Checks if node is child or not.
     *
     * @param handle
     *            node handle.
     * @return true if node is child; false otherwise.
     */
    private static boolean isChildNode(final int handle) {
        // child node handles have bit 30 set
        return handle >> 30 > 0;
    }
}
