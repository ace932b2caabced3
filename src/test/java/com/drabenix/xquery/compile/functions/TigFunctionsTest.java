package com.drabenix.xquery.compile.functions;

import static org.junit.Assert.assertEquals;

import com.drabenix.error.TLException;
import com.drabenix.server.admin.functions.TIGCollectionInfo;
import com.drabenix.server.admin.functions.TIGDropUser;
import com.drabenix.server.admin.functions.TIGGetServerConfiguration;
import com.drabenix.server.admin.functions.TIGListDataSources;
import com.drabenix.server.admin.functions.TIGListDatabases;
import com.drabenix.server.admin.functions.TIGListGroups;
import com.drabenix.server.admin.functions.TIGListUsers;
import com.drabenix.server.admin.functions.TIGRemoveGroupsFromUser;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.NullLog;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.XQueryStatement;
import com.drabenix.xquery.common.StandaloneQueryContext;
import com.drabenix.xquery.dynamic.Atomic;
import com.drabenix.xquery.dynamic.EventReader;
import com.drabenix.xquery.dynamic.TreeBuilder;
import com.drabenix.xquery.functions.FunctionRegistry;
import com.drabenix.xquery.generic.GenericQueriable;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The tig: administrative functions as queries call them: a list function reads its admin://
 * collection (or the document its argument names there); the others call their AdminFacade
 * method, an empty argument arriving as an empty value so that the facade's no-op rules apply.
 */
public class TigFunctionsTest {

	/** The engine finds these by name; naming them makes a compiler that follows references build them. */
	static final Class<?>[] HOOKS = { TIGListUsers.class, TIGListGroups.class, TIGListDataSources.class,
		TIGListDatabases.class, TIGGetServerConfiguration.class, TIGDropUser.class, TIGRemoveGroupsFromUser.class,
		TIGCollectionInfo.class };

	/** The URIs the queries read, in order. */
	private final List<String> m_read = new ArrayList<String>();
	private XQueryEngine m_engine;

	@Before
	public void setUp() {
		ExecutionContext context = (ExecutionContext) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { ExecutionContext.class }, (proxy, method, args) -> {
				if (method.getName().equals("getQueriable")) {
					m_read.add(args[1].toString());
					return new GenericQueriable((CharArrayReference) args[1]);
				}
				return method.getName().equals("getLog") ? NullLog.getInstance() : null;
			});
		m_engine = new XQueryEngine();
		m_engine.initialize(context, new FunctionRegistry());
		m_engine.startup();
	}

	private List<String> run(String query) throws TLException {
		TreeBuilder result = new TreeBuilder();
		XQueryStatement statement = m_engine.createTransientQuery("declare namespace tig = '" + Namespaces.TIG_URI + "'; " + query);
		statement.execute(new StandaloneQueryContext(), new EventReader(result));
		statement.close();
		List<String> items = new ArrayList<String>();
		for (Object item : result.getItems())
			items.add(((Atomic) item).stringValue());
		return items;
	}

	@Test
	public void listFunctionsReadTheirAdminCollections() throws TLException {
		run("tig:list-users('joe'), tig:list-groups(), tig:list-data-sources(()), tig:get-server-configuration()");
		assertEquals(List.of("admin://users/joe", "admin://groups", "admin://data-sources", "admin://server-configuration"),
			m_read);
	}

	@Test
	public void facadeFunctionsTakeEmptyArgumentsAsEmptyValues() throws TLException {
		// an empty user is the facade's no-op, a zero-length one its error: both false
		assertEquals(List.of("false", "false", "false"),
			run("tig:drop-user(()), tig:drop-user(''), tig:remove-groups-from-user('joe', ())"));
		// collection-info is describeCollection: a zero-length name is an error giving ()
		assertEquals(List.of(), run("tig:collection-info(''), tig:collection-info(())"));
	}
}
