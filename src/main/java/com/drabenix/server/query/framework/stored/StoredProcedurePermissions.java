/*
 * Reads and changes the access grants of one stored procedure, which it looks up by name on every
 * call. Grant, revoke and set each fetch the procedure and reach its access control context. When
 * a context already exists, they check Update_Procedure against its grant list before changing the
 * grants. They then write the whole procedure back through the procedure manager, with the session
 * switched to system mode for the write and returned to user mode afterwards, even on failure.
 */
package com.drabenix.server.query.framework.stored;

import com.drabenix.error.TLException;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.dataobjects.GrantList;
import com.drabenix.server.query.XQueryEngineExtension;
import com.drabenix.server.security.Permissible;
import com.drabenix.server.security.TLSAccessControlContext;
import com.drabenix.server.security.TLSGrantList;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.server.security.TLSPermissionConstant;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.AccessControlContext;
import com.drabenix.xquery.framework.stored.StoredProcedure;

public final class StoredProcedurePermissions implements Permissible
{
	/**
	 * The four constants are registered by name when the class loads, and isRelevant matches them
	 * by reference.
	 */
	public static final TLSPermissionConstant UPDATE_STORED_PROCEDURE = TLSPermissionConstant.add( "Update_Procedure" );

	public static final TLSPermissionConstant EXECUTE_STORED_PROCEDURE = TLSPermissionConstant.add( "Execute_Procedure" );

	public static final TLSPermissionConstant DROP_PROCEDURE_PERMISSION = TLSPermissionConstant.add( "Delete_Procedure" );

	public static final TLSPermissionConstant LIST_PROCEDURE_PERMISSION =
		TLSPermissionConstant.add( "List_Procedure" );

	private final CharArrayReference m_name;

	public StoredProcedurePermissions( String name )
	{
		// A null name stays null and is not wrapped.
		m_name = name != null ? new CharString( name ) : null;
	}

	public final GrantList getGrantList() throws TLException
	{
		StoredProcedure proc = fetchStoredProcedure();
		AccessControlContext context = proc.getAccessControlContext();
		// The result is null when the procedure has never been given an access control context.
		if ( context == null )
			return null;
		else
			return ( (TLSAccessControlContext) context ).getGrantList();
	}

	public final boolean isRelevant( TLSPermissionConstant permission )
	{
		// This compares identity, so only these exact constant instances count, not another
		// constant object that happens to have an equal name.
		return ( permission == EXECUTE_STORED_PROCEDURE
			|| permission == DROP_PROCEDURE_PERMISSION
			|| permission == LIST_PROCEDURE_PERMISSION
			|| permission == UPDATE_STORED_PROCEDURE );
	}

	public final void grant( QueryRuntime runtime, TLSGrantList list ) throws TLException
	{
		StoredProcedure proc = fetchStoredProcedure();
		AccessControlContext context = proc.getAccessControlContext();
		// A procedure without a context gets a fresh one. The Update_Procedure check runs only
		// when a context already existed, and set below works the same way.
		if ( context == null )
		{
			context = new TLSAccessControlContext();
			proc.setAccessControlContext( context );
		}
		else
		{
			TLSPermission.checkPermission(
				( (TLSAccessControlContext) context ).getGrantList(),
				UPDATE_STORED_PROCEDURE );
		}
		( (TLSAccessControlContext) context ).grant( runtime, list );
		// The whole procedure is stored again, even though only its grants changed.
		persist( proc );
	}

	public final void revoke( QueryRuntime runtime, TLSGrantList list ) throws TLException
	{
		StoredProcedure proc = fetchStoredProcedure();
		AccessControlContext context = proc.getAccessControlContext();
		// With no context there is nothing to revoke, but the procedure is still stored below.
		if ( context != null )
		{
			TLSPermission.checkPermission(
				( (TLSAccessControlContext) context ).getGrantList(),
				UPDATE_STORED_PROCEDURE );
			( (TLSAccessControlContext) context ).revoke( runtime, list );
		}
		persist( proc );
	}

	public final void set( QueryRuntime runtime, TLSGrantList list ) throws TLException
	{
		StoredProcedure proc = fetchStoredProcedure();
		AccessControlContext context = proc.getAccessControlContext();
		if ( context == null )
		{
			context = new TLSAccessControlContext();
			proc.setAccessControlContext( context );
		}
		else
		{
			TLSPermission.checkPermission(
				( (TLSAccessControlContext) context ).getGrantList(),
				UPDATE_STORED_PROCEDURE );
		}
		( (TLSAccessControlContext) context ).set( runtime, list );
		persist( proc );
	}

	private StoredProcedure fetchStoredProcedure() throws TLException
	{
		// The procedure is looked up again on every call, so each operation works on the currently
		// stored copy. The cast assumes the query stored under this name is a procedure.
		return (StoredProcedure) XQueryEngineExtension.getInstance()
				.retrieveStoredQuery( m_name );
	}

	private void persist( StoredProcedure proc ) throws TLException
	{
		try
		{
			// System mode is entered before the update and left in the outer finally, so the
			// session goes back to user mode even if getting the sequence or storing fails.
			RequestStateManager.getUserSession().enterSystemMode();

			QueryRuntime runtime = ServerRuntime.getInstance();
			OutputSequence sequence = runtime.getXQueryEngine()
					.getExecutionContext().getProcedureManager()
					.updateStoredProcedure( runtime, m_name );
			try
			{
				proc.store( sequence );
			}
			finally
			{
				// This marks the output complete even when store throws, before the exception
				// propagates.
				sequence.setComplete();
			}
		}
		finally
		{
			RequestStateManager.getUserSession().returnToUserMode();
		}
	}
}
