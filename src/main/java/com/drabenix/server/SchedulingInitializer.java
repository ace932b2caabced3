/*
 * Runs as an action that asks the LoadAndInitDataSources stored procedure for data source names,
 * then looks up each name through Server and initializes it against the shared server runtime. A
 * failure on one data source is logged, and the loop moves on to the next.
 */
package com.drabenix.server;

import com.drabenix.error.TLException;
import com.drabenix.server.action.Action;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.datasources.RulesDataSource;
import com.drabenix.server.names.DataSourceId;
import com.drabenix.server.query.resultsets.ResultSet;
import com.drabenix.server.query.storedprocedures.LoadAndInitDataSources;

import java.util.Iterator;

public class SchedulingInitializer extends Action {
	

	/**
	 * Initialize every data source returned by the
	 * LoadAndInitDataSources stored procedure.
	 */
	public void doExecute() throws com.drabenix.error.TLException {
		// List data sources to initialize.
		LoadAndInitDataSources p = new LoadAndInitDataSources();
		ResultSet rs = p.newResultSet();
		// The procedure fills rs in place, so its results are read only after execute returns.
		p.execute(com.drabenix.server.xquery.ServerRuntime.getInstance(),rs);

		Iterator iterator = rs.getResults().iterator();
		
		if (iterator != null) {
			while ( iterator.hasNext() ) {
				Object dataSourceName = iterator.next();
				
				try {
					// Each result is turned into id text with toString. The lookup can return
					// null, and such entries are skipped below.
					RulesDataSource rds = Server.getDatasource(new DataSourceId(dataSourceName.toString()));
					
					if (rds != null) {
						rds.initialize(com.drabenix.server.xquery.ServerRuntime.getInstance());
					}
					
				}
				catch (TLException e) {
					// The catch sits inside the loop, so one data source that fails to initialize
					// does not stop the rest.
					TraceLogMessage.error("WARNING! Failed to initialize Data Source: " + dataSourceName, e);
				}
				
			}
		}
	}  


	/**
	 * Action identifier.
	 */
	public String getId() {
		return "DataSourceIntializer";
	}

}
