package com.drabenix.server.names;

import com.drabenix.error.server.GroupIdLookupFailedException;
import com.drabenix.error.server.GroupIdNotFoundException;
import com.drabenix.error.server.IdLookupException;
import com.drabenix.error.server.NameCreationException;
import com.drabenix.server.caches.CacheManager;
import com.drabenix.server.caches.CacheType;
import com.drabenix.server.query.resultsets.DocumentIdStringResultSet;
import com.drabenix.server.query.storedprocedures.DetermineGroupEntryIdProcedure;
import com.drabenix.server.xquery.ServerRuntime;

import java.util.List;

/*
 * An immutable name for a XDMS Group. Each group must have a name that
 * is unique within the given group collection.
 */
public class GroupName extends DocumentName {
    /** 
     * the group id for this group name
     */
	private Id m_groupId;
	
	/**
	 * GroupNames should be created using GroupNameInstanceFactory.
	 * @param name
	 * @throws NameCreationException
	 */
	protected GroupName(String name) throws NameCreationException {
		super(CollectionName.GROUP_COLLECTION, name);
		
        // The id is resolved eagerly. On failure the id stays null and getAssociatedId retries
        // later.
        try {
            this.getAssociatedId();
        }
        catch(IdLookupException idle) {
            m_groupId = null;
        }
	}
	
	/**
	 * Returns the GroupId corresponding to this name
	 * 
	 * @return the correct GroupId
	 * @throws IdLookupException
	 */
	@Override
	public Id getAssociatedId() throws IdLookupException {
	    return getGroupUniqueId();
    }

	protected Id getGroupUniqueId() throws IdLookupException {
        // Each call that finds the field null runs the stored procedure. Only a found id is kept.
        if(m_groupId == null) {
            try {
                DetermineGroupEntryIdProcedure determineGroupEntryIdProcedure = new DetermineGroupEntryIdProcedure(getName());
                DocumentIdStringResultSet rs = new DocumentIdStringResultSet();
                determineGroupEntryIdProcedure.execute(ServerRuntime.getInstance(), rs);
               List l = rs.getResults();
                
                if(l.isEmpty()) {
                    GroupIdNotFoundException e = new GroupIdNotFoundException();
                    e.setArguments(getName());
                    throw e;
                }
                
                // When several entries match, only the first result is used.
                m_groupId = new GroupId(l.get(0).toString());
                // The name is registered in the cache only after its id is resolved, so names
                // without an id are never cached here.
                CacheManager.add(this, getName(), CacheType.GROUP_NAME_CACHETYPE, false);
            }
            catch(GroupIdNotFoundException e) {
                throw e;
            }
            catch(Exception e) {
                GroupIdLookupFailedException ne = new GroupIdLookupFailedException(e);
                ne.setArguments(getName());
                throw ne;
            }
        }
        
        return m_groupId;
    }
}
