/*
 * Serializable contract shared by accounts and files: releasing the resource, reading and
 * resetting its error code, and exposing its entry id.
 */
package com.drabenix.server.database.storage.xds;

import com.drabenix.server.entryid.InternalEntryId;

import java.io.Serializable;

/**
 * @no.rdta.spi true
 */
public interface TLXPoolable extends Serializable {
    
    public void release();
            
    public void initErrorState();
    
    public long getErrorCode();   
     
    public InternalEntryId getInternalEntryId();
    
}
