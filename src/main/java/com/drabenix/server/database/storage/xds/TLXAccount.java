/*
 * Declares the operations on an open storage account: creating and deleting files by name, listing
 * file names, and reading its handles and error state, on top of TLXPoolable.
 */
package com.drabenix.server.database.storage.xds;

import com.drabenix.error.TLException;

public interface TLXAccount extends TLXPoolable {
  
  public void release(long value);
    
  public void release();
  
  public long createFile(String fileName) throws TLException;
  
  public long deleteFile(String fileName);
  
  public long deleteTLXFile(String fileName) throws TLException;
  
  public String getAllFileNames();

  public String getAccountName();
  
  public long getErrorCode();
  
  public void initErrorState();
  
  public long getHandle();
  
  public long getMdFileHandle();
  
}
