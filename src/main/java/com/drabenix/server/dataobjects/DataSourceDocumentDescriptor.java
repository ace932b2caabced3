/*
 * Tells Castor how to read and write a DataSourceDocument: an element carrying one required "name"
 * attribute whose value is converted by DataSourceFieldHandler. The constructor builds that single
 * attribute descriptor and its validator. The getters below report fixed metadata, so marshal,
 * unmarshal and validate() all work from this one description of the class.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.fieldhandlers.DataSourceFieldHandler;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.ClassDescriptor;
import org.exolab.castor.xml.FieldValidator;
import org.exolab.castor.xml.NodeType;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;

/**
 * Castor class descriptor that maps DataSourceDocument to the "descriptor" element in the tig
 * namespace.
 */
public class DataSourceDocumentDescriptor extends XMLClassDescriptorImpl {

    /**
     * Never assigned, so getNameSpacePrefix() always returns null.
     */
    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    /**
     * Never assigned, so getIdentity() returns null and the class has no identity field.
     */
    private XMLFieldDescriptor identity;


    public DataSourceDocumentDescriptor() {
        super();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "descriptor";
        XMLFieldDescriptorImpl desc = null;
        FieldValidator fieldValidator = null;
        //-- initialize attribute descriptors

        //-- _name
        desc = new XMLFieldDescriptorImpl(com.drabenix.server.names.Id.class, "_name", "name", NodeType.Attribute);
        // Reads and writes of the name go through this handler, not through getName and setName,
        // so any change to how an Id becomes attribute text belongs there.
        desc.setHandler(new DataSourceFieldHandler());
        // Together with minOccurs 1 below, this makes validate() fail and isValid() return false
        // on a document whose name is null.
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.DataSourceDocumentDescriptor()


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
        return com.drabenix.server.dataobjects.DataSourceDocument.class;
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
