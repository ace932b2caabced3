package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.Env;
import com.drabenix.xquery.dynamic.Execution;
import com.drabenix.xquery.error.DynamicException;

import java.util.List;

/**
 * A variable declared in the prolog: with an initializing expression, evaluated once per
 * execution on first use, or external, bound by the query context.
 */
public final class GlobalVariable {

	private final QName m_name;
	private final SequenceType m_type;
	private Expression m_value;
	private int m_frameSize;

	public GlobalVariable(QName name, SequenceType type, Expression value) {
		m_name = name;
		m_type = type;
		m_value = value;
	}

	public QName getName() {
		return m_name;
	}

	public SequenceType getType() {
		return m_type;
	}

	public boolean isExternal() {
		return m_value == null;
	}

	void analyze(StaticScope scope) throws TLException {
		if (m_value != null) {
			m_value = m_value.analyze(scope);
			m_frameSize = scope.getFrameSize();
		}
	}

	/** The value in the execution: evaluated on first use, or bound before the query starts. */
	@SuppressWarnings("unchecked")
	public List<Object> getValue(Execution execution) throws TLException {
		Object value = execution.getValue(this);
		if (value == null) {
			if (m_value == null)
				throw new DynamicException(20002, "XPDY0002", "no value is bound to the external variable $" + m_name);
			execution.setValue(this, Boolean.FALSE);
			List<Object> items = m_value.evaluate(new Env(execution, new Object[m_frameSize], null, 0, 0));
			value = m_type == null ? items : Conversion.convert(items, m_type, "$" + m_name);
			execution.setValue(this, value);
		} else if (value == Boolean.FALSE)
			throw new DynamicException(20003, "XQST0054", "the initializer of $" + m_name + " depends on the variable itself");
		return (List<Object>) value;
	}

	/** Binds the value of an external variable. */
	public void bind(Execution execution, List<Object> value) throws TLException {
		execution.setValue(this, m_type == null ? value : Conversion.convert(value, m_type, "$" + m_name));
	}
}
