package com.drabenix.server.transaction;

import com.drabenix.error.server.IdLookupException;
import com.drabenix.error.xa.RetrieveXAResourceFailureException;
import com.drabenix.server.Server;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.names.Id;
import com.drabenix.server.session.Session;
import com.drabenix.server.transaction.status.BaseStatus;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

/**
 * Singleton to cache XAResourcesSynchronization objects.
 * added for three different usages:
 * 
 * 1. getting the XAResource for a collection
 * 2. extracting the XAResource for a user
 * 3. cleaning up the XAResource informations for the user
 * 
 */
public class XAResourceHandler {

    /**
     * instance of a handler
     */
    private static final XAResourceHandler m_xaResourceHandler = new XAResourceHandler();
    
    /**
	 * stores the transaction-synchronizations of a user
	 */
    private final Map m_xaResourcesMap;   
	
	/**
	 * Constructor for the Singleton
	 */
	private XAResourceHandler() {
		// The singleton is shared by requests on many threads, so map calls are synchronized. Keys
		// are Session objects and values are XAResourceSynchronization.
		m_xaResourcesMap =  Collections.synchronizedMap (new HashMap());
	}
    
    /**
     * Gets the singleton handler
     * 
     * @return the only instance of XAResourceHandler
     */
    public static XAResourceHandler getInstance() {
        return m_xaResourceHandler;
    }
    /**
     * Return the stored XAResource of a collection object
     * 
     * @param collection collection object of which the XAResource is returned
     * @return the XAResource of the passed collection object, or null if none is stored
     * @throws RetrieveXAResourceFailureException if the collection id cannot be looked up
     */
    public XAResource getXAResource(Collection collection) 
    	throws RetrieveXAResourceFailureException {
    	XAResource xaResource = null;
    	// The key is the session of the current request. null comes back when that session has
    	// nothing registered, or when the collection has no stored resource.
    	Session userSession = RequestStateManager.getInstance().getUserSession();
    	final XAResourceSynchronization xaResourceSynchronization	= (XAResourceSynchronization)m_xaResourcesMap.get(userSession);
    	if (xaResourceSynchronization != null){
	   	   xaResource = xaResourceSynchronization.getXAResource(getCollectionId(collection));
    	}
    	return xaResource;
    }
	
    /**
     * It provides new transaction-synchronizations object in the transaction.
     * The object stores the XAResources of the collections which sent connect call.
     * By the get method the stored XAResource is acquirable.
     * 
     * @throws RetrieveXAResourceFailureException if the xaResource not be retrieved
     */
    public void registerXAResourceSynchronizationWithTransaction(Collection collection, XAResource xaResource)
    	throws RetrieveXAResourceFailureException {
        try {
          final Transaction transaction = Server.getInstance().getTransactionManager().getTransaction();
          // Registers only inside an active transaction. Otherwise nothing is stored, and
          // getXAResource later returns null for this collection.
          if (TLTransactionManager.NO_TRANSACTION != transaction &&  
                  transaction.getStatus()== BaseStatus.STATUS_ACTIVE.getStatusCode()) {  
              final XAResourceSynchronization xaResourceSynchronization = getOrCreateXAResourceSynchronization(collection, xaResource);
              transaction.registerSynchronization(xaResourceSynchronization);
              m_xaResourcesMap.put(getUserSession(), xaResourceSynchronization);
          }
        } catch (SystemException systemException) {
            // Both JTA failure kinds reach the caller as RetrieveXAResourceFailureException. Under
            // JTA, registerSynchronization throws RollbackException when the transaction is marked
            // for rollback.
            throw new RetrieveXAResourceFailureException(systemException);
        } catch (RollbackException rollbackException) {
            throw new RetrieveXAResourceFailureException(rollbackException);
        }
    }
    
    /**
     * Removes the Map with XAResources for the current Session
     */
    public void deRegisterXAResourceSynchronization() {
    	// Removes whatever entry belongs to the session current at call time. It is called from
    	// XAResourceSynchronization.afterCompletion.
    	m_xaResourcesMap.remove(getUserSession());
    }

	private Id getCollectionId(Collection collection) throws RetrieveXAResourceFailureException {
		Id collectionId = null;
		try {
			collectionId = collection.getCollectionId();
		} catch (IdLookupException e) {
			throw new RetrieveXAResourceFailureException(e);
		}
		return collectionId;
	}

	private XAResourceSynchronization getOrCreateXAResourceSynchronization(Collection collection, XAResource xaResource)
		throws RetrieveXAResourceFailureException {
		XAResourceSynchronization xaResourceSynchronization = (XAResourceSynchronization)m_xaResourcesMap.get(getUserSession());
		// The first connecting collection of a session creates the synchronization with its entry.
		// Later collections are added to it, and a repeated collection id replaces the earlier
		// resource.
		if (xaResourceSynchronization == null){
			xaResourceSynchronization = new XAResourceSynchronization(getCollectionId(collection), xaResource);
			m_xaResourcesMap.put(getUserSession(), xaResourceSynchronization);
		}else{
			xaResourceSynchronization.add(getCollectionId(collection), xaResource);
		}
		return xaResourceSynchronization;
	}
    
    
    /**
     * get the user session-object from the RequestStateManager
     * @return the userSession-object
     */
    private Session getUserSession() {
    	// Read again on every call, never cached, so it follows the current request.
    	return RequestStateManager.getInstance().getUserSession();
    }
}
