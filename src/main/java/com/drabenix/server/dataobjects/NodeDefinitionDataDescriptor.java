/*
 * Describes to the Castor XML framework how a NodeDefinitionData object maps to a "node" element
 * in the tig namespace: eight attributes and one optional "storage-annotation" child element. Each
 * field has a descriptor whose handler reads and writes the object through its getters and
 * setters. The constructor builds and registers every descriptor once. When writing, the
 * marshaller calls each handler's getValue; when reading, the unmarshaller calls setValue, and for
 * the child element it first calls newInstance. The number and node-type attributes are marked
 * required and carry a validator with a minimum of one occurrence, so validation rejects a node
 * that lacks either.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.fieldhandlers.QNameHandler;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.ClassDescriptor;
import org.exolab.castor.xml.FieldValidator;
import org.exolab.castor.xml.NodeType;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.XMLFieldHandler;
import org.exolab.castor.xml.handlers.EnumFieldHandler;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;

/**
 * Castor class descriptor that maps NodeDefinitionData to the "node" element in the tig namespace.
 */
public class NodeDefinitionDataDescriptor extends XMLClassDescriptorImpl {

    /**
     * The constructor never assigns this, so getNameSpacePrefix returns null.
     */
    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    /**
     * Never assigned here, so getIdentity returns null and no field acts as the identity of a node
     * element.
     */
    private XMLFieldDescriptor identity;


