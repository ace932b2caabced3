/*
 * Declares the operations on one file of an account: reading, inserting, updating, deleting,
 * locking and counting items, managing indexes, key-based direct reads and writes, and reaching
 * the owning account. TLXResourceManager obtains a file with acquireTLXFile and gives it back with
 * releaseTLXFile, which releases the file and then the account returned by getParentAccount.
 */
package com.drabenix.server.database.storage.xds;

import com.drabenix.error.TLException;
import com.drabenix.server.jni.JByteBufferWrapper;
import com.drabenix.util.exception.ChainableException;

public interface TLXFile extends TLXPoolable {
  
  public void insertIncreasement();
  
  public long insertBatchCounter();
  
  public int getDataModelVersion() throws TLException;
  
  public long repair() throws TLException;
  
  public long countItems(int fieldNumber, boolean b);
  
  public void createIndex(int flag, String indexOnOff, boolean unique);
  
  public long deleteIndex(int flag, String indexOnOff, boolean unique );
  
  public long deleteItem(int flag, String ItemId);
  
  public void deleteAllItems() throws ChainableException;
    
  public String getAccountName();
  
  public String getAllItemIds(int flag);
  
  public String getAllItemIds();
    
  public long getErrorCode();
  
  public String getFileName();

  public long getHandle();
  
  public void initErrorState();

  public String insertItem(int flag, String itemId, int i, String contentOfItem, long l);
  
  public String readField(int flag, String itemId, long thisParentId, int i, int j, int length);
  
  public String readItem(int flag, String itemId, int i, int j, long thisParentId);
  
  /**
   * Repeats the TLXPoolable release contract; it releases only this file, not its parent account.
   */
  public void release();

  public String updateItem(int flag, String itemId, int i, String contentOfItem, long thisParentId);
  
  public void unlockItem(String itemId, long handle, int entryId);
  
  public int getTlxUser();
  
  public int getTlxAnonymous();
  
  public int getTlxUniqueId();
  
  public long lockItem(String itemId, long handle, int entryId, int lockType, int timeout, String userLockType );
  
  public boolean isItemPresent(int xdsOperator, String itemId);
  
  /**
   * Unlike the overload above, this one takes no operator and can throw TLException.
   */
  public boolean isItemPresent(String itemId) throws TLException;
  
  public byte[] readByteArrayItem(int flag, String itemId, int i, int j, long thisParentId);
  
  public JByteBufferWrapper getJByteBufferWrapper();
  
  /**
   * The direct read and write methods below take a key argument of the same kind as this one.
   */
  public void createItemHandle(int xdsOperator, int key, boolean validateXML) throws ChainableException;
  
  public int readNextDirect(int Key) throws ChainableException;
  
  public void readEndDirect(int key) throws ChainableException;
  
  public int writeNext(int key, int i);
    
  public int writeNextDirect(int key, int i) throws ChainableException;
  
  public void writeEndDirect(int key, boolean validateXML) throws ChainableException;
  
  public long getAPickFileHandle(int pickRecordId ) throws ChainableException;
  
  public void setClientId(int clientId) throws ChainableException;
    
  /**
   * releaseTLXFile calls this after release() on the file, so implementations must still return
   * the owning account once the file has been released.
   */
  public TLXAccount getParentAccount();
    
  public long copyCollection(long parentHandle, boolean isResolution) throws TLException;
  
  public int reenlist() throws TLException;
 
}
