package com.drabenix.server.names;

import com.drabenix.error.server.IdCreationException;
import com.drabenix.error.server.NameLookupException;
import com.drabenix.error.server.UserNameNotFoundException;
import com.drabenix.server.user.UserInstanceFactory;

/*******************************************************************************
 * An immutable Id for a User. This Id is
 * immutable, i.e. once the User's identifier is set, it cannot be changed.
 */
public class UserId extends DocumentId {

	/**
	 * @param id the user identifier
	 */
	public UserId(String id) throws IdCreationException {
		// The parent is always the user collection.
		super(CollectionId.USER_COLLECTION, id);
	}
	
	/**
	 * The name associated with UserId is the UserName built from the
	 * login name of the user this id identifies.
	 */
	@Override
	public Name getAssociatedName() throws NameLookupException {
		try {
			// The name comes from the user's login name, through the factory so cached UserName
			// instances are reused. Any failure becomes UserNameNotFoundException carrying this
			// id.
			return UserNameInstanceFactory.getInstance().getName(UserInstanceFactory.getInstance().getUser(this).getLoginName());
		} catch (Exception e) {
		    UserNameNotFoundException unne = new UserNameNotFoundException(e);
		    unne.setArguments(getId());
		    throw unne;
		}
	}

}
