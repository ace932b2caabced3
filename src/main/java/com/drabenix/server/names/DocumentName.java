package com.drabenix.server.names;

import com.drabenix.error.server.DocumentIdLookupFailedException;
import com.drabenix.error.server.IdCreationException;
import com.drabenix.error.server.IdLookupException;
import com.drabenix.error.server.InvalidCollectionNameException;
import com.drabenix.error.server.InvalidDocumentNameException;
import com.drabenix.error.server.NameCreationException;

/*
 * An immutable name for a XDMS Document. Each Document must have a name that
 * is unique within the given parent collection.
 */
public class DocumentName extends AbstractName {
	/**
	 * @param parentName the name of the parent collection; must not be null or NO_NAME
	 * @param name the document name; must not contain '/'
	 */
	public DocumentName(Name parentName, String name) throws NameCreationException {
		super(parentName, name);
	    
	    // This runs after super. NO_NAME.equals matches any Name whose getName() is null.
	    if (parentName == null || Name.NO_NAME.equals(parentName)) {
	        throw new InvalidCollectionNameException();
	    }
	    
	    // Only '/' is rejected here. A null name passes.
	    checkForInvalidCharactersInDocumentName(name);
	    
	    assert parentName instanceof CollectionName;
	}	
	
	private static void checkForInvalidCharactersInDocumentName(String name) throws InvalidDocumentNameException {
		if(name != null && name.indexOf('/') >= 0) {
			throw new InvalidDocumentNameException(name, "/");
		}
	}
	
	@Override
	public Id getAssociatedId() throws IdLookupException {
	    try {
			// IdLookupException from the parent propagates unchanged. Only IdCreationException
			// from DocumentId is rewrapped with this name.
			return new DocumentId(getParentName().getAssociatedId(), getName());
		} catch (IdCreationException e) {
		    DocumentIdLookupFailedException dilf = new DocumentIdLookupFailedException(e);
		    dilf.setArguments(getName());
		    throw dilf;
		}
	}

}
