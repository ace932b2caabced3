/*
 * Keeps the names of a user's groups as an ordered list of strings that Castor marshals to and
 * from XML. Names are appended with addGroup and dropped with removeGroup. They are read either as
 * a whole array or one at a time by index, with getGroupCount as the bound. The list accepts
 * duplicates and nulls, and nothing here sorts it.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import java.util.ArrayList;

import org.exolab.castor.xml.Marshaller;

/**
 * The groups a user belongs to.
 */
public class GroupMembership implements java.io.Serializable {

    /**
     * Never null after construction. Insertion order is kept, so marshalled output lists groups in
     * the order they were added.
     */
    private ArrayList _groupList;


    public GroupMembership() {
        super();
        _groupList = new ArrayList();
    }


    public void addGroup(java.lang.String vGroup) throws java.lang.IndexOutOfBoundsException {
        _groupList.add(vGroup);
    }//-- void addGroup(java.lang.String) 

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
        if (obj instanceof GroupMembership) {
            GroupMembership temp = (GroupMembership) obj;
            // Order-sensitive: a list of a then b does not equal a list of b then a.
            if (!java.util.Objects.equals(this._groupList, temp._groupList)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    /**
     * Returns a fresh array on every call; editing it does not change the membership.
     */
    public java.lang.String[] getGroup() {
        int size = _groupList.size();
        java.lang.String[] mArray = new java.lang.String[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (java.lang.String) _groupList.get(index);
        }
        return mArray;
    }//-- java.lang.String[] getGroup() 

    /**
     * The valid range is 0 to getGroupCount() - 1. With three groups, index 3 or -1 throws
     * IndexOutOfBoundsException, here without a message.
     */
    public java.lang.String getGroup(int index) throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index >= _groupList.size()) {
            throw new IndexOutOfBoundsException();
        }

        return (java.lang.String) _groupList.get(index);
    }//-- java.lang.String getGroup(int) 

    public int getGroupCount() {
        return _groupList.size();
    }//-- int getGroupCount() 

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
     * ArrayList.remove(Object) drops only the first entry equal to vGroup by String.equals, which
     * is case-sensitive. If a name was added twice, one copy remains. Returns false when no entry
     * matched.
     */
    public boolean removeGroup(java.lang.String vGroup) {
        boolean removed = _groupList.remove(vGroup);
        return removed;
    }//-- boolean removeGroup(java.lang.String) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
