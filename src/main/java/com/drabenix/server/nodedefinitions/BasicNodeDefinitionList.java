/*
 * Supplies lookups for a NodeDefinitionList through its retrieval hooks: emptying clears the node
 * definitions, a get under a parent searches that parent's immediate children, and a get by path
 * scans every definition. A lookup that finds nothing throws NodeDefinitionNotFoundException
 * carrying the searched name or path.
 */
package com.drabenix.server.nodedefinitions;

import com.drabenix.error.server.NodeDefinitionNotFoundException;
import com.drabenix.server.dataobjects.types.NodeTypeType;
import com.drabenix.util.xml.QName;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Provides simplifications for NodeDefinitionList retrieve operations.
 * 
 */
public abstract class BasicNodeDefinitionList extends NodeDefinitionList {

    @Override
    protected void performEmpty() {
        clearNodeDefinitions();
    }

    @Override
    public NodeDefinition performGet(QName name, NodeDefinition parent, NodeTypeType nodeType, String contentType) throws NodeDefinitionNotFoundException {
        // Resolves the parent definition to its node number and reuses the number-based lookup.
        return performGet(name, getNodeNumberFormParentNode(parent), nodeType, contentType);
    }

    @Override
    public NodeDefinition performGet(QName name, int parentNode, NodeTypeType nodeType, String contentType) throws NodeDefinitionNotFoundException {
        // type 2: binary, type 1: attribute, otherwise element
        if (2 == nodeType.getType() ) {
            // Binary definitions are searched among the element children and matched on both name
            // and content type, so the first match in list order is returned.
            List childrenList = retrieveImmediateElementChildrenNodeDefinitions( parentNode );
            for (Iterator iterator=childrenList.iterator(); iterator.hasNext(); ){
                final NodeDefinition nodeDefinition = (NodeDefinition) iterator.next();
                if ( nodeDefinition.equals( name, contentType ) ) {
                    return nodeDefinition;
                }
            }
        }
        else {
            Map childrenMap;
            if ( 1 == nodeType.getType() ) {
                childrenMap = retrieveImmediateAttributeChildrenMap( parentNode );
            }
            else {
                childrenMap = retrieveImmediateElementChildrenMap( parentNode );
            }
            // Attributes and elements are matched on name alone, and content type is ignored for
            // them.
            if ( childrenMap.containsKey( name ) ) {
                return (NodeDefinition) childrenMap.get( name );
            }
        }
        NodeDefinitionNotFoundException _exception = new NodeDefinitionNotFoundException();
        // A null name is reported as <NULL> rather than failing on toString.
        _exception.setArguments( "name: " + (name!=null ? name.toString() : "<NULL>") );
        throw _exception;
    }

    public NodeDefinition performGet(String fullPath, NodeTypeType nodeType) throws NodeDefinitionNotFoundException {
        // Linear scan in iterator order; the first definition whose node type and full path both
        // match is returned.
        for (Iterator iterator=iterator(); iterator.hasNext(); ) {
            final NodeDefinition nodeDefinition = (NodeDefinition) iterator.next();
            if ( nodeDefinition.getNodeType().equals( nodeType ) && nodeDefinition.getFullPath().equals( fullPath ) ) {
                return nodeDefinition;
            }
        }
        NodeDefinitionNotFoundException _exception = new NodeDefinitionNotFoundException();
        _exception.setArguments( "path: " + fullPath );
        throw _exception;
    }
    
}
