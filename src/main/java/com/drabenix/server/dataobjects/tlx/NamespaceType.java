package com.drabenix.server.dataobjects.tlx;

import com.drabenix.server.castor.DataObjectCopier;

import org.exolab.castor.xml.Marshaller;

/**
 * A prefix bound to a namespace URI.
 */
public class NamespaceType implements java.io.Serializable {

    private java.lang.String _prefix;
    private java.lang.String _uri;


    public NamespaceType() {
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
        if (obj instanceof NamespaceType) {
            NamespaceType temp = (NamespaceType) obj;
            if (!java.util.Objects.equals(this._prefix, temp._prefix)) return false;
            if (!java.util.Objects.equals(this._uri, temp._uri)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public int hashCode() {
        return java.util.Objects.hash(this._prefix, this._uri);
    }//-- int hashCode() 

    public java.lang.String getPrefix() {
        return this._prefix;
    }//-- java.lang.String getPrefix() 

    public java.lang.String getUri() {
        return this._uri;
    }//-- java.lang.String getUri() 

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

    public void setPrefix(java.lang.String prefix) {
        this._prefix = prefix;
    }//-- void setPrefix(java.lang.String) 

    public void setUri(java.lang.String uri) {
        this._uri = uri;
    }//-- void setUri(java.lang.String) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
