package com.drabenix.server.names;

import com.drabenix.error.server.GroupNameNotFoundException;
import com.drabenix.error.server.IdCreationException;
import com.drabenix.error.server.NameLookupException;
import com.drabenix.server.groups.GroupInstanceFactory;

/*******************************************************************************
 * An immutable Id for a Group. This Id is
 * immutable, i.e. once the Group's identifier is set, it cannot be changed.
 */
public class GroupId extends DocumentId {

	/**
	 * @param id the group identifier
	 */
	public GroupId(String id) throws IdCreationException {
		// The parent is always the group collection.
		super(CollectionId.GROUP_COLLECTION, id);
	}
	
	/**
	 * The name associated with GroupId is the GroupName of the group
	 * this id identifies.
	 */
	@Override
	public Name getAssociatedName() throws NameLookupException {
		try {
			// The id is resolved through the group object to its name. The factory then reuses a
			// cached GroupName when one exists. Any failure, including a missing group, becomes
			// GroupNameNotFoundException carrying this id.
			return GroupNameInstanceFactory.getInstance().getName(GroupInstanceFactory.getInstance().getGroup(this).getName());
		} catch (Exception e) {
		    GroupNameNotFoundException gnnf = new GroupNameNotFoundException(e);
		    gnnf.setArguments(getId());
		    throw gnnf;
		}
	}
	
}
