/*
 * Describes to Castor how a Property maps to a "property" element. The constructor registers one
 * field descriptor per attribute, "name" and "value". Each handler reads and writes the bean
 * through its getter and setter. Only name carries a required flag and a validator with a minimum
 * occurrence of one, so validation checks its presence and not the presence of value. The getters
 * give Castor the Java class, the element name, the namespace URI and this object as the type
 * validator.
 */
package com.drabenix.util.config.dataobject;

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
 * Castor class descriptor that maps Property to the "property" element in the tig namespace.
 */
public class PropertyDescriptor extends XMLClassDescriptorImpl {

    /**
     * Never assigned, so getNameSpacePrefix returns null and no prefix is fixed by this
     * descriptor.
     */
    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    /**
     * Never assigned, so getIdentity returns null.
     */
    private XMLFieldDescriptor identity;


    public PropertyDescriptor() {
        super();
        // Both the element and its attributes are tied to this namespace URI, which
        // getNameSpaceURI reports.
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "property";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize attribute descriptors

        //-- _name
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_name", "name", NodeType.Attribute);
        desc.setImmutable(true);
        // Castor calls getValue when marshalling and setValue when unmarshalling the "name"
        // attribute. Any failure in setValue, for example a value that is not a String, is
        // rethrown as IllegalStateException carrying only the original exception's text.
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                Property target = (Property) object;
                return target.getName();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    Property target = (Property) object;
                    target.setName((java.lang.String) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            // No child object is constructed for this attribute; the string is passed straight to
            // setValue.
            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        // Together with the minimum occurrence of one set below, this makes validation fail when
        // the name attribute is absent.
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        // The validator is attached after addFieldDescriptor; it is the same descriptor object, so
        // the order does not matter.
        desc.setValidator(fieldValidator);

        //-- _value
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_value", "value", NodeType.Attribute);
        desc.setImmutable(true);
        // Same handler pattern as for name, routed to getValue and setValue of the bean.
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                Property target = (Property) object;
                return target.getValue();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    Property target = (Property) object;
                    target.setValue((java.lang.String) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        // No required flag and no validator: a Property with a null value still passes validation.
        addFieldDescriptor(desc);
    } //-- com.drabenix.util.config.dataobject.PropertyDescriptor()


    /**
     * No access mode and no superclass descriptor are declared for Property.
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
        return com.drabenix.util.config.dataobject.Property.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    /**
     * The descriptor serves as its own type validator, applying the field validators registered in
     * the constructor.
     */
    public TypeValidator getValidator() {
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
