/*
 * Keeps an ordered, editable list of Namespace entries and maps it to XML through Castor, using
 * NamespaceTableDataDescriptor. During unmarshalling that descriptor calls addNamespace once per
 * namespace child, so list order matches document order. During marshalling it reads the whole
 * list through getNamespace(). Equality, validation and copying all work on that list.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import java.util.ArrayList;

import org.exolab.castor.util.IteratorEnumeration;
import org.exolab.castor.xml.Marshaller;

/**
 * The namespaces used in a collection.
 */
public class NamespaceTableData implements java.io.Serializable {

    /**
     * Created once in the constructor and never reassigned, so it is never null. Elements are cast
     * to Namespace on read.
     */
    private ArrayList _namespaceList;


    public NamespaceTableData() {
        super();
        _namespaceList = new ArrayList();
    }


    public void addNamespace(Namespace vNamespace) throws java.lang.IndexOutOfBoundsException {
        _namespaceList.add(vNamespace);
    }//-- void addNamespace(Namespace) 

    public void addNamespace(int index, Namespace vNamespace) throws java.lang.IndexOutOfBoundsException {
        // An ArrayList insert accepts any index from 0 to size. An index equal to size appends,
        // and anything else throws IndexOutOfBoundsException. With two entries, index 1 puts the
        // new one between them.
        _namespaceList.add(index, vNamespace);
    }//-- void addNamespace(int, Namespace) 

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

    public java.util.Enumeration enumerateNamespace() {
        // Walks the live list, so adding or removing entries while the enumeration is in use can
        // make the iterator fail with ConcurrentModificationException.
        return new IteratorEnumeration(_namespaceList.iterator());
    }//-- java.util.Enumeration enumerateNamespace() 

    public boolean equals(java.lang.Object obj) {
        if (this == obj) return true;
        if (obj instanceof NamespaceTableData) {
            NamespaceTableData temp = (NamespaceTableData) obj;
            // Order-sensitive comparison that applies Namespace.equals to each element.
            if (!java.util.Objects.equals(this._namespaceList, temp._namespaceList)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public Namespace[] getNamespace() {
        // Builds a new array on each call holding the same Namespace references. An empty table
        // gives a zero-length array.
        int size = _namespaceList.size();
        Namespace[] mArray = new Namespace[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (Namespace) _namespaceList.get(index);
        }
        return mArray;
    }//-- Namespace[] getNamespace() 

    public Namespace getNamespace(int index) throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index >= _namespaceList.size()) {
            throw new IndexOutOfBoundsException();
        }

        return (Namespace) _namespaceList.get(index);
    }//-- Namespace getNamespace(int) 

    public int getNamespaceCount() {
        return _namespaceList.size();
    }//-- int getNamespaceCount() 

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

    public boolean removeNamespace(Namespace vNamespace) {
        // Removes only the first entry that is equal by prefix and content under Namespace.equals.
        // Returns false and changes nothing when no entry matches.
        boolean removed = _namespaceList.remove(vNamespace);
        return removed;
    }//-- boolean removeNamespace(Namespace) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
