package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import org.exolab.castor.xml.Marshaller;

/**
 * A prefix and its index in the prefix table.
 */
public class Prefix implements java.io.Serializable {

    private int _prefixIndex;
    private boolean _has_prefixIndex;
    private java.lang.String _content;


    public Prefix() {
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
        if (obj instanceof Prefix) {
            Prefix temp = (Prefix) obj;
            if (this._prefixIndex != temp._prefixIndex) return false;
            if (this._has_prefixIndex != temp._has_prefixIndex) return false;
            if (!java.util.Objects.equals(this._content, temp._content)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public java.lang.String getContent() {
        return this._content;
    }//-- java.lang.String getContent() 

    public int getPrefixIndex() {
        return this._prefixIndex;
    }//-- int getPrefixIndex() 

    public boolean hasPrefixIndex() {
        return this._has_prefixIndex;
    }//-- boolean hasPrefixIndex() 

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

    public void setContent(java.lang.String content) {
        this._content = content;
    }//-- void setContent(java.lang.String) 

    public void setPrefixIndex(int prefixIndex) {
        this._prefixIndex = prefixIndex;
        this._has_prefixIndex = true;
    }//-- void setPrefixIndex(int) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
