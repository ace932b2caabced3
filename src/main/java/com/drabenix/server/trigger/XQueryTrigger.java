package com.drabenix.server.trigger;

import com.drabenix.error.TLException;
import com.drabenix.server.action.Action;
import com.drabenix.server.action.ModifierAction;
import com.drabenix.server.action.PrivilegedAction;
import com.drabenix.server.action.SystemAction;
import com.drabenix.server.action.TransactionAction;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.xquery.Renderable;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryStatement;
import com.drabenix.xquery.common.StandaloneQueryContext;
import com.drabenix.xquery.generic.GenericQueriable;
import com.drabenix.xquery.generic.GenericSchemaDefinition;

import java.util.Set;

////////////////////////////////////////////////////////////////////////////
/**
 * XQueryTrigger provides {@code Trigger} object implementation for XQuery
 * strings.
 *
 */
/////////////////////////////////////////////////////////////////////////////
public class XQueryTrigger
extends AbstractTrigger
{
	private	Queriable m_implicitContext;
	private XQueryStatement m_xqueryStatement;
	private Set<String> m_groups;
	
	/**
	 * Only set to false just before compile rethrows, which also fails the constructor, so any
	 * constructed instance reports true.
	 */
	private boolean m_isValid = true;


	public
		XQueryTrigger(
			final String action,
			final String content,
			final Set<String> groups
					)
	throws TLException
	{
		super(action);

		// Groups whose privileges the trigger runs with.
		m_groups = groups;

		compile(content);
	}


	/**
	 * Returns a new Action that executes this trigger.
	 */
	@Override
	public Action
		newInstance(
						final QueryRuntime	runtime,
						final Renderable	renderable
					) throws TLException
	{
		// Every action shares this one prepared statement, and each action gets its own
		// renderable.
		final XQueryAction xQueryAction = new XQueryAction(getAction(), m_xqueryStatement,
				(GenericSchemaDefinition)m_implicitContext.getSchemaDefinition(),
				renderable);
		
		// The query runs inside a transaction, which is wrapped in turn by the privilege action
		// chosen below.
		final TransactionAction transAction =
			new TransactionAction(xQueryAction);

		ModifierAction	newAction = null;

		//
		// Null m_groups indicates that trigger should execute as
		// the System
		//
		if (m_groups != null) {
			//
			// Non-null groups require that the trigger be run with
			// the privileges of those groups.
			//
			newAction = new PrivilegedAction(transAction, m_groups);

		} else {
			newAction = new SystemAction(transAction, true);
		}

		return newAction;
	}


	/**
	 * Returns the isValid. If false, then the trigger has not been able to
	 * compiled, e.g. due to a syntax error.
	 */
	public boolean
		isValid()
	{
		return m_isValid;
	}

	private void		
		compile(
						final String	content
			)
		throws TLException
	{
		// Triggers with privilege groups are compiled within a
		// privileged action for those groups.
		boolean	resetActivation = false;

		// An empty group set still starts a privileged action; only null skips it.
		if (m_groups != null) {

			RequestStateManager.getInstance();
			// Each begin here is matched by the end in finally, whether compilation succeeds or
			// throws.
			RequestStateManager.beginPrivilegedAction(m_groups);

			resetActivation = true;
		}

		try {
			//
			// Create the repository access context to drive the XQueryEngine.
			//
			m_implicitContext = new GenericQueriable(CharArrayReference.NULL_REFERENCE,
													new GenericSchemaDefinition(),
													null);

			m_xqueryStatement = ServerRuntime.getInstance().getXQueryEngine().
						createTransientQuery(content);
			// Prepared against the schema definition of this context, which newInstance later
			// hands to each XQueryAction.
			m_xqueryStatement.prepare(new StandaloneQueryContext(m_implicitContext));

		} catch (final TLException ex) {
			// Rethrown, so the constructor fails and TriggerFactory logs the error and returns
			// null.
			m_isValid = false;
			throw ex;

		} finally {

			//
			// Restore activation settings
			//
			if (resetActivation) {
				RequestStateManager.getInstance();
				RequestStateManager.endPrivilegedAction();		
			}
		}
	}

}
