package com.drabenix.server.security;

import com.drabenix.server.dataobjects.Grant;
import com.drabenix.server.dataobjects.GrantList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
  *  Methods to handle a list of grants.
  *
  */
public class TLSGrantList {
	protected GrantList m_grantList = null;

	public TLSGrantList(GrantList grantList) {
		m_grantList = grantList;
	}

	public TLSGrantList(String[] permissions, String group[]) {
		m_grantList = new GrantList();
		for (int i = 0; i < permissions.length; i++) {
			Grant grant = new Grant();
			grant.setPermission(TLSPermissionConstant.get(permissions[i]));
			for (int j = 0; j < group.length; j++)
				grant.addGroup(group[j]);
			m_grantList.addGrant(grant);
		}
	}
    
    public TLSGrantList(String[] permissions, String group) {
        m_grantList = new GrantList();
        for (int i = 0; i < permissions.length; i++) {
            Grant grant = new Grant();
            grant.setPermission(TLSPermissionConstant.get(permissions[i]));
            grant.addGroup(group);
            m_grantList.addGrant(grant);
        }
        if( m_grantList.getGrantCount() == 0 )
        {
            Grant grant = new Grant();
            grant.addGroup(group);
            m_grantList.addGrant(grant);
        }
    }

	public GrantList getGrantList() {
		return m_grantList;
	}
	
	public static final int GROUP_NOT_FOUND = -1;
	public static final int GRANT_NOT_FOUND = -1;

	public int indexOfGrantInGrantList(Grant grant) {
		int index = GRANT_NOT_FOUND;
		//Look for the grant on this user's list
		//foreach grant that the user already has
		for (int i = 0; index == GRANT_NOT_FOUND && i < m_grantList.getGrantCount(); i++)
			if (Objects.equals(m_grantList.getGrant(i).getPermission(), grant.getPermission())) {
				index = i;
			}

		return index;
	}
	
	/***
	 * I'm adding all the grants that the user already has, and if the user has grants not already
	 * in the userGrants list, I add those too.
	 */
	public void merge(GrantList grantList) {
		//If the grant list to add is empty, this is a NO-OP
		if (grantList.getGrantCount() == 0) return;
		//No first merge, so simply replace the empty grant with the grant list
		if (this.m_grantList.getGrantCount() == 0) {
			//Replace the empty list with the passed in list
			this.m_grantList = grantList;
		} else {//You already have some grants
			//1.  Make sure that you don't have a group name in the existing grant list that
			//is also in the passed group list.  If you do, remove that group name from the grant list, because
			//it will be added back in when performing the merge.
			List groupsFoundInPassedGrantList = new ArrayList();
			for( int i = 0; i < grantList.getGrantCount(); i++ )
			{
				Grant grant = grantList.getGrant(i);
				String[] groupArray = grant.getGroup();
				for( int j = 0; j < groupArray.length; j++ )
				{
					String group = groupArray[j];
					if( !groupsFoundInPassedGrantList.contains(group) ) {
						removeGroupFromGrantList(group);

						groupsFoundInPassedGrantList.add( group );
					}
				}
			}
			
			//List of new grants
			List newGrants = new ArrayList();
			//foreach grant we are adding
			int grantListCount = grantList.getGrantCount();
			for (int i = 0; i < grantListCount; i++) {
				//Get the new grant
				Grant grant = grantList.getGrant(i);
				//Get the permissions that the new grant enables
				TLSPermissionConstant permission = grant.getPermission();
				if (permission != null) {
					boolean hasPerm = false;
					//Look for the grant on this user's list
					int grantCount = this.m_grantList.getGrantCount(); 
					int j = 0;
					for (; j < grantCount; j++) {
						if (permission.equals(this.m_grantList.getGrant(j).getPermission())) {
							hasPerm = true;
							break;
						}
					}
					//If we found the grant
					if (hasPerm) {
						//Merge the group together
						Grant userGrant = this.m_grantList.getGrant(j);
						String[] newGroup = grant.getGroup();
						//If there are no groups already provided by the user, then simply copy the new group
						if (userGrant.getGroupCount() == 0) {
							userGrant.setGroup(newGroup);	
						} else { //there are groups specified for this user
							List groupList = Arrays.asList(userGrant.getGroup());
							if (newGroup != null && newGroup.length > 0) {
								for (int k = 0; k < newGroup.length; k++) {
									if (!groupList.contains(newGroup[k])) {
										userGrant.addGroup(newGroup[k]);
									}
								}
							}
						}
					} else {//create a new grant
						newGrants.add(grant);
					}
				}
			}
			//Add all the new grants to the end of the list
			for (Iterator i = newGrants.iterator(); i.hasNext();) {
				Grant grant = (Grant) i.next();
				this.m_grantList.addGrant(grant);
			}

		}
	}

