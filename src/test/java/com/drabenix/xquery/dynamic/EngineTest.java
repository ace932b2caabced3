package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.log.Log;
import com.drabenix.util.log.NullLog;
import com.drabenix.util.ntask.Processor;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.DelegatingOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.XQueryStatement;
import com.drabenix.xquery.XQueryVersion;
import com.drabenix.xquery.common.AccessControlContext;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.common.StandaloneQueryContext;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.extension.Extension;
import com.drabenix.xquery.framework.ProcedureManager;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.functions.FunctionRegistry;
import com.drabenix.xquery.generic.GenericQueriable;
import com.drabenix.xquery.io.OutputSequenceProvider;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.module.BuiltInModule;
import com.drabenix.xquery.module.custom.RedirectOutputSequence;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.conversion.GeneralRedirect;
import com.drabenix.xquery.java.JavaFunctionManager;
import com.drabenix.xquery.paging.PageService;
import com.drabenix.xquery.update.UpdateProcessor;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs queries through the engine over an in-memory admin collection of users: a user query with
 * FLWOR, paths and constructors; the server's own stored-procedure texts (old dialect included);
 * updates that rewrite a stored document or delete it; an extension expression redirecting its output;
 * an extension function returning a floating-point number.
 */
public class EngineTest {

	/**
	 * Used both to build QNames and to declare the tig prefix inside query texts.
	 */
	private static final String TIG = Namespaces.TIG_URI.toString();
	/**
	 * Each row is login, internal id and group. The id also forms the document-unique-id property,
	 * so joe's is "user-2".
	 */
	private static final String[][] USERS = { { "admin", "1", "administrators" }, { "joe", "2", "staff" },
		{ "ann", "3", "staff" } };

	private XQueryEngine m_engine;
	/** Documents written through the writeables, by URI. */
	private final Map<String, List<Object>> m_written = new HashMap<String, List<Object>>();
	/** The URIs of the documents deleted through the writeables. */
	private final List<String> m_deleted = new ArrayList<String>();

	@Before
	public void setUp() {
		m_engine = new XQueryEngine();
		m_engine.initialize(new Context(), new FunctionRegistry());
		m_engine.startup();
	}

	/** The result items of a query, serialized. */
	private List<String> run(String query, String... bindings) throws TLException {
		StandaloneQueryContext context = new StandaloneQueryContext();
		for (int i = 0; i < bindings.length; i += 2)
			context.bind(bindings[i], "xs:string", bindings[i + 1]);
		TreeBuilder result = new TreeBuilder();
		XQueryStatement statement = m_engine.createTransientQuery(query);
		// The assertion requires execute to report true for every query run here.
		assertTrue(statement.execute(context, new EventReader(result)));
		statement.close();
		List<String> items = new ArrayList<String>();
		for (Object item : result.getItems())
			items.add(serialize(item));
		return items;
	}

	@Test
	public void userQueryWithFlworPathsAndConstructors() throws TLException {
		// admin (id 1) fails $id > 1, and only joe and ann remain. Descending login order puts joe
		// first, n is id * 10, and preceding::node() counts 0 because each user is a separate
		// document.
		String query = "declare namespace t = '" + TIG + "';\n"
			+ "for $u in collection('admin://users')/t:user-descriptor\n"
			+ "let $id := xs:integer($u/@internal-id)\n"
			+ "where $id > 1 and (some $g in $u//t:group satisfies $g = 'staff')\n"
			+ "order by $u/t:login descending\n"
			+ "return <user n='{$id * 10}'>{ string($u/t:login), count($u/preceding::node()) }</user>";
		assertEquals(List.of("<user n=\"20\">joe 0</user>", "<user n=\"30\">ann 0</user>"), run(query));
		// count of logins across the collection is 3, one per user document.
		assertEquals(List.of("6", "true", "b c", "3"), run("sum((1 to 3)), (1, 2) = (2, 3), "
			+ "string-join(tokenize('a,b,c', ',')[position() > 1], ' '), count(collection('admin://users')//*:login)"));
		assertEquals(List.of("<r><a x=\"1\"/>text<b>2 3</b></r>"),
			run("let $x := <a x='1'/> return <r>{$x}text{element b {2, 3}}</r>"));
		// The predicate drops admin, and the function sorts the rest, giving "ann,joe".
		assertEquals(List.of("ann,joe"), run("declare function local:names($s as xs:string*) as xs:string "
			+ "{ string-join(for $n in $s order by $n return $n, ',') }; "
			+ "local:names(collection('admin://users')//*:login[. != 'admin'])"));
	}

