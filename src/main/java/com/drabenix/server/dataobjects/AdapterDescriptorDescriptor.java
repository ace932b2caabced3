/*
 * Tells Castor how AdapterDescriptor maps to XML. The constructor registers one field descriptor
 * per property, and each one pairs an element name with an anonymous handler that moves the value
 * through the target's getter and setter. Castor finds this class from the mapped class's name
 * plus the Descriptor suffix and uses it for marshalling, unmarshalling and, through getValidator,
 * for validation. The order in which fields are added fixes the child-element order, and each
 * field's FieldValidator carries its occurrence rule. The getters at the end report fixed
 * metadata: the mapped class, the element name and the namespace.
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
 * Castor class descriptor that maps AdapterDescriptor to the "adapter-descriptor" element in the
 * tig namespace.
 */
public class AdapterDescriptorDescriptor extends XMLClassDescriptorImpl {

    /**
     * Never assigned in this class, so getNameSpacePrefix returns null.
     */
    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    /**
     * Never assigned either, so getIdentity returns null and no identity field is declared.
     */
    private XMLFieldDescriptor identity;


    public AdapterDescriptorDescriptor() {
        super();
        // Children form an ordered sequence, so the order of the addFieldDescriptor calls below is
        // the element order: name, the four class strings, default permissions, features, data
        // sources.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "adapter-descriptor";
        // These three locals are reused for every field; each block overwrites them before use.
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize element descriptors

        //-- _name
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_name", "name", NodeType.Element);
        // Marks the String as an immutable value, so Castor sets it whole from the element text
        // instead of creating an object to fill.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                AdapterDescriptor target = (AdapterDescriptor) object;
                return target.getName();
            }

            // Any failure, such as a ClassCastException from a value that is not a String, is
            // rethrown as IllegalStateException carrying only the original exception's text, not
            // the exception as its cause.
            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    AdapterDescriptor target = (AdapterDescriptor) object;
                    target.setName((java.lang.String) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            // Null means there is no object to construct; the String comes from the element's
            // text.
            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        // Required, together with the minimum occurrence of 1 set below, makes a missing name
        // element fail validation.
        desc.setRequired(true);
        addFieldDescriptor(desc);

        // Created after addFieldDescriptor, but desc is the same object that was registered, so
        // attaching the validator now still takes effect.
        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);

        //-- _dataSourceFactory
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_dataSourceFactory", "data-source-factory", NodeType.Element);
        // Same pattern as the name field: an immutable, required String read and written through
        // the matching AdapterDescriptor accessors.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                AdapterDescriptor target = (AdapterDescriptor) object;
                return target.getDataSourceFactory();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    AdapterDescriptor target = (AdapterDescriptor) object;
                    target.setDataSourceFactory((java.lang.String) value);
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
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);

        //-- _dataSourceDataObject
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_dataSourceDataObject", "data-source-data-object", NodeType.Element);
        // Another required String; only the element name and the accessors differ from the blocks
        // above.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                AdapterDescriptor target = (AdapterDescriptor) object;
                return target.getDataSourceDataObject();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    AdapterDescriptor target = (AdapterDescriptor) object;
                    target.setDataSourceDataObject((java.lang.String) value);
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
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);

        //-- _instanceDataObject
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_instanceDataObject", "instance-data-object", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                AdapterDescriptor target = (AdapterDescriptor) object;
                return target.getInstanceDataObject();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    AdapterDescriptor target = (AdapterDescriptor) object;
                    target.setInstanceDataObject((java.lang.String) value);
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
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);

        //-- _collectionDataObject
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_collectionDataObject", "collection-data-object", NodeType.Element);
        // Last of the required String elements; the three nested objects after it are built
        // through newInstance.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                AdapterDescriptor target = (AdapterDescriptor) object;
                return target.getCollectionDataObject();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    AdapterDescriptor target = (AdapterDescriptor) object;
                    target.setCollectionDataObject((java.lang.String) value);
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
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);

        //-- _dataSourceDefaultPermissions
        desc = new XMLFieldDescriptorImpl(GrantList.class, "_dataSourceDefaultPermissions", "data-source-default-permissions", NodeType.Element);
        // No setImmutable here: GrantList is a nested object, and the unmarshaller fills in the
        // instance that newInstance returns.
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                AdapterDescriptor target = (AdapterDescriptor) object;
                return target.getDataSourceDefaultPermissions();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    AdapterDescriptor target = (AdapterDescriptor) object;
                    target.setDataSourceDefaultPermissions((GrantList) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            // Gives the unmarshaller an empty GrantList to populate from the child element;
            // setValue then stores it on the target.
            public Object newInstance(Object parent) {
                return new GrantList();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        // Not marked required, and the validator below has no minimum set, so an adapter without
        // default permissions still validates.
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);

        //-- _features
        desc = new XMLFieldDescriptorImpl(Features.class, "_features", "features", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                AdapterDescriptor target = (AdapterDescriptor) object;
                return target.getFeatures();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    AdapterDescriptor target = (AdapterDescriptor) object;
                    target.setFeatures((Features) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            // Like the permissions field, this supplies an empty Features object to be filled, and
            // the element is optional as well.
            public Object newInstance(Object parent) {
                return new Features();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);

        //-- _dataSources
        desc = new XMLFieldDescriptorImpl(DataSources.class, "_dataSources", "data-sources", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                AdapterDescriptor target = (AdapterDescriptor) object;
                return target.getDataSources();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    AdapterDescriptor target = (AdapterDescriptor) object;
                    target.setDataSources((DataSources) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            // Unlike the other two nested objects, data-sources is required with a minimum
            // occurrence of 1, so validate fails when getDataSources returns null.
            public Object newInstance(Object parent) {
                return new DataSources();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.AdapterDescriptorDescriptor()


    /**
     * Returns null, so no access mode is declared for this class.
     */
    public AccessMode getAccessMode() {
        return null;
    }

    /**
     * Null: no descriptor for a base class is declared, so every mapped field is registered in
     * this constructor.
     */
    public ClassDescriptor getExtends() {
        return null;
    }

    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        return identity;
    }

    /**
     * The class Castor instantiates when it unmarshals an adapter-descriptor element.
     */
    public Class getJavaClass() {
        return com.drabenix.server.dataobjects.AdapterDescriptor.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    /**
     * The descriptor validates instances itself, through the base class's checks of each
     * registered field validator.
     */
    public TypeValidator getValidator() {
        return this;
    }

    /**
     * Root element name written when marshalling and matched when unmarshalling.
     */
    public String getXMLName() {
        return xmlName;
    }

}
