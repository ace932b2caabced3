package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.common.AccessControlContext;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.dynamic.Env;
import com.drabenix.xquery.dynamic.Execution;
import com.drabenix.xquery.dynamic.Iter;
import com.drabenix.xquery.dynamic.NodeItem;
import com.drabenix.xquery.dynamic.OutputWriter;
import com.drabenix.xquery.dynamic.Statement;
import com.drabenix.xquery.dynamic.Values;
import com.drabenix.xquery.framework.ProcedureManager;
import com.drabenix.xquery.framework.XQueryClassLoader;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.java.JavaFunctionDescriptor;
import com.drabenix.xquery.java.JavaFunctionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The tig: functions handing the stores of the execution context to queries. Stored procedures
 * (its ProcedureManager; a procedure runs as a stored query, XQueryEngine.retrieveStoredQuery):
 * tig:create-stored-procedure($name, $query), tig:update-stored-procedure($name, $query) (keeping
 * the procedure's access control), tig:drop-stored-procedure($name), tig:list-stored-procedures().
 * Java-defined functions (its JavaFunctionManager): tig:store-java-function($id, $descriptor)
 * stores the descriptor and registers its functions, tig:drop-java-function($id) drops them. The
 * descriptor is a module descriptor (as BuiltInModule reads one) whose module element also names
 * the functions' namespace and class:
 * <pre>
 * &lt;module prefix="ex" namespace="urn:ex" class="com.example.Functions"&gt;
 *   &lt;function name="greet" method="greet" signature="(xs:string) as xs:string"/&gt;
 * &lt;/module&gt;
 * </pre>
 */
final class TigStored {

	private TigStored() {
	}

	static void register() {
		Library.define(Namespaces.TIG_URI, "create-stored-procedure", 2, 2, (env, a) -> storeProcedure(env, a, false));
		Library.define(Namespaces.TIG_URI, "update-stored-procedure", 2, 2, (env, a) -> storeProcedure(env, a, true));
		Library.define(Namespaces.TIG_URI, "drop-stored-procedure", 1, 1, (env, a) -> {
			Execution execution = env.getExecution();
			CharString name = new CharString(Library.string(env, a[0]));
			ProcedureManager manager = procedures(execution);
			verify(execution, name, "Delete_Procedure");
			return Library.bool(manager.dropStoredProcedure(execution, name));
		});
		Library.define(Namespaces.TIG_URI, "list-stored-procedures", 0, 0,
			(env, a) -> Values.iterate(InputUtility.setupForRead(procedures(env.getExecution())
				.listStoredProcedures(env.getExecution()), true), null));
		Library.define(Namespaces.TIG_URI, "store-java-function", 2, 2, (env, a) -> {
			Execution execution = env.getExecution();
			CharString id = new CharString(Library.string(env, a[0]));
			Object item = a[1].evaluateItem(env);
			NodeItem module = item instanceof NodeItem ? element((NodeItem) item) : null;
			if (module == null)
				throw QueryException.argumentType("a module descriptor element", String.valueOf(item));
			List<FunctionDescriptor> functions = javaFunctions(id, module);
			JavaFunctionManager manager = execution.getXQueryEngine().getExecutionContext().getJavaFunctionManager();
			OutputSequence output = manager.storeDescriptor(execution, id);
			try {
				OutputWriter writer = new OutputWriter(output);
				writer.startDocument(null, null);
				writer.copy(module, true);
				writer.endDocument();
			} finally {
				output.setComplete();
			}
			for (FunctionDescriptor function : functions)
				execution.getXQueryEngine().getFunctionRegistry().register(function);
			return Iter.EMPTY;
		});
		Library.define(Namespaces.TIG_URI, "drop-java-function", 1, 1, (env, a) -> {
			Execution execution = env.getExecution();
			CharString id = new CharString(Library.string(env, a[0]));
			// dropped from the store first: the store keeps the registered functions to restore
			// them on a rollback
			boolean dropped = execution.getXQueryEngine().getExecutionContext().getJavaFunctionManager()
				.dropDescriptor(execution, id);
			XQueryClassLoader.removeResources(id);
			for (Iterator<FunctionDescriptor> i = execution.getXQueryEngine().getFunctionRegistry().iterator(); i.hasNext();) {
				FunctionDescriptor function = i.next();
				if (function.isJavaFunction() && ((JavaFunctionDescriptor) function).getDescriptorId().equals(id))
					i.remove();
			}
			return Library.bool(dropped);
		});
	}

	private static ProcedureManager procedures(Execution execution) throws TLException {
		ProcedureManager manager = execution.getXQueryEngine().getExecutionContext().getProcedureManager();
		if (!manager.checkPermission(execution))
			throw QueryException.notSupported("managing stored procedures");
		return manager;
	}

	/** Fails unless the stored procedure's access control (if it has one) grants the permission. */
	private static Statement verify(Execution execution, CharString name, String permission) throws TLException {
		Statement stored = (Statement) execution.getXQueryEngine().retrieveStoredQuery(name);
		AccessControlContext access = stored.getAccessControlContext();
		if (access != null)
			access.verify(execution, permission, name.toString());
		return stored;
	}

	/** Writes a new or updated stored procedure: the query text, with the access control it had. */
	private static Iter storeProcedure(Env env, Expression[] a, boolean update)
		throws TLException {
		Execution execution = env.getExecution();
		XQueryEngine engine = execution.getXQueryEngine();
		CharString name = new CharString(Library.string(env, a[0]));
		Statement procedure = new Statement(engine, Library.string(env, a[1]), null, name.toString());
		ProcedureManager manager = procedures(execution);
		OutputSequence output;
		if (update) {
			procedure.setAccessControlContext(verify(execution, name, "Update_Procedure").getAccessControlContext());
			output = manager.updateStoredProcedure(execution, name);
		} else
			output = manager.createStoredProcedure(execution, name);
		try {
			procedure.store(output);
		} finally {
			output.setComplete();
		}
		return Iter.EMPTY;
	}

	/** The element of a node: itself, or a document's element. */
	private static NodeItem element(NodeItem node) {
		if (node.getKind() == NodeTypes.ELEMENT)
			return node;
		if (node.getKind() == NodeTypes.DOCUMENT)
			for (NodeItem child : node.getChildren())
				if (child.getKind() == NodeTypes.ELEMENT)
					return child;
		return null;
	}

	private static String attribute(NodeItem element, String name) {
		NodeItem attribute = element.getAttribute(new QName(null, name));
		return attribute == null ? null : attribute.getValue();
	}

	/** The functions a module descriptor names, their class loaded through the deployment's loader. */
	private static List<FunctionDescriptor> javaFunctions(CharString id, NodeItem module) throws TLException {
		Class<?> implementor;
		try {
			implementor = Class.forName(String.valueOf(attribute(module, "class")), true, XQueryClassLoader.getInstance());
		} catch (ClassNotFoundException e) {
			throw new TLException(e);
		}
		String prefix = attribute(module, "prefix");
		List<FunctionDescriptor> functions = new ArrayList<FunctionDescriptor>();
		for (NodeItem child : module.getChildren()) {
			if (child.getKind() != NodeTypes.ELEMENT || !child.getName().getLocalName().toString().equals("function"))
				continue;
			String name = attribute(child, "name");
			QName qname = new QName(attribute(module, "namespace"), name);
			FunctionDescriptor function = null;
			for (FunctionDescriptor f : functions)
				if (f.getName().equals(qname))
					function = f;
			if (function == null) {
				function = new JavaFunctionDescriptor(id);
				function.setName(prefix == null ? null : new CharString(prefix), qname);
				function.setImplementor(implementor);
				String method = attribute(child, "method");
				function.setImplementation(method != null ? method : TigFunctions.camelCase(name));
				functions.add(function);
			}
			function.addSignature(attribute(child, "signature"));
		}
		return functions;
	}
}
