package com.drabenix.server.names;

import com.drabenix.error.server.IdCreationException;
import com.drabenix.error.server.NameLookupException;
import com.drabenix.error.server.PathAliasNameNotFoundException;
import com.drabenix.server.pathalias.PathAliasInstanceFactory;

/*******************************************************************************
 * An immutable Id for a PathAlias. This Id is
 * immutable, i.e. once the PathAlias's identifier is set, it cannot be changed.
 */
public class PathAliasId extends DocumentId {

	/**
	 * @param id the path alias identifier
	 */
	public PathAliasId(String id) throws IdCreationException {
		// The parent is always the path alias collection.
		super(CollectionId.PATHALIAS_COLLECTION, id);
	}

	@Override
	public Name getAssociatedName() throws NameLookupException {
		try {
			// The id is resolved through the path alias object to its name. The static factory
			// then reuses a cached PathAliasName. Any failure becomes
			// PathAliasNameNotFoundException carrying this id.
			return PathAliasNameInstanceFactory.getName(PathAliasInstanceFactory.getPathAlias(this).getName());
		} catch (Exception e) {
		    PathAliasNameNotFoundException anne = new PathAliasNameNotFoundException(e);
		    anne.setArguments(getId());
		    throw anne;
		}
	}

}
