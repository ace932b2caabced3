/*
 * Holds a collection's native storage settings as a plain bean that the Castor descriptor fills
 * while unmarshalling and reads back while marshalling. The five single settings each have a
 * getter and a setter. Unmatched elements build up in a list through addAnyObject and come back as
 * an array from getAnyObject. Equality starts from the superclass comparison and then compares all
 * six fields, the list included.
 */
package com.drabenix.server.castor;

import com.drabenix.server.dataobjects.CollectionStorageData;

import java.util.ArrayList;

/**
 * Storage settings of a collection common to the native engines: data model version, full-text
 * index, in-memory caching, node allocation and size estimation. Any other element is kept so the
 * data source can refuse it.
 */
public class NativeStorageData extends CollectionStorageData {

    /**
     * Mapped to the "version" attribute; it stays null until setVersion is called.
     */
    private java.lang.String _version;
    private com.drabenix.server.dataobjects.tlx.FullText _fullText;
    private com.drabenix.server.dataobjects.tlx.MemoryResident _memoryResident;
    private com.drabenix.server.dataobjects.tlx.OnNodeAllocation _onNodeAllocation;
    private com.drabenix.server.dataobjects.tlx.CollectionSizeEstimation _collectionSizeEstimation;
    /**
     * Elements that no named field matched, in the order they were added; it has no setter, so it
     * is never replaced.
     */
    private ArrayList _anyObjectList;


    public NativeStorageData() {
        super();
        // Created here so that addAnyObject, getAnyObject and equals never meet a null list; two
        // instances with no extra elements compare equal on this field.
        _anyObjectList = new ArrayList();
    }


    public void addAnyObject(java.lang.Object vAnyObject) throws java.lang.IndexOutOfBoundsException {
        // Appends at the end, keeping duplicates and nulls, so the list keeps the document order.
        _anyObjectList.add(vAnyObject);
    }//-- void addAnyObject(java.lang.Object) 

    public boolean equals(java.lang.Object obj) {
        if (this == obj) return true;
        if (obj instanceof NativeStorageData) {
            // The inherited fields are compared first, so a difference there ends the check before
            // any field of this class is looked at.
            if (!super.equals(obj)) return false;
            NativeStorageData temp = (NativeStorageData) obj;
            if (!java.util.Objects.equals(this._version, temp._version)) return false;
            if (!java.util.Objects.equals(this._fullText, temp._fullText)) return false;
            if (!java.util.Objects.equals(this._memoryResident, temp._memoryResident)) return false;
            if (!java.util.Objects.equals(this._onNodeAllocation, temp._onNodeAllocation)) return false;
            if (!java.util.Objects.equals(this._collectionSizeEstimation, temp._collectionSizeEstimation)) return false;
            // List equality needs the same size and equal elements in the same order, so [a, b]
            // and [b, a] differ.
            if (!java.util.Objects.equals(this._anyObjectList, temp._anyObjectList)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public java.lang.Object[] getAnyObject() {
        int size = _anyObjectList.size();
        // A new array is made on each call: writing into it leaves the list alone, though the
        // elements themselves are shared; an empty list gives a zero-length array, not null.
        java.lang.Object[] mArray = new java.lang.Object[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (java.lang.Object) _anyObjectList.get(index);
        }
        return mArray;
    }//-- java.lang.Object[] getAnyObject() 

    public com.drabenix.server.dataobjects.tlx.CollectionSizeEstimation getCollectionSizeEstimation() {
        return this._collectionSizeEstimation;
    }//-- com.drabenix.server.dataobjects.tlx.CollectionSizeEstimation getCollectionSizeEstimation() 

    public com.drabenix.server.dataobjects.tlx.FullText getFullText() {
        return this._fullText;
    }//-- com.drabenix.server.dataobjects.tlx.FullText getFullText() 

    public com.drabenix.server.dataobjects.tlx.MemoryResident getMemoryResident() {
        return this._memoryResident;
    }//-- com.drabenix.server.dataobjects.tlx.MemoryResident getMemoryResident() 

    public com.drabenix.server.dataobjects.tlx.OnNodeAllocation getOnNodeAllocation() {
        return this._onNodeAllocation;
    }//-- com.drabenix.server.dataobjects.tlx.OnNodeAllocation getOnNodeAllocation() 

    public java.lang.String getVersion() {
        return this._version;
    }//-- java.lang.String getVersion() 

    public void setCollectionSizeEstimation(com.drabenix.server.dataobjects.tlx.CollectionSizeEstimation collectionSizeEstimation) {
        this._collectionSizeEstimation = collectionSizeEstimation;
    }//-- void setCollectionSizeEstimation(com.drabenix.server.dataobjects.tlx.CollectionSizeEstimation) 

    public void setFullText(com.drabenix.server.dataobjects.tlx.FullText fullText) {
        this._fullText = fullText;
    }//-- void setFullText(com.drabenix.server.dataobjects.tlx.FullText) 

    public void setMemoryResident(com.drabenix.server.dataobjects.tlx.MemoryResident memoryResident) {
        this._memoryResident = memoryResident;
    }//-- void setMemoryResident(com.drabenix.server.dataobjects.tlx.MemoryResident) 

    public void setOnNodeAllocation(com.drabenix.server.dataobjects.tlx.OnNodeAllocation onNodeAllocation) {
        this._onNodeAllocation = onNodeAllocation;
    }//-- void setOnNodeAllocation(com.drabenix.server.dataobjects.tlx.OnNodeAllocation) 

    public void setVersion(java.lang.String version) {
        this._version = version;
    }//-- void setVersion(java.lang.String) 

}
