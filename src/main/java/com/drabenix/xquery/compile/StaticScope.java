package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.compile.expr.FunctionCall;
import com.drabenix.xquery.compile.functions.FunctionResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * The static context of one function body (or of the query body or a prolog variable) while it
 * is analysed: the module it belongs to, the local variables in scope with their frame slots, and
 * the static errors reported so far.
 */
public final class StaticScope implements StaticContext {

	private final Module m_module;
	private final XQueryEngine m_engine;
	private final List<TLException> m_errors;
	private final List<Object[]> m_locals = new ArrayList<Object[]>();
	private int m_frameSize;

	public StaticScope(Module module, XQueryEngine engine, List<TLException> errors) {
		m_module = module;
		m_engine = engine;
		m_errors = errors;
	}

	/** A scope for another function body of the same module (a new frame). */
	public StaticScope newFrame() {
		return new StaticScope(m_module, m_engine, m_errors);
	}

	public Module getModule() {
		return m_module;
	}

	public XQueryEngine getEngine() {
		return m_engine;
	}

	public QueryRuntime getRuntime() {
		return m_engine.getRuntime();
	}

	/** Binds a variable to a new slot of the frame and returns the slot. */
	public int bind(QName name) {
		int slot = m_frameSize++;
		m_locals.add(new Object[] { name, slot });
		return slot;
	}

	/** Ends the scope of the last count bindings. */
	public void unbind(int count) {
		for (int i = 0; i < count; i++)
			m_locals.remove(m_locals.size() - 1);
	}

	/** The slot of the innermost local variable of the name, or null. */
	public Integer lookupLocal(QName name) {
		for (int i = m_locals.size() - 1; i >= 0; i--)
			if (m_locals.get(i)[0].equals(name))
				return (Integer) m_locals.get(i)[1];
		return null;
	}

	public int getFrameSize() {
		return m_frameSize;
	}

	/** The expression evaluating a function call (user, built-in or extension function). */
	public Expression resolve(FunctionCall call) throws TLException {
		return FunctionResolver.resolve(call, this);
	}

	/** Records a static error; compilation fails with the first one once analysis is done. */
	public void logError(TLException error) {
		m_errors.add(error);
	}
}
