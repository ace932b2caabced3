/*
 * Describes to Castor how a Classpath is mapped to XML: the root element is "classpath" in the tig
 * namespace, and it holds a sequence of repeated "uri" child elements. The constructor builds a
 * single field descriptor whose handler reads from Classpath.getUri and writes through
 * Classpath.addUri. The getter methods below return the namespace, element name and mapped class
 * that the constructor fixed.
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
 * Castor class descriptor that maps Classpath to the "classpath" element in the tig namespace.
 */
public class ClasspathDescriptor extends XMLClassDescriptorImpl {

    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public ClasspathDescriptor() {
        super();
        // A sequence compositor makes Castor expect the child elements in the order their
        // descriptors are added, which matters only once more than the uri field is added.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "classpath";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        //-- initialize element descriptors

        //-- _uriList
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_uriList", "uri", NodeType.Element);
        // String values are immutable, so the unmarshaller builds a complete String from each uri
        // element's text instead of filling in an object that newInstance would supply.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                Classpath target = (Classpath) object;
                return target.getUri();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    Classpath target = (Classpath) object;
                    // Each uri element read from XML appends one string, so a document with three
                    // uri elements makes three addUri calls in document order.
                    target.addUri((java.lang.String) value);
                } catch (Exception ex) {
                    // Any failure, such as a ClassCastException from a wrong target, is rethrown
                    // with only its message text, so the original stack trace is lost.
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        // Marks the field as repeatable, so Castor writes one uri element for each item in
        // whatever getUri returns and calls setValue once per element it reads.
        desc.setMultivalued(true);
        addFieldDescriptor(desc);
    } //-- com.drabenix.server.dataobjects.ClasspathDescriptor()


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
        return com.drabenix.server.dataobjects.Classpath.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    public TypeValidator getValidator() {
        // The descriptor is its own type validator, so validation checks the field descriptors
        // registered in the constructor.
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
