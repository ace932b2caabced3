/*
 * Runs the clauses as nested loops over a frame of variable slots that analyze assigns through the
 * static scope and that for, let, where, order by and return all share. Tuples advances the loops
 * by backtracking, and each call of next() leaves one tuple's bindings in the environment. Without
 * order by, the return expression is iterated, or pushed, for each passing tuple before the next
 * tuple overwrites the slots. With order by, every passing tuple's frame and keys are saved first,
 * then sorted, and each frame is restored in turn before return is iterated. When there is a
 * single clause, the where clause may be turned into a restriction that the first clause's domain
 * is read through.
 */
package com.drabenix.xquery.compile.expr;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.compile.Conversion;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.StaticScope;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.Atomic;
import com.drabenix.xquery.dynamic.Env;
import com.drabenix.xquery.dynamic.Iter;
import com.drabenix.xquery.dynamic.Operations;
import com.drabenix.xquery.dynamic.Sink;
import com.drabenix.xquery.error.TypeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A FLWOR expression: for and let clauses bind variables (slots of the frame) tuple by tuple, the
 * where clause filters the tuples, order by sorts them (stably) and return is evaluated for each.
 * Without order by the tuples are produced lazily, so a for over a collection reads one document
 * at a time.
 */
public final class FLWOR extends Expression {

	/** A for or let clause (also a binding of a quantified or copy expression). */
	public static final class Clause {
		final boolean m_for;
		final QName m_var;
		final SequenceType m_type;
		final QName m_at;
		Expression m_expression;
		/**
		 * Frame slots set by analyze; m_atSlot stays -1 without a positional variable, and next()
		 * binds a position only when it is 0 or more.
		 */
		int m_slot, m_atSlot = -1;

		public Clause(boolean isFor, QName var, SequenceType type, QName at, Expression expression) {
			m_for = isFor;
			m_var = var;
			m_type = type;
			m_at = at;
			m_expression = expression;
		}

		/** Analyses the clause's expression and binds its variables; returns how many it bound. */
		int analyze(StaticScope scope) throws TLException {
			m_expression = m_expression.analyze(scope);
			// The variable is bound only after its own expression is analysed, so later clauses,
			// where, order by and return see it but the clause's expression does not.
			m_slot = scope.bind(m_var);
			if (m_at != null)
				m_atSlot = scope.bind(m_at);
			// The count of names bound here is summed by FLWOR.analyze and passed to scope.unbind.
			return m_at != null ? 2 : 1;
		}
	}

	/** An order by key. */
	public static final class OrderSpec {
		Expression m_key;
		final boolean m_descending;
		/**
		 * Null means no explicit empty least or empty greatest, and compareKeys falls back to the
		 * module default.
		 */
		final Boolean m_emptyGreatest;

		public OrderSpec(Expression key, boolean descending, Boolean emptyGreatest) {
			m_key = key;
			m_descending = descending;
			m_emptyGreatest = emptyGreatest;
		}
	}

	private final List<Clause> m_clauses;
	private Expression m_where;
	private final List<OrderSpec> m_order;
	private Expression m_return;
	private boolean m_emptyGreatest;
	/** The where clause as a restriction of the one for clause's collection, or null. */
	private CollectionRestriction m_restriction;

	public FLWOR(List<Clause> clauses, Expression where, List<OrderSpec> order, Expression result) {
		m_clauses = clauses;
		m_where = where;
		m_order = order;
		m_return = result;
	}

	public Expression analyze(StaticScope scope) throws TLException {
		int bound = 0;
		for (Clause clause : m_clauses)
			bound += clause.analyze(scope);
		if (m_where != null)
			m_where = m_where.analyze(scope);
		for (OrderSpec spec : m_order)
			spec.m_key = spec.m_key.analyze(scope);
		m_return = m_return.analyze(scope);
		// Unbinds every clause variable at once, after where, the order keys and return were
		// analysed with them in scope.
		scope.unbind(bound);
		// The module default that compareKeys uses when an order spec has no explicit setting.
		m_emptyGreatest = scope.getModule().isEmptyGreatest();
		if (m_clauses.size() == 1)
			m_restriction = CollectionRestriction.of(m_clauses.get(0), m_where);
		return this;
	}

