package com.drabenix.server.names;

import com.drabenix.error.server.NameLookupException;

/**
 * An interface for identifiers of other resources or objects
 */
public interface Id {
    /**
     * Sentinel for "no id": getId() is null, it is its own parent, and its name is NO_NAME.
     */
    public static final Id NO_ID = new Id() {
		public String getId() {
			return null;
		}
		public Id getParentId() {
			return this;
		}

		public Name getAssociatedName() {
			return Name.NO_NAME;
		}
		
		@Override
		public boolean equals(Object obj) {
			// Equal to any Id whose getId() returns null, not only this instance. Non-Id objects
			// give false.
			try {
				return (obj != null && ((Id)obj).getId() == null);
			} catch(ClassCastException e){
				return false;
			}
		}
    };
    
    /**
     * Returns the internal app-specific identifier.
     * @return the identifier
     */
    public String getId();
    /**
     * The parent of the object associated with this identifier. 
     * This may be a collection (for Documents) or a database (for Collections).
     * @return
     */
    public Id getParentId();
    
    /**
     * The name associated with the object this id represents.
     * @return the name representing the object.
     */
    public Name getAssociatedName() throws NameLookupException;
}
