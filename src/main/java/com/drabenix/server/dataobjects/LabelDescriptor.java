/*
 * Tells Castor how to convert a Label to and from a label element in the tig namespace, with the
 * date and the time carried as two plain string attributes. The constructor registers one
 * attribute descriptor for each, and their anonymous handlers move values through Label's getters
 * and setters unchanged. No date or time format is checked or converted here.
 */
package com.drabenix.server.dataobjects;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.ClassDescriptor;
import org.exolab.castor.xml.NodeType;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.XMLFieldHandler;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;

/**
 * Castor class descriptor that maps Label to the "label" element in the tig namespace.
 */
public class LabelDescriptor extends XMLClassDescriptorImpl {

    /**
     * Never assigned, so getNameSpacePrefix returns null; identity below is likewise never set and
     * getIdentity returns null.
     */
    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public LabelDescriptor() {
        super();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "label";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        //-- initialize attribute descriptors

        //-- _date
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_date", "date", NodeType.Attribute);
        desc.setImmutable(true);
        // Reads and writes the date text as is; the string is not parsed, so any text passes
        // through in both directions.
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                Label target = (Label) object;
                return target.getDate();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    Label target = (Label) object;
                    target.setDate((java.lang.String) value);
                } catch (Exception ex) {
                    // A non-String value fails the cast and is rethrown as IllegalStateException
                    // with the original exception's text.
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Returns null, since string attributes are set directly from the parsed text.
                return null;
            }
        });
        desc.setHandler(handler);
        addFieldDescriptor(desc);

        //-- _time
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_time", "time", NodeType.Attribute);
        desc.setImmutable(true);
        // Same handling as the date attribute, applied to time.
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                Label target = (Label) object;
                return target.getTime();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    Label target = (Label) object;
                    target.setTime((java.lang.String) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        // Neither attribute is marked required, so a label that has only one of them, or neither,
        // still maps.
        addFieldDescriptor(desc);
    } //-- com.drabenix.server.dataobjects.LabelDescriptor()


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
        // Tells Castor which class these attributes belong to.
        return com.drabenix.server.dataobjects.Label.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    public TypeValidator getValidator() {
        // Returns itself as validator; no field validators are set, so no occurrence checks apply
        // to the two attributes.
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
