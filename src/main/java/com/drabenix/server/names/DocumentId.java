package com.drabenix.server.names;

import com.drabenix.error.server.DocumentNameNotFoundException;
import com.drabenix.error.server.IdCreationException;
import com.drabenix.error.server.InvalidCollectionIdException;
import com.drabenix.error.server.NameCreationException;
import com.drabenix.error.server.NameLookupException;
import com.drabenix.xquery.streaming.protocol.file.WildcardFilter;

/*******************************************************************************
 * An immutable Id for a Document. This Id is
 * immutable, i.e. once the Document's identifier is set, it cannot be changed.
 */
public class DocumentId extends AbstractId {
	/**
	 * @param parentId the id of the parent collection; must not be null or NO_ID
	 * @param id the document identifier
	 */
	public DocumentId(Id parentId, String id) throws IdCreationException {
	    super(parentId, id);
		
		// This check can only run after super, because Java requires the super call first.
		// NO_ID.equals matches any Id whose getId() is null, so all such parents are rejected.
		if (parentId == null || Id.NO_ID.equals(parentId)) {
			throw new InvalidCollectionIdException();
		}
		
		// This is only checked when assertions are enabled.
		assert parentId instanceof CollectionId;
	}

	/**
	 * The name associated with DocumentId is a DocumentName whose
	 * identifier is this document's getId().
	 */
	@Override
	public Name getAssociatedName() throws NameLookupException {
		try {
			// The name is rebuilt from the parent's name and this id's string. A lookup failure in
			// the parent propagates; only NameCreationException is rewrapped with this id.
			return new DocumentName(getParentId().getAssociatedName(), getId());
		} catch (NameCreationException e) {
		    DocumentNameNotFoundException dnnf = new DocumentNameNotFoundException(e);
		    dnnf.setArguments(getId());
		    throw dnnf;
		}
	}
	
	/**
	 * Indicates whether or not the given Id is a valid wildcard name.
	 * 
	 * @return true if the given name is a valid wildcard name, false otherwise.
	 */
	public static boolean isWildcard(Id messageId) {
		// A null messageId throws NullPointerException.
		return WildcardFilter.isWildcard(messageId.getId());
	}

}
