package com.drabenix.server.update;

import com.drabenix.error.TLException;
import com.drabenix.error.server.UpdateCollectionPermissionsException;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.dataobjects.GrantList;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.server.names.Id;
import com.drabenix.server.security.TLSPermissionConstant;
import com.drabenix.server.xquery.ServerRuntime;

public class UpdateModule430 extends UpdateModule 
{

	/**
	 * This must stay four characters, because the stored version is cut to four characters before
	 * a plain string comparison.
	 */
	final static private String VERSION = "0430";
	
	/* Given the Dataset Version ID project for this Update Module
	 * 
	 * @see com.drabenix.server.update.UpdateModule#getVersionId()
	 */
	public String getVersionId()
	{
		return VERSION;
	}
	
	/** Perform the the actual update based on the type of Update
	 * 
	 * @throws Exception
	 * 
	 * @see com.drabenix.server.update.UpdateModule#performUpdate()
	 */	
	public void performUpdate() throws TLException
	{
		// Revoke the collection Delete and Update Permission grants
		this.revokePermission();
		
	}
	
	/** Revoke the collection Delete and Update Permission grants from the 
	 *  Collection Descriptor on disk. Provide helpful information in Exception 
	 *  for possible correction.
	 * 
	 * @throws TLException
	 */	
	private static void revokePermission() throws TLException
	{
		// This is only used inside the try block.
		Id[] idSequence = null;
		
		// This stays "none" if the failure comes before the first child is read, for example while
		// listing the collection collection.
		String childId = "none";
		
		try
		{
			DatabaseId databaseId = new DatabaseId("admin");
			
			// Get the children of the metadata collection, the collection collection
			idSequence = CollectionInstanceFactory.getCollection(CollectionId.COLLECTION_COLLECTION).getChildren(); 

			
			// Loop through the children
			for (int i = 0; i < idSequence.length; i++) 
			{	
				// Set the current child id for a little extra information for exception handling
				childId = idSequence[i].getId();
				
				// Get the Collection
				Collection myCollectionDescriptor = CollectionInstanceFactory.getCollection(new CollectionId(databaseId, idSequence[i].getId()));

				//Get the Collection Grant List
				GrantList myGrantList = myCollectionDescriptor.getPermissions();
				
				// Set the current child id for a little extra information for exception handling
				childId = idSequence[i].getId();
				
				// Loop through the grant list to look for the COLLECTION_DELETE and COLLECTION_UPDATE Permissions
				for (int j = 0; j < myGrantList.getGrantCount(); j++) 
				{
					// Only delete and update grants are changed. Every other grant on the
					// collection is left as it is.
					if (myGrantList.getGrant(j).getPermission() == TLSPermissionConstant.COLLECTION_DELETE_PERMISSION ||
					    myGrantList.getGrant(j).getPermission() == TLSPermissionConstant.COLLECTION_UPDATE_PERMISSION) 
					{
						// Revoke the Update/Delete Permission
						myGrantList.getGrant(j).setGroup(new String[0]);
						// An empty group list together with system mode means only system-mode
						// code keeps these two permissions.
						myGrantList.getGrant(j).setSystemModeRequired(true);
					}
				}
				// Write the Updated Collection Out to disk
				myCollectionDescriptor.save(ServerRuntime.getInstance());
				
			}
		}
		catch (Exception e)
		{
			// Any failure stops the loop. Collections saved on earlier passes keep their change.
			// The child id in the exception shows where it stopped.
			UpdateCollectionPermissionsException myUpdateCollectionPermissionsException = new UpdateCollectionPermissionsException(e);
			myUpdateCollectionPermissionsException.setArguments(childId);
			throw myUpdateCollectionPermissionsException;
		}
	}


}
