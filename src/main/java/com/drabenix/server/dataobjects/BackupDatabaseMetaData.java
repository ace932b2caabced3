/*
 * Holds one database entry of a backup: an id, a DatabaseDescriptor and an ordered list of
 * collection entries. Castor reads and writes it as XML through BackupDatabaseMetaDataDescriptor,
 * whose handlers feed collections in one at a time through addBackupCollections and read them back
 * as an array. validate checks the object against that same mapping, where database-id is
 * required.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import java.util.ArrayList;

import org.exolab.castor.xml.Marshaller;

/**
 * A database held in a backup, with its descriptor and collections.
 */
public class BackupDatabaseMetaData implements java.io.Serializable {

    private java.lang.String _databaseId;
    private DatabaseDescriptor _databaseDescriptor;
    /**
     * Raw list of BackupCollectionMetaData in insertion order; it is created empty in the
     * constructor and never replaced, so it is never null.
     */
    private ArrayList _backupCollectionsList;


    public BackupDatabaseMetaData() {
        super();
        _backupCollectionsList = new ArrayList();
    }


    public void addBackupCollections(BackupCollectionMetaData vBackupCollections) throws java.lang.IndexOutOfBoundsException {
        // Appends without checks, so null and duplicate entries are kept; an append never throws
        // the declared IndexOutOfBoundsException.
        _backupCollectionsList.add(vBackupCollections);
    }//-- void addBackupCollections(BackupCollectionMetaData) 

    /**
     * Deep copy, made by marshalling this object into an unmarshaller.
     */
    public java.lang.Object clone() {
        // The copy's classes are resolved through the loader that loaded this class.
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
        if (obj instanceof BackupDatabaseMetaData) {
            BackupDatabaseMetaData temp = (BackupDatabaseMetaData) obj;
            // Objects.equals makes two null fields count as equal; the lists compare element by
            // element in order, so the same collections in a different order make the objects
            // unequal.
            if (!java.util.Objects.equals(this._databaseId, temp._databaseId)) return false;
            if (!java.util.Objects.equals(this._databaseDescriptor, temp._databaseDescriptor)) return false;
            if (!java.util.Objects.equals(this._backupCollectionsList, temp._backupCollectionsList)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public BackupCollectionMetaData[] getBackupCollections() {
        // A new array is built on each call, so writing into it leaves the list unchanged, though
        // the entries are the same objects; an empty list gives a zero-length array.
        int size = _backupCollectionsList.size();
        BackupCollectionMetaData[] mArray = new BackupCollectionMetaData[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (BackupCollectionMetaData) _backupCollectionsList.get(index);
        }
        return mArray;
    }//-- BackupCollectionMetaData[] getBackupCollections() 

    public DatabaseDescriptor getDatabaseDescriptor() {
        return this._databaseDescriptor;
    }//-- DatabaseDescriptor getDatabaseDescriptor() 

    public java.lang.String getDatabaseId() {
        return this._databaseId;
    }//-- java.lang.String getDatabaseId() 

    public boolean isValid() {
        try {
            // Any ValidationException becomes false, and the detail of which field failed is
            // dropped; call validate to see it.
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }//-- boolean isValid() 

    public void marshal(java.io.Writer out) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // Writes this object as XML through Castor's static Marshaller, which uses the descriptor
        // mapping for this class.
        Marshaller.marshal(this, out);
    }//-- void marshal(java.io.Writer) 

    public void marshal(org.xml.sax.ContentHandler handler) throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, handler);
    }//-- void marshal(org.xml.sax.ContentHandler) 

    public void setDatabaseDescriptor(DatabaseDescriptor databaseDescriptor) {
        this._databaseDescriptor = databaseDescriptor;
    }//-- void setDatabaseDescriptor(DatabaseDescriptor) 

    public void setDatabaseId(java.lang.String databaseId) {
        this._databaseId = databaseId;
    }//-- void setDatabaseId(java.lang.String) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        // A fresh Validator is made on every call; it checks the fields against the mapping, where
        // a null database id fails.
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
