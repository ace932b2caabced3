package com.drabenix.server.datasources;

import com.drabenix.server.dataobjects.ThreadPoolConfig;

/**
 * Holds only the name copied from the config. The config must not be null, since it is
 * dereferenced here.
 */
public class ThreadPoolService {
   
   /**
    * Name of this service.
    */
   protected String m_name;
   
   /**
    * Creates a new <code>ThreadPoolService</code> instance.
    * @param config the <code>ThreadPoolConfig</code> creating this service
    */
   public ThreadPoolService(ThreadPoolConfig config) {
      m_name = config.getName();
   }
   
   /**
    * Gets the name of this service.
    * @return the name
    */
   public String getName() {
      return m_name;
   }
}
