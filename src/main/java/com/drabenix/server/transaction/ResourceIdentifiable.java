package com.drabenix.server.transaction;

/**
 * The interface that all resources that should be managed by the <code>TLTransactionManager</code>
 * must implement.
 * 
 */
public interface ResourceIdentifiable {
    
    /** Resource Id for The Transaction Layer resources manager.*/
    public static final String TL_RES_MGR_ID = "TL_100_";
    
    /** Resource Id for the JMS resources manager.*/
    public static final String JMS_RES_MGR_ID = "JMS_200_";
    
    /**
     * Get the identifier associated with the resource.  The returned
     * value should be unique across all resources used by the
     * related <code>TLTransactionManager</code>.
     * 
     * @return Gets the identifier associated with <code>this</code>.
     */
    public String getResourceId();
}
