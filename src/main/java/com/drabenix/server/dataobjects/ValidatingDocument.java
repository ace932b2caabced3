/*
 * Holds a flag that turns validation on or off and an ordered list of ValidationDocumentUri
 * entries, and reads and writes itself as XML through Castor using ValidatingDocumentDescriptor.
 * The flag is paired with _has_enabled so that an unset flag can be told apart from an explicit
 * false. The list changes only through add and remove, and the getters read it by index or as a
 * fresh array. validate and isValid run Castor's Validator, and clone deep-copies through
 * DataObjectCopier.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import java.util.ArrayList;

import org.exolab.castor.xml.Marshaller;

/**
 * The schemas or DTDs a collection is validated against, and whether validation is on.
 */
public class ValidatingDocument implements java.io.Serializable {

    private boolean _enabled;
    /**
     * Stays false until setEnabled runs, even setEnabled(false); the descriptor relies on it to
     * leave the enabled attribute out when the flag is unset.
     */
    private boolean _has_enabled;
    /**
     * A raw list; the casts in the getters rely on every item being a ValidationDocumentUri, which
     * the parameter type of addValidationDocumentUri ensures.
     */
    private ArrayList _validationDocumentUriList;


    public ValidatingDocument() {
        super();
        _validationDocumentUriList = new ArrayList();
    }


    public void addValidationDocumentUri(ValidationDocumentUri vValidationDocumentUri) throws java.lang.IndexOutOfBoundsException {
        // Appends at the end, and duplicates and null are both accepted.
        _validationDocumentUriList.add(vValidationDocumentUri);
    }//-- void addValidationDocumentUri(ValidationDocumentUri) 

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
        if (obj instanceof ValidatingDocument) {
            ValidatingDocument temp = (ValidatingDocument) obj;
            // Because _has_enabled is compared, a document never given setEnabled differs from one
            // given setEnabled(false), although getEnabled() returns false for both.
            if (this._enabled != temp._enabled) return false;
            if (this._has_enabled != temp._has_enabled) return false;
            // ArrayList equality compares items pairwise in order, so the same entries in a
            // different order make two documents unequal.
            if (!java.util.Objects.equals(this._validationDocumentUriList, temp._validationDocumentUriList)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public boolean getEnabled() {
        return this._enabled;
    }//-- boolean getEnabled() 

    public ValidationDocumentUri[] getValidationDocumentUri() {
        // Builds a new array on each call, so changing the array leaves the list untouched, though
        // the entries are shared; an empty list gives a zero-length array, not null.
        int size = _validationDocumentUriList.size();
        ValidationDocumentUri[] mArray = new ValidationDocumentUri[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (ValidationDocumentUri) _validationDocumentUriList.get(index);
        }
        return mArray;
    }//-- ValidationDocumentUri[] getValidationDocumentUri() 

    public ValidationDocumentUri getValidationDocumentUri(int index) throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index >= _validationDocumentUriList.size()) {
            throw new IndexOutOfBoundsException();
        }

        return (ValidationDocumentUri) _validationDocumentUriList.get(index);
    }//-- ValidationDocumentUri getValidationDocumentUri(int) 

    public int getValidationDocumentUriCount() {
        return _validationDocumentUriList.size();
    }//-- int getValidationDocumentUriCount() 

    public boolean hasEnabled() {
        return this._has_enabled;
    }//-- boolean hasEnabled() 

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

    public boolean removeValidationDocumentUri(ValidationDocumentUri vValidationDocumentUri) {
        // ArrayList.remove(Object) drops only the first item found equal by equals; with
        // duplicates the later ones stay, and false means nothing matched.
        boolean removed = _validationDocumentUriList.remove(vValidationDocumentUri);
        return removed;
    }//-- boolean removeValidationDocumentUri(ValidationDocumentUri) 

    public void setEnabled(boolean enabled) {
        this._enabled = enabled;
        this._has_enabled = true;
    }//-- void setEnabled(boolean) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