	/**
	 * The tuples of a list of clauses: next() binds the variables of the next tuple in the frame
	 * and returns false after the last.
	 */
	static final class Tuples {
		private final List<Clause> m_clauses;
		private final Env m_env;
		/**
		 * Per clause: the live iterator of a for clause; Iter.EMPTY as a marker once a let clause
		 * is bound; null when the clause must be (re)started.
		 */
		private final Iter[] m_domains;
		private final int[] m_positions;
		private boolean m_started, m_done;
		/** The restriction that gives the first clause's collection, if any. */
		private final CollectionRestriction m_restriction;
		/** Set when the store restricted the documents, so that the where clause holds for each. */
		boolean m_restricted;

		Tuples(List<Clause> clauses, Env env) {
			this(clauses, env, null);
		}

		Tuples(List<Clause> clauses, Env env, CollectionRestriction restriction) {
			m_clauses = clauses;
			m_restriction = restriction;
			m_env = env;
			m_domains = new Iter[clauses.size()];
			m_positions = new int[clauses.size()];
		}

		boolean next() throws TLException {
			int n = m_clauses.size();
			if (m_done)
				return false;
			// The first call starts at clause 0; later calls resume at the last clause to advance
			// it, backtracking to earlier clauses when later ones run out.
			int i = m_started ? n - 1 : 0;
			m_started = true;
			while (i >= 0) {
				// Every clause holds a binding, so a complete tuple is ready in the frame.
				if (i == n)
					return true;
				Clause clause = m_clauses.get(i);
				// For "for $a in (1,2) let $b := $a*2": call one binds $a=1 and then $b=2. Call
				// two meets the bound let at i=1, clears it and steps back; $a becomes 2, and the
				// let is evaluated again to give $b=4. Call three clears the let, finds $a
				// exhausted, reaches i=-1 and ends.
				if (!clause.m_for) {
					if (m_domains[i] == null) {
						List<Object> value = clause.m_expression.evaluate(m_env);
						if (clause.m_type != null)
							Conversion.check(value, clause.m_type, "$" + clause.m_var.getLocalName());
						m_env.set(clause.m_slot, value);
						m_domains[i] = Iter.EMPTY;
						i++;
					} else {
						m_domains[i] = null;
						i--;
					}
					continue;
				}
				if (m_domains[i] == null) {
					// Only the first clause reads through the restriction, which gets this object
					// so it can set m_restricted.
					m_domains[i] = i == 0 && m_restriction != null ? m_restriction.iterate(m_env, this)
						: clause.m_expression.iterate(m_env);
					// The position restarts whenever the domain is rebuilt, so the positional
					// variable counts from 1 in each pass of the outer clauses.
					m_positions[i] = 0;
				}
				Object item = m_domains[i].next();
				if (item == null) {
					// An exhausted domain is cleared, so it is iterated afresh when an earlier
					// clause moves to its next item.
					m_domains[i] = null;
					i--;
					continue;
				}
				List<Object> value = Collections.singletonList(item);
				if (clause.m_type != null)
					Conversion.check(value, clause.m_type, "$" + clause.m_var.getLocalName());
				m_env.set(clause.m_slot, value);
				if (clause.m_atSlot >= 0)
					m_env.set(clause.m_atSlot, Collections.<Object>singletonList(Atomic.of(++m_positions[i])));
				i++;
			}
			// After the outermost clause is exhausted, later calls return false without evaluating
			// anything.
			m_done = true;
			return false;
		}
	}

	/** Binds the next tuple that passes the where clause. */
	private boolean nextTuple(Tuples tuples, Env env) throws TLException {
		while (tuples.next())
			if (m_where == null || tuples.m_restricted || m_where.effectiveBoolean(env))
				return true;
		return false;
	}

	public Iter iterate(final Env env) throws TLException {
		if (!m_order.isEmpty())
			return sorted(env);
		final Tuples tuples = new Tuples(m_clauses, env, m_restriction);
		return new Iter() {
			// Starts empty so that the first call fetches the first tuple before iterating return.
			private Iter m_current = Iter.EMPTY;

			public Object next() throws TLException {
				while (true) {
					Object item = m_current.next();
					if (item != null)
						return item;
					if (!nextTuple(tuples, env))
						return null;
					// Each return iterator is drained before nextTuple is called again, because
					// the next tuple overwrites the same slots that return reads.
					m_current = m_return.iterate(env);
				}
			}
		};
	}

