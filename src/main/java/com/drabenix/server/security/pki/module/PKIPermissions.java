/*
 * Maintains the grant list of one document in the PKI collection, limited to the three key
 * permissions registered when the class loads. grant, revoke and set each follow the same order:
 * collection-level update check, transaction begin, exclusive lock on the document's entry id,
 * edit of the grant list held by the cached object, save, then commit. The lock is released in a
 * finally block. Every incoming grant is first validated by resolving its group names and checking
 * its permission against the registered set, and existing grants are matched by permission.
 */
package com.drabenix.server.security.pki.module;

import com.drabenix.error.TLException;
import com.drabenix.error.server.GroupReadException;
import com.drabenix.error.server.TLSPermissionConstantInvalidException;
import com.drabenix.error.server.TLSPermissionConstantLookupException;
import com.drabenix.server.dataobjects.Grant;
import com.drabenix.server.dataobjects.GrantList;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.groups.GroupInstanceFactory;
import com.drabenix.server.lock.ExclusiveDocumentLock;
import com.drabenix.server.lock.Lock;
import com.drabenix.server.security.Permissible;
import com.drabenix.server.security.TLSGrantList;
import com.drabenix.server.security.TLSPermissionConstant;
import com.drabenix.server.transaction.InternalTransactionHandler;
import com.drabenix.util.BitVector;
import com.drabenix.xquery.QueryRuntime;

import java.util.Arrays;
import java.util.List;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;

/**
 * This class works on a GrantList of the cache-object corresponding to the document.
 */

public class PKIPermissions implements Permissible {
  
  /**
   * Sentinel returned by indexOfGrantInGrantList when no grant has the same permission; real
   * indexes start at 0, so it cannot collide with one.
   */
  private static final int PERMISSION_NOT_FOUND = -1;

  /**
   * Bits are indexed by each permission constant's unique id and are set only in the static block
   * below, so exactly the three key permissions test true here, for both isRelevant and
   * verifyGrant.
   */
  private static final BitVector IS_RELEVANT = new BitVector();
  
  /**
   * PKIResourceManager looks these names up with TLSPermissionConstant.get, so renaming one
   * changes which constant its checks use.
   */
  public final static String REFERENCE_KEY = "Reference_Key";
  public final static String UNREGISTER_KEY = "Unregister_Key";
  public final static String LIST_KEY = "List_Key";
  
  
  /**
   * Used both to fetch the cached object and to build the entry id that grant, revoke and set
   * lock.
   */
  private String m_documentName;
  static {
    
    // Runs once at class load, before any instance can verify a grant, registering each name and
    // marking its unique id as relevant.
    TLSPermissionConstant referenceKey =
    TLSPermissionConstant.add(REFERENCE_KEY);
    IS_RELEVANT.set(referenceKey.getUniqueId());
    
    TLSPermissionConstant unregisterKey =
    TLSPermissionConstant.add(UNREGISTER_KEY);
    IS_RELEVANT.set(unregisterKey.getUniqueId());
    
    TLSPermissionConstant listKey =
    TLSPermissionConstant.add(LIST_KEY);
    IS_RELEVANT.set(listKey.getUniqueId());
    
  }
  
  public PKIPermissions(String documentName) {
    m_documentName = documentName;
  }
  
  /**
   * Read from the cached object at call time, so it reflects the last save; set treats a null list
   * here as no permissions yet.
   */
  public GrantList getGrantList() throws TLException {
    return PKIInfoCachedObj.get(m_documentName).getGrantList();
  }
  
  
  public boolean isRelevant(TLSPermissionConstant permission) {
    return IS_RELEVANT.test(permission.getUniqueId());
  }
  
  public void grant(QueryRuntime queryRuntime,TLSGrantList newGrants) throws TLException {
    assert(newGrants != null) : "grants list is null";
    
    PKIResourceManager resourceManager = PKIResourceManager.getInstance();
    
    // Check update permission
    resourceManager.checkDocumentUpdatePermission();
    
    // Declared outside the try so that finally releases only a lock that was actually created; it
    // stays null if getDocumentId or begin throws.
    Lock updateLock = null;
    try {
      InternalEntryId internalEntryId = resourceManager.getDocumentId(m_documentName);
      
      InternalTransactionHandler.getInstance().begin();
      
      // W lock for grants update
      updateLock = new ExclusiveDocumentLock(internalEntryId);
      // The exclusive lock stops concurrent grant, revoke or set calls on this document from
      // interleaving their read, modify and save of the same grant list.
      updateLock.acquire();
      
      // Get the current grants
      PKIInfoCachedObj cacheObj = PKIInfoCachedObj.get(m_documentName);
      
      //iterate through the grants(GrantList) in grant(TLSGrantList)
      Grant[] grantList = newGrants.getGrantList().getGrant();
      
      for (int i = 0; i < grantList.length; i++) {
        Grant singleGrant = grantList[i];
        
        // Verify grant objects first
        // check group names and permission are valid values
        verifyGrant(singleGrant);
        
        // Merges rather than replaces. For example, an existing List_Key grant for [a] plus an
        // incoming List_Key grant for [a, b] gives [a, b], while an incoming Reference_Key grant
        // for [c] with no Reference_Key grant present is appended as a new grant.
        addGrantToGrantList(cacheObj, singleGrant);
      }
      
      //Update cache-object
      cacheObj.save(null, true);
      // Commit follows save so the cached object's update is part of the transaction.
      InternalTransactionHandler.getInstance().commit();
    }
    
    catch (RollbackException e) {
      // Only these three transaction exceptions cause a rollback before being wrapped in
      // TLException; any other exception propagates as is, and the lock is still released by
      // finally.
      InternalTransactionHandler.getInstance().rollback();
      throw new TLException(e);
    } catch (HeuristicMixedException e) {
      InternalTransactionHandler.getInstance().rollback();
      throw new TLException(e);
    } catch (HeuristicRollbackException e) {
      InternalTransactionHandler.getInstance().rollback();
      throw new TLException(e);
    } finally {
      if (updateLock != null) {
        updateLock.release();
      }
    }
    
  }
  
