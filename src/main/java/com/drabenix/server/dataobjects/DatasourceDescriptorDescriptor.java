/*
 * Castor metadata for DatasourceDescriptor: one "state" attribute followed by a sequence of eight
 * children. The children are name, description, instance-data, permissions, dependent-collections,
 * disabled-features, services and triggers. Each field has an anonymous XMLFieldHandler that reads
 * through the bean's getter and writes through its setter. For complex children, newInstance
 * supplies an empty object for Castor to fill before setValue stores it. Only name is required.
 * Reordering the element addFieldDescriptor calls changes the child order that reading expects and
 * writing produces.
 */
package com.drabenix.server.dataobjects;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.ClassDescriptor;
import org.exolab.castor.xml.FieldValidator;
import org.exolab.castor.xml.NodeType;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.XMLFieldHandler;
import org.exolab.castor.xml.handlers.EnumFieldHandler;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;

/**
 * Castor class descriptor that maps DatasourceDescriptor to the "datasource-descriptor" element in
 * the tig namespace.
 */
public class DatasourceDescriptorDescriptor extends XMLClassDescriptorImpl {

    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public DatasourceDescriptorDescriptor() {
        super();
        // Sequence compositor: child elements follow the order their descriptors are added below,
        // starting with name and ending with triggers.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "datasource-descriptor";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize attribute descriptors

        //-- _state
        desc = new XMLFieldDescriptorImpl(com.drabenix.server.dataobjects.types.DescriptorStateConstants.class, "_state", "state", NodeType.Attribute);
        // The state type is treated as immutable, so Castor converts attribute text into a value
        // instead of filling a new instance; that is why newInstance returns null.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                DatasourceDescriptor target = (DatasourceDescriptor) object;
                return target.getState();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    DatasourceDescriptor target = (DatasourceDescriptor) object;
                    target.setState((com.drabenix.server.dataobjects.types.DescriptorStateConstants) value);
                } catch (Exception ex) {
                    // Any failure, such as a value of the wrong type, becomes an
                    // IllegalStateException carrying only the original's text, without its stack
                    // trace.
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        // The plain handler is wrapped in an EnumFieldHandler, which converts between attribute
        // text and a DescriptorStateConstants value and delegates get and set to the inner
        // handler. Using the inner handler alone would pass raw text to setState, and the cast
        // there would fail.
        desc.setHandler(new EnumFieldHandler(com.drabenix.server.dataobjects.types.DescriptorStateConstants.class, handler));
        // The attribute has no required flag and no validator, so a missing state attribute leaves
        // the field null and still validates.
        addFieldDescriptor(desc);
        //-- initialize element descriptors

        //-- _name
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_name", "name", NodeType.Element);
        // Name is plain immutable text built from the element's content, so its newInstance also
        // returns null.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                DatasourceDescriptor target = (DatasourceDescriptor) object;
                return target.getName();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    DatasourceDescriptor target = (DatasourceDescriptor) object;
                    target.setName((java.lang.String) value);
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
        // With minOccurs 1 below, validate() rejects a descriptor whose name is null, and
        // unmarshalling an element with no name child can fail.
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);

        //-- _description
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_description", "description", NodeType.Element);
        // Description is optional text: no required flag and no validator.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                DatasourceDescriptor target = (DatasourceDescriptor) object;
                return target.getDescription();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    DatasourceDescriptor target = (DatasourceDescriptor) object;
                    target.setDescription((java.lang.String) value);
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
        // Added after name, so the description child must come second when present.
        addFieldDescriptor(desc);

