/*
 * Holds one recurrence rule as plain state that Castor marshals to and from XML: an every unit, a
 * period, a days string, a begin time, a maximum duration and a count. Each of the two int fields
 * is paired with a has-flag, so an unset value can be told apart from zero. The setters raise the
 * flag and deleteCount lowers it. Validation, marshalling and copying pass the whole object to
 * Castor helpers or DataObjectCopier, and equals compares every field, flags included.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import org.exolab.castor.xml.Marshaller;

/**
 * Recurrence of a schedule policy; RecursDescriptor maps it.
 */
public class Recurs implements java.io.Serializable {

    private com.drabenix.server.dataobjects.types.EveryType _every;
    /**
     * Paired with _has_period. Period 0 with the flag false means absent, and period 0 with the
     * flag true means an explicit 0.
     */
    private int _period;
    private boolean _has_period;
    private java.lang.String _days;
    private org.exolab.castor.types.Time _begin;
    private org.exolab.castor.types.Duration _maxDuration;
    /**
     * Paired with _has_count in the same way as _period.
     */
    private int _count;
    private boolean _has_count;


    public Recurs() {
        super();
    }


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

    /**
     * Lowers the flag only. The old number stays in _count, getCount still returns it, and equals
     * still compares it.
     */
    public void deleteCount() {
        this._has_count = false;
    }//-- void deleteCount() 

    /**
     * Compares field by field. Objects.equals treats two null references as equal, so two fresh
     * instances compare equal. Both the value and its flag must match, so calling setCount(0) on
     * one side and nothing on the other gives false.
     */
    public boolean equals(java.lang.Object obj) {
        if (this == obj) return true;
        if (obj instanceof Recurs) {
            Recurs temp = (Recurs) obj;
            if (!java.util.Objects.equals(this._every, temp._every)) return false;
            if (this._period != temp._period) return false;
            if (this._has_period != temp._has_period) return false;
            if (!java.util.Objects.equals(this._days, temp._days)) return false;
            if (!java.util.Objects.equals(this._begin, temp._begin)) return false;
            if (!java.util.Objects.equals(this._maxDuration, temp._maxDuration)) return false;
            if (this._count != temp._count) return false;
            if (this._has_count != temp._has_count) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public org.exolab.castor.types.Time getBegin() {
        return this._begin;
    }//-- org.exolab.castor.types.Time getBegin() 

    public int getCount() {
        return this._count;
    }//-- int getCount() 

    public java.lang.String getDays() {
        return this._days;
    }//-- java.lang.String getDays() 

    public com.drabenix.server.dataobjects.types.EveryType getEvery() {
        return this._every;
    }//-- com.drabenix.server.dataobjects.types.EveryType getEvery() 

    public org.exolab.castor.types.Duration getMaxDuration() {
        return this._maxDuration;
    }//-- org.exolab.castor.types.Duration getMaxDuration() 

    public int getPeriod() {
        return this._period;
    }//-- int getPeriod() 

    public boolean hasCount() {
        return this._has_count;
    }//-- boolean hasCount() 

    public boolean hasPeriod() {
        return this._has_period;
    }//-- boolean hasPeriod() 

    /**
     * Turns the ValidationException from validate into false, and the exception detail is dropped.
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

    public void setBegin(org.exolab.castor.types.Time begin) {
        this._begin = begin;
    }//-- void setBegin(org.exolab.castor.types.Time) 

    /**
     * Any value, including 0 or a negative number, marks the count as present; there is no range
     * check.
     */
    public void setCount(int count) {
        this._count = count;
        this._has_count = true;
    }//-- void setCount(int) 

    public void setDays(java.lang.String days) {
        this._days = days;
    }//-- void setDays(java.lang.String) 

    public void setEvery(com.drabenix.server.dataobjects.types.EveryType every) {
        this._every = every;
    }//-- void setEvery(com.drabenix.server.dataobjects.types.EveryType) 

    public void setMaxDuration(org.exolab.castor.types.Duration maxDuration) {
        this._maxDuration = maxDuration;
    }//-- void setMaxDuration(org.exolab.castor.types.Duration) 

    /**
     * As with setCount, the flag becomes true and there is no range check.
     */
    public void setPeriod(int period) {
        this._period = period;
        this._has_period = true;
    }//-- void setPeriod(int) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
