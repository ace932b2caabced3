/*
 * Holds one index pattern as a Castor-bound data object: an optional integer index, a type string,
 * an XPath string and an ordered list of NamespaceType entries. Because an int cannot be null, a
 * separate flag records whether the index was ever set. PatternTypeDescriptor reads that flag to
 * decide whether to write the index attribute. The namespace list grows by one entry for each add
 * call, and that is how the unmarshaller fills it, one namespace element at a time.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import java.util.ArrayList;

import org.exolab.castor.xml.Marshaller;

/**
 * An index pattern: a restricted XPath, its index type and number, and its namespace bindings.
 */
public class PatternType implements java.io.Serializable {

    private int _index;
    /**
     * Only setIndex sets this flag. It tells an unset index apart from an index of 0.
     */
    private boolean _has_index;
    private java.lang.String _type;
    private java.lang.String _xPath;
    /**
     * A raw ArrayList of NamespaceType objects kept in insertion order. It is created in the
     * constructor, so the count and get methods work on a fresh object.
     */
    private ArrayList _nameSpaceElementList;


    public PatternType() {
        super();
        _nameSpaceElementList = new ArrayList();
    }


    /**
     * Appends without checking for null or duplicates. The descriptor's handler calls it once for
     * each namespace element it reads.
     */
    public void addNameSpaceElement(NamespaceType vNameSpaceElement) throws java.lang.IndexOutOfBoundsException {
        _nameSpaceElementList.add(vNameSpaceElement);
    }//-- void addNameSpaceElement(NamespaceType) 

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
        if (obj instanceof PatternType) {
            PatternType temp = (PatternType) obj;
            // The index value and its flag are compared separately. A fresh pattern and one given
            // setIndex(0) both hold 0, but their flags differ, so they are not equal.
            if (this._index != temp._index) return false;
            if (this._has_index != temp._has_index) return false;
            if (!java.util.Objects.equals(this._type, temp._type)) return false;
            if (!java.util.Objects.equals(this._xPath, temp._xPath)) return false;
            // ArrayList equality compares entries in order using their own equals, so the same
            // namespaces in a different order make two patterns unequal.
            if (!java.util.Objects.equals(this._nameSpaceElementList, temp._nameSpaceElementList)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public int getIndex() {
        return this._index;
    }//-- int getIndex() 

    /**
     * Each call returns a new array filled from the list. Replacing a slot in the array does not
     * change the pattern, but the NamespaceType objects themselves are shared.
     */
    public NamespaceType[] getNameSpaceElement() {
        int size = _nameSpaceElementList.size();
        NamespaceType[] mArray = new NamespaceType[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (NamespaceType) _nameSpaceElementList.get(index);
        }
        return mArray;
    }//-- NamespaceType[] getNameSpaceElement() 

    /**
     * Valid positions run from 0 to count minus one. With two entries, position 2 throws
     * IndexOutOfBoundsException.
     */
    public NamespaceType getNameSpaceElement(int index) throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index >= _nameSpaceElementList.size()) {
            throw new IndexOutOfBoundsException();
        }

        return (NamespaceType) _nameSpaceElementList.get(index);
    }//-- NamespaceType getNameSpaceElement(int) 

    public int getNameSpaceElementCount() {
        return _nameSpaceElementList.size();
    }//-- int getNameSpaceElementCount() 

    public java.lang.String getType() {
        return this._type;
    }//-- java.lang.String getType() 

    public java.lang.String getXPath() {
        return this._xPath;
    }//-- java.lang.String getXPath() 

    public boolean hasIndex() {
        return this._has_index;
    }//-- boolean hasIndex() 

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

    /**
     * This also raises the has-index flag, so the descriptor writes the attribute even when the
     * value is 0.
     */
    public void setIndex(int index) {
        this._index = index;
        this._has_index = true;
    }//-- void setIndex(int) 

    public void setType(java.lang.String type) {
        this._type = type;
    }//-- void setType(java.lang.String) 

    public void setXPath(java.lang.String xPath) {
        this._xPath = xPath;
    }//-- void setXPath(java.lang.String) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
