/*
 * Resolves a path alias name to its PathAliasId and keeps the result on the instance once found.
 * The protected constructor attempts resolution immediately and keeps a null Id when the lookup
 * fails with IdLookupException. Later getAssociatedId calls retry until one succeeds, and each
 * success adds the instance to the path-alias name cache.
 */
package com.drabenix.server.names;

import com.drabenix.error.server.IdLookupException;
import com.drabenix.error.server.NameCreationException;
import com.drabenix.error.server.PathAliasIdLookupFailedException;
import com.drabenix.error.server.PathAliasIdNotFoundException;
import com.drabenix.server.caches.CacheManager;
import com.drabenix.server.caches.CacheType;
import com.drabenix.server.query.resultsets.DocumentIdStringResultSet;
import com.drabenix.server.query.storedprocedures.DeterminePathAliasEntryIdProcedure;
import com.drabenix.server.xquery.ServerRuntime;

import java.util.List;

/*
 * An immutable name for a XDMS PathAlias. Each path alias must have a name that
 * is unique within the given pathalias collection.
 */
public class PathAliasName extends DocumentName {
	/**
	 * Null until a lookup succeeds.
	 */
	private Id m_pathAliasId;
	
	/**
	 * PathAliasNames should be created using PathAliasNameInstanceFactory.
	 * @param name
	 * @throws NameCreationException
	 */
	protected PathAliasName(String name) throws NameCreationException {
		// Path aliases live in the fixed path-alias collection, which serves as the parent that
		// DocumentName requires to be other than NO_NAME.
		super(CollectionName.PATHALIAS_COLLECTION, name);

        try {
            this.getAssociatedId();
        }
        catch(IdLookupException idle) {
            m_pathAliasId = null;
        }
	}
	
	/**
	 * Returns the PathAliasId corresponding to this name
	 * 
	 * @return the correct PathAliasId
	 * @throws IdLookupException
	 */
	@Override
	public Id getAssociatedId() throws IdLookupException {
	    return getPathAliasUniqueId();
    }

	protected Id getPathAliasUniqueId() throws IdLookupException {
        if(m_pathAliasId == null) {
            try {
                // This one alias takes its Id from its own name, so no query is run for it.
                if(getName().equals("xdms_dir")) {
                    m_pathAliasId = new PathAliasId("xdms_dir");
                }
                else {
                    DeterminePathAliasEntryIdProcedure determinePathAliasEntryIdProcedure = new DeterminePathAliasEntryIdProcedure(getName());
                    DocumentIdStringResultSet rs = new DocumentIdStringResultSet();
                   determinePathAliasEntryIdProcedure.execute(ServerRuntime.getInstance(), rs);
                   List l = rs.getResults();
                    
                    if(l.isEmpty()) {
                        PathAliasIdNotFoundException pane = new PathAliasIdNotFoundException();
                        pane.setArguments(getName());
                        throw pane;
                    }
        
                    // Only the first result is used.
                    m_pathAliasId = new PathAliasId(l.get(0).toString());
                }
                
                // Reached by both branches, so the fixed alias is cached as well.
                CacheManager.add(this, getName(), CacheType.PATHALIAS_NAME_CACHETYPE, false);
            } catch (PathAliasIdNotFoundException pane) {
                // Not-found keeps its own type; every other failure is wrapped in
                // PathAliasIdLookupFailedException with the name as argument.
                throw pane;
            } catch (Exception e) {
                PathAliasIdLookupFailedException nne = new PathAliasIdLookupFailedException(e);
                nne.setArguments(getName());
                throw nne;
            }
        }

        return m_pathAliasId;
    }	
}
