/*
 * Registers with Castor how a RedologConfiguration maps to XML. It binds three string child
 * elements, location, max-file-size and max-redolog-boundary-size, and an anonymous
 * XMLFieldHandler reads and writes each one through the class's getters and setters. The elements
 * form a sequence in the order their descriptors are added. None is marked required or given a
 * FieldValidator, so a missing element simply leaves its field null.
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
 * Castor class descriptor that maps RedologConfiguration to the "redolog-configuration" element in
 * the tig namespace.
 */
public class RedologConfigurationDescriptor extends XMLClassDescriptorImpl {

    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public RedologConfigurationDescriptor() {
        super();
        // Marks the child elements as a sequence, so the order of the addFieldDescriptor calls
        // below defines the element order.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "redolog-configuration";
        // desc and handler are reused for each field in turn; each descriptor keeps its own
        // handler once setHandler is called on it.
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        //-- initialize element descriptors

        //-- _location
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_location", "location", NodeType.Element);
        // Immutable tells Castor to replace the String through setValue rather than change it in
        // place.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                RedologConfiguration target = (RedologConfiguration) object;
                return target.getLocation();
            }

            // Any failure, such as a non-String value making the cast throw ClassCastException, is
            // rethrown as IllegalStateException carrying only the original exception's text.
            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    RedologConfiguration target = (RedologConfiguration) object;
                    target.setLocation((java.lang.String) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            // Returns null because Castor builds the String value from the element text instead of
            // creating an empty object to fill.
            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        // The element itself also carries the tig namespace URI, so location is bound as a
        // namespaced element.
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        //-- _maxFileSize
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_maxFileSize", "max-file-size", NodeType.Element);
        // Same pattern as location: an immutable String with a handler calling getMaxFileSize and
        // setMaxFileSize. The size stays text and is not parsed here.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                RedologConfiguration target = (RedologConfiguration) object;
                return target.getMaxFileSize();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    RedologConfiguration target = (RedologConfiguration) object;
                    target.setMaxFileSize((java.lang.String) value);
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
        addFieldDescriptor(desc);

        //-- _maxRedologBoundarySize
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_maxRedologBoundarySize", "max-redolog-boundary-size", NodeType.Element);
        // Same pattern again for the boundary size, which is also kept as unparsed text.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                RedologConfiguration target = (RedologConfiguration) object;
                return target.getMaxRedologBoundarySize();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    RedologConfiguration target = (RedologConfiguration) object;
                    target.setMaxRedologBoundarySize((java.lang.String) value);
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
        addFieldDescriptor(desc);
    } //-- com.drabenix.server.dataobjects.RedologConfigurationDescriptor()


    public AccessMode getAccessMode() {
        return null;
    }

    public ClassDescriptor getExtends() {
        return null;
    }

    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        return identity;
    }

    /**
     * Castor links this descriptor to RedologConfiguration objects through the class returned
     * here.
     */
    public Class getJavaClass() {
        return com.drabenix.server.dataobjects.RedologConfiguration.class;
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
