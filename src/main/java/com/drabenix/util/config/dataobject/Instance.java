/*
 * Holds one configured instance, its id and its properties in document order, as Castor fills it
 * from an "instance" element. ConfigurationManager.publish binds the instance under
 * "Root.Configurable.Id" and copies each property into a ConfigurationProperties in list order. It
 * also binds each property's value under the instance name plus the property name.
 */
package com.drabenix.util.config.dataobject;

import java.util.ArrayList;

import org.exolab.castor.util.IteratorEnumeration;
import org.exolab.castor.xml.Marshaller;

/**
 * One configured instance of a configurable: an id and its properties.
 */
public class Instance implements java.io.Serializable {

    private java.lang.String _id;
    /**
     * Filled only through addProperty; the getters cast its elements back to Property.
     */
    private ArrayList _propertyList;


    public Instance() {
        super();
        _propertyList = new ArrayList();
    }


    public void addProperty(Property vProperty) throws java.lang.IndexOutOfBoundsException {
        // Appends at the end, which keeps document order. Order decides duplicates downstream:
        // with properties "level"="1" then "level"="2", publish binds "1" and then rebinds "2",
        // and the ConfigurationProperties is left with "2".
        _propertyList.add(vProperty);
    }//-- void addProperty(Property) 

    public java.util.Enumeration enumerateProperty() {
        // Enumerates the live list; adding a property during the enumeration makes the next step
        // throw ConcurrentModificationException.
        return new IteratorEnumeration(_propertyList.iterator());
    }//-- java.util.Enumeration enumerateProperty() 

    /**
     * Two instances are equal when their ids match, with null matching null, and their property
     * lists are equal element by element in the same order.
     */
    public boolean equals(java.lang.Object obj) {
        if (this == obj) return true;
        if (obj instanceof Instance) {
            Instance temp = (Instance) obj;
            if (!java.util.Objects.equals(this._id, temp._id)) return false;
            if (!java.util.Objects.equals(this._propertyList, temp._propertyList)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public java.lang.String getId() {
        return this._id;
    }//-- java.lang.String getId() 

    public Property[] getProperty() {
        // Returns a fresh array each time; the Property objects inside are shared with the list.
        int size = _propertyList.size();
        Property[] mArray = new Property[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (Property) _propertyList.get(index);
        }
        return mArray;
    }//-- Property[] getProperty() 

    /**
     * With 2 properties, indexes 0 and 1 pass, and 2 or -1 throws an IndexOutOfBoundsException
     * with no message.
     */
    public Property getProperty(int index) throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index >= _propertyList.size()) {
            throw new IndexOutOfBoundsException();
        }

        return (Property) _propertyList.get(index);
    }//-- Property getProperty(int) 

    public int getPropertyCount() {
        return _propertyList.size();
    }//-- int getPropertyCount() 

    /**
     * Only a ValidationException turns into false; other exceptions reach the caller.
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

    public void setId(java.lang.String id) {
        this._id = id;
    }//-- void setId(java.lang.String) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
