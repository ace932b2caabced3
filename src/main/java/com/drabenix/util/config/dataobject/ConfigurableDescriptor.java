/*
 * Tells Castor how a Configurable maps to XML. Its id becomes a required "id" attribute, and each
 * Instance becomes a repeated "instance" child element in the same namespace. Each field has a
 * handler: when writing, it reads through the Configurable getters, and when reading, it calls
 * setId or addInstance. Each field also has a validator that holds its occurrence rule. The
 * getters at the end report the Java class, element name and namespace that these fields belong
 * to.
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
 * Castor class descriptor that maps Configurable to the "configurable" element in the tig
 * namespace.
 */
public class ConfigurableDescriptor extends XMLClassDescriptorImpl {

    /**
     * Never assigned, so getNameSpacePrefix returns null and no prefix is fixed here.
     */
    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    /**
     * Never assigned, so getIdentity returns null.
     */
    private XMLFieldDescriptor identity;


    public ConfigurableDescriptor() {
        super();
        // Child elements are handled as a sequence.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "configurable";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize attribute descriptors

        //-- _id
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_id", "id", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                Configurable target = (Configurable) object;
                return target.getId();
            }

            // Any failure in the cast or the setter, such as a value that is not a String, is
            // thrown again as an IllegalStateException that carries only the text of the original.
            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    Configurable target = (Configurable) object;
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
        // Together with the minimum of one occurrence set below, this makes a configurable without
        // an id attribute fail validation.
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);
        //-- initialize element descriptors

        //-- _instanceList
        desc = new XMLFieldDescriptorImpl(Instance.class, "_instanceList", "instance", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                Configurable target = (Configurable) object;
                // When writing XML, Castor gets a copied array of the instances and writes one
                // "instance" element for each entry, in list order.
                return target.getInstance();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    Configurable target = (Configurable) object;
                    // Called once for each parsed "instance" element, with the object that
                    // newInstance built. The elements are therefore appended in document order.
                    target.addInstance((Instance) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Returns a new, empty Instance for each "instance" element; Castor then fills its
                // id and properties as InstanceDescriptor describes.
                return new Instance();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        // Multivalued, so every "instance" child goes into this one field instead of replacing the
        // one before it.
        desc.setMultivalued(true);
        addFieldDescriptor(desc);

        // No occurrence bounds are set on this validator, unlike the one for the id.
        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.util.config.dataobject.ConfigurableDescriptor()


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
        return com.drabenix.util.config.dataobject.Configurable.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    public TypeValidator getValidator() {
        // The descriptor acts as its own type validator, through XMLClassDescriptorImpl.
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
