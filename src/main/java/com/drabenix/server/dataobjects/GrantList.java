package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import java.util.ArrayList;

import org.exolab.castor.util.IteratorEnumeration;
import org.exolab.castor.xml.Marshaller;

/**
 * Ordered list of grants, the permissions of a server object.
 */
public class GrantList implements java.io.Serializable {

    private ArrayList _grantList;


    public GrantList() {
        super();
        _grantList = new ArrayList();
    }


    public void addGrant(Grant vGrant) throws java.lang.IndexOutOfBoundsException {
        _grantList.add(vGrant);
    }//-- void addGrant(Grant) 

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

    public java.util.Enumeration enumerateGrant() {
        return new IteratorEnumeration(_grantList.iterator());
    }//-- java.util.Enumeration enumerateGrant() 

    public boolean equals(java.lang.Object obj) {
        if (this == obj) return true;
        if (obj instanceof GrantList) {
            GrantList temp = (GrantList) obj;
            if (!java.util.Objects.equals(this._grantList, temp._grantList)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public Grant[] getGrant() {
        int size = _grantList.size();
        Grant[] mArray = new Grant[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (Grant) _grantList.get(index);
        }
        return mArray;
    }//-- Grant[] getGrant() 

    public Grant getGrant(int index) throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index >= _grantList.size()) {
            throw new IndexOutOfBoundsException();
        }

        return (Grant) _grantList.get(index);
    }//-- Grant getGrant(int) 

    public int getGrantCount() {
        return _grantList.size();
    }//-- int getGrantCount() 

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

    public void setGrant(Grant[] vArray) {
        //-- copy array
        _grantList.clear();
        for (int i = 0; i < vArray.length; i++) {
            _grantList.add(vArray[i]);
        }
    }//-- void setGrant(Grant[]) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
