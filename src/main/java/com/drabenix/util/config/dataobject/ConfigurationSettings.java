/*
 * Holds the whole parsed configuration, an id and its roots in document order, and builds it from
 * XML through unmarshal. ConfigurationManager.read passes a reader to unmarshal, and the result is
 * bound as the master list. ConfigurationManager.publish then walks getRootCount and getRoot(int)
 * down into each Root's configurables. An object with no roots publishes no names, and
 * ConfigurationManager.shutdown relies on that to unbind every derived name.
 */
package com.drabenix.util.config.dataobject;

import java.util.ArrayList;

import org.exolab.castor.util.IteratorEnumeration;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * The server configuration master list, as read from the configuration file and bound in the
 * naming context: an id and the configuration roots.
 */
public class ConfigurationSettings implements java.io.Serializable {

    private java.lang.String _id;
    private ArrayList _rootList;


    public ConfigurationSettings() {
        super();
        // A new object starts with an empty list and a null id. Its getRootCount is 0, so publish
        // loops zero times instead of failing.
        _rootList = new ArrayList();
    }


    public void addRoot(Root vRoot) throws java.lang.IndexOutOfBoundsException {
        // Appends at the end, so roots keep the order Castor parses them in.
        _rootList.add(vRoot);
    }//-- void addRoot(Root) 

    public java.util.Enumeration enumerateRoot() {
        // Enumerates the live list, so adding a root during the enumeration makes the next step
        // throw ConcurrentModificationException.
        return new IteratorEnumeration(_rootList.iterator());
    }//-- java.util.Enumeration enumerateRoot() 

    /**
     * Two objects are equal when their ids match, with null matching null, and their root lists
     * are equal element by element in the same order.
     */
    public boolean equals(java.lang.Object obj) {
        if (this == obj) return true;
        if (obj instanceof ConfigurationSettings) {
            ConfigurationSettings temp = (ConfigurationSettings) obj;
            if (!java.util.Objects.equals(this._id, temp._id)) return false;
            if (!java.util.Objects.equals(this._rootList, temp._rootList)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public java.lang.String getId() {
        return this._id;
    }//-- java.lang.String getId() 

    public Root[] getRoot() {
        // Returns a new array on each call; replacing entries in it leaves the list unchanged.
        int size = _rootList.size();
        Root[] mArray = new Root[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (Root) _rootList.get(index);
        }
        return mArray;
    }//-- Root[] getRoot() 

    /**
     * With 2 roots, publish asks only for indexes 0 and 1; getRoot(2) or getRoot(-1) would throw.
     */
    public Root getRoot(int index) throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index >= _rootList.size()) {
            throw new IndexOutOfBoundsException();
        }

        return (Root) _rootList.get(index);
    }//-- Root getRoot(int) 

    public int getRootCount() {
        return _rootList.size();
    }//-- int getRootCount() 

    /**
     * Turns a ValidationException into false; other exceptions are not caught.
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

    /**
     * Castor reads the whole document from the reader and builds each element through the
     * descriptors. Unreadable XML ends in a MarshalException, and a broken rule, such as a missing
     * id attribute, ends in a ValidationException. ConfigurationManager.read wraps either one in
     * an IOException and closes the reader itself in a finally block.
     */
    public static com.drabenix.util.config.dataobject.ConfigurationSettings unmarshal(java.io.Reader reader) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        return (com.drabenix.util.config.dataobject.ConfigurationSettings) Unmarshaller.unmarshal(com.drabenix.util.config.dataobject.ConfigurationSettings.class, reader);
    }//-- com.drabenix.util.config.dataobject.ConfigurationSettings unmarshal(java.io.Reader) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
