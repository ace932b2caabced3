package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import org.exolab.castor.xml.Marshaller;

/**
 * The parent a semantic mapping is restricted to, or the document root.
 */
public class Parent implements java.io.Serializable {

    private boolean _isRoot;
    private boolean _has_isRoot;
    private java.lang.String _localName;
    private java.lang.String _namespace;


    public Parent() {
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
        if (obj instanceof Parent) {
            Parent temp = (Parent) obj;
            if (this._isRoot != temp._isRoot) return false;
            if (this._has_isRoot != temp._has_isRoot) return false;
            if (!java.util.Objects.equals(this._localName, temp._localName)) return false;
            if (!java.util.Objects.equals(this._namespace, temp._namespace)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public boolean getIsRoot() {
        return this._isRoot;
    }//-- boolean getIsRoot() 

    public java.lang.String getLocalName() {
        return this._localName;
    }//-- java.lang.String getLocalName() 

    public java.lang.String getNamespace() {
        return this._namespace;
    }//-- java.lang.String getNamespace() 

    public boolean hasIsRoot() {
        return this._has_isRoot;
    }//-- boolean hasIsRoot() 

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

    public void setIsRoot(boolean isRoot) {
        this._isRoot = isRoot;
        this._has_isRoot = true;
    }//-- void setIsRoot(boolean) 

    public void setLocalName(java.lang.String localName) {
        this._localName = localName;
    }//-- void setLocalName(java.lang.String) 

    public void setNamespace(java.lang.String namespace) {
        this._namespace = namespace;
    }//-- void setNamespace(java.lang.String) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
