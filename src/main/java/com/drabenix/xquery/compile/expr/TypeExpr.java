/*
 * Implements the four type expressions, chosen by m_kind. "instance of" and "treat as" match the
 * whole evaluated sequence against the SequenceType. "cast" and "castable" atomize the operand and
 * work on a single value with the type's item type, read as an AtomicType. A cast of a literal is
 * folded into a new literal during analysis.
 */
package com.drabenix.xquery.compile.expr;

import com.drabenix.error.TLException;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.StaticScope;
import com.drabenix.xquery.compile.types.AtomicType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.Atomic;
import com.drabenix.xquery.dynamic.Atomizer;
import com.drabenix.xquery.dynamic.Casting;
import com.drabenix.xquery.dynamic.Env;
import com.drabenix.xquery.dynamic.Iter;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.error.TypeException;

import java.util.List;

/**
 * The expressions on types: "instance of", "treat as", "cast as" and "castable as".
 */
public final class TypeExpr extends Expression {

	/**
	 * The kinds also index the operator names in toString.
	 */
	public static final int INSTANCE_OF = 0, TREAT = 1, CAST = 2, CASTABLE = 3;

	private final int m_kind;
	private Expression m_operand;
	private final SequenceType m_type;

	public TypeExpr(int kind, Expression operand, SequenceType type) {
		m_kind = kind;
		m_operand = operand;
		m_type = type;
	}

	public Expression analyze(StaticScope scope) throws TLException {
		m_operand = m_operand.analyze(scope);
		// Folding means that a literal which cannot be cast raises its error while the query is
		// analysed, not when it runs.
		if (m_kind == CAST && m_operand instanceof Literal)
			return new Literal(Casting.cast(((Literal) m_operand).getValue(), ((AtomicType) m_type.getItemType()).getTypeId()));
		return this;
	}

	/** The cast value, or null for an empty operand when allowed. */
	private Atomic cast(Env env) throws TLException {
		List<Object> items = Atomizer.atomize(m_operand.iterate(env)).toList();
		// More than one atomized value is a type error. For none, the cast gives null when the
		// type allows an empty sequence and is an error otherwise.
		if (items.size() > 1)
			throw TypeException.mismatch(items.size() + " items", "a single value for cast as " + m_type);
		if (items.isEmpty()) {
			if (m_type.allows(0))
				return null;
			throw TypeException.mismatch("an empty sequence", "a value for cast as " + m_type);
		}
		return Casting.cast((Atomic) items.get(0), ((AtomicType) m_type.getItemType()).getTypeId());
	}

	public Iter iterate(Env env) throws TLException {
		switch (m_kind) {
		case INSTANCE_OF:
			return Iter.of(Atomic.of(m_type.matches(m_operand.evaluate(env))));
		case TREAT:
			List<Object> items = m_operand.evaluate(env);
			// "treat as" only checks the value: a matching sequence is returned unchanged.
			if (!m_type.matches(items))
				throw new DynamicException(20050, "XPDY0050", "the value does not match treat as " + m_type);
			return Iter.of(items);
		case CAST:
			return Iter.of(cast(env));
		default:
			List<Object> values = Atomizer.atomize(m_operand.iterate(env)).toList();
			// castable never raises for a wrong count. Several values give false, and none gives
			// true only if the type allows empty: "() castable as xs:integer?" is true, while "()
			// castable as xs:integer" is false.
			if (values.size() != 1)
				return Iter.of(values.isEmpty() && m_type.allows(0) ? Atomic.TRUE : Atomic.FALSE);
			return Iter.of(Atomic.of(Casting.castable((Atomic) values.get(0), ((AtomicType) m_type.getItemType()).getTypeId())));
		}
	}

	public String toString() {
		return m_operand + new String[] { " instance of ", " treat as ", " cast as ", " castable as " }[m_kind] + m_type;
	}
}