  public void revoke(QueryRuntime queryRuntime, TLSGrantList removeGrants) throws TLException {
    assert (removeGrants != null) : "grants list is null";
    PKIResourceManager resourceManager = PKIResourceManager.getInstance();
    
    // Check update permission
    resourceManager.checkDocumentUpdatePermission();
    Lock updateLock = null;
    try {
      InternalEntryId internalEntryId = resourceManager.getDocumentId(m_documentName);
      
      InternalTransactionHandler.getInstance().begin();
      
      // W lock for grants update
      updateLock = new ExclusiveDocumentLock(internalEntryId);
      updateLock.acquire();
      // Becomes true when any incoming grant matches an existing permission, even if none of its
      // groups were present. For example, revoking List_Key for [x] when List_Key is granted to
      // [a] still triggers the save.
      boolean isUpdateRequired = false;
      
      
      // Get the current grants
      PKIInfoCachedObj cacheObj = PKIInfoCachedObj.get(m_documentName);
      
      //iterate through the grants(GrantList) in grant(TLSGrantList)
      Grant[] grantList = removeGrants.getGrantList().getGrant();
      
      for (int i = 0; i < grantList.length; i++) {
        Grant singleGrant = grantList[i];
        verifyGrant(singleGrant);
        // Edits the matching grant inside the cached object's own list, which is why the save
        // below persists the removal.
        int revokedIndex = removeGrantFromGrantList(singleGrant, cacheObj.getGrantList());
        
        if (revokedIndex != PERMISSION_NOT_FOUND && !isUpdateRequired) {
          isUpdateRequired = true;
        }
        
      }
      
      // When no incoming permission matched an existing grant, neither save nor commit runs here.
      if (isUpdateRequired) {
        cacheObj.save(null, true);
        InternalTransactionHandler.getInstance().commit();
        
      }
      
    } catch (RollbackException e) {
      InternalTransactionHandler.getInstance().rollback();
      throw new TLException(e);
    } catch (HeuristicMixedException e) {
      InternalTransactionHandler.getInstance().rollback();
      throw new TLException(e);
    } catch (HeuristicRollbackException e) {
      InternalTransactionHandler.getInstance().rollback();
      throw new TLException(e);
    } finally {
      if (updateLock != null) {
        updateLock.release();
      }
    }
    
  }
  
  /**
   * Unlike grant, every incoming grant is verified in a separate loop before any change is made,
   * so one invalid grant leaves the stored list untouched.
   */
  public void set(QueryRuntime queryRuntime, TLSGrantList replaceGrants) throws TLException {
    
    assert (replaceGrants != null) : "grants list is null";
    
    PKIResourceManager resourceManager = PKIResourceManager.getInstance();
    
    // Check update permission
    resourceManager.checkDocumentUpdatePermission() ;
    Lock updateLock = null;
    try {
      InternalEntryId internalEntryId = resourceManager.getDocumentId(m_documentName);
      
      InternalTransactionHandler.getInstance().begin();
      
      // W lock for grants update
      updateLock = new ExclusiveDocumentLock(internalEntryId);
      updateLock.acquire();
      
      // Get the current grants
      PKIInfoCachedObj cacheObj = PKIInfoCachedObj.get(m_documentName);
      
      //iterate through the grants(GrantList) in grant(TLSGrantList)
      Grant[] grantList = replaceGrants.getGrantList().getGrant();
      
      for (int i = 0; i < grantList.length; i++) {
        Grant singleGrant = grantList[i];
        
        // Verify grant objects first
        // check group names and permission are valid values
        verifyGrant(singleGrant);
      }
      
      
      TLSGrantList newGrantList;
      
      // With no existing list the incoming list becomes the new list as is; otherwise a
      // TLSGrantList wrapping the current list has the incoming grants applied through
      // replaceGrants.
      if (cacheObj.getGrantList()==null){
        //permissions do not exist
        newGrantList = replaceGrants;
      }
      else {
        newGrantList = new TLSGrantList(cacheObj.getGrantList());
        newGrantList.replaceGrants(replaceGrants.getGrantList());
      }
      //Update cache-object
      cacheObj.setGrantList(newGrantList.getGrantList());
      cacheObj.save(null,true);
      InternalTransactionHandler.getInstance().commit();
    }
    
    catch (RollbackException e) {
      InternalTransactionHandler.getInstance().rollback();
      throw new TLException(e);
    } catch (HeuristicMixedException e) {
      InternalTransactionHandler.getInstance().rollback();
      throw new TLException(e);
    } catch (HeuristicRollbackException e) {
      InternalTransactionHandler.getInstance().rollback();
      throw new TLException(e);
    }
    catch (UnsupportedOperationException e1){
      throw new TLException(e1);
    }
    finally {
      if (updateLock != null) {
        updateLock.release();
      }
    }
    
    
  }
  
