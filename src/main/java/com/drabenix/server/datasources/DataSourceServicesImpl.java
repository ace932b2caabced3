/*
 * Builds and serves the named connection pool, thread pool and logging services of one data source
 * from its descriptor. The constructor stores the descriptor decorator and calls
 * initializeServices, which creates a services section on the descriptor if it has none, then
 * turns each configured entry into a service keyed by its name. When no logging service is
 * configured, a disabled default logging config is first added to the descriptor itself, so the
 * logging map holds at least one entry. The getters look names up in these maps and, for unknown
 * names, log and throw ServiceNotExistException.
 */
package com.drabenix.server.datasources;

import com.drabenix.error.server.ServiceNotExistException;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.dataobjects.ConnectionPoolConfig;
import com.drabenix.server.dataobjects.LoggingConfig;
import com.drabenix.server.dataobjects.Services;
import com.drabenix.server.dataobjects.ThreadPoolConfig;
import com.drabenix.server.dataobjects.types.LogLevel;
import com.drabenix.util.Home;

import java.util.HashMap;
import java.util.Map;

public class DataSourceServicesImpl implements DataSourceServices {

    /**
     * Connection pools keyed by the name each built service reports; a later config with the same
     * name replaces an earlier one.
     */
    private Map<String,ConnectionPoolService> m_connectionPools;

    /**
	 * Set of thread pool services defined for this data source.
	 */
	private Map<String,ThreadPoolService> m_threadPools;

    /**
	 * Set of logging services defined for this data source.
	 */
	private Map<String,LoggingService> m_logging;

    /**
     * Descriptor the services are read from; initializeServices may also write a services section
     * and a default logging config into it.
     */
    private DatasourceDescriptorDecorator m_datasourceDescriptor;

    public DataSourceServicesImpl(final DatasourceDescriptorDecorator ddd) {
        m_datasourceDescriptor = ddd;
        // Must follow the field assignment, because initialization and DefaultLoggingConfig both
        // read the descriptor.
        initializeServices();
    }


    /**
     * Inner rather than static so it can read the enclosing descriptor's name when building the
     * log file path.
     */
    class DefaultLoggingConfig  {
    	/**
         * default logging configuration.
         */
    	final LoggingConfig m_defaultLoggingConfig =
            new com.drabenix.server.dataobjects.LoggingConfig();

    	DefaultLoggingConfig() {
			m_defaultLoggingConfig.setName("datasourcedefaulttrace");
			// Example: for a data source named orders the path is the log directory followed by
			// "/orders_datasourcedefaulttrace.log".
			StringBuffer buf = new StringBuffer(Home.getLogDirectory())
				.append('/')
			    .append(m_datasourceDescriptor.getName()).append('_')
				.append("datasourcedefaulttrace.log");
			m_defaultLoggingConfig.setFileName(buf.toString());
			// The default config is created disabled, at level FATAL, with 5MB files and five
			// backups.
			m_defaultLoggingConfig.setEnabled(false);
			m_defaultLoggingConfig.setLevel(LogLevel.FATAL);
			m_defaultLoggingConfig.setMaxFileSize("5MB");
			m_defaultLoggingConfig.setMaxBackupIndex(5);
		}

    	LoggingConfig getDefauLoggingConfig() {
			return m_defaultLoggingConfig;
		}
    }

    public ConnectionPoolService getConnectionPoolService(String name)
            throws ServiceNotExistException
    {
    	ConnectionPoolService result = null;

         // Lookup uses containsKey, and an unknown name never returns null, because the helper
         // always throws and the final return is only reached on a hit.
         if (m_connectionPools.containsKey(name))
         {
             result = m_connectionPools.get(name);
         }
         else
         {
         	throwServiceNotExistException("ConnectionPool");
         }
         return result;
    }

