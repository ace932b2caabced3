package com.drabenix.xquery.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.functions.FunctionRegistry;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.NodeBuffer;

import org.junit.Test;

/**
 * A module's descriptor names its functions: registered with XQueryModules, the registry finds
 * them by name and arity and calls their Java methods (context, output and result-holder
 * parameters filled by the call).
 */
public class BuiltInModuleTest {
	private static final String NS = "xdms:modules:test";

	/** A module written as the server's are. */
	public static final class TestModule extends BuiltInModule {
		Object m_lastContext;

		public TestModule() {
			super(NS, TestModule.class.getResourceAsStream("test-module.xml"));
		}

		@Override
		public Object begin(QueryRuntime runtime, String prefix, QName name) {
			return "context of " + prefix + ":" + name.getLocalName();
		}

		public static XSString currentUser(XSString result) {
			result.attach("admin");
			return result;
		}

		public OutputSequence debug(Object context, OutputSequence out, InputSequence command) throws TLException {
			m_lastContext = context;
			command.next();
			out.storeText(1, command.getTypedValue(), 0, true);
			return out;
		}

		public static XSString getXId(XSString result) {
			result.attach("x1");
			return result;
		}

		public static XSString getXId(XSString result, XSString prefix) {
			result.attach(prefix + "-x1");
			return result;
		}
	}

	@Test
	public void registryCallsModuleFunctionsByNameAndArity() throws Exception {
		final TestModule module = new TestModule();
		XQueryModules.register(module);
		try {
			final FunctionRegistry registry = new FunctionRegistry();
			final FunctionDescriptor user = registry.getFunction(new QName(NS, "current-user"), 0);
			assertNotNull(user);
			assertNull(registry.getFunction(new QName(NS, "current-user"), 1));
			assertEquals("admin", user.invoke(null, new Object[0], null).toString());

			final FunctionDescriptor xid = registry.getFunction(new QName(NS, "get-xid"), 1);
			assertSame(xid, registry.getFunction(new QName(NS, "get-xid"), 0));
			assertEquals("x1", xid.invoke(null, new Object[0], null).toString());
			assertEquals("t-x1", xid.invoke(null, new Object[] { new XSString("t") }, null).toString());

			final NodeBuffer out = new NodeBuffer();
			final FunctionDescriptor debug = registry.getFunction(new QName(NS, "debug"), 1);
			assertNull(debug.invoke(null, new Object[] { new XSString("cache -s") }, out));
			assertEquals("context of t:debug", module.m_lastContext);
			final InputSequence result = out.newSequence();
			result.next();
			assertEquals("cache -s", result.getTypedValue().toString());
		}
		finally {
			XQueryModules.deregister(module);
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void descriptorNamingAMissingMethodIsRejected() {
		new BuiltInModule(new CharString(NS), new java.io.ByteArrayInputStream(
			"<module><function name='list' signature='() as item()*'/></module>".getBytes())) {};
	}
}
