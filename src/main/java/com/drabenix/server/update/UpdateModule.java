package com.drabenix.server.update;

import com.drabenix.server.ServerDescriptorHandler;
import com.drabenix.server.xquery.ServerRuntime;

/**
 * Base for one dataset upgrade step. The step's version id is a string that is ordered
 * lexicographically against the stored dataset version.
 */
public abstract class UpdateModule 
{

	/* Given the Dataset Version ID project for this Update Module
	 * 
	 */
	abstract public String getVersionId();

	/** Perform the the actual update based on the type of Update
	 * 
	 * @throws Exception
	 */	
	abstract public void performUpdate() throws Exception;
	
	/** Update the Dataset Version stored on disk
	 * 
	 * @param versionId
	 * @throws Exception
	 */	
	public void updateVersionOnDisk(String versionId) throws Exception
	{
		// This writes a fresh handler's descriptor with only the dataset version changed.
		ServerDescriptorHandler myServerDescriptorHandler = new ServerDescriptorHandler();

		// Intialize the New Version Id
		myServerDescriptorHandler.getServerDescriptor().setDatasetVersion(versionId);

		// Write new Descriptor
		myServerDescriptorHandler.writeDescriptorToDisk(ServerRuntime.getInstance());
	}

}
