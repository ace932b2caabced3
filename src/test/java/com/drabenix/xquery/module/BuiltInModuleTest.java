/*
 * Tests BuiltInModule together with FunctionRegistry and XQueryModules. A test module is built
 * from its XML descriptor and registered; the registry then looks its functions up by QName and
 * arity and invokes them, and the call fills the Java parameters the query does not pass, such as
 * a result holder, the context that begin returned and the output sequence. A second test parses
 * each shipped descriptor with DOM and checks that every function element maps to a public method
 * whose XQuery arity matches its signature. A third builds a module whose descriptor names a
 * method the class lacks.
 */
package com.drabenix.xquery.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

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

import java.lang.reflect.Method;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A module's descriptor names its functions: registered with XQueryModules, the registry finds
 * them by name and arity and calls their Java methods (context, output and result-holder
 * parameters filled by the call); the server's descriptors name methods of their modules.
 */
public class BuiltInModuleTest {
	/**
	 * Namespace given to the module constructor and used in every registry lookup below.
	 */
	private static final String NS = "xdms:modules:test";

	/** A module written as the server's are. */
	public static final class TestModule extends BuiltInModule {
		/**
		 * Records the context passed to debug, so the test can check it is the value begin
		 * returned.
		 */
		Object m_lastContext;

		public TestModule() {
			// The descriptor is the resource test-module.xml beside this class.
			super(NS, TestModule.class.getResourceAsStream("test-module.xml"));
		}

		@Override
		public Object begin(QueryRuntime runtime, String prefix, QName name) {
			// Builds the context string from prefix and local name; for the debug call this yields
			// "context of t:debug".
			return "context of " + prefix + ":" + name.getLocalName();
		}

		/**
		 * The XSString parameter is a result holder supplied by the call, so current-user is found
		 * with arity 0 and not with arity 1.
		 */
		public static XSString currentUser(XSString result) {
			result.attach("admin");
			return result;
		}

		/**
		 * context and out are filled by the call, and command is the only XQuery argument, which
		 * gives debug an arity of 1; its typed value is written as text into out.
		 */
		public OutputSequence debug(Object context, OutputSequence out, InputSequence command) throws TLException {
			m_lastContext = context;
			command.next();
			out.storeText(1, command.getTypedValue(), 0, true);
			return out;
		}

		/**
		 * The two getXId overloads differ by one XQuery argument: with none the result is "x1",
		 * with "t" it is "t-x1".
		 */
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
			// One descriptor serves both arities of get-xid, so both lookups return the same
			// object.
			assertSame(xid, registry.getFunction(new QName(NS, "get-xid"), 0));
			assertEquals("x1", xid.invoke(null, new Object[0], null).toString());
			assertEquals("t-x1", xid.invoke(null, new Object[] { new XSString("t") }, null).toString());

			final NodeBuffer out = new NodeBuffer();
			final FunctionDescriptor debug = registry.getFunction(new QName(NS, "debug"), 1);
			// Because debug writes into the supplied NodeBuffer, invoke returns null and the text
			// is read back from out.
			assertNull(debug.invoke(null, new Object[] { new XSString("cache -s") }, out));
			assertEquals("context of t:debug", module.m_lastContext);
			final InputSequence result = out.newSequence();
			result.next();
			assertEquals("cache -s", result.getTypedValue().toString());
		}
		finally {
			// Deregistering in finally keeps the test module out of any later lookups, even when
			// an assertion fails.
			XQueryModules.deregister(module);
		}
	}

	/** The server's modules and their descriptors (module class, resource beside it). */
	private static final Object[][] MODULES = {
		{ com.drabenix.server.semantic.SemanticModelingFunctions.class, "xdms_modules_semantic.xml" },
		{ com.drabenix.server.datasources.file.module.GlobalFileSystemFunctions.class, "global-filesystem-functions.xml" },
		{ com.drabenix.server.module.admin.AdministrativeFunctions.class, "xdms_modules_adminfunctions.xml" },
		{ com.drabenix.server.module.resize.ResizeFunctions.class, "xdms_modules_resize.xml" },
		{ com.drabenix.server.module.RequestFunctions.class, "xdms_modules_requests.xml" },
		{ com.drabenix.server.module.SessionMgmtFunctions.class, "xdms_modules_sessions.xml" },
		{ com.drabenix.server.module.inmemorycache.InMemoryCacheFunctions.class, "inmemorycachefunctions-descriptor.xml" },
		{ com.drabenix.server.module.NativeFunctions.class, "xdms_modules_native.xml" },
		{ com.drabenix.server.module.UserContextFunctions.class, "xdms_modules_usercontext.xml" },
		{ com.drabenix.server.module.TransactionMgmtFunctions.class, "xdms_modules_internal_transaction.xml" },
		{ com.drabenix.server.module.diagnostic.DiagnosticFunctions.class, "xdms_modules_internal_diagnostic.xml" },
		{ com.drabenix.server.module.diagnostic.DiagnosticInMemory.class, "xdms_modules_diagnostic_inmemory.xml" },
		{ com.drabenix.server.replication.module.ReplicationFunctions.class, "replication_modules.xml" },
		{ com.drabenix.server.backup.BackupRestoreFunctions.class, "xquery_backup_module.xml" },
		{ com.drabenix.server.index.FullTextIndexFunctions.class, "xquery_modules_fulltext_index.xml" },
		{ com.drabenix.server.index.fulltext.FullTextDiagnostics.class, "xdms_modules_diagnostic_fulltext.xml" },
		{ com.drabenix.server.security.pki.module.PKIFunctions.class, "pki-module-descriptor.xml" } };

	/** Every function a shipped descriptor declares is a method of its module, as the module's constructor requires. */
	@Test
	public void shippedDescriptorsNameMethodsOfTheirModules() throws Exception {
		for (Object[] module : MODULES) {
			final Class<?> type = (Class<?>)module[0];
			final NodeList functions = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(type.getResourceAsStream((String)module[1])).getElementsByTagName("function");
			// A descriptor that declares no function elements fails, with the resource name as the
			// message.
			assertTrue(module[1].toString(), functions.getLength() > 0);
			for (int i = 0; i < functions.getLength(); i++) {
				final Element function = (Element)functions.item(i);
				// Without a method attribute, the method name is the function name converted by
				// BuiltInModule.camelCase.
				final String method = function.hasAttribute("method") ? function.getAttribute("method")
					: BuiltInModule.camelCase(function.getAttribute("name"));
				final FunctionDescriptor descriptor = new FunctionDescriptor();
				// A throwaway FunctionDescriptor parses the signature so its arity can be read
				// from the first signature.
				descriptor.addSignature(function.getAttribute("signature"));
				final int arity = descriptor.getSignatures().get(0).getArity();
				boolean found = false;
				for (Method candidate : type.getMethods())
					found |= candidate.getName().equals(method) && FunctionDescriptor.xqueryArity(candidate) == arity;
				assertTrue(module[1] + ": " + function.getAttribute("name") + "#" + arity, found);
			}
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void descriptorNamingAMissingMethodIsRejected() {
		// The empty anonymous subclass has no list method, and the descriptor gives no method
		// attribute, so the constructor must reject it.
		new BuiltInModule(new CharString(NS), new java.io.ByteArrayInputStream(
			"<module><function name='list' signature='() as item()*'/></module>".getBytes())) {};
	}
}
