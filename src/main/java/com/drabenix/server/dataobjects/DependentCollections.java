/*
 * Keeps an ordered list of CollectionDocument entries and exposes it as arrays, so Castor can
 * marshal, unmarshal, validate and copy the whole object. Entries are added one at a time through
 * addCollection, or all at once through setCollection, which replaces the list. Marshal and
 * validate pass the object to Castor, whose descriptor reads the list through getCollection and
 * appends each unmarshalled entry through addCollection. Equality compares the lists element by
 * element, in order.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import java.util.ArrayList;

import org.exolab.castor.xml.Marshaller;

/**
 * The collections stored in a data source.
 */
public class DependentCollections implements java.io.Serializable {

    /**
     * Holds CollectionDocument entries in insertion order; created in the constructor and never
     * reassigned, so it is not null.
     */
    private ArrayList _collectionList;


    public DependentCollections() {
        super();
        _collectionList = new ArrayList();
    }


    /**
     * Appends even duplicates; the descriptor calls this once per "collection" element, so XML
     * order becomes list order.
     */
    public void addCollection(CollectionDocument vCollection) throws java.lang.IndexOutOfBoundsException {
        _collectionList.add(vCollection);
    }//-- void addCollection(CollectionDocument) 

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
        if (obj instanceof DependentCollections) {
            DependentCollections temp = (DependentCollections) obj;
            // Objects.equals on two ArrayLists compares size and then each element with equals, in
            // order, so [a, b] and [b, a] are unequal.
            if (!java.util.Objects.equals(this._collectionList, temp._collectionList)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    /**
     * Builds a new array each call, so changing it leaves the list untouched; an empty list gives
     * a zero-length array, not null.
     */
    public CollectionDocument[] getCollection() {
        int size = _collectionList.size();
        CollectionDocument[] mArray = new CollectionDocument[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (CollectionDocument) _collectionList.get(index);
        }
        return mArray;
    }//-- CollectionDocument[] getCollection() 

    /**
     * Only ValidationException is turned into false; any other exception from validate still
     * propagates.
     */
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
     * Removes only the first equal entry, so [a, a] becomes [a]; returns false when no entry is
     * equal.
     */
    public boolean removeCollection(CollectionDocument vCollection) {
        boolean removed = _collectionList.remove(vCollection);
        return removed;
    }//-- boolean removeCollection(CollectionDocument) 

    /**
     * The list is cleared before vArray is read, so a null array throws NullPointerException after
     * the old entries are gone; elements are copied in, and the array itself is not kept.
     */
    public void setCollection(CollectionDocument[] vArray) {
        //-- copy array
        _collectionList.clear();
        for (int i = 0; i < vArray.length; i++) {
            _collectionList.add(vArray[i]);
        }
    }//-- void setCollection(CollectionDocument[]) 

    /**
     * A new Castor Validator checks this object against its class descriptor, including the
     * validator on the collection field.
     */
    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
