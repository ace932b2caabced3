/*
 * Gives a data source its named logging, thread pool and connection pool services, each getter
 * throwing ServiceNotExistException for an unknown name.
 */
package com.drabenix.server.datasources;

import com.drabenix.error.server.ServiceNotExistException;

public interface DataSourceServices {

    public LoggingService getLogService(String name)
    throws ServiceNotExistException;

    public ThreadPoolService getThreadPoolService(String name)
    throws ServiceNotExistException;

    public ConnectionPoolService getConnectionPoolService(String name)
    throws ServiceNotExistException;

}
