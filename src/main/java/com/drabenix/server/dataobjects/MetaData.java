/*
 * Holds an ordered list of Field entries and maps it to and from XML through Castor, using the
 * MetaDataDescriptor whose Java class is MetaData. When XML is read, that descriptor's handler
 * calls addField once per Field child, so the list keeps document order. When XML is written, the
 * handler reads the list back through getField. Equality, validation and copying all work on that
 * one list.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import java.util.ArrayList;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Field offsets of the system fields of a native data source.
 */
public class MetaData implements java.io.Serializable {

    /**
     * Raw list whose elements are cast to Field on read. It is created in the constructor and
     * never reassigned, so it is never null.
     */
    private ArrayList _fieldList;


    public MetaData() {
        super();
        _fieldList = new ArrayList();
    }


    public void addField(Field vField) throws java.lang.IndexOutOfBoundsException {
        // Appends at the end and keeps duplicates and nulls as given. The order of calls becomes
        // the order that getField and marshalling see.
        _fieldList.add(vField);
    }//-- void addField(Field) 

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
        if (obj instanceof MetaData) {
            MetaData temp = (MetaData) obj;
            // ArrayList equality compares element by element with Field.equals, so the same Fields
            // in a different order are not equal.
            if (!java.util.Objects.equals(this._fieldList, temp._fieldList)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public Field[] getField() {
        // Copies the references into a new array, so changing the array leaves the list alone
        // while the Field objects themselves are shared. An empty list gives a zero-length array,
        // not null.
        int size = _fieldList.size();
        Field[] mArray = new Field[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (Field) _fieldList.get(index);
        }
        return mArray;
    }//-- Field[] getField() 

    public boolean isValid() {
        try {
            // Only ValidationException becomes false; any other exception from validate still
            // propagates.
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

    public static com.drabenix.server.dataobjects.MetaData unmarshalMetaData(java.io.Reader reader) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // The cast holds because MetaData.class is passed in as the target class. The new object
        // is filled through the descriptor's handler.
        return (com.drabenix.server.dataobjects.MetaData) Unmarshaller.unmarshal(com.drabenix.server.dataobjects.MetaData.class, reader);
    }//-- com.drabenix.server.dataobjects.MetaData unmarshalMetaData(java.io.Reader) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
