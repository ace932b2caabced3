/*
 * Holds an id and an ordered list of Configurable children, bound to XML by Castor. Children are
 * appended with addConfigurable and read back by index, as an array copy, or as an Enumeration.
 * RootDescriptor maps id to a required attribute and the list to repeated "configurable" elements.
 * Castor's unmarshaller fills the list by calling addConfigurable once per element. validate and
 * marshal apply those mapping rules.
 */
package com.drabenix.util.config.dataobject;

import java.util.ArrayList;

import org.exolab.castor.util.IteratorEnumeration;
import org.exolab.castor.xml.Marshaller;

/**
 * A configuration root (such as ServerConfiguration) holding its configurables.
 */
public class Root implements java.io.Serializable {

    private java.lang.String _id;
    /**
     * Raw list that holds only Configurable objects, kept in insertion order; duplicates and nulls
     * are not rejected.
     */
    private ArrayList _configurableList;


    public Root() {
        super();
        // Created up front, so an empty Root gives a count of 0 and an empty array instead of
        // failing on null.
        _configurableList = new ArrayList();
    }


    /**
     * Always appends at the end; despite the declared exception there is no index and so no bounds
     * check.
     */
    public void addConfigurable(Configurable vConfigurable) throws java.lang.IndexOutOfBoundsException {
        _configurableList.add(vConfigurable);
    }//-- void addConfigurable(Configurable) 

    /**
     * Wraps a live iterator of the list; adding a configurable while enumerating makes the
     * ArrayList iterator throw ConcurrentModificationException.
     */
    public java.util.Enumeration enumerateConfigurable() {
        return new IteratorEnumeration(_configurableList.iterator());
    }//-- java.util.Enumeration enumerateConfigurable() 

    public boolean equals(java.lang.Object obj) {
        if (this == obj) return true;
        if (obj instanceof Root) {
            Root temp = (Root) obj;
            if (!java.util.Objects.equals(this._id, temp._id)) return false;
            // The lists are compared element by element in order, so the same children in a
            // different order make the roots unequal.
            if (!java.util.Objects.equals(this._configurableList, temp._configurableList)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    /**
     * Returns a new array each call. With three children it has length 3. Replacing its slots does
     * not change this Root, but the Configurable objects themselves are shared.
     */
    public Configurable[] getConfigurable() {
        int size = _configurableList.size();
        Configurable[] mArray = new Configurable[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (Configurable) _configurableList.get(index);
        }
        return mArray;
    }//-- Configurable[] getConfigurable() 

    public Configurable getConfigurable(int index) throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index >= _configurableList.size()) {
            // The check gives the same exception for an index past the end; with three children,
            // index 3 or -1 throws here.
            throw new IndexOutOfBoundsException();
        }

        return (Configurable) _configurableList.get(index);
    }//-- Configurable getConfigurable(int) 

    public int getConfigurableCount() {
        return _configurableList.size();
    }//-- int getConfigurableCount() 

    public java.lang.String getId() {
        return this._id;
    }//-- java.lang.String getId() 

    /**
     * A ValidationException from validate becomes false; for example, a Root whose id was never
     * set fails.
     */
    public boolean isValid() {
        try {
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }//-- boolean isValid() 

    /**
     * Castor validates before writing, so a missing id surfaces as ValidationException.
     */
    public void marshal(java.io.Writer out) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, out);
    }//-- void marshal(java.io.Writer) 

    public void marshal(org.xml.sax.ContentHandler handler) throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, handler);
    }//-- void marshal(org.xml.sax.ContentHandler) 

    public void setId(java.lang.String id) {
        this._id = id;
    }//-- void setId(java.lang.String) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
