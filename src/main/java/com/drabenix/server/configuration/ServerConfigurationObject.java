/*
 * Reads and replaces the server's configuration settings, which are held as one
 * ConfigurationSettings object bound in the naming context under "configuration-master-list".
 * serialize looks up that object and hands it to ServerSerializer for output. update checks admin
 * permission, unmarshals new settings from a stream, rebinds them under the same name and then
 * tells the update-timeout configuration and the session monitor to reload. A naming failure in
 * either the lookup or the rebind surfaces as ConfigurationNotFoundException.
 */
package com.drabenix.server.configuration;

import com.drabenix.error.TLException;
import com.drabenix.error.server.ConfigurationNotFoundException;
import com.drabenix.error.server.NameLookupException;
import com.drabenix.error.server.ServerUpdateConfigurationException;
import com.drabenix.error.server.ServerValidationConfigurationException;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.server.session.SessionMonitor;
import com.drabenix.server.transaction.config.UpdateTimeoutConfiguration;
import com.drabenix.util.Home;
import com.drabenix.util.config.dataobject.ConfigurationSettings;
import com.drabenix.xml.io.OutputSequence;

import java.io.InputStream;
import java.io.InputStreamReader;

import javax.naming.Context;
import javax.naming.NamingException;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

public class ServerConfigurationObject
{
    public void serialize(OutputSequence outputSequence)
        throws TLException
    {
        assert outputSequence != null;

        ConfigurationSettings configurationSettings = getConfigurations();
		
		(new ServerSerializer(outputSequence, configurationSettings)).serialize();
    }
    
    public void update(InputStream inputStream)
        throws TLException
    {
        assert inputStream != null;

        // The permission check runs before the stream is read, so a caller without admin rights
        // never causes parsing or a rebind.
        TLSPermission.checkAdminPermission();
        
        // The reader decodes the bytes with the platform default charset.
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

        try
        {
            // The new settings are bound before the listeners are notified; if unmarshalling
            // throws, nothing is rebound and no notification is sent.
            setConfigurations(ConfigurationSettings.unmarshal(inputStreamReader));
            
            updateNotify();
        }
        catch(MarshalException e)
        {
            // Castor parse failures and validation failures map to two distinct server exceptions,
            // each carrying only the original message.
            ServerUpdateConfigurationException ce = new ServerUpdateConfigurationException();
            ce.setArguments(e.getMessage());
            throw ce;
        }
        catch(ValidationException e)
        {
            ServerValidationConfigurationException ce = new ServerValidationConfigurationException();
            ce.setArguments(e.getMessage());
            throw ce;
        }
    }

    protected void updateNotify()
		throws TLException
	{
    	// Listeners are refreshed in this order after a successful update; an exception from the
    	// first stops the second from running.
    	UpdateTimeoutConfiguration.getInstance().updateNotify();
    	
    	SessionMonitor.getInstance().updateNotify();
	}

	
    protected ConfigurationSettings getConfigurations()
        throws NameLookupException
    {
		Object preMasterConvert = null;
			
        Context serverContext = Home.getInitialContext();

        try
        {
            preMasterConvert = (ConfigurationSettings)serverContext.lookup("configuration-master-list");
        }
        catch(NamingException e)
        {
            throw new ConfigurationNotFoundException(e);
        }
        
        // If the bound object is of another type, the cast at the lookup throws
        // ClassCastException, which is not converted to a server exception.
        return (ConfigurationSettings)preMasterConvert;
    }
    
    protected void setConfigurations(ConfigurationSettings configurationSettings)
        throws NameLookupException
    {
        Context serverContext = Home.getInitialContext();

        try
        {
            // rebind replaces whatever is bound under the name, so the previous settings object is
            // dropped from the context.
            serverContext.rebind("configuration-master-list", configurationSettings);
        }
        catch(NamingException e)
        {
            throw new ConfigurationNotFoundException(e);
        }
    }
}
