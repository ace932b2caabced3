/*
 * Maps a Tlserver to a "tlserver" element of the tig namespace. client-id is written as an
 * attribute, followed by ipaddress and port as child elements in that order. Each field gets an
 * anonymous handler that calls the matching Tlserver getter or setter, and the element descriptors
 * are registered in the order the elements must appear. The port handler converts between Castor's
 * boxed values and the primitive int with its has-port flag, so an unset port is not written and
 * is not mistaken for 0.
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
 * Castor class descriptor that maps Tlserver to the "tlserver" element in the tig namespace.
 */
public class TlserverDescriptor extends XMLClassDescriptorImpl {

    /**
     * Never assigned in this class, so getNameSpacePrefix returns null.
     */
    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public TlserverDescriptor() {
        super();
        // Child elements must appear in registration order, ipaddress before port; attributes are
        // not affected.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "tlserver";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        //-- initialize attribute descriptors

        //-- _clientId
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_clientId", "client-id", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                Tlserver target = (Tlserver) object;
                return target.getClientId();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    Tlserver target = (Tlserver) object;
                    target.setClientId((java.lang.String) value);
                } catch (Exception ex) {
                    // Wraps any failure, such as a value that is not a String, in an
                    // IllegalStateException that carries only the cause's text.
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

        //-- _ipaddress
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_ipaddress", "ipaddress", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                Tlserver target = (Tlserver) object;
                return target.getIpaddress();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    Tlserver target = (Tlserver) object;
                    target.setIpaddress((java.lang.String) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        // Puts the ipaddress child element in the same tig namespace as its parent element.
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        //-- _port
        desc = new XMLFieldDescriptorImpl(Integer.TYPE, "_port", "port", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                Tlserver target = (Tlserver) object;
                // For a port that was never set, returning null lets Castor leave the port element
                // out; a port explicitly set to 0 is still written.
                if (!target.hasPort()) return null;
                return Integer.valueOf(target.getPort());
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    Tlserver target = (Tlserver) object;
                    // a null value clears the optional element
                    if (value == null) {
                        // Leaves both the port and its has-port flag as they were.
                        return;
                    }
                    // Unboxes the Integer, and setPort also raises the has-port flag. A value of
                    // another type throws ClassCastException, which the catch turns into
                    // IllegalStateException.
                    target.setPort(((Integer) value).intValue());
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
    } //-- com.drabenix.server.dataobjects.TlserverDescriptor()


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
        return com.drabenix.server.dataobjects.Tlserver.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    public TypeValidator getValidator() {
        // The descriptor is its own validator and checks each registered field of a Tlserver.
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
