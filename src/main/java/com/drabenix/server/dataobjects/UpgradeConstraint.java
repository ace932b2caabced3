package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import org.exolab.castor.xml.Marshaller;

/**
 * An upgrade step: the class that upgrades a dataset to the given version.
 */
public class UpgradeConstraint implements java.io.Serializable {

    private java.lang.String _version;
    private java.lang.String _clazz;


    public UpgradeConstraint() {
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
        if (obj instanceof UpgradeConstraint) {
            UpgradeConstraint temp = (UpgradeConstraint) obj;
            if (!java.util.Objects.equals(this._version, temp._version)) return false;
            if (!java.util.Objects.equals(this._clazz, temp._clazz)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public java.lang.String getClazz() {
        return this._clazz;
    }//-- java.lang.String getClazz() 

    public java.lang.String getVersion() {
        return this._version;
    }//-- java.lang.String getVersion() 

    public boolean isValid() {
        try {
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

    public void setClazz(java.lang.String clazz) {
        this._clazz = clazz;
    }//-- void setClazz(java.lang.String) 

    public void setVersion(java.lang.String version) {
        this._version = version;
    }//-- void setVersion(java.lang.String) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
