/*
 * Maps a Feature object to a "feature" XML element in a fixed namespace for Castor, with one
 * required "name" attribute. The constructor builds that attribute's field descriptor, passes its
 * reading and writing to a FeatureFieldHandler, and attaches a validator that demands at least one
 * occurrence. Castor then reads these settings through the getters below when it marshals,
 * unmarshals or validates.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.features.FeatureConstants;
import com.drabenix.server.fieldhandlers.FeatureFieldHandler;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.ClassDescriptor;
import org.exolab.castor.xml.FieldValidator;
import org.exolab.castor.xml.NodeType;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;

public class FeatureDescriptor extends XMLClassDescriptorImpl {

    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    /**
     * Never assigned here, so getIdentity returns null and the mapping has no identity field.
     */
    private XMLFieldDescriptor identity;

    //-- default constructor
    public FeatureDescriptor() {
        super();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "feature";
        XMLFieldDescriptorImpl desc = null;
        FieldValidator fieldValidator = null;
        //-- initialize attribute descriptors

        //-- _name
        desc = new XMLFieldDescriptorImpl(FeatureConstants.class, "_name", "name", NodeType.Attribute);
        desc.setHandler(new FeatureFieldHandler());
        // Being required, together with minOccurs 1 below, means validation rejects a feature that
        // has no name attribute.
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);
    }


    public AccessMode getAccessMode() {
        return null;
    }

    /**
     * There is no base class descriptor, so no inherited fields are merged into this mapping.
     */
    public ClassDescriptor getExtends() {
        return null;
    }

    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        return identity;
    }

    public Class getJavaClass() {
        return com.drabenix.server.dataobjects.Feature.class;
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
