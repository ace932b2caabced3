/*
 * Holds one name/value pair as a Castor-bound bean. The setters fill two strings, and equals
 * compares both of them. validate, isValid and marshal pass the object to Castor's Validator and
 * Marshaller. PropertyDescriptor in this package maps both fields to XML attributes and makes name
 * required, so a Property must have a name before it validates or marshals.
 */
package com.drabenix.util.config.dataobject;

import org.exolab.castor.xml.Marshaller;

/**
 * A name/value pair of a configured instance.
 */
public class Property implements java.io.Serializable {

    private java.lang.String _name;
    private java.lang.String _value;


    public Property() {
        super();
    }


    /**
     * Two Property objects are equal when both name and value match; Objects.equals makes two
     * nulls equal, so two fresh instances compare equal.
     */
    public boolean equals(java.lang.Object obj) {
        if (this == obj) return true;
        if (obj instanceof Property) {
            Property temp = (Property) obj;
            if (!java.util.Objects.equals(this._name, temp._name)) return false;
            if (!java.util.Objects.equals(this._value, temp._value)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public java.lang.String getName() {
        return this._name;
    }//-- java.lang.String getName() 

    public java.lang.String getValue() {
        return this._value;
    }//-- java.lang.String getValue() 

    /**
     * A ValidationException from validate becomes false here, so callers get a yes/no answer; a
     * Property whose name was never set returns false.
     */
    public boolean isValid() {
        try {
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }//-- boolean isValid() 

    /**
     * The writer receives this object as XML; Castor validates before writing, so a missing name
     * surfaces as ValidationException.
     */
    public void marshal(java.io.Writer out) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, out);
    }//-- void marshal(java.io.Writer) 

    public void marshal(org.xml.sax.ContentHandler handler) throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, handler);
    }//-- void marshal(org.xml.sax.ContentHandler) 

    public void setName(java.lang.String name) {
        this._name = name;
    }//-- void setName(java.lang.String) 

    public void setValue(java.lang.String value) {
        this._value = value;
    }//-- void setValue(java.lang.String) 

    /**
     * A new Validator is built on each call; the rules it checks come from the class descriptor,
     * not from this class.
     */
    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
