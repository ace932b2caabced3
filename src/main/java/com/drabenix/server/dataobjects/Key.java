package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import org.exolab.castor.xml.Marshaller;

/**
 * An encoded key and the name of its encoding.
 */
public class Key implements java.io.Serializable {

    private java.lang.String _keyFormat;
    private byte[] _content;


    public Key() {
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
        if (obj instanceof Key) {
            Key temp = (Key) obj;
            if (!java.util.Objects.equals(this._keyFormat, temp._keyFormat)) return false;
            if (!java.util.Arrays.equals(this._content, temp._content)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public byte[] getContent() {
        return this._content;
    }//-- byte[] getContent() 

    public java.lang.String getKeyFormat() {
        return this._keyFormat;
    }//-- java.lang.String getKeyFormat() 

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

    public void setContent(byte[] content) {
        this._content = content;
    }//-- void setContent(byte[]) 

    public void setKeyFormat(java.lang.String keyFormat) {
        this._keyFormat = keyFormat;
    }//-- void setKeyFormat(java.lang.String) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
