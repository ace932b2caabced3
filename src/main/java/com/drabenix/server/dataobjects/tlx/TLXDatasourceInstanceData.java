package com.drabenix.server.dataobjects.tlx;

import com.drabenix.server.castor.NativeDataSourceInstanceData;

/**
 * Configuration of a data source instance of the native store.
 */
public class TLXDatasourceInstanceData extends NativeDataSourceInstanceData {



    public TLXDatasourceInstanceData() {
        super();
    }


    public boolean equals(java.lang.Object obj) {
        if (this == obj) return true;
        if (obj instanceof TLXDatasourceInstanceData) {
            if (!super.equals(obj)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

}
