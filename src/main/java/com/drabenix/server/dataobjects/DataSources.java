/*
 * Keeps an ordered, growable list of DataSourceDocument entries and exposes it in the shapes
 * Castor needs for a repeated element. These are an array getter, an indexed getter, an add method
 * called once per parsed element and a bulk setter. Copying, equality, marshalling and validation
 * all work from that one list, so the order of entries is part of the object's value.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import java.util.ArrayList;

import org.exolab.castor.xml.Marshaller;

/**
 * The data sources of an adapter, one descriptor element each.
 */
public class DataSources implements java.io.Serializable {

    /**
     * Created in the constructor and only cleared afterwards, never replaced, so it is not null;
     * entries may be null if a null is added.
     */
    private ArrayList _descriptorList;


    public DataSources() {
        super();
        _descriptorList = new ArrayList();
    }


    /**
     * Appends at the end with no duplicate check, so adding the same document twice stores it
     * twice. The descriptor's handler calls this once per descriptor element while unmarshalling.
     */
    public void addDescriptor(DataSourceDocument vDescriptor) throws java.lang.IndexOutOfBoundsException {
        _descriptorList.add(vDescriptor);
    }//-- void addDescriptor(DataSourceDocument) 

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
        if (obj instanceof DataSources) {
            DataSources temp = (DataSources) obj;
            // ArrayList equality is element by element and order-sensitive: lists [a, b] and [b,
            // a] differ, and two empty lists are equal.
            if (!java.util.Objects.equals(this._descriptorList, temp._descriptorList)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public DataSourceDocument[] getDescriptor() {
        // A new array is built on each call, so writing into it leaves this object unchanged,
        // though the documents themselves are shared. With no entries it returns an empty array,
        // not null.
        int size = _descriptorList.size();
        DataSourceDocument[] mArray = new DataSourceDocument[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (DataSourceDocument) _descriptorList.get(index);
        }
        return mArray;
    }//-- DataSourceDocument[] getDescriptor() 

    public DataSourceDocument getDescriptor(int index) throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index >= _descriptorList.size()) {
            throw new IndexOutOfBoundsException();
        }

        return (DataSourceDocument) _descriptorList.get(index);
    }//-- DataSourceDocument getDescriptor(int) 

    public int getDescriptorCount() {
        return _descriptorList.size();
    }//-- int getDescriptorCount() 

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

    public boolean removeDescriptor(DataSourceDocument vDescriptor) {
        // Removes only the first entry equal to the argument under DataSourceDocument.equals,
        // which compares names. A different object with an equal name can be removed this way.
        // Returns false when nothing matches.
        boolean removed = _descriptorList.remove(vDescriptor);
        return removed;
    }//-- boolean removeDescriptor(DataSourceDocument) 

    public void setDescriptor(DataSourceDocument[] vArray) {
        //-- copy array
        _descriptorList.clear();
        for (int i = 0; i < vArray.length; i++) {
            _descriptorList.add(vArray[i]);
        }
    }//-- void setDescriptor(DataSourceDocument[]) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
