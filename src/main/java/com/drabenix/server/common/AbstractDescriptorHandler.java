package com.drabenix.server.common;

import com.drabenix.error.TLException;
import com.drabenix.server.Server;
import com.drabenix.server.database.concurrent.SynchronizationManager;
import com.drabenix.server.dataobjects.Grant;
import com.drabenix.server.dataobjects.GrantList;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.CollectionId;
import com.drabenix.xquery.QueryRuntime;

import java.util.Arrays;
import java.util.List;

/**
 * This class contains common code for adding grants to and removing them from
 * a specific GrantList.
 *
 */
public abstract class AbstractDescriptorHandler {

	/**
	 * Returns the grant list holding the current permissions of the
	 * descriptor.
	 * @return the current permissions of this descriptor
	 */
	public abstract GrantList getPermissions();

	/**
	 * Grants each of the permissions in the grant list to the roles that appear
	 * in the grant list. If a permission is already granted to a role specified,
	 * does nothing.
	 * @param grantList the list of the permissions to be granted
	 */
	public final void grantPermissions(GrantList grantList) {

		// The assertion is checked only when assertions are enabled; otherwise a null list fails
		// on getGrant.
		assert grantList != null;

		Grant[] grant = grantList.getGrant();
		// Each grant is merged by permission in list order, so duplicates across the input
		// collapse into one grant per permission.
		for (int gIndex = 0; gIndex < grant.length; gIndex++) {
			addGrantToGrantList(grant[gIndex]);
		}
	}

	/**
	 * Reovkes each of the permissions in the grant list from the roles that appear
	 * in the grant list. If a permission is not already granted to a role specified,
	 * does nothing (does not throw exceptions).
	 * @param grantList the list of the permissions to be revoked
	 */
	public final void revokePermissions(GrantList grantList) {

		assert grantList != null;

		Grant[] grant = grantList.getGrant();
		for (int gIndex = 0; gIndex < grant.length; gIndex++) {
			removeGrantFromGrantList(grant[gIndex]);
		}
	}

	/**
	 * Set all permissions to the new grant list, and commit.  This 
	 * way one can alter all permissions together.
	 * @param runtime The query runtime 
	 * @param grantList The new GrantList.
	 */
	public final void setPermissions(QueryRuntime runtime, GrantList grantList) {
		// Same as the three-argument form with commit set to true.
		setPermissions(runtime, grantList, true);
	}

	/**
	 * Set all permissions to the new grant list, and commit.  This 
	 * way one can alter all permissions together.
	 * @param runtime The query runtime 
	 * @param grantList The new GrantList.
	 * @param commit Should this be commited at the end?
	 */
	public final void setPermissions(QueryRuntime runtime, GrantList grantList, boolean commit) {
		// Check to see if we got a grant list
		if ((grantList == null) || (grantList.getGrantCount() == 0)) {
			// use default permission
			grantList = getDefaultPermissions();
		}

		// Save this change, if required
		if (commit) {
			// A null or empty list was replaced by the defaults above, so an empty list is never
			// saved. Only save persists the change; the caller's list object itself is not
			// modified here.
			save(runtime, grantList);
		} else {
			// Update the permissions of this descriptor
			getPermissions().setGrant(grantList.getGrant());
		}
	}

	/**
	 * This method returns a write Lock on a system wide unique name which can be used to prevent other 
	 * threads or processes from creating a descriptor with the same system wide unique name as the one
	 * being locked by this method. If other methods are used for creating the descriptor, then this 
	 * method should be called explicitly by callers. Remember, to be released using 
	 * <code>Server.getInstance().getServerSynchronizationManager().releaseNameLock()</code>
	 * 
	 * @param collectionId the collection id of this name
	 * @param name the system wide unique name to be locked
	 * @return the unique number by which this lock is being tracked.
	 * @throws TLException if a lock already exists or could not be acquired for some reason 
	 */
	public static long acquireNameLock(CollectionId collectionId, String name) throws TLException {

		// The name lock is keyed on an entry id that carries only the collection id. The caller
		// must release it through releaseNameLock.
		SynchronizationManager synchronizationManager = Server.getInstance().getServerSynchronizationManager();
		InternalEntryId collectionEntryId = new InternalEntryId();
		collectionEntryId.setCollectionId(collectionId);
		return synchronizationManager.acquireNameLock(collectionEntryId, name, 1, true);
	}

