/*
 * Keeps XQuery stored procedures as documents in their own collection, passing each operation to
 * the inherited resource methods with the CharArrayReference id turned into a string. Create and
 * drop turn the generic duplicate and missing-document errors into stored-procedure errors, and a
 * created procedure's output sequence is wrapped by the server's context factory.
 */
package com.drabenix.server;

import com.drabenix.error.TLException;
import com.drabenix.error.tlx.DocumentIdAlreadyExistException;
import com.drabenix.error.tlx.DocumentIdDoesNotExistException;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.CollectionName;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.semtex.NullOutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.framework.ProcedureManager;
import com.drabenix.xquery.io.InputSequence;

public class TLSProcedureManager extends TLSPersistedResourceManager implements ProcedureManager
{
	/**
	 * Prefix that getProcedureURI puts in front of a procedure id.
	 */
	private final String XQUERY_URI = "xquery://";
	
	//	TLSPersistedResourceManager implementation:
	private final InternalEntryId m_storedProcedureCollectionEntryId;
	
	public TLSProcedureManager()
	{
		m_storedProcedureCollectionEntryId = new InternalEntryId();
		m_storedProcedureCollectionEntryId.setCollectionId( CollectionId.XQUERY_STORED_PROCEDURES_COLLECTION );
	}
	
	public boolean checkPermission(QueryRuntime runtime)
	{
		return true;
	}
	
	public InputSequence getStoredProcedure(QueryRuntime runtime, CharArrayReference id)
		throws TLException
	{
		return retrieveResource( runtime, id.toString() );
	}

	public InputSequence listStoredProcedures(QueryRuntime runtime)
		throws TLException
	{
		return listResources( runtime );
	}

	public OutputSequence createStoredProcedure(QueryRuntime runtime, CharArrayReference id)
		throws TLException
	{
		OutputSequence outputSequence = null;
		
		try
		{
			outputSequence = createResource( runtime, id.toString() );
		}
		catch( DocumentIdAlreadyExistException e )
		{
			// A duplicate id is reported through runtime.error, and the NullOutputSequence
			// instance is returned, so nothing is wrapped.
			runtime.error( QueryException.storedProcedureExists(id.toString()) );
			
			return NullOutputSequence.getInstance();
		}
		
		// On success, the output sequence from createResource is wrapped by the server's context
		// factory before the caller gets it.
		return Server.getInstance().getContextFactory().wrap(runtime, outputSequence);
	}
	
	public boolean dropStoredProcedure(QueryRuntime runtime, CharArrayReference id)
		throws TLException
	{
		try
		{
			return dropResource( runtime, id.toString() );
		}
		catch( DocumentIdDoesNotExistException e )
		{
			// Replaces the generic missing-document error with a stored-procedure error naming the
			// id; other exceptions pass through unchanged.
			throw QueryException.storedProcedureDoesNotExist(id.toString());
		}
	}
	
	public OutputSequence updateStoredProcedure(QueryRuntime runtime, CharArrayReference id)
		throws TLException
	{
		// Passes straight through, so a missing id surfaces as DocumentIdDoesNotExistException
		// rather than the stored-procedure form that dropStoredProcedure uses.
		return updateResource( runtime, id.toString() );
	}
	
	public boolean storedProcedureExists(QueryRuntime runtime, CharArrayReference id)
		throws TLException
	{
		return resourceExists( runtime, id.toString() );
	}
	
	//	TLSPersistedResourceManager implementation:
	protected CollectionId getResourceCollectionId ()
	{
		return CollectionId.XQUERY_STORED_PROCEDURES_COLLECTION;
	}
	
	protected CollectionName getResourceCollectionName ()
	{
		return CollectionName.XQUERY_STORED_PROCEDURES_COLLECTION;
	}
	
	protected InternalEntryId getResourceCollectionEntryId ()
	{
		return m_storedProcedureCollectionEntryId;
	}
	
	public CharArrayReference getProcedureURI(CharSequence id)
	{
		return new CharString( XQUERY_URI + id );
	}
}
