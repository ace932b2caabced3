package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.compile.types.SequenceType;

import java.util.List;

/**
 * A function declared in the prolog: its parameters (the first slots of its frame), their types,
 * the result type and the body.
 */
public final class UserFunction {

	private final QName m_name;
	private final List<QName> m_parameters;
	private final List<SequenceType> m_types;
	private final SequenceType m_result;
	private Expression m_body;
	private int m_frameSize;

	public UserFunction(QName name, List<QName> parameters, List<SequenceType> types, SequenceType result, Expression body) {
		m_name = name;
		m_parameters = parameters;
		m_types = types;
		m_result = result;
		m_body = body;
	}

	public QName getName() {
		return m_name;
	}

	public int getArity() {
		return m_parameters.size();
	}

	/** The declared type of a parameter, or null. */
	public SequenceType getParameterType(int index) {
		return m_types.get(index);
	}

	public SequenceType getResultType() {
		return m_result;
	}

	public Expression getBody() {
		return m_body;
	}

	public int getFrameSize() {
		return m_frameSize;
	}

	void analyze(StaticScope scope) throws TLException {
		if (m_body == null)
			throw StaticException.unknownFunction(m_name + " (external)", m_parameters.size());
		for (QName parameter : m_parameters)
			scope.bind(parameter);
		m_body = m_body.analyze(scope);
		m_frameSize = scope.getFrameSize();
	}
}
