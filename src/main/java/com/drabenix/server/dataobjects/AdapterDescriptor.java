/*
 * Holds one adapter's settings as plain fields that Castor writes to and reads from XML through
 * AdapterDescriptorDescriptor, whose field handlers call the getters and setters here. marshal
 * writes the object and unmarshalAdapterDescriptor builds one from a reader. validate and isValid
 * check the object against the occurrence rules set in that descriptor, so required fields must be
 * set before the object counts as valid. equals compares all eight fields, including the nested
 * permissions, features and data-source objects.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Descriptor of a deployed adapter: its name, the classes that implement its data sources, the
 * default permissions of new data sources, its features, and the data sources it holds.
 */
public class AdapterDescriptor implements java.io.Serializable {

    /**
     * The descriptor marks this and the four class-name strings below as required with a minimum
     * occurrence of 1, so validate fails while any of them is null.
     */
    private java.lang.String _name;
    private java.lang.String _dataSourceFactory;
    private java.lang.String _dataSourceDataObject;
    private java.lang.String _instanceDataObject;
    private java.lang.String _collectionDataObject;
    /**
     * Optional in the XML: the descriptor sets no minimum occurrence for this field or for
     * _features, so both may stay null and the object still validates.
     */
    private GrantList _dataSourceDefaultPermissions;
    private Features _features;
    /**
     * Required like _name, so an adapter descriptor with no data-sources element fails validation.
     */
    private DataSources _dataSources;


    public AdapterDescriptor() {
        super();
    }


    /**
     * Deep copy, made by marshalling this object into an unmarshaller.
     */
    public java.lang.Object clone() {
        // Passes the loader that defined this class, so the copy's classes resolve through the
        // same loader as this object's.
        return clone(this.getClass().getClassLoader());
    }//-- java.lang.Object clone() 

    /**
     * Same copy, with the classes of the new objects resolved through the given loader.
     */
    public java.lang.Object clone(java.lang.ClassLoader loader) {
        return DataObjectCopier.copy(this, loader);
    }//-- java.lang.Object clone(java.lang.ClassLoader) 

    /**
     * Null-safe comparison field by field: two null fields count as equal, and nested objects are
     * compared by their own equals. The instanceof check means an instance of a subclass can also
     * match.
     */
    public boolean equals(java.lang.Object obj) {
        if (this == obj) return true;
        if (obj instanceof AdapterDescriptor) {
            AdapterDescriptor temp = (AdapterDescriptor) obj;
            if (!java.util.Objects.equals(this._name, temp._name)) return false;
            if (!java.util.Objects.equals(this._dataSourceFactory, temp._dataSourceFactory)) return false;
            if (!java.util.Objects.equals(this._dataSourceDataObject, temp._dataSourceDataObject)) return false;
            if (!java.util.Objects.equals(this._instanceDataObject, temp._instanceDataObject)) return false;
            if (!java.util.Objects.equals(this._collectionDataObject, temp._collectionDataObject)) return false;
            if (!java.util.Objects.equals(this._dataSourceDefaultPermissions, temp._dataSourceDefaultPermissions)) return false;
            if (!java.util.Objects.equals(this._features, temp._features)) return false;
            if (!java.util.Objects.equals(this._dataSources, temp._dataSources)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public java.lang.String getCollectionDataObject() {
        return this._collectionDataObject;
    }//-- java.lang.String getCollectionDataObject() 

    public java.lang.String getDataSourceDataObject() {
        return this._dataSourceDataObject;
    }//-- java.lang.String getDataSourceDataObject() 

    public GrantList getDataSourceDefaultPermissions() {
        return this._dataSourceDefaultPermissions;
    }//-- GrantList getDataSourceDefaultPermissions() 

    public java.lang.String getDataSourceFactory() {
        return this._dataSourceFactory;
    }//-- java.lang.String getDataSourceFactory() 

    public DataSources getDataSources() {
        return this._dataSources;
    }//-- DataSources getDataSources() 

    public Features getFeatures() {
        return this._features;
    }//-- Features getFeatures() 

    public java.lang.String getInstanceDataObject() {
        return this._instanceDataObject;
    }//-- java.lang.String getInstanceDataObject() 

    public java.lang.String getName() {
        return this._name;
    }//-- java.lang.String getName() 

    /**
     * Turns validate's exception into a boolean and drops its message; call validate directly to
     * learn which rule failed.
     */
    public boolean isValid() {
        try {
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }//-- boolean isValid() 

    /**
     * Castor takes the element name and field layout from AdapterDescriptorDescriptor; the
     * ValidationException comes from checking the object before it is written.
     */
    public void marshal(java.io.Writer out) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, out);
    }//-- void marshal(java.io.Writer) 

    public void marshal(org.xml.sax.ContentHandler handler) throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, handler);
    }//-- void marshal(org.xml.sax.ContentHandler) 

    public void setCollectionDataObject(java.lang.String collectionDataObject) {
        this._collectionDataObject = collectionDataObject;
    }//-- void setCollectionDataObject(java.lang.String) 

    public void setDataSourceDataObject(java.lang.String dataSourceDataObject) {
        this._dataSourceDataObject = dataSourceDataObject;
    }//-- void setDataSourceDataObject(java.lang.String) 

    public void setDataSourceDefaultPermissions(GrantList dataSourceDefaultPermissions) {
        this._dataSourceDefaultPermissions = dataSourceDefaultPermissions;
    }//-- void setDataSourceDefaultPermissions(GrantList) 

    public void setDataSourceFactory(java.lang.String dataSourceFactory) {
        this._dataSourceFactory = dataSourceFactory;
    }//-- void setDataSourceFactory(java.lang.String) 

    public void setDataSources(DataSources dataSources) {
        this._dataSources = dataSources;
    }//-- void setDataSources(DataSources) 

    public void setFeatures(Features features) {
        this._features = features;
    }//-- void setFeatures(Features) 

    public void setInstanceDataObject(java.lang.String instanceDataObject) {
        this._instanceDataObject = instanceDataObject;
    }//-- void setInstanceDataObject(java.lang.String) 

    public void setName(java.lang.String name) {
        this._name = name;
    }//-- void setName(java.lang.String) 

    /**
     * The reader's root element must map to this class; if it maps to another class, the cast
     * fails.
     */
    public static com.drabenix.server.dataobjects.AdapterDescriptor unmarshalAdapterDescriptor(java.io.Reader reader) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        return (com.drabenix.server.dataobjects.AdapterDescriptor) Unmarshaller.unmarshal(com.drabenix.server.dataobjects.AdapterDescriptor.class, reader);
    }//-- com.drabenix.server.dataobjects.AdapterDescriptor unmarshalAdapterDescriptor(java.io.Reader) 

    /**
     * Each call builds a fresh Validator that applies the field validators set up in the
     * descriptor; for example, it throws when _name is null, because that field's minimum
     * occurrence is 1.
     */
    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
