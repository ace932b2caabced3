/*
 * Builds a lookup index over a NodeDefinitionList so that a child definition can be found from its
 * parent, namespace URI and local name. The constructor reads definitions 1 to size from the list
 * once, putting roots into one shared container and every other definition into a per-parent
 * container in either the element map or the attribute map. Each container nests namespace URI
 * over a local-name key in which attributes carry an '@' prefix, so an element and an attribute
 * with the same name stay apart. The index reflects the list as read during construction. Type ids
 * come from NodeTypes by the type's name, not from the NodeTypeType codes.
 */
package com.drabenix.server.nodedefinitions;

import com.drabenix.error.server.NodeDefinitionNotFoundException;
import com.drabenix.util.IntObjectMap;
import com.drabenix.util.exception.ApplicationException;
import com.drabenix.util.xml.NodeTypes;

import java.util.HashMap;
import java.util.Map;

/**
 * This class handles a false-tree structure (optimized structure based on a tree structure) for
 * retrieving children for a given NodeDefinition more quickly.<br>
 */
public final class NodeDefinitionTree {

    /**
     * Parent number that marks a root, the same -1 convention the list uses.
     */
    private final int ROOT_PARENT = -1;
    private final NodeDefinitionList m_nodeDefinitionList;
    private IntObjectMap m_elementMap; // (Key= node number, Value= children (LocalNameContainer) )
    private IntObjectMap m_attributeMap; // (Key= node number, Value= children (LocalNameContainer))
    /**
     * Holds both element and attribute roots; the '@' key prefix keeps them apart.
     */
    private final LocalNameContainer m_rootLocalNameContainer; // to handle the root nodes
    @SuppressWarnings("unused")
    private boolean m_firstAddB;

    /**
     * Intitialize the data structure.
     */
    public NodeDefinitionTree(final NodeDefinitionList nodeDefinitionList) {
        super();
        m_nodeDefinitionList = nodeDefinitionList;
        m_elementMap = new IntObjectMap();
        m_attributeMap = new IntObjectMap();
        m_rootLocalNameContainer = new LocalNameContainer();
        buildTree();
        m_firstAddB = true;
    }

    /**
     * Node definitions grouped by namespace URI, then keyed by local name
     * (attribute names prefixed with '@').
     */
    class LocalNameContainer {
        private final Map m_namespaceMap = new HashMap();

        /**
         * The type id is derived from the definition itself, so a later get finds it only if the
         * caller passes that same id.
         */
        public void add(final NodeDefinition nodeDef) {
            Map m;
            final String namespaceUri = nodeDef.getNamespaceUri();

            if ((m = (Map) m_namespaceMap.get(namespaceUri)) == null) {
                m_namespaceMap.put(namespaceUri, (m = new HashMap()));
            }

            final String key = buildLocalName(NodeTypes.getIdByName(nodeDef.getNodeType().toString()),
                                              nodeDef.getLocalName());
            // Only one node definition is possible for node definition with unique key
            m.put(key, nodeDef);
        }

        private String buildLocalName(final int typeId, final String localName) {
            final String newLocalName;
            // type id 2 is an attribute
            if (typeId == 2) {
                // For example, attribute id is stored under the key @id, while element id stays
                // id.
                newLocalName = "@" + localName;
            } else {
                newLocalName = localName;
            }
            return newLocalName;
        }

        public void clear() {
            m_namespaceMap.clear();
        }

        /**
         * An unknown namespace or key gives null rather than an exception; getNodeDefinition turns
         * that null into NodeDefinitionNotFoundException.
         */
        public NodeDefinition get(final int typeId, final String namespaceUri, final String
                localName) {
            final Map m = (Map) m_namespaceMap.get(namespaceUri);
            final NodeDefinition nodeDef;
            if (m != null) {
                nodeDef = (NodeDefinition) m.get(buildLocalName(typeId, localName));
            } else {
                nodeDef = null;
            }
            return nodeDef;
        }
    }

    /**
     * Applies the buildTree placement rule to one definition: id 1 goes to the element map, any
     * other id to the attribute map, and parent -1 to the root container.
     */
    private void addNodeDefinition(final NodeDefinition nodeDef) {

        final IntObjectMap nodeMap;

        // type id 1 is an element
        if (NodeTypes.getIdByName(nodeDef.getNodeType().toString()) == 1) {
            nodeMap = m_elementMap;
        } else {
            nodeMap = m_attributeMap;
        }

        final int key = nodeDef.getParentNodeNumber();
        if (key != ROOT_PARENT) {
            LocalNameContainer localNameContainer = (LocalNameContainer) nodeMap.get(key);
            if (localNameContainer == null) {
                nodeMap.put(nodeDef.getParentNodeNumber(),
                            (localNameContainer = new LocalNameContainer()));
            }
            localNameContainer.add(nodeDef);
        } else {
            m_rootLocalNameContainer.add(nodeDef);
        }
    }

    private void buildTree() {

        final int size = m_nodeDefinitionList.size();

        try {
            // Nodes number starts at 1
            for (int i = 1; i <= size; ++i) {
                final NodeDefinition nodeDef = m_nodeDefinitionList.get(i);
                final IntObjectMap nodeMap;
                final int key = nodeDef.getParentNodeNumber();
                final int typeId = NodeTypes.getIdByName(nodeDef.getNodeType().toString());
                if (key == ROOT_PARENT) {
                    m_rootLocalNameContainer.add(nodeDef);
                } else { // Parent exists
                    // Only id 1 counts as an element; every other id is stored with the
                    // attributes.
                    if (typeId == 1) {
                        nodeMap = m_elementMap;
                    } else {
                        nodeMap = m_attributeMap;
                    }
                    LocalNameContainer localNameContainer = (LocalNameContainer) nodeMap.get(key);
                    if (localNameContainer == null) {
                        nodeMap.put(key, (localNameContainer = new LocalNameContainer()));
                    }
                    localNameContainer.add(nodeDef);
                }
            }
        } catch (final NodeDefinitionNotFoundException e) {
            assert (false) :
            "Error the data should always be found in the NodeDefinitionlist at this point";
        }
    }

    // This function does only support the NodeType of element
    // or attribute
    public NodeDefinition getNodeDefinition(final NodeDefinition nodeDef,
            final String localName, final int typeId, final String namespaceUri)
                    throws ApplicationException, NodeDefinitionNotFoundException {
        NodeDefinition ret = null;
        LocalNameContainer localNameContainer;
        // For example, attribute id with no namespace under node 5 is found via m_attributeMap at
        // key 5, then the namespace map, then key @id, when typeId is 2.
        if (nodeDef != null) { // Parent exists
            final int key = nodeDef.getNodeNumber();
            if (typeId == 1) {
                localNameContainer = (LocalNameContainer) m_elementMap.get(key);
            } else { // NodeType == attribute
                localNameContainer = (LocalNameContainer) m_attributeMap.get(key);
            }
        } else {
            // A null parent searches the roots, where elements and attributes share one container.
            localNameContainer = m_rootLocalNameContainer;
        }
        if (localNameContainer != null) {
            ret = localNameContainer.get(typeId, namespaceUri, localName);
        }
        if (ret == null) {
            final NodeDefinitionNotFoundException e = new NodeDefinitionNotFoundException();
            e.setArguments("name: " + localName);
            throw e;
        }
        return ret;
    }

    /**
     * re-build the whole tree.
     */
    private void reload() {
        // Empties all three containers, then reads the whole list again.
        m_rootLocalNameContainer.clear();
        m_elementMap.clear();
        m_attributeMap.clear();
        buildTree();
    }
}
