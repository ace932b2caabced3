package com.drabenix.xquery.compile.extension;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.StaticScope;
import com.drabenix.xquery.dynamic.Env;
import com.drabenix.xquery.dynamic.Iter;
import com.drabenix.xquery.dynamic.Sink;
import com.drabenix.xquery.dynamic.TreeBuilder;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.Plan;
import com.drabenix.xquery.plan.PlanRun;
import com.drabenix.xquery.plan.physical.Provider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An extension expression: a pragma whose name has a registered factory, around an enclosed
 * expression. When analysed, the subclass simplifies itself ({@link #simplifyImpl()}) and
 * translates into a plan, usually steps around the enclosed expression's own step; evaluating
 * the extension runs that plan into the current sink. Pragmas without a factory are ignored.
 */
public abstract class Extension extends Expression {

	private static final Map<QName, ExtensionFactory> m_factories = new ConcurrentHashMap<QName, ExtensionFactory>();

	private final XQueryExpression m_expression;
	private Expression m_body;
	private StaticScope m_scope;
	private Plan m_plan;

	protected Extension(XQueryExpression expression) {
		m_expression = expression;
		m_body = (Expression) expression.getSequence();
	}

	/** A copy sharing the other's enclosed expression. */
	protected Extension(Extension other) {
		m_expression = other.m_expression;
		m_body = other.m_body;
		m_scope = other.m_scope;
	}

	/**
	 * Makes the expression of a pragma "(# qname contents #) { expression }" registered under the
	 * pragma's name (see {@link Extension#register}).
	 */
	public abstract static class ExtensionFactory {

		/**
		 * @param context the static context of the query being compiled (may be null)
		 * @param expression the enclosed expression
		 * @param qname the pragma's name
		 * @param contents the pragma's contents
		 */
		public abstract Extension create(StaticContext context, XQueryExpression expression, QName qname,
			CharArrayReference contents) throws TLException;
	}

	/** Registers the factory of the pragmas of a name. */
	public static void register(QName name, ExtensionFactory factory) {
		m_factories.put(name, factory);
	}

	/** The factory registered for the name, or null. */
	public static ExtensionFactory getFactory(QName name) {
		return m_factories.get(name);
	}

	/** The enclosed expression. */
	public Sequence getExpression() {
		return m_body;
	}

	/** Checks the pragma's contents and returns the expression to use in its place. */
	protected abstract Sequence simplifyImpl() throws TLException;

	/** Reports a static error of the extension; the query does not compile. */
	protected void logStaticError(TLException error) {
		if (m_scope != null)
			m_scope.logError(error);
	}

	public Expression analyze(StaticScope scope) throws TLException {
		m_scope = scope;
		m_body = m_body.analyze(scope);
		Sequence simplified = simplifyImpl();
		if (simplified != this)
			return ((Expression) simplified).analyze(scope);
		Plan plan = new Plan();
		translate(plan, null);
		m_plan = plan;
		return this;
	}

	/** By default the extension is its enclosed expression. */
	public Provider translate(com.drabenix.xquery.plan.ExecutionPlan plan, Provider input) throws TLException {
		return m_body.translate(plan, input);
	}

	public void push(Env env, Sink sink) throws TLException {
		m_plan.run(new PlanRun(env, sink));
	}

	public Iter iterate(Env env) throws TLException {
		TreeBuilder builder = new TreeBuilder();
		push(env, builder);
		return Iter.of(builder.getItems());
	}
}
