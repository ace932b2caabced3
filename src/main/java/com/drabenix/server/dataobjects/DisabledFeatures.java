package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import java.util.ArrayList;

import org.exolab.castor.xml.Marshaller;

/**
 * The feature groups disabled on a collection or data source.
 */
public class DisabledFeatures implements java.io.Serializable {

    private ArrayList _groupList;


    public DisabledFeatures() {
        super();
        _groupList = new ArrayList();
    }


    public void addGroup(CustomFeature vGroup) throws java.lang.IndexOutOfBoundsException {
        _groupList.add(vGroup);
    }//-- void addGroup(CustomFeature) 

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
        if (obj instanceof DisabledFeatures) {
            DisabledFeatures temp = (DisabledFeatures) obj;
            if (!java.util.Objects.equals(this._groupList, temp._groupList)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public CustomFeature[] getGroup() {
        int size = _groupList.size();
        CustomFeature[] mArray = new CustomFeature[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (CustomFeature) _groupList.get(index);
        }
        return mArray;
    }//-- CustomFeature[] getGroup() 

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

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