        //-- _instanceData
        desc = new XMLFieldDescriptorImpl(DataSourceInstanceData.class, "_instanceData", "instance-data", NodeType.Element);
        // The instance-data child maps to the base DataSourceInstanceData type through this
        // handler.
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                DatasourceDescriptor target = (DatasourceDescriptor) object;
                return target.getInstanceData();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    DatasourceDescriptor target = (DatasourceDescriptor) object;
                    target.setInstanceData((DataSourceInstanceData) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Always a base-class instance. Its descriptor maps no attributes or children, so
                // the object set on the descriptor carries no data from the element.
                return new DataSourceInstanceData();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        // No minimum is set, so instance-data may be absent.
        desc.setValidator(fieldValidator);

        //-- _permissions
        desc = new XMLFieldDescriptorImpl(GrantList.class, "_permissions", "permissions", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                DatasourceDescriptor target = (DatasourceDescriptor) object;
                return target.getPermissions();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    DatasourceDescriptor target = (DatasourceDescriptor) object;
                    target.setPermissions((GrantList) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // An empty GrantList for Castor to fill from the permissions element before
                // setValue stores it.
                return new GrantList();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        // Permissions are optional; a missing element leaves the field null.
        desc.setValidator(fieldValidator);

        //-- _dependentCollections
        desc = new XMLFieldDescriptorImpl(DependentCollections.class, "_dependentCollections", "dependent-collections", NodeType.Element);
        // Same get-through-getter, set-through-setter pattern as the other fields, for the fifth
        // child in the sequence.
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                DatasourceDescriptor target = (DatasourceDescriptor) object;
                return target.getDependentCollections();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    DatasourceDescriptor target = (DatasourceDescriptor) object;
                    target.setDependentCollections((DependentCollections) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // A fresh DependentCollections per element read, so two descriptors never share
                // one from unmarshalling.
                return new DependentCollections();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        // Optional, with no minimum.
        desc.setValidator(fieldValidator);

        //-- _disabledFeatures
        desc = new XMLFieldDescriptorImpl(DisabledFeatures.class, "_disabledFeatures", "disabled-features", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                DatasourceDescriptor target = (DatasourceDescriptor) object;
                return target.getDisabledFeatures();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    DatasourceDescriptor target = (DatasourceDescriptor) object;
                    target.setDisabledFeatures((DisabledFeatures) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // An empty DisabledFeatures that Castor fills from the element's content.
                return new DisabledFeatures();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        // Optional; a descriptor with no disabled-features child still validates.
        desc.setValidator(fieldValidator);

        //-- _services
        desc = new XMLFieldDescriptorImpl(Services.class, "_services", "services", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                DatasourceDescriptor target = (DatasourceDescriptor) object;
                return target.getServices();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    DatasourceDescriptor target = (DatasourceDescriptor) object;
                    target.setServices((Services) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // An empty Services object for Castor to fill, one per services element read.
                return new Services();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        // Optional, with no minimum.
        desc.setValidator(fieldValidator);

        //-- _triggers
        desc = new XMLFieldDescriptorImpl(Triggers.class, "_triggers", "triggers", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                DatasourceDescriptor target = (DatasourceDescriptor) object;
                return target.getTriggers();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    DatasourceDescriptor target = (DatasourceDescriptor) object;
                    target.setTriggers((Triggers) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // An empty Triggers object; this is the last child in the sequence, so a triggers
                // element must follow all the others.
                return new Triggers();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        // Optional like the other complex children; of all fields, only name has a minimum
        // occurrence.
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.DatasourceDescriptorDescriptor()


    /**
     * Null access mode and, below, no extended class descriptor.
     */
    public AccessMode getAccessMode() {
        return null;
    }

    public ClassDescriptor getExtends() {
        return null;
    }

    /**
     * Never assigned, so it returns null: the class has no identity field.
     */
    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        return identity;
    }

    public Class getJavaClass() {
        return com.drabenix.server.dataobjects.DatasourceDescriptor.class;
    }

    /**
     * Never assigned, so it always returns null.
     */
    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    /**
     * The descriptor is its own type validator; validating an instance checks each field
     * descriptor's validator set in the constructor.
     */
    public TypeValidator getValidator() {
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
