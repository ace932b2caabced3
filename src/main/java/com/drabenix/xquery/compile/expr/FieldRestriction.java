/*
 * Presents one comparison of a schema field with a single value through three pushdown interfaces
 * at once. The sequence side sees a general comparison of string type in condition set 0. The
 * queriable side sees the comparison code and the lexical value. The field-set side reports
 * exactly this one field. The operator and the right-hand value can be replaced by callers after
 * construction.
 */
package com.drabenix.xquery.compile.expr;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.compile.MetaReference;
import com.drabenix.xquery.dynamic.Atomic;
import com.drabenix.xquery.dynamic.Values;
import com.drabenix.xquery.io.pushdown.FieldSet;
import com.drabenix.xquery.io.pushdown.SimpleRestriction;
import com.drabenix.xquery.operator.Equals;
import com.drabenix.xquery.operator.GreaterThan;
import com.drabenix.xquery.operator.GreaterThanOrEqual;
import com.drabenix.xquery.operator.LessThan;
import com.drabenix.xquery.operator.LessThanOrEqual;
import com.drabenix.xquery.operator.NotEquals;
import com.drabenix.xquery.operator.Operator;
import com.drabenix.xquery.optimizer.pushdown.RestrictionInfo;

import java.util.Collections;
import java.util.Iterator;

/**
 * One field of a collection's schema compared with a string value (a general comparison: some node
 * of the field compares so), as a collection's sequence takes it (SimpleRestriction, in condition
 * set 0) and as its queriable judges it (RestrictionInfo); the field set of one field it compares
 * is itself.
 */
final class FieldRestriction implements SimpleRestriction, RestrictionInfo, FieldSet {

	/**
	 * Indexed by the comparison code: 0 equals, 1 not equals, 2 less than, 3 less or equal, 4
	 * greater than, 5 greater or equal. For example, op 3 selects LessThanOrEqual.
	 */
	private static final Operator[] OPERATORS = { Equals.getInstance(), NotEquals.getInstance(), LessThan.getInstance(),
		LessThanOrEqual.getInstance(), GreaterThan.getInstance(), GreaterThanOrEqual.getInstance() };

	private final MetaReference m_field;
	private final int m_axis;
	private final int m_op;
	/**
	 * Starts as OPERATORS[op] but can be replaced through setOperator, while getComparisonType
	 * keeps reporting the original m_op.
	 */
	private Operator m_operator;
	private final boolean m_untyped;
	/**
	 * Replaceable through setRightHandSide; getLexicalValue reads the current value.
	 */
	private TypedValue m_value;

	FieldRestriction(MetaReference field, int axis, int op, Atomic value) {
		m_field = field;
		m_axis = axis;
		m_op = op;
		m_operator = OPERATORS[op];
		// Taken from the Atomic before it is converted to a TypedValue; it chooses the feature the
		// queriable is asked about.
		m_untyped = value.isUntyped();
		m_value = Values.toTypedValue(value);
	}

	/** The comparison feature the queriable is asked about. */
	QName getFeature() {
		return m_untyped ? XQueryFeatures.UNTYPED_COMPARISON : XQueryFeatures.STRING_COMPARISON;
	}

	// restriction

	public int getGlobalConditionSet() {
		return 0;
	}

	public Operator getOperator() {
		return m_operator;
	}

	public void setOperator(Operator operator) {
		m_operator = operator;
	}

	public int getDataType() {
		return DataTypes.STRING;
	}

	public boolean isGeneral() {
		return true;
	}

	public void notifyOfIndexUsage(String index, int field) {
	}

	public void notifyOfIndexNonUsage(String index, int field, String reason) {
	}

	public FieldSet getLeftHandSide() {
		return this;
	}

	public TypedValue getRightHandSide() {
		return m_value;
	}

	public void setRightHandSide(TypedValue value) {
		m_value = value;
	}

	public int getInputMode() {
		return 0;
	}

	public int getAxis() {
		return m_axis;
	}

	public boolean isMarkedForPartialPushdown() {
		return false;
	}

	// restriction info

	public FieldSet getFieldSet() {
		return this;
	}

	public Object getCandidateOptimization() {
		return this;
	}

	public int getComparisonType() {
		return m_op;
	}

	public boolean isValueComparison() {
		return false;
	}

	public boolean isRightSingle() {
		return true;
	}

	public boolean isConstantSideSequence() {
		return false;
	}

	public CharArrayReference getLexicalValue() {
		// Rebuilt from the current right-hand value on each call.
		return new CharString(m_value.toString());
	}

	public OptimizationRecord getOptimizationRecord() {
		return null;
	}

	// field set

	public int getCount() {
		// One field, since the field set is this restriction itself.
		return 1;
	}

	public MetaNode getSingleNode() {
		// The node and handle come straight from the field reference.
		return m_field.getMetaNode();
	}

	public int getSingleField() {
		return m_field.getHandle();
	}

	public Iterator<?> getFields() {
		return Collections.singletonList(m_field).iterator();
	}

	public FieldSet getContext() {
		return null;
	}

	public FieldSet restrict(MetaNode node) {
		// Matches only the field's own meta node, by identity, and gives null for any other node.
		return node == m_field.getMetaNode() ? this : null;
	}
}
