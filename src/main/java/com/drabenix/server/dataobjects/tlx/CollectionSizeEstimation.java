/*
 * Holds an estimated document total for a collection together with a list of sample strings, and
 * hands itself to Castor for XML output and validation. The total is optional:
 * setEstimatedTotalDocuments stores it and raises a has-flag, which the descriptor reads to decide
 * whether the attribute is written at all. Samples live in an ArrayList that only grows through
 * addSample and is read back as a fresh array. Castor describes the object through
 * CollectionSizeEstimationDescriptor in the same package.
 */
package com.drabenix.server.dataobjects.tlx;

import com.drabenix.server.castor.DataObjectCopier;

import java.util.ArrayList;

import org.exolab.castor.xml.Marshaller;

/**
 * Estimated size of a collection, with sample document URIs.
 */
public class CollectionSizeEstimation implements java.io.Serializable {

    /**
     * Meaningful only when the flag below is true; a new object holds 0 with the flag false.
     */
    private int _estimatedTotalDocuments;
    private boolean _has_estimatedTotalDocuments;
    private ArrayList _sampleList;


    public CollectionSizeEstimation() {
        super();
        // Created here so getSample and getSampleCount work on an empty list and give an empty
        // array or 0 instead of failing.
        _sampleList = new ArrayList();
    }


    public void addSample(java.lang.String vSample) throws java.lang.IndexOutOfBoundsException {
        // Appends in call order, keeping duplicates and null; the unmarshaller calls this once per
        // sample element read.
        _sampleList.add(vSample);
    }//-- void addSample(java.lang.String) 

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
        if (obj instanceof CollectionSizeEstimation) {
            CollectionSizeEstimation temp = (CollectionSizeEstimation) obj;
            if (this._estimatedTotalDocuments != temp._estimatedTotalDocuments) return false;
            // The flags are compared too, so an object whose total was set to 0 differs from one
            // where it was never set, though both fields hold 0.
            if (this._has_estimatedTotalDocuments != temp._has_estimatedTotalDocuments) return false;
            if (!java.util.Objects.equals(this._sampleList, temp._sampleList)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public int getEstimatedTotalDocuments() {
        return this._estimatedTotalDocuments;
    }//-- int getEstimatedTotalDocuments() 

    public java.lang.String[] getSample() {
        // Builds a new array on each call, so changing the result leaves the list as it was.
        int size = _sampleList.size();
        java.lang.String[] mArray = new java.lang.String[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (java.lang.String) _sampleList.get(index);
        }
        return mArray;
    }//-- java.lang.String[] getSample() 

    public int getSampleCount() {
        return _sampleList.size();
    }//-- int getSampleCount() 

    public boolean hasEstimatedTotalDocuments() {
        return this._has_estimatedTotalDocuments;
    }//-- boolean hasEstimatedTotalDocuments() 

    public boolean isValid() {
        try {
            // Only a ValidationException becomes false; any other exception thrown by validate
            // propagates to the caller.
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

    public void setEstimatedTotalDocuments(int estimatedTotalDocuments) {
        this._estimatedTotalDocuments = estimatedTotalDocuments;
        this._has_estimatedTotalDocuments = true;
    }//-- void setEstimatedTotalDocuments(int) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
