/*
 * Mutable holder for one restore target: an internal entry id plus optional new database and
 * collection ids, each null until a constructor or setter supplies it.
 */
package com.drabenix.server.backup;

import com.drabenix.server.entryid.InternalEntryId;

public class RestoreContext {

	private InternalEntryId m_internalEntryId;
	private String m_databaseId;
	private String m_collectionId;
	
	/*
	 * no arg constructor
	 */
	public RestoreContext(){
		m_internalEntryId = null;
		m_databaseId = null;
		m_collectionId = null;
	}
	
	/**
	 * The database and collection ids stay null here, Java's default for fields left unset.
	 */
	public RestoreContext(InternalEntryId internalEntryId){
		m_internalEntryId = internalEntryId;
	}
	
	public RestoreContext(InternalEntryId internalEntryId, String databaseId){
		m_internalEntryId = internalEntryId;
		m_databaseId = databaseId;
	}
	
	public RestoreContext(InternalEntryId internalEntryId, String databaseId, String collectionId){
		m_internalEntryId = internalEntryId;
		m_databaseId = databaseId;
		m_collectionId = collectionId;
	}
	
	/**
	 * The "New" setters and getters work on the same fields the constructors fill, so calling one
	 * overwrites the constructor argument.
	 */
	public void setNewDatabaseId(String databaseId){
		m_databaseId = databaseId;
	}
	
	public void setNewCollectionId(String collectionId){
		m_collectionId = collectionId;
	}
	
	public void setInternalEntryId(InternalEntryId internalEntryId){
		m_internalEntryId = internalEntryId;
	}
	
	public InternalEntryId getInternalEntryId(){
		return(m_internalEntryId);
	}
	
	public String getNewDatabaseId(){
		return(m_databaseId);
	}
	
	public String getNewCollectionId(){
		return(m_collectionId);
	}
}
