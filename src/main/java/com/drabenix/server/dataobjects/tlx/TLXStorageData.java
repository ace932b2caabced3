/*
 * Holds an optional integer compression setting on top of the inherited native-store storage
 * fields. A flag records whether the setting was ever given, and instances compare field by field.
 */
package com.drabenix.server.dataobjects.tlx;

import com.drabenix.server.castor.NativeStorageData;

/**
 * Storage settings of a collection in the native store.
 */
public class TLXStorageData extends NativeStorageData {

    /**
     * Zero until setCompression runs; read it with _has_compression, because the value alone
     * cannot tell an explicit 0 from an unset setting.
     */
    private int _compression;
    private boolean _has_compression;


    public TLXStorageData() {
        super();
    }


    public boolean equals(java.lang.Object obj) {
        if (this == obj) return true;
        if (obj instanceof TLXStorageData) {
            if (!super.equals(obj)) return false;
            TLXStorageData temp = (TLXStorageData) obj;
            // Both the value and the flag must match, so an unset instance and one explicitly set
            // to 0 are not equal.
            if (this._compression != temp._compression) return false;
            if (this._has_compression != temp._has_compression) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public int getCompression() {
        return this._compression;
    }//-- int getCompression() 

    public boolean hasCompression() {
        return this._has_compression;
    }//-- boolean hasCompression() 

    public void setCompression(int compression) {
        this._compression = compression;
        // Once true, the flag stays true; no method in this class resets it.
        this._has_compression = true;
    }//-- void setCompression(int) 

}
