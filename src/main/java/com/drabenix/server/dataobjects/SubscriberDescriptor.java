/*
 * Maps Subscriber to an empty subscriber element in the tig namespace. The constructor registers
 * no field descriptors, so no attributes or children are read or written for it.
 */
package com.drabenix.server.dataobjects;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.ClassDescriptor;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;

/**
 * Castor class descriptor that maps Subscriber to the "subscriber" element in the tig namespace.
 */
public class SubscriberDescriptor extends XMLClassDescriptorImpl {

    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public SubscriberDescriptor() {
        super();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        // Only the namespace and element name are set; nsPrefix and identity stay null, and the
        // getters below return them as they are.
        xmlName = "subscriber";
    } //-- com.drabenix.server.dataobjects.SubscriberDescriptor()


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
        return com.drabenix.server.dataobjects.Subscriber.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    public TypeValidator getValidator() {
        // With no fields registered, validation covers only the element itself.
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
