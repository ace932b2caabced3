/*
 * Wraps one NodeDefinitionData record and fills its fields from either a schema QName or plain
 * strings. It also tells whether the record is an attribute in a different namespace from its
 * parent. Both fill methods write into the same wrapped instance and return it, so a second call
 * overwrites the first. Parents are stored by node number, with -1 for a node without a parent.
 * isForeignAttribute later resolves that number through a NodeDefinitionList.
 */
package com.drabenix.server.datatypes;

import com.drabenix.error.server.NodeDefinitionNotFoundException;
import com.drabenix.server.database.common.StorageAnnotation;
import com.drabenix.server.dataobjects.NodeDefinitionData;
import com.drabenix.server.dataobjects.types.NodeTypeType;
import com.drabenix.server.nodedefinitions.NodeDefinition;
import com.drabenix.server.nodedefinitions.NodeDefinitionList;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.SchemaTypeFactory;

public class NodeDefinitionDataExtension
{
    
    
    private NodeDefinitionData m_nodeDefinitionData;
   
    
    public NodeDefinitionDataExtension()
    {
        m_nodeDefinitionData = new NodeDefinitionData();
    }
    
    public NodeDefinitionDataExtension(NodeDefinitionData em)
    {
        m_nodeDefinitionData=em;
    }
    /**
     * Schema-based fill: the local name and namespace are turned into strings from the QName. The
     * schema type is the QName of the type SchemaTypeFactory holds at index numOfQNameInSchema.
     */
    public NodeDefinitionData fillNodeDefinitionData(QName qname, NodeTypeType nodeType, int numOfQNameInSchema,NodeDefinition parent, int nodeId )
    {
                
        m_nodeDefinitionData.setLocalName(qname.getLocalName().toString());
        m_nodeDefinitionData.setNumber(nodeId);
        m_nodeDefinitionData.setNodeType(nodeType);
        QName schemaType = SchemaTypeFactory.getInstance().getSchemaType(numOfQNameInSchema).getQName();
        m_nodeDefinitionData.setSchemaType(schemaType);
        // A QName without a namespace leaves the namespace null, which isForeignAttribute treats
        // as never foreign.
        m_nodeDefinitionData.setNamespaceUri((qname.getNamespaceURI()!=null)? qname.getNamespaceURI().toString(): null);
        // -1 stands for no parent; otherwise the parent's node number is stored rather than the
        // object.
        if( parent==null )
        {
            m_nodeDefinitionData.setParentNode( -1 );			
        }
        else
        {
            m_nodeDefinitionData.setParentNode( parent.getNodeNumber() );
        }
    
        return m_nodeDefinitionData;
    }

    /**
     * String-based fill: values are stored as given, and storageAnnotation is dereferenced for its
     * raw data, so it must not be null.
     */
    public NodeDefinitionData fillNodeDefinitionData(int nodeId, String nodeName, String nodeURI, NodeTypeType nodeType, 
            QName internalQName, NodeDefinition parent, StorageAnnotation storageAnnotation)
    {
        m_nodeDefinitionData.setNumber( nodeId );
        m_nodeDefinitionData.setLocalName( nodeName );
        m_nodeDefinitionData.setNodeType( nodeType );
        m_nodeDefinitionData.setSchemaType( internalQName );
        m_nodeDefinitionData.setNamespaceUri( nodeURI );
        m_nodeDefinitionData.setStorageAnnotation( storageAnnotation.getRawData() );
        if( parent == null )
        {
            m_nodeDefinitionData.setParentNode( -1 );           
        }
        else
        {
            m_nodeDefinitionData.setParentNode( parent.getNodeNumber() );
        }
        
        return m_nodeDefinitionData;
    }
    
    /**
     * Tells whether this node-definition is an attribute with a namespace
     * that differs from the namespace of its parent node-definition.
     */
    public  boolean isForeignAttribute( NodeDefinitionList nodeDefinitionList )
    {
        assert nodeDefinitionList != null;
        
        // Only attribute records can be foreign; any other node type returns false.
        if( NodeTypeType.ATTRIBUTE.equals( m_nodeDefinitionData.getNodeType() ) )
        {
            String namespace = m_nodeDefinitionData.getNamespaceUri();
            
            try
            {
                // The parent is looked up by the stored parent number; an attribute whose
                // namespace is null, or equals its parent's, is not foreign.
                if( namespace != null && !namespace.equals( nodeDefinitionList.get(m_nodeDefinitionData.getParentNode()).getNamespaceUri() ) )
                {
                    return true;
                }
            }
            catch( NodeDefinitionNotFoundException e )
            {
                // With assertions enabled a missing parent fails here; without them it is reported
                // as not foreign.
                assert false : "Unable to find parent of brand-new attribute node-definition.";
                return false;
            }
        }
        
        return false;
    }
}
