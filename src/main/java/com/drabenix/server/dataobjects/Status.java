package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import org.exolab.castor.xml.Marshaller;

/**
 * Code and message of a tape result; code 0 is success.
 */
public class Status implements java.io.Serializable {

    private int _code;
    private boolean _has_code;
    private java.lang.String _message;


    public Status() {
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
        if (obj instanceof Status) {
            Status temp = (Status) obj;
            if (this._code != temp._code) return false;
            if (this._has_code != temp._has_code) return false;
            if (!java.util.Objects.equals(this._message, temp._message)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public int getCode() {
        return this._code;
    }//-- int getCode() 

    public java.lang.String getMessage() {
        return this._message;
    }//-- java.lang.String getMessage() 

    public boolean hasCode() {
        return this._has_code;
    }//-- boolean hasCode() 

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

    public void setCode(int code) {
        this._code = code;
        this._has_code = true;
    }//-- void setCode(int) 

    public void setMessage(java.lang.String message) {
        this._message = message;
    }//-- void setMessage(java.lang.String) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