  /**
   * Checks run in order: group names first, then a null permission raises the lookup exception,
   * then a permission outside the three registered ones raises the invalid exception with its
   * name. A grant of DOCUMENT_READ_PERMISSION is therefore rejected even when its groups are
   * valid.
   */
  private static void verifyGrant(Grant grantCandidate) throws GroupReadException, TLSPermissionConstantLookupException, TLSPermissionConstantInvalidException {
    
    verifyGroup(grantCandidate);
    
    if (grantCandidate.getPermission() == null) {
      throw new TLSPermissionConstantLookupException();
    }
    
    TLSPermissionConstant permissionConstant = grantCandidate.getPermission();
    if (!IS_RELEVANT.test(permissionConstant.getUniqueId())) {
      throw new TLSPermissionConstantInvalidException(permissionConstant.getName());
    }
    
  }
  
  private static void verifyGroup(Grant grantCandidate) throws GroupReadException {
    //check group names are valid
    String[] groupNames = grantCandidate.getGroup();
    
    for (int i=0; i< groupNames.length; i++) {
      String groupName = groupNames[i];
      
      // The result is discarded; the call is kept only so that GroupReadException propagates for a
      // group name that cannot be read.
      GroupInstanceFactory.getGroup(groupName);
      
    }
  }
  
  private static void addGrantToGrantList(PKIInfoCachedObj cacheObj, Grant singleGrant) {
    
    // Incoming permissions are already known to be valid here, because verifyGrant ran first.
    int grantIndex = indexOfGrantInGrantList(singleGrant, cacheObj.getGrantList());
    
    // PermissionConstant is valid already
    
    if (grantIndex == PERMISSION_NOT_FOUND) {
      // add grant to the grantList
      cacheObj.addGrant(singleGrant);
    } else {
      // add the groupNames to the existing grant
      Grant matchingGrant = (cacheObj.getGrantList()).getGrant(grantIndex);
      addGroupsToGrant(matchingGrant, singleGrant.getGroup());
      
    }
    
  }
  
  /**
   * Membership is tested against the group list as read when the method starts; names already
   * present are skipped, so repeating a grant adds nothing.
   */
  private static void addGroupsToGrant(Grant matchingGrant, String[] newGroupNames) {
    List groupNameList = Arrays.asList(matchingGrant.getGroup());
    for (int i = 0; i < newGroupNames.length; i++) {
      if (!groupNameList.contains(newGroupNames[i])) {
        matchingGrant.addGroup(newGroupNames[i]);
      }
    }
  }
  
  private static int indexOfGrantInGrantList(Grant singleGrant, GrantList grantList) {
    
    assert(singleGrant != null);
    
    int matchIndex = PERMISSION_NOT_FOUND;
    
    if (grantList != null) {
      
      Grant[] oldGrants = grantList.getGrant();
      
      // The loop stops at the first match, so if two grants share a permission only the first one
      // is found and edited.
      for (int i = 0; (i < oldGrants.length) && (matchIndex == PERMISSION_NOT_FOUND); i++) {
        // Compares references, so a match requires the same TLSPermissionConstant instance, not
        // merely an equal one.
        if (oldGrants[i].getPermission() == singleGrant.getPermission()) {
          matchIndex = i;
        }
      }
      
    }
    
    return matchIndex;
  }
  
  /**
   * Returns the matched index even when none of the given groups were present on that grant, which
   * is what sets revoke's update flag.
   */
  private static int removeGrantFromGrantList(Grant singleGrant, GrantList grantList) {
    
    int grantIndex = indexOfGrantInGrantList(singleGrant, grantList);
    
    if (grantIndex != PERMISSION_NOT_FOUND) {
      
      // remove the groupNames from the existing grant
      Grant matchingGrant = (grantList).getGrant(grantIndex);
      removeGroupsFromGrant(matchingGrant, singleGrant.getGroup());
      
    }
    
    return grantIndex;
    
  }
  
  
  /**
   * Names that are not present are ignored, and the grant entry stays in the list even when its
   * last group is removed.
   */
  private static void removeGroupsFromGrant(Grant matchingGrant, String[] delGroupNames) {
    
    List groupNameList = Arrays.asList(matchingGrant.getGroup());
    
    for (int i = 0; i < delGroupNames.length; i++) {
      if (groupNameList.contains(delGroupNames[i])) {
        // String is present, thus remove
        matchingGrant.removeGroup(delGroupNames[i]);
      }
    }
    
  }

}
