/*
 * Supplies Castor with the XML binding for Publisher: the element name, the namespace URI and the
 * Java class. No field descriptors are added, so no attribute or child element is bound to a
 * Publisher.
 */
package com.drabenix.server.dataobjects;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.ClassDescriptor;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;

/**
 * Castor class descriptor that maps Publisher to the "publisher" element in the tig namespace.
 */
public class PublisherDescriptor extends XMLClassDescriptorImpl {

    /**
     * Never assigned, so getNameSpacePrefix returns null.
     */
    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    /**
     * Never assigned, so getIdentity returns null and the binding has no identity field.
     */
    private XMLFieldDescriptor identity;


    public PublisherDescriptor() {
        super();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "publisher";
    } //-- com.drabenix.server.dataobjects.PublisherDescriptor()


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
        return com.drabenix.server.dataobjects.Publisher.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    public TypeValidator getValidator() {
        // The descriptor acts as its own TypeValidator, and the Castor Validator uses it when
        // Publisher.validate runs.
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
