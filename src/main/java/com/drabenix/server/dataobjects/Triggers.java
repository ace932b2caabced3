package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import java.util.ArrayList;

import org.exolab.castor.xml.Marshaller;

/**
 * The triggers of a collection or data source.
 */
public class Triggers implements java.io.Serializable {

    private ArrayList _triggerList;


    public Triggers() {
        super();
        _triggerList = new ArrayList();
    }


    public void addTrigger(Trigger vTrigger) throws java.lang.IndexOutOfBoundsException {
        _triggerList.add(vTrigger);
    }//-- void addTrigger(Trigger) 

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
        if (obj instanceof Triggers) {
            Triggers temp = (Triggers) obj;
            if (!java.util.Objects.equals(this._triggerList, temp._triggerList)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public Trigger[] getTrigger() {
        int size = _triggerList.size();
        Trigger[] mArray = new Trigger[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (Trigger) _triggerList.get(index);
        }
        return mArray;
    }//-- Trigger[] getTrigger() 

    public Trigger getTrigger(int index) throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index >= _triggerList.size()) {
            throw new IndexOutOfBoundsException();
        }

        return (Trigger) _triggerList.get(index);
    }//-- Trigger getTrigger(int) 

    public int getTriggerCount() {
        return _triggerList.size();
    }//-- int getTriggerCount() 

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

    public boolean removeTrigger(Trigger vTrigger) {
        boolean removed = _triggerList.remove(vTrigger);
        return removed;
    }//-- boolean removeTrigger(Trigger) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
