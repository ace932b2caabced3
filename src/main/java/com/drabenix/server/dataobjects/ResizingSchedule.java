/*
 * Holds an ordered list of PolicyScheduleType entries that Castor converts to and from XML through
 * ResizingScheduleDescriptor. That descriptor's handlers read the list through getSchedule and
 * refill it one entry at a time through addSchedule. Marshalling and validation hand the whole
 * object to Castor, and cloning hands it to DataObjectCopier, so all three depend on that
 * descriptor matching the fields here.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import java.util.ArrayList;

import org.exolab.castor.xml.Marshaller;

/**
 * The schedule policies of collection resizing.
 */
public class ResizingSchedule implements java.io.Serializable {

    /**
     * Raw list in insertion order; nothing here checks added values, so duplicates and null can be
     * stored.
     */
    private ArrayList _scheduleList;


    public ResizingSchedule() {
        super();
        _scheduleList = new ArrayList();
    }


    public void addSchedule(PolicyScheduleType vSchedule) throws java.lang.IndexOutOfBoundsException {
        // ArrayList.add never throws IndexOutOfBoundsException, so the declared exception does not
        // arise here; entries read from XML keep document order.
        _scheduleList.add(vSchedule);
    }//-- void addSchedule(PolicyScheduleType) 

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
        if (obj instanceof ResizingSchedule) {
            ResizingSchedule temp = (ResizingSchedule) obj;
            // Lists compare element by element in order, so the same schedules in a different
            // order make two objects unequal.
            if (!java.util.Objects.equals(this._scheduleList, temp._scheduleList)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public PolicyScheduleType[] getSchedule() {
        int size = _scheduleList.size();
        // A fresh array is built on each call, so callers may overwrite it without changing the
        // list, though the schedule objects themselves are shared.
        PolicyScheduleType[] mArray = new PolicyScheduleType[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (PolicyScheduleType) _scheduleList.get(index);
        }
        return mArray;
    }//-- PolicyScheduleType[] getSchedule() 

    public int getScheduleCount() {
        return _scheduleList.size();
    }//-- int getScheduleCount() 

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

    public boolean removeSchedule(PolicyScheduleType vSchedule) {
        // Removes only the first element equal to the argument and returns false when none
        // matches.
        boolean removed = _scheduleList.remove(vSchedule);
        return removed;
    }//-- boolean removeSchedule(PolicyScheduleType) 

    public void setSchedule(PolicyScheduleType[] vArray) {
        //-- copy array
        _scheduleList.clear();
        // The list is cleared before the array is read, so a null array throws
        // NullPointerException and leaves the schedule empty; a two-entry array replaces a
        // five-entry list with exactly those two.
        for (int i = 0; i < vArray.length; i++) {
            _scheduleList.add(vArray[i]);
        }
    }//-- void setSchedule(PolicyScheduleType[]) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
