/*
 * Describes to Castor how a CollectionDocument maps to XML: a "collection" element in the tig
 * namespace with a single "uri" attribute, read and written through CollectionFieldHandler. The
 * uri attribute is required, so validating a CollectionDocument fails when its uri is null.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.fieldhandlers.CollectionFieldHandler;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.ClassDescriptor;
import org.exolab.castor.xml.FieldValidator;
import org.exolab.castor.xml.NodeType;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;

/**
 * Castor class descriptor that maps CollectionDocument to the "collection" element in the tig
 * namespace.
 */
public class CollectionDocumentDescriptor extends XMLClassDescriptorImpl {

    /**
     * Never assigned here, so it stays null and getNameSpacePrefix returns null.
     */
    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    /**
     * Never assigned, so getIdentity returns null and the class has no identity field.
     */
    private XMLFieldDescriptor identity;


    public CollectionDocumentDescriptor() {
        super();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "collection";
        XMLFieldDescriptorImpl desc = null;
        FieldValidator fieldValidator = null;
        //-- initialize attribute descriptors

        //-- _uri
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_uri", "uri", NodeType.Attribute);
        // An external CollectionFieldHandler is used instead of an inline handler, so any
        // conversion between the attribute text and the _uri field happens there.
        desc.setHandler(new CollectionFieldHandler());
        desc.setRequired(true);
        addFieldDescriptor(desc);

        // Together with setRequired above, a minimum of one occurrence makes validate throw when
        // uri is null, and isValid then returns false.
        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.CollectionDocumentDescriptor()


    public AccessMode getAccessMode() {
        return null;
    }

    /**
     * Returns null because this descriptor extends no other, so only the uri field added in the
     * constructor is mapped.
     */
    public ClassDescriptor getExtends() {
        return null;
    }

    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        return identity;
    }

    public Class getJavaClass() {
        return com.drabenix.server.dataobjects.CollectionDocument.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    /**
     * The descriptor is its own type validator and checks the field against the FieldValidator
     * attached to it.
     */
    public TypeValidator getValidator() {
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
