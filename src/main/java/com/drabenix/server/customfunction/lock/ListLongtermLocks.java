/*
 * Streams the current long-term lock listing for one named datasource into the output. The
 * datasource name is fixed at construction. Each call to execute first initializes a local session
 * for that datasource. It then has the server's lock provider write into a wrapped output, and
 * finally marks the real output complete.
 */
package com.drabenix.server.customfunction.lock;

import com.drabenix.error.TLException;
import com.drabenix.server.Server;
import com.drabenix.server.customfunction.AbstractCustomFunctionAdapter;
import com.drabenix.server.datasources.RulesDataSource;
import com.drabenix.server.io.NoSetCompleteOutputSequenceDecorator;
import com.drabenix.server.names.DataSourceNameInstanceFactory;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

public class ListLongtermLocks extends AbstractCustomFunctionAdapter {

	public static final String FUNCTION_NAME = "list-locks";

	private final String m_dsName;

	public ListLongtermLocks(String dsName) {
		m_dsName = dsName;
	}

	public void execute(QueryRuntime runtime, OutputSequence ostm) throws TLException {
		// The datasource name is resolved and a local session is initialized for it before the
		// provider runs.
		RulesDataSource.initializeLocalSession(DataSourceNameInstanceFactory.getInstance().getName(m_dsName));
		// The provider writes into a NoSetCompleteOutputSequenceDecorator wrapped around the
		// output. Completion is then signalled on the unwrapped stream by the next line.
		Server.listLocks().provide(null, new NoSetCompleteOutputSequenceDecorator(ostm));
		ostm.setComplete();
	}
}
