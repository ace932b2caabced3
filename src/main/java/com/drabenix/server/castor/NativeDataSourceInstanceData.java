/*
 * Holds the native engine settings of a data source instance on top of the inherited instance
 * data: database and backup locations as strings, and an optional integer compression.
 * NativeDataSourceInstanceDataDescriptor reads and writes these fields through the getters and
 * setters below. equals compares them after the inherited fields.
 */
package com.drabenix.server.castor;

import com.drabenix.server.dataobjects.DataSourceInstanceData;

/**
 * Configuration of a data source instance common to the native engines: where its database and
 * backups are kept, and its compression.
 */
public class NativeDataSourceInstanceData extends DataSourceInstanceData {

    private int _compression;
    /**
     * Records whether setCompression was ever called, so a compression of 0 can be told apart from
     * an unset one; _compression is 0 in both cases.
     */
    private boolean _has_compression;
    private java.lang.String _databaseLocation;
    private java.lang.String _backupLocation;


    public NativeDataSourceInstanceData() {
        super();
    }


    public boolean equals(java.lang.Object obj) {
        if (this == obj) return true;
        if (obj instanceof NativeDataSourceInstanceData) {
            if (!super.equals(obj)) return false;
            NativeDataSourceInstanceData temp = (NativeDataSourceInstanceData) obj;
            // Both the value and the flag must match, so an object that never had compression set
            // is unequal to one set to 0.
            if (this._compression != temp._compression) return false;
            if (this._has_compression != temp._has_compression) return false;
            if (!java.util.Objects.equals(this._databaseLocation, temp._databaseLocation)) return false;
            if (!java.util.Objects.equals(this._backupLocation, temp._backupLocation)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public java.lang.String getBackupLocation() {
        return this._backupLocation;
    }//-- java.lang.String getBackupLocation() 

    public int getCompression() {
        return this._compression;
    }//-- int getCompression() 

    public java.lang.String getDatabaseLocation() {
        return this._databaseLocation;
    }//-- java.lang.String getDatabaseLocation() 

    public boolean hasCompression() {
        return this._has_compression;
    }//-- boolean hasCompression() 

    public void setBackupLocation(java.lang.String backupLocation) {
        this._backupLocation = backupLocation;
    }//-- void setBackupLocation(java.lang.String) 

    public void setCompression(int compression) {
        this._compression = compression;
        // Setting any value, 0 included, marks compression as present, and no setter shown clears
        // the flag again.
        this._has_compression = true;
    }//-- void setCompression(int) 

    public void setDatabaseLocation(java.lang.String databaseLocation) {
        this._databaseLocation = databaseLocation;
    }//-- void setDatabaseLocation(java.lang.String) 

}
