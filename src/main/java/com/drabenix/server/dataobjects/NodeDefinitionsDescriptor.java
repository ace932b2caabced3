/*
 * Describes to Castor how a NodeDefinitions object maps to a "node-definitions" element holding
 * any number of "node" children. Each child is converted by the node element's own descriptor. A
 * single multivalued field descriptor bridges the list: writing reads the whole array, and reading
 * appends one NodeDefinitionData per child element.
 */
package com.drabenix.server.dataobjects;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.ClassDescriptor;
import org.exolab.castor.xml.FieldValidator;
import org.exolab.castor.xml.NodeType;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.XMLFieldHandler;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;

/**
 * Castor class descriptor that maps NodeDefinitions to the "node-definitions" element in the tig
 * namespace.
 */
public class NodeDefinitionsDescriptor extends XMLClassDescriptorImpl {

    /**
     * Never assigned, so getNameSpacePrefix returns null.
     */
    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    /**
     * Never assigned, so getIdentity returns null.
     */
    private XMLFieldDescriptor identity;


    public NodeDefinitionsDescriptor() {
        super();
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "node-definitions";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize element descriptors

        //-- _nodeList
        desc = new XMLFieldDescriptorImpl(NodeDefinitionData.class, "_nodeList", "node", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                NodeDefinitions target = (NodeDefinitions) object;
                // getNode builds a new array from the list in insertion order, so the marshaller
                // writes nodes in the order they were added.
                return target.getNode();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    NodeDefinitions target = (NodeDefinitions) object;
                    // Called once per node element. Each call appends, so the list keeps document
                    // order and repeated nodes remain separate entries.
                    target.addNode((NodeDefinitionData) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Creates the empty node that the unmarshaller fills from each child element
                // before passing it to setValue.
                return new NodeDefinitionData();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        // Marks the field as a collection, so Castor handles each node as its own value rather
        // than expecting a single one.
        desc.setMultivalued(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        // No minimum is set, so an empty node-definitions element passes validation.
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.NodeDefinitionsDescriptor()


    public AccessMode getAccessMode() {
        return null;
    }

    public ClassDescriptor getExtends() {
        return null;
    }

    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        return identity;
    }

    public Class getJavaClass() {
        return com.drabenix.server.dataobjects.NodeDefinitions.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    public TypeValidator getValidator() {
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
