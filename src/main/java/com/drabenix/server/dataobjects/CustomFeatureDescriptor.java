/*
 * Maps CustomFeature to a recursive "group" element in the tig namespace: a required name
 * attribute handled by FeatureGroupHandler, followed by any number of "feature" and nested "group"
 * child elements. When unmarshalling, each child element gets a fresh object from its handler's
 * newInstance, which is filled in and then appended through addFeature or addGroup. When
 * marshalling, the handlers return the arrays from getFeature and getGroup. Nested groups map
 * through this same descriptor.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.fieldhandlers.FeatureGroupHandler;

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
 * Castor class descriptor that maps CustomFeature to the "group" element in the tig namespace.
 */
public class CustomFeatureDescriptor extends XMLClassDescriptorImpl {

    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public CustomFeatureDescriptor() {
        super();
        // With a sequence compositor, child elements are expected in the order their descriptors
        // are added below: feature elements first, then nested group elements.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "group";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize attribute descriptors

        //-- _name
        desc = new XMLFieldDescriptorImpl(com.drabenix.server.features.FeatureGroupConstants.class, "_name", "name", NodeType.Attribute);
        // Conversion between the attribute text and the name value is left to FeatureGroupHandler.
        desc.setHandler(new FeatureGroupHandler());
        // The name is required with at least one occurrence, so a group whose name is null fails
        // validate.
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);
        //-- initialize element descriptors

        //-- _featureList
        desc = new XMLFieldDescriptorImpl(Feature.class, "_featureList", "feature", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                CustomFeature target = (CustomFeature) object;
                // Returns the whole array, and the marshaller writes one feature element per
                // entry, or none when the array is empty.
                return target.getFeature();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    CustomFeature target = (CustomFeature) object;
                    // Called once for each feature element, so the features keep their document
                    // order.
                    target.addFeature((Feature) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Creates a fresh Feature for each feature element, which the unmarshaller fills
                // in before setValue appends it.
                return new Feature();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        // Multivalued makes each occurrence add to the list through setValue instead of replacing
        // a single value.
        desc.setMultivalued(true);
        addFieldDescriptor(desc);

        // No occurrence bounds are set, so zero or more feature elements are accepted.
        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);

        //-- _groupList
        desc = new XMLFieldDescriptorImpl(CustomFeature.class, "_groupList", "group", NodeType.Element);
        // The element name is the same as this class's own, so a nested group is handled by this
        // same descriptor. For example, <group name="a"><feature/><group name="b"/></group> yields
        // one feature and one child group named b.
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                CustomFeature target = (CustomFeature) object;
                return target.getGroup();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    CustomFeature target = (CustomFeature) object;
                    target.addGroup((CustomFeature) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Creates a fresh, empty CustomFeature with its own lists for each nested group
                // element.
                return new CustomFeature();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        desc.setMultivalued(true);
        addFieldDescriptor(desc);

        // As with features, nested groups have no count bounds.
        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.CustomFeatureDescriptor()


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
        return com.drabenix.server.dataobjects.CustomFeature.class;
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
