/*
 * Holds one configurable's id and its instances in document order, so that Castor can fill it
 * while parsing and write it back out as XML. ConfigurationManager.publish reads it through
 * getInstanceCount and getInstance(int) to bind the "Root.Configurable" name and one name per
 * instance below it. The order of the list sets the order of the List bound under the
 * configurable's name.
 */
package com.drabenix.util.config.dataobject;

import java.util.ArrayList;

import org.exolab.castor.util.IteratorEnumeration;
import org.exolab.castor.xml.Marshaller;

/**
 * A configurable component (such as Globals) holding its configured instances.
 */
public class Configurable implements java.io.Serializable {

    private java.lang.String _id;
    /**
     * Untyped list that holds only what addInstance puts in it; every getter casts its elements
     * back to Instance.
     */
    private ArrayList _instanceList;


    public Configurable() {
        super();
        _instanceList = new ArrayList();
    }


    public void addInstance(Instance vInstance) throws java.lang.IndexOutOfBoundsException {
        // Appends at the end, so instances stay in the order Castor hands them over while parsing.
        _instanceList.add(vInstance);
    }//-- void addInstance(Instance) 

    public java.util.Enumeration enumerateInstance() {
        // Wraps the iterator of the live list, so adding an instance in the middle of an
        // enumeration makes the next step throw ConcurrentModificationException.
        return new IteratorEnumeration(_instanceList.iterator());
    }//-- java.util.Enumeration enumerateInstance() 

    /**
     * Two objects are equal when their ids match, with two null ids counting as a match, and their
     * lists hold equal Instances in the same order. The same instances in another order make the
     * objects unequal.
     */
    public boolean equals(java.lang.Object obj) {
        if (this == obj) return true;
        if (obj instanceof Configurable) {
            Configurable temp = (Configurable) obj;
            if (!java.util.Objects.equals(this._id, temp._id)) return false;
            if (!java.util.Objects.equals(this._instanceList, temp._instanceList)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public java.lang.String getId() {
        return this._id;
    }//-- java.lang.String getId() 

    public Instance[] getInstance() {
        // Builds a new array on every call, so changing the array does not change the list,
        // although both share the same Instance objects.
        int size = _instanceList.size();
        Instance[] mArray = new Instance[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (Instance) _instanceList.get(index);
        }
        return mArray;
    }//-- Instance[] getInstance() 

    /**
     * For a list of 3, indexes 0 to 2 pass; -1 or 3 throws an IndexOutOfBoundsException with no
     * message.
     */
    public Instance getInstance(int index) throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index >= _instanceList.size()) {
            throw new IndexOutOfBoundsException();
        }

        return (Instance) _instanceList.get(index);
    }//-- Instance getInstance(int) 

    public int getInstanceCount() {
        return _instanceList.size();
    }//-- int getInstanceCount() 

    public boolean isValid() {
        try {
            // Only a ValidationException turns into false; any other exception still reaches the
            // caller.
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

    public void setId(java.lang.String id) {
        this._id = id;
    }//-- void setId(java.lang.String) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