	/**
	 * This implementation must be provided by the subclasses
	 * it is the actual persistence mechanism. This method
	 * must be provided by the subclasses, specific to the
	 * DescriptorHandler.
	 * @param runtime The query runtime
	 * @param grantList List of access control permissions
	 */
	protected abstract void save(QueryRuntime runtime, GrantList grantList);

	/**
	 * This implementation must be provided by the subclasses 
	 * this returns the default permissions for various descriptors. 
	 * Each subclass is responsible for overriding this to return the
	 * base, default permissions for the descriptor. must be provided by 
	 * the subclasses, specific to the descriptor handler.
	 * @return The default permissions for the descripor
	 */
	protected abstract GrantList getDefaultPermissions();
	
	/**
	 * Add a single grant to the grant list
	 * @param grant The grant to add
	 */
	protected void addGrantToGrantList(Grant grant) {

		// Grants are matched by permission only, so a new grant for an existing permission adds
		// its groups to the first matching grant.
		int matchingGrantIndex = indexOfGrantInGrantList(grant);
		if (matchingGrantIndex == -1) {
			// this is a new grant
			getPermissions().addGrant(grant);
		}
		else {
			// a grant for the same permission exists, add the new group to it
			// if the permission is already granted to the group, do nothing
			Grant matchingGrant = getPermissions().getGrant(matchingGrantIndex);
			// Groups the matching grant already has are skipped, so granting twice has no extra
			// effect.
			addGroupsToGrant(matchingGrant, grant.getGroup());
		}
	}

	/**
	 * Add groups to a grant.
	 *
	 * @param grant  a grant.
	 * @param groupsToAdd  groups to add to grant.
	 *
	 */
	protected static void addGroupsToGrant(Grant grant, String[] groupsToAdd) {
		// make a list from all the existing groups registered with
		// the grant
		List grantGroups = Arrays.asList(grant.getGroup());

		// check if existing grant already has these groups
		for (int gtaIndex = 0; gtaIndex < groupsToAdd.length; gtaIndex++) {
			if (!grantGroups.contains(groupsToAdd[gtaIndex])) {
				grant.addGroup(groupsToAdd[gtaIndex]);
			}
		}
	}

	/**
	 * Remove the specified grant from the grant list
	 * @param grant The grant to remove
	 */
	protected void removeGrantFromGrantList(Grant grant) {

		// A grant whose permission is not present is ignored rather than reported.
		int matchingGrantIndex = indexOfGrantInGrantList(grant);
		if (matchingGrantIndex != -1) {
			Grant matchingGrant = getPermissions().getGrant(matchingGrantIndex);
			removeGroupsFromGrant(matchingGrant, grant.getGroup());
		}
	}

	/**
	 * Remove groups from a grant.
	 *
	 * @param grant  a grant.
	 * @param groupsToRemove  groups to remove from grant.
	 *
	 */
	protected static void removeGroupsFromGrant(Grant grant, String []groupsToRemove) {
		// make a list from all the existing groups registered with
		// the grant
		List grantGroups = Arrays.asList(grant.getGroup());

		// remove groups from grant if they belong to this grant
		for (int i = 0; i < groupsToRemove.length; i++) {
			// Groups the grant does not hold are skipped, so revoking is quiet for missing groups.
			if (grantGroups.contains(groupsToRemove[i])) {
				grant.removeGroup(groupsToRemove[i]);
			}
		}
	}

	/**
	 * Check to see if the given grant already exists in this grant list.
	 * @param grant The grant to check for
	 * @return Index of the matching grant, or -1 if not found
	 */
	private int indexOfGrantInGrantList(Grant grant) {

		assert grant != null;

		Grant[] currentGrant = getPermissions().getGrant();
		// Stays -1 when no grant has the permission.
		int granted = -1;

		// loop through all permissions in a grant and check to see if
		// permission already granted
		for (int index = 0; index < currentGrant.length && granted == -1; index++) {
			// The loop stops at the first grant with the same permission, so only that one is ever
			// returned.
			if (currentGrant[index].getPermission() == grant.getPermission()) {
				granted = index;
			}
		}

		return granted;
	}
}