	@Test
	public void storedProcedureTextsParseAndFindTheirIds() throws Exception {
		// Resolved against the working directory, so the test expects to run from the project
		// root.
		File directory = new File("src/main/java/com/drabenix/server/query/storedprocedures");
		// Captures everything from the "=" of a field named QUERY... up to the first ";" that ends
		// a line, i.e. the concatenated literal expression.
		Pattern query = Pattern.compile("(?s)String\\s+QUERY\\w*\\s*=(.*?);\\s*\\n");
		int parsed = 0;
		for (File file : directory.listFiles()) {
			Matcher m = query.matcher(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
			if (!m.find())
				continue;
			StringBuilder text = new StringBuilder();
			// Extracts every string literal in that expression, unescaping \" and \n, and joins
			// them into the query text.
			Matcher literal = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(m.group(1));
			while (literal.find())
				text.append(literal.group(1).replace("\\\"", "\"").replace("\\n", "\n"));
			// Texts calling tig:list- functions are skipped when the administrative function class
			// cannot be loaded.
			if (text.indexOf("tig:list-") >= 0 && !loadable("com.drabenix.server.admin.functions.TIGListUsers"))
				continue;
			// prepare only compiles the text; the stored procedure is not executed.
			m_engine.createTransientQuery(text.toString()).prepare(new StandaloneQueryContext());
			parsed++;
		}
		// At least 28 texts must have compiled.
		assertTrue(parsed >= 28);
		// The old "declare variable $x { 1 }" syntax compiles only under the statement mask of the
		// NOV2003 dialect.
		m_engine.createTransientQuery("declare variable $x { 1 }; $x").prepare(new StandaloneQueryContext(),
			XQueryVersion.XQUERY_1_0_NOV2003.getStatementMask());
		String determineUser = "declare namespace tig='" + TIG + "'; "
			+ "declare variable $desiredName as string external; "
			+ "for $user in collection('admin://users') "
			+ "where $user/tig:user-descriptor/tig:login/text() = $desiredName "
			+ "return <result>{tig:get-property( 'tig:document-unique-id', $user)}</result>";
		// joe has id 2, so the property accessor in Users answers "user-2".
		assertEquals(List.of("<result>user-2</result>"), run(determineUser, "desiredName", "joe"));
		String members = "declare namespace tig='" + TIG + "'; declare variable $desiredGroup as string external; "
			+ "for $user in collection('admin://users') where $user/tig:user-descriptor/tig:group-membership/tig:group/text() "
			+ "= $desiredGroup return <result>{ tig:get-property( 'tig:document-unique-id', $user)}</result>";
		// Both joe and ann belong to staff, and come back in collection order.
		assertEquals(List.of("<result>user-2</result>", "<result>user-3</result>"), run(members, "desiredGroup", "staff"));
		// Each document contributes its own max, so the items are "1", "2", "3", and subList(2, 3)
		// picks ann's 3.
		assertEquals(List.of("3"), run("declare namespace tig='" + TIG + "'; for $users in collection('admin://users') "
			+ "return max($users/tig:user-descriptor/@internal-id)").subList(2, 3));
	}

	@Test
	public void updatesRewriteTheStoredDocument() throws TLException {
		// The URI names joe, so Context narrows Users to joe's document only.
		String doc = "doc('admin://users/joe')/*:user-descriptor";
		run("declare namespace tig = '" + TIG + "'; insert node <tig:group>admins</tig:group> into " + doc
			+ "/tig:group-membership, replace value of node " + doc + "/@internal-id with 7, rename node " + doc
			+ "/tig:login as 'tig:name'");
		// All three updates target one document, which is written back exactly once.
		List<Object> written = m_written.get("admin://users/joe");
		assertEquals(1, written.size());
		// The written item is a document node, and its first child is the rewritten descriptor:
		// the id is replaced, login is renamed to name, and the admins group follows staff.
		assertEquals("<tig:user-descriptor xmlns:tig=\"" + TIG + "\" internal-id=\"7\"><tig:name>joe</tig:name>"
			+ "<tig:group-membership><tig:group>staff</tig:group><tig:group>admins</tig:group></tig:group-membership>"
			+ "</tig:user-descriptor>", serialize(((NodeItem) written.get(0)).getChildren().get(0)));
		run("delete node " + doc + "/*:group-membership");
		// After the second run the latest write of joe's document has no group element and no
		// group-membership element left.
		assertEquals(-1, serialize(m_written.get("admin://users/joe").get(0)).indexOf("group"));
		// put writes a new document under its own URI. The copied attribute keeps joe's value 2.
		run("put(<new>{" + doc + "/@internal-id}</new>, 'admin://users/new')");
		assertEquals("<new internal-id=\"2\"/>", serialize(m_written.get("admin://users/new").get(0)));
		// Deleting the document itself goes through Writeable.delete. ann is therefore recorded as
		// deleted and never written.
		run("delete node doc('admin://users/ann')/*:user-descriptor/*:login, delete node doc('admin://users/ann')");
		assertEquals(List.of("admin://users/ann"), m_deleted);
		assertEquals(null, m_written.get("admin://users/ann"));
	}

	@Test
	public void extensionRedirectsTheOutputOfItsExpression() throws TLException {
		Extension.register(new QName(TIG, "test-redirect"), new Extension.ExtensionFactory() {
			public Extension create(StaticContext context, XQueryExpression expression, QName qname,
				CharArrayReference contents) {
				return new Redirecting(expression, contents.toString());
			}
		});
		// m_events is static, so it is cleared before the expected sequence is checked.
		m_events.clear();
		assertEquals(List.of("<a>1</a>", "<a>2</a>", "3"),
			run("for $i in (1, 2) return (# tig:test-redirect opts #) { <a>{$i}</a> }, 3"));
		// begin and end appear once for the whole query, while target, the element and complete
		// appear once per iteration.
		assertEquals(List.of("begin opts", "target", "<a>", "complete", "target", "<a>", "complete", "end"), m_events);
		assertEquals(List.of("6"), run("(# tig:unknown-pragma #) { 6 }"));
	}

	/**
	 * Returns a double, so 'abc' (length 3) gives 1.5, and the result is an xs:double.
	 */
	public static double ratio(XSString text) {
		return text.toString().length() / 2.0;
	}

	@Test
	public void externalFunctionKeepsTheFractionOfItsResult() throws TLException {
		// The descriptor binds urn:test:ratio to the static ratio method of this class, found by
		// name.
		FunctionDescriptor ratio = new FunctionDescriptor();
		ratio.setName(null, new QName("urn:test", "ratio"));
		ratio.setImplementor(EngineTest.class);
		ratio.setImplementation("ratio");
		m_engine.getFunctionRegistry().register(ratio);
		assertEquals(List.of("1.5", "true"), run("declare namespace t = 'urn:test'; t:ratio('abc'), t:ratio('a') instance of xs:double"));
	}

	/** What the test redirect saw, in order. */
	private static final List<String> m_events = new ArrayList<String>();

	/** An extension redirecting its expression's output through the test module. */
	private static final class Redirecting extends Extension {
		private final String m_options;

		Redirecting(XQueryExpression expression, String options) {
			super(expression);
			m_options = options;
		}

		/**
		 * Returning this keeps the extension node through simplification, so translate still runs.
		 */
		protected Sequence simplifyImpl() {
			return this;
		}

		/**
		 * Adds the redirect to the plan before the expression's own providers and its end after
		 * them, so the expression's output passes between the two.
		 */
		public Provider translate(ExecutionPlan plan, Provider input) throws TLException {
			GeneralRedirect redirect = new GeneralRedirect(new XQueryExpression(m_options, null), RedirectModule.METHOD,
				new Object[0], new QName(TIG, "test-redirect"), RedirectModule.INSTANCE);
			plan.add(redirect);
			Provider output = getExpression().translate(plan, input);
			plan.add(redirect.getEnd());
			return output;
		}
	}

	/** A module whose context is a redirect sequence recording what passes through it. */
	public static final class RedirectModule extends BuiltInModule {
		/**
		 * METHOD describes the static redirect(Object) method below, which takes the begin context
		 * and returns a RedirectOutputSequence.
		 */
		static final RedirectModule INSTANCE = new RedirectModule();
		static final MethodInfo METHOD = new MethodInfo(new ClassInfo(RedirectModule.class), "redirect", Object.class,
			RedirectOutputSequence.class);

		private RedirectModule() {
			// Module namespace plus a minimal "<module/>" descriptor read from memory.
			super("urn:test:redirect", new java.io.ByteArrayInputStream("<module/>".getBytes()));
		}

		/**
		 * The Recorder returned here is the context later handed to redirect and end.
		 */
		public Object begin(QueryRuntime runtime, String prefix, QName function) {
			m_events.add("begin " + prefix.trim());
			return new Recorder();
		}

		public void end(Object context) {
			m_events.add("end");
		}

		/**
		 * Casts the context from begin back to the Recorder.
		 */
		public static RedirectOutputSequence redirect(Object context) {
			return (Recorder) context;
		}
	}

	/** Forwards to its target, recording targets, elements and completions. */
	private static final class Recorder extends DelegatingOutputSequence implements RedirectOutputSequence {
		/**
		 * Created with no target; target() attaches one before output arrives.
		 */
		Recorder() {
			super(null);
		}

		/**
		 * Attaches the delegate first, then records the event.
		 */
		public void target(OutputSequence output, int id) {
			target(output);
			m_events.add("target");
		}

		/**
		 * Records the local name before forwarding, so the log order follows the event order.
		 */
		public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth,
			com.drabenix.validation.ElementAnnotation annotation, boolean isNill) throws TLException {
			m_events.add("<" + name.getLocalName() + ">");
			super.storeElement(nodeId, prefix, name, depth, annotation, isNill);
		}

		public void setComplete() throws TLException {
			m_events.add("complete");
			super.setComplete();
		}

		public void end() {
		}
	}

