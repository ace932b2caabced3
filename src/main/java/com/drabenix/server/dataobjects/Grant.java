/*
 * Holds a "Grant" XML element for Castor: a permission constant, an optional system-mode flag, and
 * ordered lists of group names and PrivilegeName children. The system-mode value is paired with a
 * has-flag so the descriptor's handler can tell an explicit false from an absent attribute.
 * setSystemModeRequired sets both the value and the flag, while deleteSystemModeRequired clears
 * only the flag. The list methods follow the same pattern for groups and privileges. Both clone
 * methods deep-copy by feeding this grant's marshalling events straight into a fresh unmarshaller,
 * and validate checks the object against its Castor descriptor.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.security.TLSPermissionConstant;

import java.util.ArrayList;

import org.exolab.castor.mapping.UnmarshallingContentHandler;
import org.exolab.castor.util.IteratorEnumeration;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.UnmarshalHandler;
import org.exolab.castor.xml.Unmarshaller;
import org.xml.sax.ContentHandler;

public class Grant implements java.io.Serializable {

    /**
     * Marshalled as the required permissionName attribute. It stays null until setPermission is
     * called.
     */
    private TLSPermissionConstant _permission;
    /**
     * Meaningful only while _has_systemModeRequired is true. The false default is also what
     * getSystemModeRequired returns before anything is set.
     */
    private boolean _systemModeRequired = false;
    /**
     * True only after setSystemModeRequired. deleteSystemModeRequired turns it off again.
     */
    private boolean _has_systemModeRequired;
    /**
     * Group names as Strings, in document order.
     */
    private ArrayList _groupList;
    /**
     * PrivilegeName children in document order. Both lists are created once in the constructor.
     */
    private ArrayList _privilegeList;


    public Grant() {
        super();
        _groupList = new ArrayList();
        _privilegeList = new ArrayList();
    }

    /**
     * Appends at the end. Duplicates and null are accepted, since ArrayList allows both.
     */
    public void addGroup(java.lang.String vGroup) throws java.lang.IndexOutOfBoundsException {
        _groupList.add(vGroup);
    }//-- void addGroup(java.lang.String) 

    public void addGroup(int index, java.lang.String vGroup) throws java.lang.IndexOutOfBoundsException {
        _groupList.add(index, vGroup);
    }//-- void addGroup(int, java.lang.String) 

    public void addPrivilege(PrivilegeName vPrivilege) throws java.lang.IndexOutOfBoundsException {
        _privilegeList.add(vPrivilege);
    }//-- void addPrivilege(PrivilegeName) 

    /**
     * Inserts and shifts later privileges right. The index must lie in 0..size, or ArrayList
     * throws IndexOutOfBoundsException.
     */
    public void addPrivilege(int index, PrivilegeName vPrivilege) throws java.lang.IndexOutOfBoundsException {
        _privilegeList.add(index, vPrivilege);
    }//-- void addPrivilege(int, PrivilegeName) 

    public void clearGroup() {
        _groupList.clear();
    }//-- void clearGroup() 

    public void clearPrivilege() {
        _privilegeList.clear();
    }//-- void clearPrivilege() 

    /**
     * Deep copy made by marshalling this grant into an unmarshaller. A marshalling exception is
     * rethrown as an unchecked exception.
     */
    public java.lang.Object clone() {
        Unmarshaller unmarshaller = new Unmarshaller(this.getClass(), this.getClass().getClassLoader());
        UnmarshalHandler handler = unmarshaller.createHandler();
        try {
            this.marshal((ContentHandler) new UnmarshallingContentHandler(handler));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Object o = handler.getObject();
        return o;
    }//-- java.lang.Object clone() 

    /**
     * Makes the same deep copy as clone(), but resolves classes through the supplied loader
     * instead of this class's own.
     */
    public java.lang.Object clone(java.lang.ClassLoader loader) {
        Unmarshaller unmarshaller = new Unmarshaller(this.getClass(), loader);
        UnmarshalHandler handler = unmarshaller.createHandler();
        try {
            this.marshal((ContentHandler) new UnmarshallingContentHandler(handler));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Object o = handler.getObject();
        return o;
    }//-- java.lang.Object clone(java.lang.ClassLoader) 

    /**
     * Clears only the flag. The stored boolean keeps its last value, so getSystemModeRequired
     * still returns it, while the descriptor's handler leaves the attribute out.
     */
    public void deleteSystemModeRequired() {
        this._has_systemModeRequired = false;
    }//-- void deleteSystemModeRequired() 

    /**
     * Live view over the group list. Changing the list mid-enumeration makes the next step throw
     * ConcurrentModificationException.
     */
    public java.util.Enumeration enumerateGroup() {
        return new IteratorEnumeration(_groupList.iterator());
    }//-- java.util.Enumeration enumerateGroup() 

    public java.util.Enumeration enumeratePrivilege() {
        return new IteratorEnumeration(_privilegeList.iterator());
    }//-- java.util.Enumeration enumeratePrivilege() 

    /**
     * Two grants are equal only when the permission, the system-mode value and flag, and both
     * lists all match. The lists are compared element by element in order, so the same groups in a
     * different order make two grants unequal.
     */
    public boolean equals(java.lang.Object obj) {
        if (this == obj) return true;
        if (obj instanceof Grant) {
            Grant temp = (Grant) obj;
            if (this._permission != null) {
                if (temp._permission == null) return false;
                else if (!(this._permission.equals(temp._permission)))
                    return false;
            } else if (temp._permission != null)
                return false;
            // The value is compared even when the flag is off. Two grants whose system-mode was
            // deleted after being set to different values are therefore not equal.
            if (this._systemModeRequired != temp._systemModeRequired)
                return false;
            if (this._has_systemModeRequired != temp._has_systemModeRequired)
                return false;
            if (this._groupList != null) {
                if (temp._groupList == null) return false;
                else if (!(this._groupList.equals(temp._groupList)))
                    return false;
            } else if (temp._groupList != null)
                return false;
            if (this._privilegeList != null) {
                if (temp._privilegeList == null) return false;
                else if (!(this._privilegeList.equals(temp._privilegeList)))
                    return false;
            } else if (temp._privilegeList != null)
                return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    /**
     * An index outside 0..size-1 ends in IndexOutOfBoundsException, thrown either by this check or
     * by ArrayList.get.
     */
    public java.lang.String getGroup(int index) throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index > _groupList.size()) {
            throw new IndexOutOfBoundsException();
        }

        return (java.lang.String) _groupList.get(index);
    }//-- java.lang.String getGroup(int) 

    /**
     * Copies the current names into a new array, so edits to the array do not touch the list.
     */
    public java.lang.String[] getGroup() {
        int size = _groupList.size();
        java.lang.String[] mArray = new java.lang.String[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (java.lang.String) _groupList.get(index);
        }
        return mArray;
    }//-- java.lang.String[] getGroup() 

    public int getGroupCount() {
        return _groupList.size();
    }//-- int getGroupCount() 

    public TLSPermissionConstant getPermission() {
        return this._permission;
    }//-- TLSPermissionConstant getPermission() 

    public PrivilegeName getPrivilege(int index) throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index > _privilegeList.size()) {
            throw new IndexOutOfBoundsException();
        }

        return (PrivilegeName) _privilegeList.get(index);
    }//-- PrivilegeName getPrivilege(int) 

    /**
     * Returns a fresh array of the current privileges. The PrivilegeName objects themselves are
     * shared with the list.
     */
    public PrivilegeName[] getPrivilege() {
        int size = _privilegeList.size();
        PrivilegeName[] mArray = new PrivilegeName[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (PrivilegeName) _privilegeList.get(index);
        }
        return mArray;
    }//-- PrivilegeName[] getPrivilege() 

    public int getPrivilegeCount() {
        return _privilegeList.size();
    }//-- int getPrivilegeCount() 

    public boolean getSystemModeRequired() {
        return this._systemModeRequired;
    }//-- boolean getSystemModeRequired() 

    public boolean hasSystemModeRequired() {
        return this._has_systemModeRequired;
    }//-- boolean hasSystemModeRequired() 

    /**
     * Reports a ValidationException from validate as false. Any other exception still propagates.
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

    /**
     * Removes only the first equal entry and returns whether one was found.
     */
    public boolean removeGroup(java.lang.String vGroup) {
        boolean removed = _groupList.remove(vGroup);
        return removed;
    }//-- boolean removeGroup(java.lang.String) 

    public boolean removePrivilege(PrivilegeName vPrivilege) {
        boolean removed = _privilegeList.remove(vPrivilege);
        return removed;
    }//-- boolean removePrivilege(PrivilegeName) 

    /**
     * An index outside 0..size-1 fails with IndexOutOfBoundsException, thrown either by this check
     * or by ArrayList.set.
     */
    public void setGroup(int index, java.lang.String vGroup) throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index > _groupList.size()) {
            throw new IndexOutOfBoundsException();
        }
        _groupList.set(index, vGroup);
    }//-- void setGroup(int, java.lang.String) 

    /**
     * Replaces all groups with the array's entries in order. A null array throws
     * NullPointerException after the list has already been cleared.
     */
    public void setGroup(java.lang.String[] vArray) {
        //-- copy array
        _groupList.clear();
        for (int i = 0; i < vArray.length; i++) {
            _groupList.add(vArray[i]);
        }
    }//-- void setGroup(java.lang.String[]) 

    public void setPermission(TLSPermissionConstant permission) {
        this._permission = permission;
    }//-- void setPermission(TLSPermissionConstant) 

    public void setPrivilege(int index, PrivilegeName vPrivilege) throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index > _privilegeList.size()) {
            throw new IndexOutOfBoundsException();
        }
        _privilegeList.set(index, vPrivilege);
    }//-- void setPrivilege(int, PrivilegeName) 

    /**
     * Same replace-all behaviour as setGroup(String[]), applied to privileges.
     */
    public void setPrivilege(PrivilegeName[] vArray) {
        //-- copy array
        _privilegeList.clear();
        for (int i = 0; i < vArray.length; i++) {
            _privilegeList.add(vArray[i]);
        }
    }//-- void setPrivilege(PrivilegeName[]) 

    /**
     * Sets both the value and the flag, so an explicit false is still written as an attribute.
     */
    public void setSystemModeRequired(boolean systemModeRequired) {
        this._systemModeRequired = systemModeRequired;
        this._has_systemModeRequired = true;
    }//-- void setSystemModeRequired(boolean) 

    /**
     * Parses a Grant from the reader with Castor. MarshalException or ValidationException signal
     * bad input.
     */
    public static com.drabenix.server.dataobjects.Grant unmarshalGrant(java.io.Reader reader) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        return (com.drabenix.server.dataobjects.Grant) Unmarshaller.unmarshal(com.drabenix.server.dataobjects.Grant.class, reader);
    }//-- com.drabenix.server.dataobjects.Grant unmarshalGrant(java.io.Reader) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
