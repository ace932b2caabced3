/*
 * Holds three optional int values (a logical offset, a physical offset and a length), each paired
 * with a flag that its setter raises, so a value set to 0 can be told apart from one never set.
 * Castor reads and writes these fields through the getters, has-methods and setters that
 * ValuesDescriptor wires up, and that descriptor reports an unset field as absent. Because the
 * descriptor requires all three elements, validate and isValid reject an instance until every
 * setter has been called at least once.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import org.exolab.castor.xml.Marshaller;

/**
 * Offsets and length of one value of a system field.
 */
public class Values implements java.io.Serializable {

    private int _logicalOffset;
    /**
     * No has-flag is ever lowered again: once a setter runs, that value counts as present for the
     * life of the object.
     */
    private boolean _has_logicalOffset;
    private int _physicalOffset;
    private boolean _has_physicalOffset;
    private int _length;
    private boolean _has_length;


    public Values() {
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

    public boolean equals(java.lang.Object obj) {
        if (this == obj) return true;
        if (obj instanceof Values) {
            Values temp = (Values) obj;
            // Each value is compared together with its flag, so two objects that both never set a
            // field still match: each holds the default 0 with a false flag.
            if (this._logicalOffset != temp._logicalOffset) return false;
            if (this._has_logicalOffset != temp._has_logicalOffset) return false;
            if (this._physicalOffset != temp._physicalOffset) return false;
            if (this._has_physicalOffset != temp._has_physicalOffset) return false;
            if (this._length != temp._length) return false;
            if (this._has_length != temp._has_length) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public int getLength() {
        return this._length;
    }//-- int getLength() 

    public int getLogicalOffset() {
        return this._logicalOffset;
    }//-- int getLogicalOffset() 

    public int getPhysicalOffset() {
        return this._physicalOffset;
    }//-- int getPhysicalOffset() 

    public boolean hasLength() {
        return this._has_length;
    }//-- boolean hasLength() 

    public boolean hasLogicalOffset() {
        return this._has_logicalOffset;
    }//-- boolean hasLogicalOffset() 

    public boolean hasPhysicalOffset() {
        return this._has_physicalOffset;
    }//-- boolean hasPhysicalOffset() 

    /**
     * Only a ValidationException is turned into false; any other runtime exception from validate
     * still propagates to the caller.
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
     * Raising the flag is what makes the descriptor's getValue return the length instead of null,
     * so the Length element is written.
     */
    public void setLength(int length) {
        this._length = length;
        this._has_length = true;
    }//-- void setLength(int) 

    public void setLogicalOffset(int logicalOffset) {
        this._logicalOffset = logicalOffset;
        this._has_logicalOffset = true;
    }//-- void setLogicalOffset(int) 

    public void setPhysicalOffset(int physicalOffset) {
        this._physicalOffset = physicalOffset;
        this._has_physicalOffset = true;
    }//-- void setPhysicalOffset(int) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        // Castor's Validator checks this object against its class descriptor, and a required
        // element whose flag was never raised makes it throw ValidationException.
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