	// ----------------------------------------------------------------- fixtures

	/** Whether the server's administrative function classes are on the class path. */
	private static boolean loadable(String name) {
		try {
			Class.forName(name);
			return true;
		} catch (ClassNotFoundException | LinkageError e) {
			return false;
		}
	}

	/** A minimal XML serialization of an item (namespace declarations as the nodes hold them). */
	private static String serialize(Object item) {
		// Anything that is not Atomic is cast to NodeItem.
		if (item instanceof Atomic)
			return ((Atomic) item).stringValue();
		StringBuilder s = new StringBuilder();
		serialize((NodeItem) item, s);
		return s.toString();
	}

	private static void serialize(NodeItem node, StringBuilder s) {
		switch (node.getKind()) {
		case NodeTypes.DOCUMENT:
			for (NodeItem child : node.getChildren())
				serialize(child, s);
			break;
		case NodeTypes.ELEMENT:
			s.append('<').append(node.getLexicalName());
			// The namespace list is flat pairs of prefix then URI; an empty prefix writes a
			// default xmlns declaration.
			for (int i = 0; i < node.getNamespaces().size(); i += 2)
				s.append(" xmlns").append(node.getNamespaces().get(i).isEmpty() ? "" : ":" + node.getNamespaces().get(i))
					.append("=\"").append(node.getNamespaces().get(i + 1)).append('"');
			for (NodeItem attribute : node.getAttributes())
				s.append(' ').append(attribute.getLexicalName()).append("=\"").append(attribute.getValue()).append('"');
			// Elements without children are self-closed, as in the expected "<new
			// internal-id=\"2\"/>".
			if (node.getChildren().isEmpty()) {
				s.append("/>");
				break;
			}
			s.append('>');
			for (NodeItem child : node.getChildren())
				serialize(child, s);
			s.append("</").append(node.getLexicalName()).append('>');
			break;
		// Any other node kind writes only its string value, with no markup around it.
		default:
			s.append(node.getStringValue());
		}
	}