	public void push(Env env, Sink sink) throws TLException {
		if (!m_order.isEmpty()) {
			super.push(env, sink);
			return;
		}
		Tuples tuples = new Tuples(m_clauses, env, m_restriction);
		// Pushes straight to the sink per tuple, with no list of results in between.
		while (nextTuple(tuples, env))
			m_return.push(env, sink);
	}

	private Iter sorted(final Env env) throws TLException {
		final List<Object[]> frames = new ArrayList<Object[]>();
		final List<Atomic[]> keys = new ArrayList<Atomic[]>();
		Tuples tuples = new Tuples(m_clauses, env, m_restriction);
		while (nextTuple(tuples, env)) {
			Atomic[] key = new Atomic[m_order.size()];
			for (int k = 0; k < key.length; k++) {
				Atomic value = m_order.get(k).m_key.evaluateAtomic(env);
				// An untyped key is compared as a string.
				key[k] = value != null && value.isUntyped() ? Atomic.of(value.stringValue()) : value;
			}
			keys.add(key);
			// The frame is copied because the next tuple reuses the same slots, and return runs
			// only after sorting.
			frames.add(env.saveFrame());
		}
		// Indices are sorted instead of frames; Collections.sort is stable, so tuples with equal
		// keys keep their order.
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < frames.size(); i++)
			order.add(i);
		try {
			Collections.sort(order, new Comparator<Integer>() {
				public int compare(Integer a, Integer b) {
					Atomic[] x = keys.get(a), y = keys.get(b);
					for (int k = 0; k < x.length; k++) {
						int c = compareKeys(x[k], y[k], k);
						if (c != 0)
							return m_order.get(k).m_descending ? -c : c;
					}
					return 0;
				}
			});
		} catch (KeyException e) {
			// compare cannot throw the checked TLException, so compareKeys wraps it in
			// KeyException, and it is unwrapped here.
			throw e.m_error;
		}
		final List<Integer> sortedOrder = order;
		return new Iter() {
			private int m_index;
			private Iter m_current = Iter.EMPTY;

			public Object next() throws TLException {
				while (true) {
					Object item = m_current.next();
					if (item != null)
						return item;
					if (m_index >= sortedOrder.size())
						return null;
					// Restores the saved bindings of the next tuple in sorted order before its
					// return is evaluated.
					env.restoreFrame(frames.get(sortedOrder.get(m_index++)));
					m_current = m_return.iterate(env);
				}
			}
		};
	}

	/** A type error raised while sorting. */
	private static final class KeyException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final TLException m_error;

		KeyException(TLException error) {
			m_error = error;
		}
	}

	private int compareKeys(Atomic a, Atomic b, int k) {
		boolean emptyGreatest = m_order.get(k).m_emptyGreatest != null ? m_order.get(k).m_emptyGreatest : m_emptyGreatest;
		// An empty key and NaN both count as empty.
		boolean aEmpty = a == null || Operations.isNaN(a), bEmpty = b == null || Operations.isNaN(b);
		if (aEmpty || bEmpty) {
			if (aEmpty && bEmpty)
				return a == null ? (b == null ? 0 : emptyGreatest ? 1 : -1) : (b == null ? (emptyGreatest ? -1 : 1) : 0);
			// When one is empty: with empty greatest, an empty a gives 1 and sorts after b. With
			// empty least, an empty b gives 1, since aEmpty equals emptyGreatest when both are
			// false.
			return aEmpty == emptyGreatest ? 1 : -1;
		}
		try {
			int c = Operations.compare(a, b, true);
			// A result of Integer.MIN_VALUE is mapped to 0, so the pair ties and keeps its tuple
			// order.
			return c == Integer.MIN_VALUE ? 0 : c;
		} catch (TLException e) {
			// Any non-type error is reported as a type error on the two order by operands.
			throw new KeyException(e instanceof TypeException ? e
				: TypeException.operands("order by", a.toString(), b.toString()));
		}
	}

	public String toString() {
		return "FLWOR(" + m_clauses.size() + " clauses) return " + m_return;
	}
}
