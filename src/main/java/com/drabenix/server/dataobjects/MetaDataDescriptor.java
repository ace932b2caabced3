/*
 * Tells Castor how MetaData maps to XML: an element named MetaData in no namespace, holding a
 * repeated sequence of Field children. The constructor builds one multivalued field descriptor.
 * Its handler reads the whole list through MetaData.getField and adds one entry per child element
 * through MetaData.addField.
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
 * Castor class descriptor that maps MetaData to the "MetaData" element.
 */
public class MetaDataDescriptor extends XMLClassDescriptorImpl {

    /**
     * nsPrefix and identity are never assigned, so their getters return null. nsURI and xmlName
     * are set once in the constructor.
     */
    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public MetaDataDescriptor() {
        super();
        // Child elements are matched as an ordered sequence.
        setCompositorAsSequence();
        // A null URI leaves the MetaData element unqualified.
        nsURI = null;
        xmlName = "MetaData";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize element descriptors

        //-- _fieldList
        desc = new XMLFieldDescriptorImpl(Field.class, "_fieldList", "Field", NodeType.Element);
        // getValue builds a fresh array on each call, while setValue receives one Field at a time
        // during unmarshalling.
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                MetaData target = (MetaData) object;
                return target.getField();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    MetaData target = (MetaData) object;
                    target.addField((Field) value);
                } catch (Exception ex) {
                    // Only the exception's text survives; the original is not attached as the
                    // cause.
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Blank Field that Castor then fills from the child element.
                return new Field();
            }
        });
        desc.setHandler(handler);
        desc.setMultivalued(true);
        addFieldDescriptor(desc);

        // No occurrence limits are set on this validator.
        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.MetaDataDescriptor()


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
        return com.drabenix.server.dataobjects.MetaData.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    public TypeValidator getValidator() {
        // The descriptor serves as its own type validator, so Castor's validation of MetaData runs
        // through the field descriptors built above.
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
