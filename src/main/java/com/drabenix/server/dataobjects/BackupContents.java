/*
 * Holds a backup level and two ordered lists, one of database metadata and one of collection
 * metadata, for Castor to marshal and unmarshal as XML. Callers add items through the add methods
 * and read them back as array copies, so they never hold the lists themselves. equals compares the
 * level and both lists, and validate checks the object against its descriptor.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import java.util.ArrayList;

import org.exolab.castor.xml.Marshaller;

/**
 * One item of a backup: a database with its collections, or a single collection.
 */
public class BackupContents implements java.io.Serializable {

    private com.drabenix.server.dataobjects.types.BackupLevel _backupLevel;
    /**
     * Untyped lists created in the constructor, so they are never null; their element types rest
     * on the typed add methods.
     */
    private ArrayList _backupDatabasesList;
    private ArrayList _backupCollectionsList;


    public BackupContents() {
        super();
        _backupDatabasesList = new ArrayList();
        _backupCollectionsList = new ArrayList();
    }


    /**
     * Appends at the end; ArrayList accepts null and duplicate entries, so neither is rejected
     * here.
     */
    public void addBackupCollections(BackupCollectionMetaData vBackupCollections) throws java.lang.IndexOutOfBoundsException {
        _backupCollectionsList.add(vBackupCollections);
    }//-- void addBackupCollections(BackupCollectionMetaData) 

    public void addBackupDatabases(BackupDatabaseMetaData vBackupDatabases) throws java.lang.IndexOutOfBoundsException {
        _backupDatabasesList.add(vBackupDatabases);
    }//-- void addBackupDatabases(BackupDatabaseMetaData) 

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
     * List equality depends on order: the same databases added in a different order make two
     * contents unequal.
     */
    public boolean equals(java.lang.Object obj) {
        if (this == obj) return true;
        if (obj instanceof BackupContents) {
            BackupContents temp = (BackupContents) obj;
            if (!java.util.Objects.equals(this._backupLevel, temp._backupLevel)) return false;
            if (!java.util.Objects.equals(this._backupDatabasesList, temp._backupDatabasesList)) return false;
            if (!java.util.Objects.equals(this._backupCollectionsList, temp._backupCollectionsList)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    /**
     * Copies into a new array sized to the list, so three entries give a length-3 array and an
     * empty list gives a zero-length array, never null. The array is separate from the list but
     * shares its elements.
     */
    public BackupCollectionMetaData[] getBackupCollections() {
        int size = _backupCollectionsList.size();
        BackupCollectionMetaData[] mArray = new BackupCollectionMetaData[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (BackupCollectionMetaData) _backupCollectionsList.get(index);
        }
        return mArray;
    }//-- BackupCollectionMetaData[] getBackupCollections() 

    public BackupDatabaseMetaData[] getBackupDatabases() {
        int size = _backupDatabasesList.size();
        BackupDatabaseMetaData[] mArray = new BackupDatabaseMetaData[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (BackupDatabaseMetaData) _backupDatabasesList.get(index);
        }
        return mArray;
    }//-- BackupDatabaseMetaData[] getBackupDatabases() 

    /**
     * With two databases, indices 0 and 1 are valid, while 2 or -1 throws
     * IndexOutOfBoundsException.
     */
    public BackupDatabaseMetaData getBackupDatabases(int index) throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index >= _backupDatabasesList.size()) {
            throw new IndexOutOfBoundsException();
        }

        return (BackupDatabaseMetaData) _backupDatabasesList.get(index);
    }//-- BackupDatabaseMetaData getBackupDatabases(int) 

    /**
     * Null until setBackupLevel is called.
     */
    public com.drabenix.server.dataobjects.types.BackupLevel getBackupLevel() {
        return this._backupLevel;
    }//-- com.drabenix.server.dataobjects.types.BackupLevel getBackupLevel() 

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

    public void setBackupLevel(com.drabenix.server.dataobjects.types.BackupLevel backupLevel) {
        this._backupLevel = backupLevel;
    }//-- void setBackupLevel(com.drabenix.server.dataobjects.types.BackupLevel) 

    /**
     * Builds a fresh Validator per call; failures surface as ValidationException, which isValid
     * turns into false.
     */
    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