	/**
	 * The permissions cannot be different, only the group that they point to can be different
	 */
	public void replaceGrants(GrantList newPermissions) {
		if( newPermissions.getGrantCount() == 0 ) return;
		
		String newGroup = newPermissions.getGrant(0).getGroup(0);
		removeGroupFromGrantList(newGroup);
		if( !grantListIsEmpty(newPermissions))
			addGrantsToInternalGrantList(newPermissions, newGroup);
	}
	
	private void addGrantsToInternalGrantList(GrantList newPermissions, String newGroup) {
		if( grantListIsEmpty(newPermissions)) return;
		
		for( int i = 0; i < newPermissions.getGrantCount(); i++ ) {
			int index = indexOfGrantInGrantList(newPermissions.getGrant(i));
			if( index == GRANT_NOT_FOUND )
				throw new UnsupportedOperationException("New permissions not already in the permissions listcan not be added");
			
			Grant grant = this.m_grantList.getGrant(index);
			addGroupToGrant(grant, newGroup);
		}
	}
	
	private boolean grantListIsEmpty(GrantList newPermissions) {
		return newPermissions.getGrantCount() == 1 && newPermissions.getGrant(0).getPermission() == null;
	}

	/***
	 * Removes the group from every grant in the internal grant list.
	 */
	private void removeGroupFromGrantList(String group) {
		for( int i = 0; i < m_grantList.getGrantCount(); i++ ) {
			Grant grant = this.m_grantList.getGrant(i);
			removeGroupFromGrant(grant, group);
		}
	}

	protected void removeGroupFromGrant(Grant grant, String group) {
		int groupIndex = getIndexOfGroupInGroupArray(grant.getGroup(), group);
		if( groupIndex != GROUP_NOT_FOUND )
			grant.setGroup(removeElementFromArray(grant.getGroup(), groupIndex));
	}
	
	protected String[] removeElementFromArray(String[] array, int indexToRemove) {
		if( array.length == 1 ) return new String[0];
		
		String[] result = new String[array.length -1];
		System.arraycopy( array, 0, result, 0, indexToRemove );
		System.arraycopy( array, indexToRemove + 1, result, indexToRemove, array.length - indexToRemove - 1 );
		return result;
	}
	
	protected int getIndexOfGroupInGroupArray(String[] groupArray, String groupToFind) {
		int index = GROUP_NOT_FOUND;
		for( int i = 0; index == GROUP_NOT_FOUND && i < groupArray.length; i++ )
			if( groupArray[i].equals(groupToFind) )
				index = i;
		return index;
	}
	
	protected void addGroupToGrant(Grant grant, String newGroup) {
		String[] newGroupArray = new String[grant.getGroup().length + 1];
		System.arraycopy(grant.getGroup(), 0, newGroupArray, 0, grant.getGroup().length );
		newGroupArray[newGroupArray.length -1] = newGroup;
		
		grant.setGroup(newGroupArray);
	}
	
	
}
