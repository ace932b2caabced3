package com.drabenix.server.update;

import com.drabenix.error.server.ValidationException;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.database.storage.validation.DatasetVersionValidator;
import com.drabenix.server.transaction.InternalTransactionHandler;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class UpdateServerOnStartup 
{
	
	/* Set of UpdateModules to run if applicable. Each UpdateModule implements getVersionId()
	 * and performUpdate(); the latter is invoked to perform the update.
	 * 
	 * The set is sorted in ascending order of Version Id.
	 */
	private static Set updateModuleSet = new TreeSet(new ModuleComparator());

	/** Constructor
	 * 
	 */
	public UpdateServerOnStartup()
	{
		// The set is static and shared, so every construction adds again. The comparator treats
		// equal version ids as duplicates, so the set keeps one module per version.
		updateModuleSet.add(new UpdateModule430());
	}
			
    
	/** Determines what updates need to be applied and performs the updates
	 * in a single transaction.
	 * 
     * @throws Exception
     */
	public void performUpdate() throws Exception
	{
        
        try
        {
        	/*************************** START TRANSACTION BLOCK ***************************/
			RequestStateManager.getInstance().getUserSession().enterSystemMode();
			// System mode and the external-transaction flag are set before begin, so every update
			// runs privileged inside this one transaction.
			RequestStateManager.getInstance().getUserSession().setIsInExternalTransaction(true);
			InternalTransactionHandler.getInstance().begin();
			
			// Apply the pending updates
			this.update();
			
        	// The commit happens only after every applicable module and the version write have
        	// succeeded.
        	InternalTransactionHandler.getInstance().commit();
        	/*************************** END TRANSACTION BLOCK ***************************/
        }
        catch (Exception e)
        {
        	// This rolls back on any failure and rethrows the original exception to the caller.
        	InternalTransactionHandler.getInstance().rollback();
            throw e;
        } 
        finally
        {
			// This runs on both paths, so the session is always returned to user mode with the
			// flag cleared.
			RequestStateManager.getInstance().getUserSession().returnToUserMode();
			RequestStateManager.getInstance().getUserSession().setIsInExternalTransaction(false);
        }
	}
	
	/** Determine what updates to perform
	 *  
	 * @throws Exception
	 */
	private void update() throws ValidationException, Exception
	{
        // Current dataset version of the server
        String datasetVersion = new DatasetVersionValidator().getServerDatasetVersion();
        
        // Strip extra tags
        if (datasetVersion.length() > 4)
        {
        	// Only the first four characters are compared. For example, "0430" followed by a
        	// suffix becomes "0430".
        	datasetVersion = datasetVersion.substring(0, 4);
        }
        
		// Iterate
		Iterator myUpdateModuleIterator = updateModuleSet.iterator();
		
		// Loop through the set of UpdateModules looking for updates that need to be performed
		boolean myBooleanCheck = false;
		
		// UpdateModule Object
		UpdateModule myUpdateModule = null;
		
		while (myUpdateModuleIterator.hasNext())
		{ 
			myUpdateModule = (UpdateModule)myUpdateModuleIterator.next();
			
			// This runs each module whose id sorts after the stored version, in ascending order.
			// With stored "0420", module "0430" runs. With stored "0430", it does not.
			if (myUpdateModule.getVersionId().compareTo(datasetVersion) > 0)
			{
				myUpdateModule.performUpdate();
				myBooleanCheck = true;
			}
			
		}
		
		if (myBooleanCheck)
		{
			// The set is ascending, so after the loop this variable holds the highest module. Any
			// module that ran means this one also ran, so the highest version is the one recorded.
			myUpdateModule.updateVersionOnDisk(myUpdateModule.getVersionId());
		}

		
	}
	
	/** Does compateTo on the Version Id 
	 * 
	 *
	 */
	protected static class ModuleComparator implements Comparator 
    {
        public int compare(Object object1, Object object2) 
        {
            // This is a lexicographic comparison, so ids must be zero-padded to the same width.
            // Equal ids compare as 0 and collapse into one set element.
            return ((UpdateModule)object1).getVersionId().compareTo(((UpdateModule)object2).getVersionId());
        }
    }
	
	
}
