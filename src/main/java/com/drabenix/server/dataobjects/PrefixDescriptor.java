/*
 * Tells Castor how a Prefix is read from and written to XML. A Prefix becomes a "prefix" element
 * in the tig namespace: its integer index goes in an "index" attribute and its content string is
 * the element's text. The constructor builds one field descriptor per field, each with an
 * anonymous handler that reads through the Prefix getters and writes through its setters. The
 * accessor methods then return the names, namespace and class fixed by the constructor or the
 * field declarations.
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
 * Castor class descriptor that maps Prefix to the "prefix" element in the tig namespace.
 */
public class PrefixDescriptor extends XMLClassDescriptorImpl {

    /**
     * Never assigned, so getNameSpacePrefix returns null and no fixed prefix is chosen for the tig
     * namespace.
     */
    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    /**
     * Never assigned, so getIdentity returns null.
     */
    private XMLFieldDescriptor identity;


    public PrefixDescriptor() {
        super();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "prefix";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize attribute descriptors

        //-- _prefixIndex
        desc = new XMLFieldDescriptorImpl(Integer.TYPE, "_prefixIndex", "index", NodeType.Attribute);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                Prefix target = (Prefix) object;
                // If the index was never set through setPrefixIndex, this returns null rather than
                // 0, so the attribute counts as absent instead of being written as index 0.
                if (!target.hasPrefixIndex()) return null;
                return Integer.valueOf(target.getPrefixIndex());
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    Prefix target = (Prefix) object;
                    // a null value clears the optional attribute
                    if (value == null) {
                        // A null value returns early, leaving _prefixIndex and its has-flag as
                        // they were.
                        return;
                    }
                    target.setPrefixIndex(((Integer) value).intValue());
                } catch (Exception ex) {
                    // Any failure, such as a value that is not an Integer, becomes an
                    // IllegalStateException that carries only the original exception's text.
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Returns null because the index is a primitive, so there is no child object to
                // build.
                return null;
            }
        });
        desc.setHandler(handler);
        // The attribute is required and has a minimum of one occurrence. A Prefix whose index was
        // never set makes getValue return null, so it does not meet the rule checked by validate.
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);
        //-- initialize content descriptors

        //-- _content
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_content", "PCDATA", NodeType.Text);
        // The content is the element's text and is marked immutable, so the String is replaced as
        // a whole through setContent.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                Prefix target = (Prefix) object;
                return target.getContent();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    Prefix target = (Prefix) object;
                    target.setContent((java.lang.String) value);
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
    } //-- com.drabenix.server.dataobjects.PrefixDescriptor()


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
        return com.drabenix.server.dataobjects.Prefix.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    public TypeValidator getValidator() {
        // The descriptor acts as its own type validator, since XMLClassDescriptorImpl implements
        // TypeValidator.
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
