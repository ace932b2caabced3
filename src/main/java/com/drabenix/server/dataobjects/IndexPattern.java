/*
 * Keeps an ordered list of PatternType entries for Castor to marshal, validate and copy. Entries
 * are appended with addPattern, removed with removePattern and read back as one array through
 * getPattern. There is no indexed access or count method. Equality and removal both rely on
 * PatternType's own equals.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import java.util.ArrayList;

import org.exolab.castor.xml.Marshaller;

/**
 * The value index patterns of a collection.
 */
public class IndexPattern implements java.io.Serializable {

    /**
     * Kept in insertion order and created in the constructor, so it is never null.
     */
    private ArrayList _patternList;


    public IndexPattern() {
        super();
        _patternList = new ArrayList();
    }


    public void addPattern(PatternType vPattern) throws java.lang.IndexOutOfBoundsException {
        _patternList.add(vPattern);
    }//-- void addPattern(PatternType) 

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
        if (obj instanceof IndexPattern) {
            IndexPattern temp = (IndexPattern) obj;
            // List equality is order-sensitive and calls PatternType.equals on each pair of
            // elements.
            if (!java.util.Objects.equals(this._patternList, temp._patternList)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    /**
     * Returns a new array on each call, holding the same PatternType objects as the list; an empty
     * list gives length zero.
     */
    public PatternType[] getPattern() {
        int size = _patternList.size();
        PatternType[] mArray = new PatternType[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (PatternType) _patternList.get(index);
        }
        return mArray;
    }//-- PatternType[] getPattern() 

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
     * Removes only the first entry for which PatternType.equals returns true, so a later equal
     * duplicate stays. Returns false and changes nothing when no entry matches.
     */
    public boolean removePattern(PatternType vPattern) {
        boolean removed = _patternList.remove(vPattern);
        return removed;
    }//-- boolean removePattern(PatternType) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
