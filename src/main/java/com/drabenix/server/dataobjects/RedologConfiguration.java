package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import org.exolab.castor.xml.Marshaller;

/**
 * Where the redo log is kept and how large its files and boundaries grow.
 */
public class RedologConfiguration implements java.io.Serializable {

    private java.lang.String _location;
    private java.lang.String _maxFileSize;
    private java.lang.String _maxRedologBoundarySize;


    public RedologConfiguration() {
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
        if (obj instanceof RedologConfiguration) {
            RedologConfiguration temp = (RedologConfiguration) obj;
            if (!java.util.Objects.equals(this._location, temp._location)) return false;
            if (!java.util.Objects.equals(this._maxFileSize, temp._maxFileSize)) return false;
            if (!java.util.Objects.equals(this._maxRedologBoundarySize, temp._maxRedologBoundarySize)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public java.lang.String getLocation() {
        return this._location;
    }//-- java.lang.String getLocation() 

    public java.lang.String getMaxFileSize() {
        return this._maxFileSize;
    }//-- java.lang.String getMaxFileSize() 

    public java.lang.String getMaxRedologBoundarySize() {
        return this._maxRedologBoundarySize;
    }//-- java.lang.String getMaxRedologBoundarySize() 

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

    public void setLocation(java.lang.String location) {
        this._location = location;
    }//-- void setLocation(java.lang.String) 

    public void setMaxFileSize(java.lang.String maxFileSize) {
        this._maxFileSize = maxFileSize;
    }//-- void setMaxFileSize(java.lang.String) 

    public void setMaxRedologBoundarySize(java.lang.String maxRedologBoundarySize) {
        this._maxRedologBoundarySize = maxRedologBoundarySize;
    }//-- void setMaxRedologBoundarySize(java.lang.String) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
