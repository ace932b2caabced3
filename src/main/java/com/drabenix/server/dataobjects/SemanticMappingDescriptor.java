/*
 * Tells Castor how to turn a SemanticMapping into a "mapping" element in the tig namespace and
 * back again. The constructor registers one field descriptor per mapped field. Each has an
 * anonymous XMLFieldHandler that reads through a SemanticMapping getter and writes through a
 * setter or adder. Name, namespace, type and label become attributes, while parent and property
 * become child elements. Castor calls getValue while marshalling, and newInstance followed by
 * setValue while unmarshalling. The accessors at the end report the target class, element name and
 * namespace, and the descriptor serves as its own type validator.
 */
package com.drabenix.server.dataobjects;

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
 * Castor class descriptor that maps SemanticMapping to the "mapping" element in the tig namespace.
 */
public class SemanticMappingDescriptor extends XMLClassDescriptorImpl {

    /**
     * No code here assigns nsPrefix, so it stays null and getNameSpacePrefix reports no preferred
     * prefix.
     */
    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    /**
     * Also never assigned in this class, so getIdentity returns null.
     */
    private XMLFieldDescriptor identity;


    public SemanticMappingDescriptor() {
        super();
        // Sequence compositor: the child elements are written and expected in the order they are
        // added below, parent before property.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "mapping";
        // These three locals are reused for every field, and each block overwrites them. A
        // validator is therefore attached to whichever desc was created just before it.
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize attribute descriptors

        //-- _name
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_name", "name", NodeType.Attribute);
        // Immutable marks the String value as one Castor replaces through setValue rather than
        // changes in place.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                SemanticMapping target = (SemanticMapping) object;
                return target.getName();
            }

            // Any failure, such as a ClassCastException from a value of the wrong type, is
            // rethrown as an IllegalStateException. That exception carries only ex.toString(), so
            // the original exception is not attached as its cause.
            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    SemanticMapping target = (SemanticMapping) object;
                    target.setName((java.lang.String) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            // Returning null leaves it to Castor to create the attribute's String value from the
            // text.
            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        // Required, together with minOccurs 1 below, makes validation fail when getName() returns
        // null. Namespace, type and label get no such check.
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);

        //-- _namespace
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_namespace", "namespace", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                SemanticMapping target = (SemanticMapping) object;
                return target.getNamespace();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    SemanticMapping target = (SemanticMapping) object;
                    target.setNamespace((java.lang.String) value);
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

        //-- _type
        desc = new XMLFieldDescriptorImpl(com.drabenix.server.dataobjects.types.NodeType.class, "_type", "type", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                SemanticMapping target = (SemanticMapping) object;
                return target.getType();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    SemanticMapping target = (SemanticMapping) object;
                    target.setType((com.drabenix.server.dataobjects.types.NodeType) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        // EnumFieldHandler wraps the plain handler so that the attribute text is converted to a
        // NodeType value on read and back to text on write. The inner handler only ever sees the
        // enum type.
        desc.setHandler(new EnumFieldHandler(com.drabenix.server.dataobjects.types.NodeType.class, handler));
        addFieldDescriptor(desc);

        //-- _label
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_label", "label", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                SemanticMapping target = (SemanticMapping) object;
                return target.getLabel();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    SemanticMapping target = (SemanticMapping) object;
                    target.setLabel((java.lang.String) value);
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

        //-- _parent
        desc = new XMLFieldDescriptorImpl(Parent.class, "_parent", "parent", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                SemanticMapping target = (SemanticMapping) object;
                return target.getParent();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    SemanticMapping target = (SemanticMapping) object;
                    target.setParent((Parent) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            // Unlike the attribute handlers, this returns a fresh Parent. Castor fills it from the
            // child element's content before passing it to setValue.
            public Object newInstance(Object parent) {
                return new Parent();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        // A FieldValidator with no bounds set puts no minimum on occurrences, so a missing parent
        // element still validates.
        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);

        //-- _propertyList
        desc = new XMLFieldDescriptorImpl(com.drabenix.server.dataobjects.types.SemanticType.class, "_propertyList", "property", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                SemanticMapping target = (SemanticMapping) object;
                // On marshalling, Castor walks what getProperty returns and writes one property
                // element per entry.
                return target.getProperty();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    SemanticMapping target = (SemanticMapping) object;
                    // Multivalued field: every unmarshalled property element triggers one setValue
                    // call. That call appends through addProperty rather than replacing, so
                    // document order is kept.
                    target.addProperty((com.drabenix.server.dataobjects.types.SemanticType) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(new EnumFieldHandler(com.drabenix.server.dataobjects.types.SemanticType.class, handler));
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        desc.setMultivalued(true);
        addFieldDescriptor(desc);
    } //-- com.drabenix.server.dataobjects.SemanticMappingDescriptor()


    /**
     * A null access mode and a null extends mean no special access mode and no superclass
     * descriptor.
     */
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
        return com.drabenix.server.dataobjects.SemanticMapping.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    /**
     * XMLClassDescriptorImpl is itself a TypeValidator, so validating a SemanticMapping runs
     * through this descriptor's field validators.
     */
    public TypeValidator getValidator() {
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
