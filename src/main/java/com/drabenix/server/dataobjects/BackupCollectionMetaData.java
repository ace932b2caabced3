/*
 * Value object for one collection entry of a backup: two identifying strings and a nested
 * CollectionDescriptor, written to and read from XML by Castor through
 * BackupCollectionMetaDataDescriptor. equals compares all three fields null-safely, and validate
 * applies the descriptor's occurrence rules.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import org.exolab.castor.xml.Marshaller;

/**
 * A collection held in a backup, with its descriptor.
 */
public class BackupCollectionMetaData implements java.io.Serializable {

    /**
     * Written as an attribute and required, so validate fails while this is null.
     */
    private java.lang.String _collectionId;
    /**
     * Also an attribute, but optional, so null is accepted.
     */
    private java.lang.String _databaseName;
    /**
     * Optional nested element that may stay null.
     */
    private CollectionDescriptor _collectionDescriptor;


    public BackupCollectionMetaData() {
        super();
    }


    /**
     * Deep copy, made by marshalling this object into an unmarshaller.
     */
    public java.lang.Object clone() {
        // Passes this class's own loader, so the copy's classes resolve the same way as this
        // object's.
        return clone(this.getClass().getClassLoader());
    }//-- java.lang.Object clone() 

    /**
     * Same copy, with the classes of the new objects resolved through the given loader.
     */
    public java.lang.Object clone(java.lang.ClassLoader loader) {
        return DataObjectCopier.copy(this, loader);
    }//-- java.lang.Object clone(java.lang.ClassLoader) 

    /**
     * Null-safe comparison of the three fields; the nested descriptor is compared by its own
     * equals.
     */
    public boolean equals(java.lang.Object obj) {
        if (this == obj) return true;
        if (obj instanceof BackupCollectionMetaData) {
            BackupCollectionMetaData temp = (BackupCollectionMetaData) obj;
            if (!java.util.Objects.equals(this._collectionId, temp._collectionId)) return false;
            if (!java.util.Objects.equals(this._databaseName, temp._databaseName)) return false;
            if (!java.util.Objects.equals(this._collectionDescriptor, temp._collectionDescriptor)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public CollectionDescriptor getCollectionDescriptor() {
        return this._collectionDescriptor;
    }//-- CollectionDescriptor getCollectionDescriptor() 

    public java.lang.String getCollectionId() {
        return this._collectionId;
    }//-- java.lang.String getCollectionId() 

    public java.lang.String getDatabaseName() {
        return this._databaseName;
    }//-- java.lang.String getDatabaseName() 

    /**
     * Swallows the ValidationException; call validate to see the failing rule, such as a missing
     * collection id.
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
     * The descriptor decides the layout, so the id and database name come out as attributes and
     * the collection descriptor as a child element.
     */
    public void marshal(java.io.Writer out) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, out);
    }//-- void marshal(java.io.Writer) 

    public void marshal(org.xml.sax.ContentHandler handler) throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, handler);
    }//-- void marshal(org.xml.sax.ContentHandler) 

    public void setCollectionDescriptor(CollectionDescriptor collectionDescriptor) {
        this._collectionDescriptor = collectionDescriptor;
    }//-- void setCollectionDescriptor(CollectionDescriptor) 

    public void setCollectionId(java.lang.String collectionId) {
        this._collectionId = collectionId;
    }//-- void setCollectionId(java.lang.String) 

    public void setDatabaseName(java.lang.String databaseName) {
        this._databaseName = databaseName;
    }//-- void setDatabaseName(java.lang.String) 

    /**
     * A fresh Validator per call checks the field rules registered in the descriptor.
     */
    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
