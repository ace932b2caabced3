/*
 * Holds the server's description: product name and version, dataset version, a GrantList of
 * permissions, the SupportedVersions and a ResizingSchedule. It is a plain bean whose setters
 * store the references they are given and whose getters return them. XML conversion goes through
 * Castor's Marshaller and Unmarshaller, and validation goes through Castor's Validator. Copies are
 * made by DataObjectCopier. Of the six fields, only the dataset version is required when
 * validated.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Descriptor of the server: product and dataset versions, server permissions, the dataset
 * versions this build reads, and the collection resizing schedule.
 */
public class ServerDescriptor implements java.io.Serializable {

    /**
     * The constructor sets nothing, so all six fields start as null.
     */
    private java.lang.String _productName;
    private java.lang.String _productVersion;
    private java.lang.String _datasetVersion;
    private GrantList _permissions;
    private SupportedVersions _supportedVersions;
    private ResizingSchedule _resizeSchedule;


    public ServerDescriptor() {
        super();
    }


    /**
     * Deep copy, made by marshalling this object into an unmarshaller.
     */
    public java.lang.Object clone() {
        // Uses the class loader that loaded ServerDescriptor itself.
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
        if (obj instanceof ServerDescriptor) {
            ServerDescriptor temp = (ServerDescriptor) obj;
            // Objects.equals treats two nulls as equal, so two freshly constructed descriptors
            // compare equal. Nested objects are compared with their own equals methods.
            if (!java.util.Objects.equals(this._productName, temp._productName)) return false;
            if (!java.util.Objects.equals(this._productVersion, temp._productVersion)) return false;
            if (!java.util.Objects.equals(this._datasetVersion, temp._datasetVersion)) return false;
            if (!java.util.Objects.equals(this._permissions, temp._permissions)) return false;
            if (!java.util.Objects.equals(this._supportedVersions, temp._supportedVersions)) return false;
            if (!java.util.Objects.equals(this._resizeSchedule, temp._resizeSchedule)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public java.lang.String getDatasetVersion() {
        return this._datasetVersion;
    }//-- java.lang.String getDatasetVersion() 

    public GrantList getPermissions() {
        return this._permissions;
    }//-- GrantList getPermissions() 

    public java.lang.String getProductName() {
        return this._productName;
    }//-- java.lang.String getProductName() 

    public java.lang.String getProductVersion() {
        return this._productVersion;
    }//-- java.lang.String getProductVersion() 

    public ResizingSchedule getResizeSchedule() {
        return this._resizeSchedule;
    }//-- ResizingSchedule getResizeSchedule() 

    public SupportedVersions getSupportedVersions() {
        return this._supportedVersions;
    }//-- SupportedVersions getSupportedVersions() 

    /**
     * Turns a ValidationException into false, for example when the dataset version is null. Other
     * exceptions are not caught.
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
     * Castor finds the class descriptor for ServerDescriptor and writes the object as a
     * server-descriptor element to out.
     */
    public void marshal(java.io.Writer out) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, out);
    }//-- void marshal(java.io.Writer) 

    public void marshal(org.xml.sax.ContentHandler handler) throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, handler);
    }//-- void marshal(org.xml.sax.ContentHandler) 

    /**
     * No check is made here. A null dataset version is only caught later, by validate.
     */
    public void setDatasetVersion(java.lang.String datasetVersion) {
        this._datasetVersion = datasetVersion;
    }//-- void setDatasetVersion(java.lang.String) 

    /**
     * Stores the GrantList reference itself, so later changes to that list show up in this
     * descriptor and in its marshalled output.
     */
    public void setPermissions(GrantList permissions) {
        this._permissions = permissions;
    }//-- void setPermissions(GrantList) 

    public void setProductName(java.lang.String productName) {
        this._productName = productName;
    }//-- void setProductName(java.lang.String) 

    public void setProductVersion(java.lang.String productVersion) {
        this._productVersion = productVersion;
    }//-- void setProductVersion(java.lang.String) 

    public void setResizeSchedule(ResizingSchedule resizeSchedule) {
        this._resizeSchedule = resizeSchedule;
    }//-- void setResizeSchedule(ResizingSchedule) 

    public void setSupportedVersions(SupportedVersions supportedVersions) {
        this._supportedVersions = supportedVersions;
    }//-- void setSupportedVersions(SupportedVersions) 

    /**
     * Reads a server-descriptor document from reader. The cast holds because
     * ServerDescriptor.class is passed to the Unmarshaller as the target type.
     */
    public static com.drabenix.server.dataobjects.ServerDescriptor unmarshalServerDescriptor(java.io.Reader reader) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        return (com.drabenix.server.dataobjects.ServerDescriptor) Unmarshaller.unmarshal(com.drabenix.server.dataobjects.ServerDescriptor.class, reader);
    }//-- com.drabenix.server.dataobjects.ServerDescriptor unmarshalServerDescriptor(java.io.Reader) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
