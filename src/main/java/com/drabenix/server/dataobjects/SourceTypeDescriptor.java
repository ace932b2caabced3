/*
 * Maps SourceType to a source element in the tig namespace holding two text child elements, full
 * and then incremental, each bound to a String property. The handlers read with the getters and
 * write with the setters, so a value read from XML overwrites the property. Unlike
 * ServicesDescriptor, this descriptor attaches no FieldValidator and marks neither field
 * multivalued nor required.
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
 * Castor class descriptor that maps SourceType to the "source" element in the tig namespace.
 */
public class SourceTypeDescriptor extends XMLClassDescriptorImpl {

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


    public SourceTypeDescriptor() {
        super();
        // Sequence compositor: full has to come before incremental, the order in which they are
        // registered.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "source";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        //-- initialize element descriptors

        //-- _full
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_full", "full", NodeType.Element);
        // A String cannot be filled in after it is created, so the field is flagged immutable and
        // newInstance returns null. Castor passes the finished text to setValue instead.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                SourceType target = (SourceType) object;
                return target.getFull();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    SourceType target = (SourceType) object;
                    // Stores the text as it is; a null value sets full to null, and a later call
                    // overwrites an earlier one.
                    target.setFull((java.lang.String) value);
                } catch (Exception ex) {
                    // A value that is not a String fails the cast and comes out as an
                    // IllegalStateException with only the original's toString text.
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        //-- _incremental
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_incremental", "incremental", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                SourceType target = (SourceType) object;
                // Null when incremental was never set.
                return target.getIncremental();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    SourceType target = (SourceType) object;
                    // Same overwrite behaviour as full: the most recent value wins.
                    target.setIncremental((java.lang.String) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        // Registered second, so incremental follows full in the sequence.
        addFieldDescriptor(desc);
    } //-- com.drabenix.server.dataobjects.SourceTypeDescriptor()


    public AccessMode getAccessMode() {
        return null;
    }

    public ClassDescriptor getExtends() {
        // Null: SourceType has no parent class descriptor.
        return null;
    }

    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        return identity;
    }

    public Class getJavaClass() {
        return com.drabenix.server.dataobjects.SourceType.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    public TypeValidator getValidator() {
        // The descriptor serves as its own TypeValidator for SourceType.
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