	/** Writes the user documents, each with its document-unique-id property. */
	private static final class Users implements OutputSequenceProvider {
		/**
		 * null means every user; otherwise only the user with this login is written.
		 */
		private final String m_only;

		Users(String only) {
			m_only = only;
		}

		public void provide(QueryRuntime runtime, OutputSequence out) throws TLException {
			QName descriptor = new QName(TIG, "user-descriptor"), login = new QName(TIG, "login");
			QName membership = new QName(TIG, "group-membership"), group = new QName(TIG, "group");
			for (final String[] user : USERS) {
				if (m_only != null && !m_only.equals(user[0]))
					continue;
				out.storeDocument(new CharString("admin://users/" + user[0]), new PropertyAccessor() {
					public Iterator<PropertyDefinition> getProperties() {
						return Collections.<PropertyDefinition>emptyList().iterator();
					}

					public void getProperty(TypedValue result, QName name) {
						if (name.getLocalName().toString().equals("document-unique-id"))
							result.attach("user-" + user[1]);
						else
							result.makeEmpty();
					}
				});
				// Node ids restart at 1 in every document. Depth is 0 for the descriptor, 1 for
				// its attribute, namespace and children, and so on down.
				int id = 0;
				out.storeElement(++id, Namespaces.TIG_PREFIX, descriptor, 0, null, false);
				out.storeNamespace(++id, Namespaces.TIG_PREFIX, Namespaces.TIG_URI, 1, null, true);
				out.storeAttribute(++id, null, new QName(null, "internal-id"), new CharString(user[1]), 1, null, null, true);
				out.storeElement(++id, Namespaces.TIG_PREFIX, login, 1, null, false);
				out.storeText(++id, new CharString(user[0]), 2, true);
				out.storeElement(++id, Namespaces.TIG_PREFIX, membership, 1, null, false);
				out.storeElement(++id, Namespaces.TIG_PREFIX, group, 2, null, false);
				out.storeText(++id, new CharString(user[2]), 3, true);
				// One endDocument per user, and a single setComplete after the last one.
				out.endDocument();
			}
			out.setComplete();
		}

