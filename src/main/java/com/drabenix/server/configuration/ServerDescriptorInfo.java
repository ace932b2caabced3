/*
 * Loads the server's default descriptor once, at construction, from the "tiginternal" URL path
 * "/admin/server/default". It then exposes the descriptor's dataset version, product version and
 * product name as character references.
 */
package com.drabenix.server.configuration;

import com.drabenix.error.system.ConfigurationReadFailedException;
import com.drabenix.server.ServerURLStreamHandlerFactory;
import com.drabenix.server.dataobjects.ServerDescriptor;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

import java.net.URL;

public class ServerDescriptorInfo
{
	public ServerDescriptorInfo()
		throws ConfigurationReadFailedException
	{
		loadServerDescriptorDefaultFromTigerLogic();
	}

    private void loadServerDescriptorDefaultFromTigerLogic()
    	throws ConfigurationReadFailedException
	{
		try
		{
			URL serverDescriptorUrl = ServerURLStreamHandlerFactory.resolve(
				"tiginternal", "/admin/server/default");
			
			InternalEntryId serverDescriptorInternalEntryId = new InternalEntryId(serverDescriptorUrl);
			
			m_serverDescriptor =  serverDescriptorInternalEntryId.unmarshall(ServerDescriptor.class);
		}
		catch(Exception e)
		{
			// Any failure, from URL resolution to unmarshalling, is wrapped in this exception, so
			// construction fails instead of leaving the descriptor unset.
			throw new ConfigurationReadFailedException(e);
		}
	}
	
	public CharArrayReference getDatasetVersion()
    { 
 		// Each getter wraps the descriptor's string in a new CharString on every call.
 		return new CharString(m_serverDescriptor.getDatasetVersion()); 
    }

	public CharArrayReference getProductVersion()
	{ 
		return new CharString(m_serverDescriptor.getProductVersion()); 
	}

	public CharArrayReference getProductName()
	{ 
		return new CharString(m_serverDescriptor.getProductName()); 
	}

	private ServerDescriptor m_serverDescriptor;
}
