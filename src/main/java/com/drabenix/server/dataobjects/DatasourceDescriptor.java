/*
 * Bean for one data source: a state attribute, a required name, and optional description, instance
 * data, permissions, dependent collections, disabled features, services and triggers. It is read
 * from XML by unmarshalDatasourceDescriptor and written by marshal, both driven by
 * DatasourceDescriptorDescriptor. That descriptor fixes the child order and the required-name rule
 * that validate() and isValid() enforce. equals compares all nine fields, and each complex field
 * is held by reference, so getters and setters share objects with callers.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Descriptor of a data source: its name and state, the adapter-specific instance data, its
 * permissions, the collections that depend on it, disabled features, services and triggers.
 */
public class DatasourceDescriptor implements java.io.Serializable {

    /**
     * Written as an XML attribute, not a child element; the descriptor converts it to and from
     * text through an enum field handler.
     */
    private com.drabenix.server.dataobjects.types.DescriptorStateConstants _state;
    private java.lang.String _name;
    private java.lang.String _description;
    /**
     * Typed as the base DataSourceInstanceData, and unmarshalling creates a base instance, whose
     * descriptor maps no content.
     */
    private DataSourceInstanceData _instanceData;
    private GrantList _permissions;
    private DependentCollections _dependentCollections;
    private DisabledFeatures _disabledFeatures;
    private Services _services;
    private Triggers _triggers;


    public DatasourceDescriptor() {
        super();
    }


    /**
     * Deep copy, made by marshalling this object into an unmarshaller.
     */
    public java.lang.Object clone() {
        return clone(this.getClass().getClassLoader());
    }//-- java.lang.Object clone() 

    /**
     * Same copy, with the classes of the new objects resolved through the given loader.
     */
    public java.lang.Object clone(java.lang.ClassLoader loader) {
        return DataObjectCopier.copy(this, loader);
    }//-- java.lang.Object clone(java.lang.ClassLoader) 

    public boolean equals(java.lang.Object obj) {
        if (this == obj) return true;
        if (obj instanceof DatasourceDescriptor) {
            DatasourceDescriptor temp = (DatasourceDescriptor) obj;
            // Each field is compared null-safely in declaration order, and the method returns
            // false at the first difference. Two new descriptors with all fields null are equal.
            // Nested objects compare through their own equals methods.
            if (!java.util.Objects.equals(this._state, temp._state)) return false;
            if (!java.util.Objects.equals(this._name, temp._name)) return false;
            if (!java.util.Objects.equals(this._description, temp._description)) return false;
            if (!java.util.Objects.equals(this._instanceData, temp._instanceData)) return false;
            if (!java.util.Objects.equals(this._permissions, temp._permissions)) return false;
            if (!java.util.Objects.equals(this._dependentCollections, temp._dependentCollections)) return false;
            if (!java.util.Objects.equals(this._disabledFeatures, temp._disabledFeatures)) return false;
            if (!java.util.Objects.equals(this._services, temp._services)) return false;
            if (!java.util.Objects.equals(this._triggers, temp._triggers)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public DependentCollections getDependentCollections() {
        return this._dependentCollections;
    }//-- DependentCollections getDependentCollections() 

    public java.lang.String getDescription() {
        return this._description;
    }//-- java.lang.String getDescription() 

    public DisabledFeatures getDisabledFeatures() {
        return this._disabledFeatures;
    }//-- DisabledFeatures getDisabledFeatures() 

    public DataSourceInstanceData getInstanceData() {
        // The stored object itself is returned, so changes made through it show up in this
        // descriptor and in its marshalled output.
        return this._instanceData;
    }//-- DataSourceInstanceData getInstanceData() 

    public java.lang.String getName() {
        return this._name;
    }//-- java.lang.String getName() 

    public GrantList getPermissions() {
        return this._permissions;
    }//-- GrantList getPermissions() 

    public Services getServices() {
        return this._services;
    }//-- Services getServices() 

    public com.drabenix.server.dataobjects.types.DescriptorStateConstants getState() {
        return this._state;
    }//-- com.drabenix.server.dataobjects.types.DescriptorStateConstants getState() 

    public Triggers getTriggers() {
        return this._triggers;
    }//-- Triggers getTriggers() 

    public boolean isValid() {
        try {
            // Returns false only for ValidationException, for example when the name is null.
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }//-- boolean isValid() 

    public void marshal(java.io.Writer out) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, out);
    }//-- void marshal(java.io.Writer) 

    public void marshal(org.xml.sax.ContentHandler handler) throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, handler);
    }//-- void marshal(org.xml.sax.ContentHandler) 

    public void setDependentCollections(DependentCollections dependentCollections) {
        this._dependentCollections = dependentCollections;
    }//-- void setDependentCollections(DependentCollections) 

    public void setDescription(java.lang.String description) {
        this._description = description;
    }//-- void setDescription(java.lang.String) 

    public void setDisabledFeatures(DisabledFeatures disabledFeatures) {
        this._disabledFeatures = disabledFeatures;
    }//-- void setDisabledFeatures(DisabledFeatures) 

    public void setInstanceData(DataSourceInstanceData instanceData) {
        // Stored as given, with no copy and no null check, so a subclass instance is kept as that
        // subclass.
        this._instanceData = instanceData;
    }//-- void setInstanceData(DataSourceInstanceData) 

    public void setName(java.lang.String name) {
        this._name = name;
    }//-- void setName(java.lang.String) 

    public void setPermissions(GrantList permissions) {
        this._permissions = permissions;
    }//-- void setPermissions(GrantList) 

    public void setServices(Services services) {
        this._services = services;
    }//-- void setServices(Services) 

    public void setState(com.drabenix.server.dataobjects.types.DescriptorStateConstants state) {
        // No null check; a null state leaves the attribute unset in this object.
        this._state = state;
    }//-- void setState(com.drabenix.server.dataobjects.types.DescriptorStateConstants) 

    public void setTriggers(Triggers triggers) {
        this._triggers = triggers;
    }//-- void setTriggers(Triggers) 

    public static com.drabenix.server.dataobjects.DatasourceDescriptor unmarshalDatasourceDescriptor(java.io.Reader reader) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // Reads a whole document into a new DatasourceDescriptor. Unreadable XML raises
        // MarshalException, and content breaking the descriptor's rules can raise
        // ValidationException.
        return (com.drabenix.server.dataobjects.DatasourceDescriptor) Unmarshaller.unmarshal(com.drabenix.server.dataobjects.DatasourceDescriptor.class, reader);
    }//-- com.drabenix.server.dataobjects.DatasourceDescriptor unmarshalDatasourceDescriptor(java.io.Reader) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        // Applies the field rules of DatasourceDescriptorDescriptor; only name has a minimum of
        // one, so every other field may be null and still pass.
        validator.validate(this);
    }//-- void validate() 

}
