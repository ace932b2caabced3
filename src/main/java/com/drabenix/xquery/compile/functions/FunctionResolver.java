/*
 * Turns a parsed function call into the expression that will run it, trying sources in a fixed
 * order so that an earlier source shadows a later one with the same name and arity. A call to
 * xs:QName on a string literal is evaluated at compile time, and other one-argument xs: calls
 * become casts.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.compile.StaticScope;
import com.drabenix.xquery.compile.UserFunction;
import com.drabenix.xquery.compile.expr.BuiltinCall;
import com.drabenix.xquery.compile.expr.ExternalCall;
import com.drabenix.xquery.compile.expr.FunctionCall;
import com.drabenix.xquery.compile.expr.Literal;
import com.drabenix.xquery.compile.expr.TypeExpr;
import com.drabenix.xquery.compile.expr.UserCall;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.Atomic;
import com.drabenix.xquery.dynamic.QNameValue;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.functions.FunctionRegistry;
import com.drabenix.xquery.parser.NamespaceContext;

/**
 * Resolves a function call to the function it names, in this order: functions the prolog
 * declares, xs: constructor functions, the tig: administrative functions, the engine's own fn:
 * and tig: functions, then the extension functions of the engine's registry and modules.
 */
public final class FunctionResolver {

	private FunctionResolver() {
	}

	public static Expression resolve(FunctionCall call, StaticScope scope) throws TLException {
		QName name = call.getName();
		Expression[] arguments = call.getArguments();
		int arity = arguments.length;
		// Functions declared in the module's prolog are looked up first, by name and exact arity.
		UserFunction function = scope.getModule().getFunction(name, arity);
		if (function != null)
			return new UserCall(function, arguments);
		// A name without a namespace is compared as the empty URI.
		String uri = name.getNamespaceURI() == null ? "" : name.getNamespaceURI().toString();
		String local = name.getLocalName().toString();
		if (uri.equals(Namespaces.XS_URI.toString()) || uri.equals(Namespaces.XDT_URI.toString())) {
			BaseAtomicType type = BaseAtomicType.forName(local);
			// xs:QName of a string literal is resolved now, against the module's static
			// namespaces, and replaced by a literal QName.
			if (type != null && arity == 1 && type.getTypeId() == DataTypes.QNAME && arguments[0] instanceof Literal
				&& ((Literal) arguments[0]).getValue().isStringLike())
				return new Literal(new Atomic(DataTypes.QNAME, qname(((Literal) arguments[0]).getValue().stringValue().trim(),
					scope.getModule().getNamespaces())));
			// Any other one-argument constructor becomes cast as type?, so an empty argument gives
			// the empty sequence; e.g. xs:integer("12") casts "12".
			if (type != null && arity == 1)
				return new TypeExpr(TypeExpr.CAST, arguments[0], new SequenceType((ItemType) type, SequenceType.ZERO_OR_ONE)).analyze(scope);
		}
		if (uri.equals(Namespaces.TIG_URI.toString())) {
			// A null result means the tig: name is not an administrative function, and resolution
			// continues.
			Expression admin = TigFunctions.resolveAdministrative(call, scope);
			if (admin != null)
				return admin;
		}
		// Library returns the first definition whose arity range holds this arity.
		Library.Definition builtin = Library.get(name, arity);
		if (builtin != null)
			return new BuiltinCall(builtin, arguments);
		FunctionRegistry registry = scope.getEngine().getFunctionRegistry();
		// The engine may have no registry, in which case extension functions are skipped.
		FunctionDescriptor descriptor = registry == null ? null : registry.getFunction(name, false);
		if (descriptor != null)
			return new ExternalCall(descriptor, arguments);
		// When nothing matched, the result is a static error naming the function and its arity.
		throw StaticException.unknownFunction(name.toString(), arity);
	}

	/** The xs:QName value of a lexical QName, its prefix resolved in the query's namespaces. */
	private static QNameValue qname(String lexical, NamespaceContext namespaces) throws TLException {
		// Without a colon the prefix is empty and the default element namespace applies, and
		// substring(colon + 1) is substring(0), the whole string; so "item" keeps the local name
		// item, while "xs:integer" gives prefix xs and local name integer.
		int colon = lexical.indexOf(':');
		String prefix = colon < 0 ? "" : lexical.substring(0, colon);
		String uri = colon < 0 ? namespaces.getDefaultElementNamespace() : namespaces.lookup(prefix);
		// A prefix bound to nothing or to an empty URI is an undefined-name error.
		if (colon >= 0 && (uri == null || uri.isEmpty()))
			throw StaticException.undefinedName("the QName", lexical);
		return new QNameValue(prefix, new QName(uri, lexical.substring(colon + 1)));
	}
}