    public LoggingService getLogService(String name)
            throws ServiceNotExistException
    {
    	LoggingService result = null;

         if (m_logging.containsKey(name))
         {
             result = m_logging.get(name);
         }
         else
         {
         	throwServiceNotExistException("Logging");
         }
         return result;
    }

    public ThreadPoolService getThreadPoolService(String name)
            throws ServiceNotExistException
    {
    	ThreadPoolService result = null;

         if (m_threadPools.containsKey(name))
         {
             result = m_threadPools.get(name);
         }
         else
         {
         	throwServiceNotExistException("ThreadPool");
         }
         return result;
    }



     /**
     * Helper factory method for adding connection pool services to
     * this source's connection pool collection.
     */
    private void addConnectionPoolServices(ConnectionPoolConfig[] paramServices) {
        ConnectionPoolService cps;

        for (int i = 0; i < paramServices.length; i++) {
            cps = new ConnectionPoolService(paramServices[i]);

            // The key comes from the service built from the config, not from its position in the
            // array.
            m_connectionPools.put(cps.getName(), cps);
        }
    }

    /**
     * Helper factory method for adding logging services to this
     * source's logging collection.
     */
    private void addLoggingServices(LoggingConfig[] loggingServices) {
        LoggingService logService;

        for (int i = 0; i < loggingServices.length; i++) {
            logService = new LoggingService(loggingServices[i]);
            // Logging services are keyed by getLogName, while the pools use getName.
            m_logging.put(logService.getLogName(), logService);
        }
    }

    /**
     * Creates a datasource's internal set of thread pool services.
     */
    private void addThreadPoolServices(ThreadPoolConfig[] paramServices)
    {
        ThreadPoolService tps;

        for (int i = 0; i < paramServices.length; i++) {
            tps = new ThreadPoolService(paramServices[i]);
            m_threadPools.put(tps.getName(), tps);
        }
    }

    /**
     *  This method serves as a helper method for all services not
     *  existing.
     */
    private static void throwServiceNotExistException(String serviceType)
            throws ServiceNotExistException
    {
        ServiceNotExistException e = new ServiceNotExistException();
        // Only the service type word (ConnectionPool, Logging or ThreadPool) is passed as an
        // argument; the requested name is not included.
        e.setArguments(serviceType);
        
        // Logged at error level before throwing, so every failed lookup is recorded even when the
        // caller handles the exception.
        TraceLogMessage.error(e);
        
        throw e;
    }

    private Services getOrCreateServices()
    {
    	if (m_datasourceDescriptor.getServices() == null)
    	{
    		// Attaching the new Services to the descriptor means the default logging config added
    		// later ends up on the descriptor as well.
    		m_datasourceDescriptor.setServices(new Services());
    	}
    	return m_datasourceDescriptor.getServices();
    }

    /**
     * Builds the service maps from the descriptor, adding a default
     * logging service if none is configured.
     */
    protected void initializeServices() {
        // The maps are recreated, so calling this again drops the services built earlier and
        // rebuilds them from the descriptor.
        m_connectionPools = new java.util.HashMap<String,ConnectionPoolService>(); 
        m_threadPools = new java.util.HashMap<String,ThreadPoolService>();
        m_logging = new java.util.HashMap<String,LoggingService>();
        
        Services services = getOrCreateServices();  
        if (services.getConnectionPoolServiceCount() > 0)   
        {           
            addConnectionPoolServices(services.getConnectionPoolService()); 
        }   
        
        if (services.getThreadPoolServiceCount() > 0)   
        {       
            addThreadPoolServices(services.getThreadPoolService());     
        }   
        if (services.getLoggingServiceCount() > 0)  
        {       
            addLoggingServices(services.getLoggingService());   
        }
        else    
        {       
            // The default goes into the descriptor's services, not only the map, so a second
            // initialization finds one logging service and adds no further default.
            services.addLoggingService(new DefaultLoggingConfig().getDefauLoggingConfig());
            addLoggingServices(services.getLoggingService());       
        }       
    }


}
