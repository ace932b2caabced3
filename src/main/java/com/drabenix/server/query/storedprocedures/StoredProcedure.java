package com.drabenix.server.query.storedprocedures;

import com.drabenix.error.TLException;
import com.drabenix.error.server.ResourceCloseException;
import com.drabenix.error.server.StoredProcedureExecutionException;
import com.drabenix.error.server.UserException;
import com.drabenix.server.ServerFacadeImpl;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.query.XQueryEngineExtension;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryStatement;
import com.drabenix.xquery.common.StandaloneQueryContext;
import com.drabenix.xquery.io.OutputSequenceProvider;

/**
 * Stored procedures used to get e.g. some administrative contents based on a 
 * name (of a database, path alias etc.) or based on a filtering rule (e.g. all
 * users referencing a particular group).
 * <br>
 * The XQuery expression of the stored procedure is executed in system mode
 * with the external variables bound by the subclass.
 */
public abstract class StoredProcedure implements OutputSequenceProvider
{
	private final String m_queryToExecute;
	
	protected StoredProcedure(String query)
	{
		m_queryToExecute = query;
	}
	
	/**
	 * @return always true, because even if the result is only one document 
	 * it is <b>executed</b> at once.
	 */
	public boolean isAggregated()
	{
		return true;
	}

	public boolean next (QueryRuntime queryRuntime) throws TLException
	{
		// Results are delivered only as a whole through execute or provide. Iteration is not
		// supported.
		throw new UnsupportedOperationException();
	}

	public CharArrayReference getDocumentURI () throws TLException
	{
		throw new UnsupportedOperationException();
	}

	public void release () throws TLException
	{
		// nothing to release
	}
	
	/**
	 * Variables are bound and the statement is created before system mode is entered. Only the
	 * query execution itself runs in system mode.
	 */
	public void execute (QueryRuntime queryRuntime, OutputSequence output) throws TLException
	{
		XQueryStatement queryStatement = null;
		boolean entersystemMode = false;
		InternalQueryContext queryContext = getInitializedContext ();
		try
		{
			bindExternalVariables (queryContext);
			queryStatement = getStatement (m_queryToExecute);
			RequestStateManager.getUserSession().enterSystemMode();
			// The flag is set only after enterSystemMode returns, so returnToUserMode runs only
			// for a session that actually entered system mode.
			entersystemMode = true;
			queryStatement.execute (queryContext, output, ServerFacadeImpl.getDefaultXQueryVersionMask ());
		}
		catch (TLException tlException)
		{
			// TLExceptions pass through unchanged; any other exception is wrapped in
			// StoredProcedureExecutionException.
			throw tlException;
		}
		catch (Exception someException)
		{
			// wrap any other exception
			throw new StoredProcedureExecutionException (someException);
		}
		finally
		{
			if (entersystemMode)
			{
				RequestStateManager.getUserSession().returnToUserMode();
				entersystemMode = false;
			}
			// This runs on every path. queryStatement is still null if getStatement failed, and
			// closeStatement ignores null.
			closeStatement (queryRuntime, queryStatement);
			// Query warnings are only traced and are never raised to the caller.
			if (queryContext.isWarn())
			{
				TraceLogMessage.error ("STORED-PROCEDURE gets warning: " + 
						queryContext.getTLException().getMessage());
			}
		}
	}
	
	public void provide (QueryRuntime queryRuntime, OutputSequence output) throws TLException
	{
		execute (queryRuntime, output);
	}
	
	/**
	 * Bind variables to the statement context.
	 * @param queryContext the statement context to bind the query to
	 */
	protected void bindExternalVariables (StandaloneQueryContext queryContext)
	{
		// default do nothing
	}
	
	/**
	 * Initialize an {@link InternalQueryContext} which is used to 
	 * execute the stored procedure.<br>
	 * 
	 * @return the initialized query context
	 * @throws UserException any error raised initializing the query context
	 */
	protected InternalQueryContext getInitializedContext () throws UserException
	{
		// A new context is created for each execution, so bindings never carry over between runs.
		return new InternalQueryContext();
	}

	/**
	 * Create a transient statement for the complete XQuery expression text.
	 * @param query the expression text
	 * @return the statement
	 * @throws TLException
	 */
	protected XQueryStatement getStatement (String query) throws TLException
	{
		return XQueryEngineExtension.getInstance ().createTransientQuery (new CharString (query));
	}
	
	protected void closeStatement (QueryRuntime queryRuntime, XQueryStatement queryStatement)
	{
		// Only unprepared statements are closed here. A close failure is logged at level 4 and
		// never thrown, so it cannot replace an exception from the query itself.
		if (queryStatement != null && ! queryStatement.isPrepared())
		{
			try
			{
				queryStatement.close();
			}
			catch (TLException exception)
			{
				ResourceCloseException resourceError = new ResourceCloseException();
				resourceError.setArguments (exception.getMessage());
				try 
				{	
					queryRuntime.log (4, resourceError);
				}
				catch (TLException ex) 
				{	
					// the error returned by the log call is ignored
				}
			}
		}
	}
}
