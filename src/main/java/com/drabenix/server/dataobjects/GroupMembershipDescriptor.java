/*
 * Maps GroupMembership to XML as a sequence of repeated group elements, each holding one group
 * name as text. Marshalling reads the full array through getGroup. Unmarshalling calls setValue
 * once per element, so addGroup rebuilds the list in document order. Unlike GrantListDescriptor
 * and IndexPatternDescriptor, this descriptor attaches no FieldValidator to its field.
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
 * Castor class descriptor that maps GroupMembership to the "group-membership" element in the tig
 * namespace.
 */
public class GroupMembershipDescriptor extends XMLClassDescriptorImpl {

    /**
     * Never assigned, so no prefix is declared.
     */
    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public GroupMembershipDescriptor() {
        super();
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "group-membership";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        //-- initialize element descriptors

        //-- _groupList
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_groupList", "group", NodeType.Element);
        // Each name is built directly from element text and passed to setValue, so newInstance
        // returns null.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                GroupMembership target = (GroupMembership) object;
                return target.getGroup();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    GroupMembership target = (GroupMembership) object;
                    // A value that is not a String fails the cast and surfaces as
                    // IllegalStateException with only the message text.
                    target.addGroup((java.lang.String) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        // Multivalued: the array from getGroup is written as one group element per entry, for
        // example two names become two group elements.
        desc.setMultivalued(true);
        addFieldDescriptor(desc);
    } //-- com.drabenix.server.dataobjects.GroupMembershipDescriptor()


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
        return com.drabenix.server.dataobjects.GroupMembership.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    /**
     * Validating a GroupMembership goes through this descriptor's single field.
     */
    public TypeValidator getValidator() {
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
