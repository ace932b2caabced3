/*
 * Maps a Features object to a "Features" XML element for Castor, holding zero or more "group"
 * child elements that are each bound to a CustomFeature. The constructor wires an anonymous field
 * handler that reads the groups through getGroup. While unmarshalling, the handler asks
 * newInstance for an empty CustomFeature, lets Castor fill it, and then appends it with addGroup.
 * Castor reads the namespace, element name and Java class through the getters below.
 */
package com.drabenix.server.dataobjects;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.ClassDescriptor;
import org.exolab.castor.xml.FieldValidator;
import org.exolab.castor.xml.NodeType;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.XMLFieldHandler;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;

public class FeaturesDescriptor extends XMLClassDescriptorImpl {

    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    //-- default constructor
    public FeaturesDescriptor() {
        super();
        // Child elements are expected in the order their descriptors are added.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "Features";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize element descriptors

        //-- _groupList
        desc = new XMLFieldDescriptorImpl(com.drabenix.server.dataobjects.CustomFeature.class, "_groupList", "group", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                Features target = (Features) object;
                return target.getGroup();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    Features target = (Features) object;
                    // Each unmarshalled group element is appended, so the list grows in document
                    // order. Any failure, such as a value that fails the cast, is rethrown as
                    // IllegalStateException that carries only the original exception's text.
                    target.addGroup((com.drabenix.server.dataobjects.CustomFeature) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return new com.drabenix.server.dataobjects.CustomFeature();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        // Multivalued, so the marshaller writes one group element per item the getter returns.
        desc.setMultivalued(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            // A minimum of zero means a Features element with no groups still validates.
            fieldValidator.setMinOccurs(0);
        }
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.FeaturesDescriptor()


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
        return com.drabenix.server.dataobjects.Features.class;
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
