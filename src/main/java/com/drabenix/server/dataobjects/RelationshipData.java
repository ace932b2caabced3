/*
 * Holds a relationship's name, a RecoveryRole and an ordered list of Tlserver entries for Castor
 * to marshal to and from XML. The constructor creates the list and it is never replaced, so it is
 * never null. Within this class, servers enter it only through addTlserver and leave only through
 * clearTlserver. Readers get either a fresh array of all entries or one entry by index, and equals
 * compares role, name and the list in order.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import java.util.ArrayList;

import org.exolab.castor.xml.Marshaller;

/**
 * The replication relationship: its name, this server's role and the servers in it.
 */
public class RelationshipData implements java.io.Serializable {

    private com.drabenix.server.dataobjects.types.RecoveryRole _role;
    private java.lang.String _name;
    /**
     * A raw ArrayList, so every read casts its elements to Tlserver.
     */
    private ArrayList _tlserverList;


    public RelationshipData() {
        super();
        _tlserverList = new ArrayList();
    }


    public void addTlserver(Tlserver vTlserver) throws java.lang.IndexOutOfBoundsException {
        // Appends at the end with no null or duplicate check. The order of calls is the order
        // getTlserver returns and the order written to XML.
        _tlserverList.add(vTlserver);
    }//-- void addTlserver(Tlserver) 

    public void clearTlserver() {
        // Empties the list in place; the list object itself stays.
        _tlserverList.clear();
    }//-- void clearTlserver() 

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
        if (obj instanceof RelationshipData) {
            RelationshipData temp = (RelationshipData) obj;
            if (!java.util.Objects.equals(this._role, temp._role)) return false;
            if (!java.util.Objects.equals(this._name, temp._name)) return false;
            // ArrayList.equals compares size and then each element in order with its equals, so
            // the same servers in another order are unequal.
            if (!java.util.Objects.equals(this._tlserverList, temp._tlserverList)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public java.lang.String getName() {
        return this._name;
    }//-- java.lang.String getName() 

    public com.drabenix.server.dataobjects.types.RecoveryRole getRole() {
        return this._role;
    }//-- com.drabenix.server.dataobjects.types.RecoveryRole getRole() 

    /**
     * Copies the list into a new array of the same length. Callers may change the array without
     * touching the list, though the Tlserver objects are shared. An empty list gives an empty
     * array, not null.
     */
    public Tlserver[] getTlserver() {
        int size = _tlserverList.size();
        Tlserver[] mArray = new Tlserver[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (Tlserver) _tlserverList.get(index);
        }
        return mArray;
    }//-- Tlserver[] getTlserver() 

    public Tlserver getTlserver(int index) throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index >= _tlserverList.size()) {
            throw new IndexOutOfBoundsException();
        }

        return (Tlserver) _tlserverList.get(index);
    }//-- Tlserver getTlserver(int) 

    public int getTlserverCount() {
        return _tlserverList.size();
    }//-- int getTlserverCount() 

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
        this._name = name;
    }//-- void setName(java.lang.String) 

    public void setRole(com.drabenix.server.dataobjects.types.RecoveryRole role) {
        this._role = role;
    }//-- void setRole(com.drabenix.server.dataobjects.types.RecoveryRole) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
