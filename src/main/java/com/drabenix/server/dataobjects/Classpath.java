package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import java.util.ArrayList;

import org.exolab.castor.util.IteratorEnumeration;
import org.exolab.castor.xml.Marshaller;

/**
 * Class path entries, as URIs that may start with a ${path-alias} placeholder.
 */
public class Classpath implements java.io.Serializable {

    private ArrayList _uriList;


    public Classpath() {
        super();
        _uriList = new ArrayList();
    }


    public void addUri(java.lang.String vUri) throws java.lang.IndexOutOfBoundsException {
        _uriList.add(vUri);
    }//-- void addUri(java.lang.String) 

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

    public java.util.Enumeration enumerateUri() {
        return new IteratorEnumeration(_uriList.iterator());
    }//-- java.util.Enumeration enumerateUri() 

    public boolean equals(java.lang.Object obj) {
        if (this == obj) return true;
        if (obj instanceof Classpath) {
            Classpath temp = (Classpath) obj;
            if (!java.util.Objects.equals(this._uriList, temp._uriList)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public java.lang.String[] getUri() {
        int size = _uriList.size();
        java.lang.String[] mArray = new java.lang.String[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (java.lang.String) _uriList.get(index);
        }
        return mArray;
    }//-- java.lang.String[] getUri() 

    public int getUriCount() {
        return _uriList.size();
    }//-- int getUriCount() 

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

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