    public NodeDefinitionDataDescriptor() {
        super();
        // A sequence compositor means child elements are expected in the order their descriptors
        // are added; here that is only storage-annotation.
        setCompositorAsSequence();
        // Namespace of the node element itself; the storage-annotation child is given the same URI
        // separately below.
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "node";
        // These three locals are reused for every field in turn, and each block overwrites them
        // before registering the next descriptor.
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize attribute descriptors

        //-- _number
        desc = new XMLFieldDescriptorImpl(Integer.TYPE, "_number", "number", NodeType.Attribute);
        // Number is a primitive int, so the handler uses hasNumber to tell an unset value from
        // zero. With hasNumber false, getValue returns null and the attribute is left out, while a
        // 0 that was set explicitly is written as number="0".
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                NodeDefinitionData target = (NodeDefinitionData) object;
                if (!target.hasNumber()) return null;
                return Integer.valueOf(target.getNumber());
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    NodeDefinitionData target = (NodeDefinitionData) object;
                    // a null value clears the optional attribute
                    if (value == null) {
                        return;
                    }
                    // Unboxes the Integer handed over by the unmarshaller. A value of another type
                    // throws ClassCastException, which the catch rethrows as IllegalStateException
                    // carrying only that exception's text.
                    target.setNumber(((Integer) value).intValue());
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // A simple attribute value needs no object created in advance, so this returns
                // null.
                return null;
            }
        });
        desc.setHandler(handler);
        // Required, together with the minOccurs 1 validator below, makes validation fail when
        // number is absent, for example when setNumber was never called and getValue returns null.
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);

        //-- _parentNode
        desc = new XMLFieldDescriptorImpl(Integer.TYPE, "_parentNode", "parent-node", NodeType.Attribute);
        // Same pattern as number: hasParentNode decides whether parent-node is written, but this
        // field is neither required nor validated, so it may be missing.
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                NodeDefinitionData target = (NodeDefinitionData) object;
                if (!target.hasParentNode()) return null;
                return Integer.valueOf(target.getParentNode());
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    NodeDefinitionData target = (NodeDefinitionData) object;
                    // a null value clears the optional attribute
                    if (value == null) {
                        return;
                    }
                    target.setParentNode(((Integer) value).intValue());
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        addFieldDescriptor(desc);

        //-- _nodeType
        desc = new XMLFieldDescriptorImpl(com.drabenix.server.dataobjects.types.NodeTypeType.class, "_nodeType", "node-type", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                NodeDefinitionData target = (NodeDefinitionData) object;
                // There is no has-flag for the node type; a null from getNodeType leaves the
                // attribute out and then fails the minOccurs 1 check.
                return target.getNodeType();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    NodeDefinitionData target = (NodeDefinitionData) object;
                    target.setNodeType((com.drabenix.server.dataobjects.types.NodeTypeType) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        // The plain handler is wrapped in EnumFieldHandler, which converts between the attribute
        // text and NodeTypeType values, so the inner handler works with the enumerated type.
        desc.setHandler(new EnumFieldHandler(com.drabenix.server.dataobjects.types.NodeTypeType.class, handler));
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);

        //-- _localName
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_localName", "local-name", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                NodeDefinitionData target = (NodeDefinitionData) object;
                // String attributes are passed straight through with no has-flag; a null from the
                // getter leaves local-name out.
                return target.getLocalName();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    NodeDefinitionData target = (NodeDefinitionData) object;
                    target.setLocalName((java.lang.String) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        addFieldDescriptor(desc);

        //-- _namespaceUri
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_namespaceUri", "namespace-uri", NodeType.Attribute);
        // namespace-uri follows the same plain string pattern as local-name and is optional.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                NodeDefinitionData target = (NodeDefinitionData) object;
                return target.getNamespaceUri();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    NodeDefinitionData target = (NodeDefinitionData) object;
                    target.setNamespaceUri((java.lang.String) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        addFieldDescriptor(desc);

        //-- _schemaType
        desc = new XMLFieldDescriptorImpl(com.drabenix.util.xml.QName.class, "_schemaType", "schema-type", NodeType.Attribute);
        // schema-type is read and written by QNameHandler rather than an inline handler, so its
        // conversion to and from text lives in that class.
        desc.setHandler(new QNameHandler());
        addFieldDescriptor(desc);

        //-- _contentType
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_contentType", "content-type", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                NodeDefinitionData target = (NodeDefinitionData) object;
                return target.getContentType();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    NodeDefinitionData target = (NodeDefinitionData) object;
                    target.setContentType((java.lang.String) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        addFieldDescriptor(desc);

        //-- _visible
        desc = new XMLFieldDescriptorImpl(Boolean.TYPE, "_visible", "visible", NodeType.Attribute);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                NodeDefinitionData target = (NodeDefinitionData) object;
                // As with number, hasVisible separates an explicit false, which is written, from
                // an unset value, which is omitted.
                if (!target.hasVisible()) return null;
                return Boolean.valueOf(target.getVisible());
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    NodeDefinitionData target = (NodeDefinitionData) object;
                    // a null value clears the optional attribute
                    if (value == null) {
                        return;
                    }
                    target.setVisible(((Boolean) value).booleanValue());
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        addFieldDescriptor(desc);
        //-- initialize element descriptors

        //-- _storageAnnotation
        desc = new XMLFieldDescriptorImpl(NodeStorageAnnotation.class, "_storageAnnotation", "storage-annotation", NodeType.Element);
        // The storage-annotation child is bound as a whole object and passed to and from the node
        // unchanged.
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                NodeDefinitionData target = (NodeDefinitionData) object;
                return target.getStorageAnnotation();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    NodeDefinitionData target = (NodeDefinitionData) object;
                    target.setStorageAnnotation((NodeStorageAnnotation) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Gives the unmarshaller a fresh NodeStorageAnnotation to fill from the child
                // element before setValue attaches it to the node.
                return new NodeStorageAnnotation();
            }
        });
        desc.setHandler(handler);
        // The child element is placed in the same tig namespace as its parent element.
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        // This validator sets no minimum, so storage-annotation may be absent.
        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.NodeDefinitionDataDescriptor()


    public AccessMode getAccessMode() {
        // No access mode is declared for this descriptor.
        return null;
    }

    public ClassDescriptor getExtends() {
        // No superclass descriptor: NodeDefinitionData is described by this descriptor alone.
        return null;
    }

    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        return identity;
    }

    public Class getJavaClass() {
        // The class whose instances every handler above casts its target to.
        return com.drabenix.server.dataobjects.NodeDefinitionData.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    public TypeValidator getValidator() {
        // The descriptor serves as its own validator, applying the field validators registered in
        // the constructor.
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
