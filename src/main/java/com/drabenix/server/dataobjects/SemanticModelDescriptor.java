/*
 * Tells Castor how to map a SemanticModel to a "semantic-model" element in the tig namespace. The
 * optional version becomes an integer attribute, and each SemanticMapping becomes a repeated
 * "mapping" child element. The handlers read through the model's getters when writing. When
 * reading, they rebuild the model through setVersion and addMapping, and the nested mappings are
 * handled by their own descriptor.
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

/**
 * Castor class descriptor that maps SemanticModel to the "semantic-model" element in the tig
 * namespace.
 */
public class SemanticModelDescriptor extends XMLClassDescriptorImpl {

    /**
     * nsPrefix and identity are never assigned, so getNameSpacePrefix and getIdentity return null.
     */
    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public SemanticModelDescriptor() {
        super();
        // A sequence compositor keeps the mapping children in the order they are declared.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "semantic-model";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize attribute descriptors

        //-- _version
        desc = new XMLFieldDescriptorImpl(Integer.TYPE, "_version", "version", NodeType.Attribute);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                SemanticModel target = (SemanticModel) object;
                // Returning null when no version was set makes Castor leave the version attribute
                // out rather than write 0.
                if (!target.hasVersion()) return null;
                return Integer.valueOf(target.getVersion());
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    SemanticModel target = (SemanticModel) object;
                    // a null value clears the optional attribute
                    if (value == null) {
                        // A null value returns here without touching the model, so _version and
                        // _has_version keep whatever they held before.
                        return;
                    }
                    // The value must be an Integer. Any other type fails the cast and surfaces as
                    // an IllegalStateException.
                    target.setVersion(((Integer) value).intValue());
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        addFieldDescriptor(desc);
        //-- initialize element descriptors

        //-- _mappingList
        desc = new XMLFieldDescriptorImpl(SemanticMapping.class, "_mappingList", "mapping", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                SemanticModel target = (SemanticModel) object;
                // Returns a copied array, which Castor walks to write one mapping element per
                // entry.
                return target.getMapping();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    SemanticModel target = (SemanticModel) object;
                    // Called once per mapping element, so mappings accumulate in document order.
                    target.addMapping((SemanticMapping) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // A fresh SemanticMapping is handed to Castor, which fills it using
                // SemanticMappingDescriptor's handlers before it reaches setValue.
                return new SemanticMapping();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        desc.setMultivalued(true);
        addFieldDescriptor(desc);

        // No minimum is set, so a model with no mapping elements still validates.
        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.SemanticModelDescriptor()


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
        return com.drabenix.server.dataobjects.SemanticModel.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    /**
     * Validation of the model runs through this descriptor and its field validators.
     */
    public TypeValidator getValidator() {
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
