package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import java.util.ArrayList;

import org.exolab.castor.xml.Marshaller;

/**
 * The namespace prefixes used in a collection, by index.
 */
public class PrefixTable implements java.io.Serializable {

    private ArrayList _prefixList;


    public PrefixTable() {
        super();
        _prefixList = new ArrayList();
    }


    public void addPrefix(Prefix vPrefix) throws java.lang.IndexOutOfBoundsException {
        _prefixList.add(vPrefix);
    }//-- void addPrefix(Prefix) 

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
        if (obj instanceof PrefixTable) {
            PrefixTable temp = (PrefixTable) obj;
            if (!java.util.Objects.equals(this._prefixList, temp._prefixList)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public Prefix[] getPrefix() {
        int size = _prefixList.size();
        Prefix[] mArray = new Prefix[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (Prefix) _prefixList.get(index);
        }
        return mArray;
    }//-- Prefix[] getPrefix() 

    public Prefix getPrefix(int index) throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index >= _prefixList.size()) {
            throw new IndexOutOfBoundsException();
        }

        return (Prefix) _prefixList.get(index);
    }//-- Prefix getPrefix(int) 

    public int getPrefixCount() {
        return _prefixList.size();
    }//-- int getPrefixCount() 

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
