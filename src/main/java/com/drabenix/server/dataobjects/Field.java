/*
 * Holds a "Field" XML element for Castor: an int number attribute, a flag that records whether the
 * number was ever set, and an ordered list of Values children. Callers build it with setNumber and
 * the add/set methods, then marshal, validate or clone it. Parsing goes the other way, through
 * unmarshalField. Both clone methods make a deep copy by streaming this object's SAX events
 * straight into a new unmarshaller instead of copying fields.
 */
package com.drabenix.server.dataobjects;

import java.util.ArrayList;

import org.exolab.castor.mapping.UnmarshallingContentHandler;
import org.exolab.castor.util.IteratorEnumeration;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.UnmarshalHandler;
import org.exolab.castor.xml.Unmarshaller;
import org.xml.sax.ContentHandler;

public class Field implements java.io.Serializable {

    private int _number;
    /**
     * False until setNumber is called, and nothing here clears it again. While it is false,
     * getNumber returns the default 0.
     */
    private boolean _has_number;
    /**
     * Ordered list of Values children, created once in the constructor. Every list method below
     * works on it directly.
     */
    private ArrayList _valuesList;

    public Field() {
        super();
        _valuesList = new ArrayList();
    }

    public void addValues(Values vValues) throws java.lang.IndexOutOfBoundsException {
        _valuesList.add(vValues);
    }//-- void addValues(Values) 

    /**
     * Inserts at index and shifts later entries right. ArrayList throws IndexOutOfBoundsException
     * for an index below 0 or above the size.
     */
    public void addValues(int index, Values vValues) throws java.lang.IndexOutOfBoundsException {
        _valuesList.add(index, vValues);
    }//-- void addValues(int, Values) 

    public void clearValues() {
        _valuesList.clear();
    }//-- void clearValues() 

    /**
     * Deep copy made by marshalling this object straight into an unmarshaller. If marshalling
     * throws, the exception is rethrown as a RuntimeException and no copy is returned.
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
     * Makes the same copy as clone(), but the new unmarshaller resolves classes through the given
     * loader.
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

    public java.util.Enumeration enumerateValues() {
        // Wraps a live iterator over the list, so changing the list during enumeration makes the
        // next step throw ConcurrentModificationException.
        return new IteratorEnumeration(_valuesList.iterator());
    }//-- java.util.Enumeration enumerateValues() 

    /**
     * Two fields are equal when the number, the set flag and the Values lists all match. The lists
     * are compared element by element using each Values object's equals.
     */
    public boolean equals(java.lang.Object obj) {
        if (this == obj) return true;
        if (obj instanceof Field) {
            Field temp = (Field) obj;
            if (this._number != temp._number)
                return false;
            if (this._has_number != temp._has_number)
                return false;
            if (this._valuesList != null) {
                if (temp._valuesList == null) return false;
                else if (!(this._valuesList.equals(temp._valuesList)))
                    return false;
            } else if (temp._valuesList != null)
                return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public int getNumber() {
        return this._number;
    }//-- int getNumber() 

    /**
     * An index outside 0..size-1 ends in IndexOutOfBoundsException, thrown either by this check or
     * by ArrayList.get.
     */
    public Values getValues(int index) throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index > _valuesList.size()) {
            throw new IndexOutOfBoundsException();
        }

        return (Values) _valuesList.get(index);
    }//-- Values getValues(int) 

    /**
     * Returns a new array of the current entries. Changing the array does not change the list, but
     * the Values objects themselves are shared.
     */
    public Values[] getValues() {
        int size = _valuesList.size();
        Values[] mArray = new Values[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (Values) _valuesList.get(index);
        }
        return mArray;
    }//-- Values[] getValues() 

    public int getValuesCount() {
        return _valuesList.size();
    }//-- int getValuesCount() 

    public boolean hasNumber() {
        return _has_number;
    }//-- boolean hasNumber() 

    /**
     * Turns a ValidationException from validate into false. Any other exception still propagates.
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

    public boolean removeValues(Values vValues) {
        boolean removed = _valuesList.remove(vValues);
        return removed;
    }//-- boolean removeValues(Values) 

    /**
     * Also sets the flag, which the descriptor's handler checks before it writes the number
     * attribute.
     */
    public void setNumber(int number) {
        this._number = number;
        this._has_number = true;
    }//-- void setNumber(int) 

    public void setValues(int index, Values vValues) throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index > _valuesList.size()) {
            throw new IndexOutOfBoundsException();
        }
        _valuesList.set(index, vValues);
    }//-- void setValues(int, Values) 

    /**
     * Replaces the whole list with the array's entries in order. A null array throws
     * NullPointerException after the list has already been cleared.
     */
    public void setValues(Values[] vArray) {
        //-- copy array
        _valuesList.clear();
        for (int i = 0; i < vArray.length; i++) {
            _valuesList.add(vArray[i]);
        }
    }//-- void setValues(Values[]) 

    /**
     * Parses XML from the reader into a new Field using Castor's class-based unmarshalling.
     */
    public static com.drabenix.server.dataobjects.Field unmarshalField(java.io.Reader reader) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        return (com.drabenix.server.dataobjects.Field) Unmarshaller.unmarshal(com.drabenix.server.dataobjects.Field.class, reader);
    }//-- com.drabenix.server.dataobjects.Field unmarshalField(java.io.Reader) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
