package com.drabenix.server.names;

import com.drabenix.error.server.IdLookupException;

/**
 * An interface for all names identifying other resources or objects
 */
public interface Name {
    /**
     * Sentinel for "no name": null name, its own parent, id NO_ID. A walk up getParentName() ends
     * only by testing for NO_NAME, never by reaching null.
     */
    public static final Name NO_NAME = new Name() {
		public String getName() {
			return null;
		}
		public Name getParentName() {
			return this;
		}
		public Id getAssociatedId() {
			return Id.NO_ID;
		}
		public boolean hasAssocatedId() {
			return false;
		}
		public boolean idExists() {
			return false;
		}
		
		@Override
		public boolean equals(Object obj) {
			try {
				// Equal to any Name whose getName() returns null. Non-Name objects give false.
				return (obj != null && ((Name)obj).getName() == null);
			} catch(ClassCastException e){
				return false;
			}
		}
    };
    
    /**
     * Returns the user-specified identifier.
     * @return the identifier
     */
    public String getName();
    /**
     * The parent of the object associated with this identifier. 
     * For example in the case of Collection and Document the parent is a database and collection respectively.
     * @return
     */
    public Name getParentName();
    /**
     * The id of the object associated with this name.
     *  
     * @return The id of the object.
     */
    public Id getAssociatedId() throws IdLookupException;
    /**
     * Returns whether or not the Name has an associated Id.
     * 
     * @return
     */
    public boolean hasAssocatedId();
    /**
     * Checks whether or not an Id exists for the Name.
     * 
     * @return true if an associated Id exists
     */
    public boolean idExists();
}
