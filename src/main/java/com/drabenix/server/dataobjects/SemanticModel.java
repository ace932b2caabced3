/*
 * Holds a collection's semantic model: an optional integer version and an ordered list of
 * SemanticMapping entries. Mappings are added, listed and removed one at a time. The version
 * counts as unset until setVersion is called. Marshalling and validation hand the whole object to
 * Castor, and cloning hands it to DataObjectCopier.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import java.util.ArrayList;

import org.exolab.castor.xml.Marshaller;

/**
 * The semantic mappings of a collection.
 */
public class SemanticModel implements java.io.Serializable {

    private int _version;
    /**
     * An int cannot be absent, so this flag records whether setVersion was ever called. A version
     * of 0 with the flag false means there is no version. No method here clears the flag again.
     */
    private boolean _has_version;
    /**
     * Raw ArrayList whose entries come only through addMapping, so every entry is a
     * SemanticMapping or null. Duplicates are kept.
     */
    private ArrayList _mappingList;


    public SemanticModel() {
        super();
        _mappingList = new ArrayList();
    }


    public void addMapping(SemanticMapping vMapping) throws java.lang.IndexOutOfBoundsException {
        _mappingList.add(vMapping);
    }//-- void addMapping(SemanticMapping) 

    /**
     * Deep copy, made by marshalling this object into an unmarshaller.
     */
    public java.lang.Object clone() {
        // Uses the class loader that loaded SemanticModel itself.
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
        if (obj instanceof SemanticModel) {
            SemanticModel temp = (SemanticModel) obj;
            if (this._version != temp._version) return false;
            if (this._has_version != temp._has_version) return false;
            // ArrayList equality compares entries pairwise in order. Two models holding the same
            // mappings in a different order are therefore not equal.
            if (!java.util.Objects.equals(this._mappingList, temp._mappingList)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public SemanticMapping[] getMapping() {
        int size = _mappingList.size();
        // Copies the entries into a new array, so changing the returned array does not change the
        // model. An empty list gives a zero-length array.
        SemanticMapping[] mArray = new SemanticMapping[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (SemanticMapping) _mappingList.get(index);
        }
        return mArray;
    }//-- SemanticMapping[] getMapping() 

    public int getVersion() {
        return this._version;
    }//-- int getVersion() 

    public boolean hasVersion() {
        return this._has_version;
    }//-- boolean hasVersion() 

    /**
     * Only a ValidationException becomes false; any other exception from validation propagates.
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

    public boolean removeMapping(SemanticMapping vMapping) {
        // Removes only the first entry equal to vMapping, and returns false when there is none.
        boolean removed = _mappingList.remove(vMapping);
        return removed;
    }//-- boolean removeMapping(SemanticMapping) 

    public void setVersion(int version) {
        // Setting the value and the flag together is what lets the descriptor tell a real 0 from a
        // missing version.
        this._version = version;
        this._has_version = true;
    }//-- void setVersion(int) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
