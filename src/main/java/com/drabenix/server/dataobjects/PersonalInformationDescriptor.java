/*
 * Gives Castor the XML mapping for PersonalInformation: one optional name child inside a
 * personal-information element, read through getName and written through setName by an anonymous
 * handler. Castor pairs this class with the data class by appending Descriptor to its name. The
 * other getters supply the element name, namespace URI and Java class that Castor looks up.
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
 * Castor class descriptor that maps PersonalInformation to the "personal-information" element in
 * the tig namespace.
 */
public class PersonalInformationDescriptor extends XMLClassDescriptorImpl {

    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public PersonalInformationDescriptor() {
        super();
        // This is a sequence compositor with a single child, so any element added later would
        // follow name in the order registered.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "personal-information";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        //-- initialize element descriptors

        //-- _name
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_name", "name", NodeType.Element);
        // The value is an immutable String, so setValue receives a complete new String each time
        // rather than an object to modify.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                PersonalInformation target = (PersonalInformation) object;
                return target.getName();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    PersonalInformation target = (PersonalInformation) object;
                    target.setName((java.lang.String) value);
                } catch (Exception ex) {
                    // Only the exception's text survives, so a value that is not a String becomes
                    // an IllegalStateException.
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        // Name is not marked required and has no FieldValidator, so a personal-information element
        // without a name still validates.
        addFieldDescriptor(desc);
    } //-- com.drabenix.server.dataobjects.PersonalInformationDescriptor()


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
        return com.drabenix.server.dataobjects.PersonalInformation.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    /**
     * Returning this makes Castor validate through the descriptor's own field rules. None of them
     * is required, so a PersonalInformation with a null name is valid.
     */
    public TypeValidator getValidator() {
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
