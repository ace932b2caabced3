package com.drabenix.server.security.pki.module;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CollectionException;
import com.drabenix.error.server.TLSAccessDeniedException;
import com.drabenix.server.TLSPersistedResourceManager;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.dataobjects.GrantList;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.CollectionName;
import com.drabenix.server.names.DocumentId;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.server.security.TLSPermissionConstant;

import java.security.AccessControlException;

/**
 * This singleton class provides entry methods to access PKI resources (registered keys, documents).
 *
 */
public class PKIResourceManager extends TLSPersistedResourceManager {
  
  /**
   * Created eagerly at class load; the private constructor keeps this the only instance.
   */
  private static final PKIResourceManager m_pkiResourceManager = new PKIResourceManager();
  
  /**
   * Constructor is private to enforce singleton pattern.
   */
  private PKIResourceManager() {
    super();
  }
  
  @Override
  protected CollectionId getResourceCollectionId() {
    return CollectionId.PKI_COLLECTION;
  }
  
  @Override
  protected CollectionName getResourceCollectionName() {
    return CollectionName.PKI_COLLECTION;
  }
  
  @Override
  protected InternalEntryId getResourceCollectionEntryId() {
    return new InternalEntryId(CollectionId.PKI_COLLECTION);
  }
  
  /**
   * Static method to access the singleton object of this class.
   *
   */
  public static PKIResourceManager getInstance() {
    return m_pkiResourceManager;
  }
  
  /**
   * Method for getting internal id of a document of this collection.
   *
   */
  public InternalEntryId getDocumentId(String privateDocumentName) throws TLException {
    
    // Built from the collection id and the name alone; nothing here looks up whether the document
    // exists.
    InternalEntryId internalEntryId = new InternalEntryId(CollectionId.PKI_COLLECTION);
    DocumentId documentId = new DocumentId(CollectionId.PKI_COLLECTION, privateDocumentName);
    internalEntryId.setDocumentId(documentId);
    
    return internalEntryId;
  }

  
  /**
   * Checks the document-update permission.  Throws the TLException for permissions
   */
  public void checkDocumentUpdatePermission() throws TLException {
    // Update, delete, create and read checks use only the collection's grants, never a document's
    // own grant list.
    checkCollectionLevelPermission(TLSPermissionConstant.DOCUMENT_UPDATE_PERMISSION);
  }
  
  /**
   * Checks the document-delete permission. Throws the TLException for permissions
   */
  public void checkDocumentDeletePermission() throws TLException {
    checkCollectionLevelPermission(TLSPermissionConstant.DOCUMENT_DELETE_PERMISSION);
  }
  
  /**
   * Checks the document-create permission. Throws the TLException for permissions
   */
  public void checkDocumentCreatePermission() throws TLException {
    checkCollectionLevelPermission(TLSPermissionConstant.DOCUMENT_CREATE_PERMISSION);
  }
  
  /**
   * Checks the document-read permission.  Throws the TLException for permissions
   */
  public void checkDocumentReadPermission() throws TLException {
    // fast, short-circuited collection-level check
    checkCollectionLevelPermission(TLSPermissionConstant.DOCUMENT_READ_PERMISSION);
  }
  
  /**
   * Key permissions are checked against the grant list the caller passes. AccessControlException
   * is converted so callers only see a TLException.
   */
  public void checkUnRegisterKeyPermission(GrantList grantList) throws TLException{
    try {
      TLSPermission.checkPermission(new TLSPermission(grantList, TLSPermissionConstant.get(PKIPermissions.UNREGISTER_KEY)));
    } catch (AccessControlException e) {
      throw new TLSAccessDeniedException(e);
    }
  }
  
  public void checkListKeyPermission(GrantList grantList) throws TLException{
    try {
      TLSPermission.checkPermission(new TLSPermission(grantList, TLSPermissionConstant.get(PKIPermissions.LIST_KEY)));
    } catch (AccessControlException e) {
      throw new TLSAccessDeniedException(e);
    }
  }
  
  public void checkReferenceKeyPermission(GrantList grantList) throws TLException{
    try {
      TLSPermission.checkPermission(new TLSPermission(grantList, TLSPermissionConstant.get(PKIPermissions.REFERENCE_KEY)));
    } catch (AccessControlException e) {
      throw new TLSAccessDeniedException(e);
    }
  }
  
  /**
   * This is a short-circuited collection-level permission check for any document.
   *
   */
  private void checkCollectionLevelPermission(TLSPermissionConstant permission) throws TLException {
    // Stays null when the collection lookup throws CollectionException, and the check then runs
    // against a null grant list.
    GrantList grantList = null;
    
    try {
      //NOTE: Need to ensure collection instance is populated at least once for permissions
      CollectionInstanceFactory.getInstance();
      grantList = CollectionInstanceFactory.getCollection(getResourceCollectionId()).getPermissions();
      
    } catch (CollectionException ce1) {
      // no collection grants: check against a null grant list
    }
    
    try {
      // A denial surfaces as TLSAccessDeniedException, the same as for the key checks.
      TLSPermission.checkPermission(new TLSPermission(grantList, permission));
    } catch (AccessControlException e) {
      throw new TLSAccessDeniedException(e);
    }
  }
  
}
