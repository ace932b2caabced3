package com.drabenix.server;

import com.drabenix.error.TLException;
import com.drabenix.server.workunit.WorkUnit;

/**
 * Provides the methods used to execute queries, produce meta data, and
 * generate server configuration responses.
 */
public interface Execution {
   
   /**
    * Each method receives the WorkUnit carrying the request state. Only the execution methods also
    * take the facade.
    */
   void execute(ServerFacade facade, WorkUnit workUnit) throws TLException;

   void executeQuery(ServerFacade facade, WorkUnit workUnit, int threadType) throws TLException;
   
   void metaData(WorkUnit workUnit) throws TLException;
   
   void configuration(WorkUnit workUnit) throws TLException;
}
