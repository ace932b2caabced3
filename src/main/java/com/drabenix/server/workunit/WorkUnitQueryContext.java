package com.drabenix.server.workunit;

import com.drabenix.error.TLMessageEnabled;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.XQueryStatement;
import com.drabenix.xquery.common.AbstractQueryRuntime;
import com.drabenix.xquery.common.StandaloneQueryContext;
import com.drabenix.xquery.dynamic.Statement;

import java.util.Map;

/**
 * The query context of a query a client sent: the external variables and options come from the
 * request's parameters (options declared by the query take precedence), the messages the query
 * reports become the request's status, and while the context is open the request's execution
 * stack is the one of the running thread, so cancelling the request reaches the query.
 */
public class WorkUnitQueryContext extends StandaloneQueryContext {

	/** The function code of a prepared query. */
	private static final int PREPARED_QUERY = 24;

	private WorkUnit m_workUnit;

	public WorkUnitQueryContext(WorkUnit workUnit) {
		m_workUnit = workUnit;
		for (Map.Entry<String, Variable> variable : workUnit.getFunctionParameters().getVariables().entrySet()) {
			bind(variable.getKey(), variable.getValue().getType(), variable.getValue().getValue());
		}
		AbstractQueryRuntime.setExecutionStack(workUnit.getExecutionStack());
		// A prepared statement compiled by an earlier request is not prepared again, so the
		// options its prolog declares are set here.
		String id = workUnit.getFunctionParameters().getStatementID();
		XQueryEngine engine = XQueryEngine.getInstance();
		if (workUnit.getFunction() == PREPARED_QUERY && id != null && id.length() > 0 && engine != null) {
			XQueryStatement prepared = engine.retrievePreparedQuery(id);
			if (prepared instanceof Statement)
				((Statement) prepared).applyOptions(this);
		}
	}

	public CharArrayReference getOption(QName name) {
		CharArrayReference value = super.getOption(name);
		if (value == null && m_workUnit != null) {
			String option = m_workUnit.getFunctionParameters().getQueryOptions().get(name.toString());
			value = option == null ? null : new CharString(option);
		}
		return value;
	}

	/** Adds the message to the request's status. */
	public boolean log(int level, TLMessageEnabled message) {
		if (m_workUnit == null) {
			return false;
		}
		m_workUnit.addStatus(level, message);
		return true;
	}

	/** Ends the query: the thread no longer runs the request's stack. */
	public void close() {
		if (m_workUnit != null) {
			m_workUnit = null;
			AbstractQueryRuntime.setExecutionStack(null);
		}
	}
}
