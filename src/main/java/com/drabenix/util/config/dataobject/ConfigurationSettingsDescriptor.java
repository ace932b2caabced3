/*
 * Tells Castor how the top-level ConfigurationSettings object maps to XML. A required "id"
 * attribute fills the id, and any number of "root" child elements each become a Root added to the
 * list. The handlers link Castor to the getters when writing and to setId and addRoot when
 * reading. The validators carry the occurrence rules that ConfigurationSettings.validate and
 * unmarshal enforce.
 */
package com.drabenix.util.config.dataobject;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.ClassDescriptor;
import org.exolab.castor.xml.FieldValidator;
import org.exolab.castor.xml.NodeType;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.XMLFieldHandler;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;

/**
 * Castor class descriptor that maps ConfigurationSettings to the "ConfigurationSettings" element
 * in the tig namespace.
 */
public class ConfigurationSettingsDescriptor extends XMLClassDescriptorImpl {

    /**
     * Never assigned, so no namespace prefix is fixed and getNameSpacePrefix returns null.
     */
    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    /**
     * Never assigned; getIdentity therefore returns null.
     */
    private XMLFieldDescriptor identity;


    public ConfigurationSettingsDescriptor() {
        super();
        // The "root" children are read and written as a sequence.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "ConfigurationSettings";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize attribute descriptors

        //-- _id
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_id", "id", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                ConfigurationSettings target = (ConfigurationSettings) object;
                return target.getId();
            }

            // A failed cast or setter call is thrown again as an IllegalStateException that holds
            // only the message text of the original.
            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    ConfigurationSettings target = (ConfigurationSettings) object;
                    target.setId((java.lang.String) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        // With the minimum of one occurrence set below, a document whose top element has no id
        // attribute fails validation.
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);
        //-- initialize element descriptors

        //-- _rootList
        desc = new XMLFieldDescriptorImpl(Root.class, "_rootList", "root", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                ConfigurationSettings target = (ConfigurationSettings) object;
                // The copied array that Castor writes out, one "root" element per entry.
                return target.getRoot();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    ConfigurationSettings target = (ConfigurationSettings) object;
                    // Receives each Root that newInstance created, after Castor has filled it, so
                    // roots are appended in document order.
                    target.addRoot((Root) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Returns a new, empty Root for each "root" element found while parsing.
                return new Root();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        // Marks the field as repeating, so each "root" element adds to the list instead of
        // replacing the previous one.
        desc.setMultivalued(true);
        addFieldDescriptor(desc);

        // This validator sets no occurrence bounds, unlike the one for the id.
        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.util.config.dataobject.ConfigurationSettingsDescriptor()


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
        return com.drabenix.util.config.dataobject.ConfigurationSettings.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    public TypeValidator getValidator() {
        // The descriptor validates objects of its class itself, through XMLClassDescriptorImpl.
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
