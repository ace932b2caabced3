package com.drabenix.xquery.compile.expr;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.XQueryFeatureSupport;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.common.SchemaIterator;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.MetaReference;
import com.drabenix.xquery.compile.functions.Library;
import com.drabenix.xquery.dynamic.Atomic;
import com.drabenix.xquery.dynamic.Env;
import com.drabenix.xquery.dynamic.Execution;
import com.drabenix.xquery.dynamic.Iter;
import com.drabenix.xquery.dynamic.Values;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.io.LoadOptions;
import com.drabenix.xquery.io.pushdown.Restrictable;

import java.util.ArrayList;
import java.util.List;

/**
 * The where clause of "for $v in collection(uri) where $v/a/@b op value" (a general comparison,
 * child and attribute steps, a literal or prolog variable as value) as a simple restriction the
 * collection's queriable may take: when its schema gives the path one field and it supports the
 * comparison, the restriction is handed to the collection's sequence before it starts, and the
 * store gives only the documents that pass it (the where clause is then not evaluated).
 */
final class CollectionRestriction {

	private final Expression m_uri;
	private final List<Step> m_steps;
	private final int m_op;
	private final Expression m_value;

	private CollectionRestriction(Expression uri, List<Step> steps, int op, Expression value) {
		m_uri = uri;
		m_steps = steps;
		m_op = op;
		m_value = value;
	}

	/** The restriction of the where clause over the for clause's collection, or null. */
	static CollectionRestriction of(FLWOR.Clause clause, Expression where) {
		if (!clause.m_for || clause.m_at != null || clause.m_type != null || !(clause.m_expression instanceof BuiltinCall)
			|| !(where instanceof Comparison))
			return null;
		BuiltinCall call = (BuiltinCall) clause.m_expression;
		Comparison comparison = (Comparison) where;
		if (call.m_function != Library.get(new QName(Namespaces.FN_URI, "collection"), 1)
			|| comparison.m_kind != Comparison.GENERAL || !isConstant(comparison.m_right))
			return null;
		List<Step> steps = new ArrayList<Step>();
		Expression path = comparison.m_left;
		while (path instanceof PathExpr && ((PathExpr) path).m_right instanceof Step) {
			Step step = (Step) ((PathExpr) path).m_right;
			if (step.getAxis() != Step.CHILD && step.getAxis() != Step.ATTRIBUTE || step.m_test.getNodeName() == null)
				return null;
			steps.add(0, step);
			path = ((PathExpr) path).m_left;
		}
		if (steps.isEmpty() || !(path instanceof VarRef) || ((VarRef) path).m_global != null
			|| ((VarRef) path).m_slot != clause.m_slot)
			return null;
		return new CollectionRestriction(call.m_arguments[0], steps, comparison.m_op, comparison.m_right);
	}

	/** A literal or a prolog variable, which no tuple changes. */
	private static boolean isConstant(Expression value) {
		return value instanceof Literal || value instanceof VarRef && ((VarRef) value).m_global != null;
	}

	/**
	 * The documents of the collection, restricted by the store where its queriable takes the
	 * restriction (the tuples are then told that the where clause holds for each).
	 */
	Iter iterate(Env env, FLWOR.Tuples tuples) throws TLException {
		Atomic uri = m_uri.evaluateAtomic(env);
		String location = uri == null ? "" : uri.stringValue();
		Execution execution = env.getExecution();
		Queriable queriable = Library.collection(execution, location);
		InputSequence documents = InputUtility.create(queriable.loadCollection(execution, LoadOptions.DEFAULT), true);
		FieldRestriction restriction = restriction(env, queriable);
		if (restriction != null && documents instanceof Restrictable && queriable.isFeatureSupported(
			XQueryFeatures.SIMPLE_RESTRICTION, restriction.getFeature(), restriction) == XQueryFeatureSupport.FULL_SUPPORT) {
			((Restrictable) documents).restrict(0, restriction);
			tuples.m_restricted = true;
		}
		documents.start();
		return Values.iterate(documents, location);
	}

	/** The restriction for this evaluation: the path's one field and one string value; or null. */
	private FieldRestriction restriction(Env env, Queriable queriable) throws TLException {
		List<Object> values = m_value.evaluate(env);
		SchemaDefinition schema = queriable.getSchemaDefinition();
		if (values.size() != 1 || !(values.get(0) instanceof Atomic) || !((Atomic) values.get(0)).isStringLike()
			|| schema == null)
			return null;
		MetaReference field = new MetaReference(schema.getRoot());
		for (Step step : m_steps) {
			SchemaIterator nodes = new SchemaIterator();
			if (step.getAxis() == Step.ATTRIBUTE)
				schema.getAttributeNodes(nodes, step.m_test.getNodeName(), null, field.getMetaNode());
			else
				schema.getChildNodes(nodes, step.m_test.getNodeName(), null, field.getMetaNode());
			if (nodes.getCount() != 1)
				return null;
			nodes.reset();
			MetaNode node = nodes.next();
			field = new MetaReference(field, node);
		}
		int axis = m_steps.get(m_steps.size() - 1).getAxis() == Step.ATTRIBUTE ? AxisTypes.ATTRIBUTE : AxisTypes.CHILD;
		return new FieldRestriction(field, axis, m_op, (Atomic) values.get(0));
	}
}
