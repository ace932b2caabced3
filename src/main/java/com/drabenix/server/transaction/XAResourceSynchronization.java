package com.drabenix.server.transaction;

import com.drabenix.server.names.Id;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.transaction.Synchronization;
import javax.transaction.xa.XAResource;

/**
 * Class to store the XAResources of collections
 * which sent a connect call.
 */
class XAResourceSynchronization implements Synchronization {
	
	/**
	 * the map contains the collections ids as key
	 * and their XAResources as value
	 */
	private final Map m_xaResources;
	
	/**
	 * Constructor
	 */
	protected XAResourceSynchronization(Id collectionId, XAResource xaResource) {
		// One instance per session, keyed by collection Id. Synchronized because it is reached
		// from any request thread of that session.
		m_xaResources = Collections.synchronizedMap (new HashMap());
		add(collectionId, xaResource);
	}	
	
	/**
     * Called after the completion of the transaction.
     * 
     * Deregisters the synchronization of the current session and clears the stored resources.
     */
    public void afterCompletion(int status) {
    	// Deregisters first so the handler no longer returns this object, then drops the
    	// resources. Afterwards getXAResource returns null for every id.
    	XAResourceHandler.getInstance().deRegisterXAResourceSynchronization();
    	m_xaResources.clear();
    }

    /**
     * Nothing to do before completion; resources are released only in afterCompletion.
     */
    public void beforeCompletion() {
    }
    
    /**
     * Adds a new entry of the collection-XAResource association to the contained map
     * 
     * @param collectionId is the key of value
     * @param xaResource is the value of key
     */
    protected void add(Id collectionId, XAResource xaResource) {
    	// Adding an id that is already present replaces its earlier resource.
    	m_xaResources.put(collectionId, xaResource);
    }

    /**
     * Gets a collection's XAResources.
     * 
     * @param collectionId collection's ID
     * @return the XAResource of list from the collection, 
     * 		if the XAResource found else null
     */
    protected XAResource getXAResource(Id collectionId) {
        return (XAResource)m_xaResources.get(collectionId);
    }

}
