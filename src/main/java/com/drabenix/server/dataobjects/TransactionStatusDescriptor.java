/*
 * Maps a TransactionStatus to a "transaction-status" element of the tig namespace that has no
 * child elements and one attribute, "type", which holds the BaseStatus value.
 * TransactionStatusFieldHandler does all the conversion between the attribute and the BaseStatus.
 * The getters give Castor the element name, the namespace and the class.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.fieldhandlers.TransactionStatusFieldHandler;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.ClassDescriptor;
import org.exolab.castor.xml.NodeType;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;

/**
 * Castor class descriptor that maps TransactionStatus to the "transaction-status" element in the
 * tig namespace.
 */
public class TransactionStatusDescriptor extends XMLClassDescriptorImpl {

    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public TransactionStatusDescriptor() {
        super();
        // No compositor is set, because with no child elements there is no order to enforce.
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "transaction-status";
        XMLFieldDescriptorImpl desc = null;
        //-- initialize attribute descriptors

        //-- _type
        desc = new XMLFieldDescriptorImpl(com.drabenix.server.transaction.status.BaseStatus.class, "_type", "type", NodeType.Attribute);
        desc.setHandler(new TransactionStatusFieldHandler());
        addFieldDescriptor(desc);
    } //-- com.drabenix.server.dataobjects.TransactionStatusDescriptor()


    public AccessMode getAccessMode() {
        return null;
    }

    public ClassDescriptor getExtends() {
        return null;
    }

    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        // identity is never assigned, so this returns null.
        return identity;
    }

    public Class getJavaClass() {
        return com.drabenix.server.dataobjects.TransactionStatus.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    public TypeValidator getValidator() {
        // The descriptor is its own validator and checks the single type field.
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
