/*
 * Holds a name and an ordered log of RestoreLogType entries, mapped to XML by
 * RestoreDescriptorDescriptor. That descriptor reads the log through getRestore and appends each
 * parsed entry through addRestore. The descriptor marks the name as required, so validate rejects
 * an object whose name was never set.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import java.util.ArrayList;

import org.exolab.castor.xml.Marshaller;

/**
 * Log of the restores made from a backup.
 */
public class RestoreDescriptor implements java.io.Serializable {

    /**
     * Required by the descriptor's validator, so validate and isValid fail while it is null.
     */
    private java.lang.String _name;
    /**
     * Log in insertion order; nothing checks for duplicates or null.
     */
    private ArrayList _restoreList;


    public RestoreDescriptor() {
        super();
        _restoreList = new ArrayList();
    }


    public void addRestore(RestoreLogType vRestore) throws java.lang.IndexOutOfBoundsException {
        // ArrayList.add never throws IndexOutOfBoundsException, so the declared exception does not
        // arise; entries read from XML keep document order.
        _restoreList.add(vRestore);
    }//-- void addRestore(RestoreLogType) 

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
        if (obj instanceof RestoreDescriptor) {
            RestoreDescriptor temp = (RestoreDescriptor) obj;
            if (!java.util.Objects.equals(this._name, temp._name)) return false;
            // Logs compare element by element in order, so the same entries in a different order
            // make two objects unequal.
            if (!java.util.Objects.equals(this._restoreList, temp._restoreList)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public java.lang.String getName() {
        return this._name;
    }//-- java.lang.String getName() 

    public RestoreLogType[] getRestore() {
        int size = _restoreList.size();
        // A new array is built on each call, so callers cannot change the log through it, though
        // the entry objects are shared.
        RestoreLogType[] mArray = new RestoreLogType[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (RestoreLogType) _restoreList.get(index);
        }
        return mArray;
    }//-- RestoreLogType[] getRestore() 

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

    public void setName(java.lang.String name) {
        // Accepts null here; the missing name is only reported when validate runs.
        this._name = name;
    }//-- void setName(java.lang.String) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        // Castor's Validator applies the descriptor's rules, including the required name; isValid
        // turns the failure into false.
        validator.validate(this);
    }//-- void validate() 

}
