package com.drabenix.server.xquery.extension;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drabenix.error.TLException;
import com.drabenix.util.log.Log;
import com.drabenix.util.log.NullLog;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.common.AbstractExecutionContext;
import com.drabenix.xquery.common.StandaloneQueryContext;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.compile.extension.Extension;
import com.drabenix.xquery.functions.FunctionRegistry;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tig:transaction extension registered as the server's start registers it and compiled in
 * queries: granularity options of a positive integer are accepted, anything else
 * is a static error. Running it begins a transaction of the session, which needs one.
 */
public class TransactionExtensionTest {
	private static XQueryEngine m_engine;

	@BeforeClass
	public static void register() {
		Extension.register(TransactionExtension.QNAME, new TransactionExtension.TransactionExtensionFactory());
		m_engine = new XQueryEngine();
		m_engine.initialize(new AbstractExecutionContext() {
			public Log getLog() {
				return NullLog.getInstance();
			}
		}, new FunctionRegistry());
	}

	private static void prepare(String contents) throws TLException {
		m_engine.createTransientQuery("declare namespace tig = '" + Namespaces.TIG_URI + "'; (# tig:transaction "
			+ contents + " #) { for $i in 1 to 3 return <a>{$i}</a> }").prepare(new StandaloneQueryContext());
	}

	@Test
	public void granularityOptionsCompileAndOthersAreStaticErrors() throws TLException {
		prepare("");
		prepare("granularity=5");
		prepare("granularity=2&granularity=70000");
		// the contents, and the part an error reports
		String[][] wrong = { { "granularity", "granularity" }, { "granularity=0", "granularity=0" },
			{ "granularity=x", "granularity=x" }, { "size=2", "size=2" }, { "granularity=2&size=1", "size=1" } };
		for (String[] contents : wrong) {
			try {
				prepare(contents[0]);
				fail("compiled: " + contents[0]);
			} catch (StaticException expected) {
				assertTrue(expected.getMessage(), expected.getMessage().contains("[" + contents[1] + "]"));
			}
		}
	}
}
