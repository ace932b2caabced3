package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.expr.SequenceExpr;
import com.drabenix.xquery.dynamic.Atomic;
import com.drabenix.xquery.dynamic.Atomizer;
import com.drabenix.xquery.dynamic.Env;
import com.drabenix.xquery.dynamic.Iter;
import com.drabenix.xquery.dynamic.NodeItem;
import com.drabenix.xquery.dynamic.Sink;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.PlanRun;
import com.drabenix.xquery.plan.physical.Provider;

import java.util.List;

/**
 * A node of the engine's expression tree, made by the parser. {@link #analyze} resolves names
 * against the static context and returns the node to use (possibly a simpler one); evaluation
 * either yields the items lazily ({@link #iterate}) or pushes them into a sink ({@link #push}),
 * which constructors use to stream the nodes they make.
 */
public abstract class Expression implements Sequence {

	/** The empty sequence (). */
	public static final Expression EMPTY = new SequenceExpr(new Expression[0]);

	/** Resolves names and types; returns the expression to evaluate in place of this one. */
	public abstract Expression analyze(StaticScope scope) throws TLException;

	/** Analyses each expression of the array in place and returns it. */
	protected static Expression[] analyze(Expression[] expressions, StaticScope scope) throws TLException {
		for (int i = 0; i < expressions.length; i++)
			expressions[i] = expressions[i].analyze(scope);
		return expressions;
	}

	/** The items of the expression, lazily. */
	public abstract Iter iterate(Env env) throws TLException;

	/** Pushes the items into the sink. */
	public void push(Env env, Sink sink) throws TLException {
		Iter items = iterate(env);
		for (Object item = items.next(); item != null; item = items.next())
			sink.item(item);
	}

	/** The items as a list. */
	public List<Object> evaluate(Env env) throws TLException {
		return iterate(env).toList();
	}

	/** The single item of a zero-or-one expression, or null; an error for more items. */
	public Object evaluateItem(Env env) throws TLException {
		Iter items = iterate(env);
		Object first = items.next();
		if (first != null && items.next() != null)
			throw DynamicException.cardinality("XPTY0004", "a sequence of more than one item where one is allowed: " + this);
		return first;
	}

	/** The atomized single value, or null for the empty sequence. */
	public Atomic evaluateAtomic(Env env) throws TLException {
		Object item = evaluateItem(env);
		return item == null ? null : Atomizer.toAtomic(item);
	}

	/** The effective boolean value. */
	public boolean effectiveBoolean(Env env) throws TLException {
		return effectiveBoolean(iterate(env));
	}

	/** The effective boolean value of a sequence (XQuery 1.0, 2.4.3). */
	public static boolean effectiveBoolean(Iter items) throws TLException {
		Object first = items.next();
		if (first == null)
			return false;
		if (first instanceof NodeItem)
			return true;
		if (items.next() != null)
			throw TypeException.ebv("a sequence of more than one atomic value");
		Atomic value = (Atomic) first;
		Object v = value.getValue();
		if (v instanceof Boolean)
			return ((Boolean) v).booleanValue();
		if (v instanceof String)
			return !((String) v).isEmpty();
		if (v instanceof Double)
			return !(((Double) v).doubleValue() == 0 || ((Double) v).isNaN());
		if (v instanceof Float)
			return !(((Float) v).floatValue() == 0 || ((Float) v).isNaN());
		if (v instanceof Number)
			return ((java.math.BigDecimal) (v instanceof java.math.BigDecimal ? v
				: new java.math.BigDecimal((java.math.BigInteger) v))).signum() != 0;
		throw TypeException.ebv(value.toString());
	}

	/** The number of items statically known, or -1. */
	public int getCount() {
		return -1;
	}

	/** Expressions are immutable once analysed and can be shared. */
	public Sequence copy() throws TLException {
		return this;
	}

	/** Adds one step evaluating this expression into the output of the run. */
	public Provider translate(ExecutionPlan plan, Provider input) throws TLException {
		Provider step = new Provider() {
			public void run(PlanRun run) throws TLException {
				push(run.getEnv(), run.getSink());
			}
		};
		plan.add(step);
		return step;
	}

	public Provider compose(ExecutionPlan plan, Provider input) throws TLException {
		return translate(plan, input);
	}
}
