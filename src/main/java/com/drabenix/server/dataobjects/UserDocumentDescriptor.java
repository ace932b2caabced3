/*
 * Describes to Castor how a UserDocument is read from and written as a "user" element in the tig
 * namespace that carries a single "user" attribute. The descriptor only records the names, the
 * namespace and the Java class. Turning the User object into attribute text and back is left
 * entirely to UserFieldHandler.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.fieldhandlers.UserFieldHandler;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.ClassDescriptor;
import org.exolab.castor.xml.NodeType;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;

/**
 * Castor class descriptor that maps UserDocument to the "user" element in the tig namespace.
 */
public class UserDocumentDescriptor extends XMLClassDescriptorImpl {

    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public UserDocumentDescriptor() {
        super();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "user";
        XMLFieldDescriptorImpl desc = null;
        //-- initialize attribute descriptors

        //-- _user
        desc = new XMLFieldDescriptorImpl(com.drabenix.server.user.User.class, "_user", "user", NodeType.Attribute);
        // Every read and write of _user goes through this handler, because no accessor-based
        // handler is built for this field here.
        desc.setHandler(new UserFieldHandler());
        addFieldDescriptor(desc);
    } //-- com.drabenix.server.dataobjects.UserDocumentDescriptor()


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
        return com.drabenix.server.dataobjects.UserDocument.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    /**
     * The descriptor acts as its own validator, checking the one field descriptor registered in
     * the constructor.
     */
    public TypeValidator getValidator() {
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