		public boolean next(QueryRuntime runtime) {
			return false;
		}

		public boolean isAggregated() {
			return true;
		}

		public CharArrayReference getDocumentURI() {
			return null;
		}

		public void release() {
		}
	}

	/** Resolves admin://users[/name] to the users and records what is written. */
	private final class Context implements ExecutionContext {
		public CharArrayReference getBaseURI() {
			return null;
		}

		public Queriable getImplicitContext() {
			return null;
		}

		public Log getLog() {
			return NullLog.getInstance();
		}

		public CharArrayReference getOption(QName name) {
			return null;
		}

		public Queriable getQueriable(QueryRuntime runtime, CharArrayReference uri) {
			String s = uri.toString();
			return new GenericQueriable(uri, new Users(s.startsWith("admin://users/") ? s.substring(14) : null));
		}

		public Writeable getWriteable(QueryRuntime runtime, final CharArrayReference uri) {
			return new Writeable() {
				public OutputSequence getOutputSequence(QueryRuntime r, int mode, XSString uniqueId) {
					// The entry is stored before the output is written and is replaced on every
					// call, so m_written holds the list from the latest write to that URI.
					TreeBuilder builder = new TreeBuilder();
					m_written.put(uri.toString(), builder.getItems());
					return new EventReader(builder);
				}

				public OutputSequence targetDocument(QueryRuntime r, OutputSequence o, CharArrayReference id,
					com.drabenix.xquery.TargetOptions options, XSString uniqueId) {
					return null;
				}

				public boolean delete(QueryRuntime r, CharArrayReference id) {
					// Records the URI of this Writeable rather than the id argument, and always
					// reports success.
					m_deleted.add(uri.toString());
					return true;
				}

				public boolean clear(QueryRuntime r) {
					return false;
				}

				public void release(QueryRuntime r, OutputSequence o) {
				}

				public void end(QueryRuntime r) {
				}

				public UpdateProcessor getUpdateProcessor(QueryRuntime r, Queriable q) {
					return null;
				}

				public Object discover(QName capability) {
					return null;
				}

				public boolean isFeatureSupported(QName feature, QName subFeature, Object context) {
					return false;
				}

				public boolean isCompatibleWith(QueryRuntime r, CharArrayReference u) {
					return true;
				}
			};
		}

		public JavaFunctionManager getJavaFunctionManager() {
			return null;
		}

		public ProcedureManager getProcedureManager() {
			return null;
		}

		public PageService getPageService() {
			return null;
		}

		public AccessControlContext newAccessControlContext(String[] values) {
			return null;
		}

		public Processor getEventProcessor() {
			return null;
		}
	}
}
