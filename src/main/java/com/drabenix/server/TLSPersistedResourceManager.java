/*
 * Base class for collections of server resources kept as documents; subclasses supply the
 * collection id, the collection name and the entry id. Each public operation except
 * checkPermission switches the user session into system mode and back again in a finally block.
 * The same operations check existence through resourceExists before writing, reading or dropping,
 * and report access failures as TLSAccessDeniedException, mostly through runtime.fatal. Writes use
 * a writeable found by the document's name-based URI, while reads and existence checks use the
 * id-based form. checkPermission tests a named permission against a role list, and
 * ensureCollectionExist creates an internal collection when it is missing.
 */
package com.drabenix.server;

import com.drabenix.error.TLException;
import com.drabenix.error.server.IdCreationException;
import com.drabenix.error.server.NameCreationException;
import com.drabenix.error.server.TLSAccessDeniedException;
import com.drabenix.error.tlx.DocumentIdAlreadyExistException;
import com.drabenix.error.tlx.DocumentIdDoesNotExistException;
import com.drabenix.server.action.SystemAction;
import com.drabenix.server.action.TransactionAction;
import com.drabenix.server.admin.action.CreateInternalCollectionAction;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.CollectionName;
import com.drabenix.server.names.DataSourceId;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.server.names.DocumentId;
import com.drabenix.server.names.DocumentName;
import com.drabenix.server.names.Id;
import com.drabenix.server.security.TLSSecurity;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.semtex.NullOutputSequence;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;

import java.util.Iterator;
import java.util.List;

public abstract class TLSPersistedResourceManager 
{
	public InputSequence listResources (QueryRuntime runtime)
		throws TLException
	{
		// System mode is always undone in the finally block, so the session does not stay in
		// system mode when an exception escapes.
		RequestStateManager.getUserSession().enterSystemMode();
		
		try
		{
			// The queriable is built from the subclass's collection entry id, so the listing
			// covers the documents of that one collection.
			Queriable source = Server.getInstance().getDatabaseEngine().getQueriable( runtime, getResourceCollectionEntryId(), true );
			return source.loadCollection(runtime, LoadOptions.DEFAULT);
		}
		catch( java.security.AccessControlException ace )
		{
			// The empty sequence returned below is reached only if runtime.fatal returns instead
			// of throwing.
			runtime.fatal(new TLSAccessDeniedException());
		}
		finally
		{
			RequestStateManager.getUserSession().returnToUserMode();
		}
		
		return EmptySequence.getInstance();
	}
	
	public OutputSequence createResource (QueryRuntime runtime, String id)
		throws TLException
	{
		RequestStateManager.getUserSession().enterSystemMode();
		
		Writeable writeable = null;
		
		try
		{
			// A null id skips the duplicate check and goes straight to getResourceUri.
			if( (id != null) && resourceExists( runtime, id ))
			{
				DocumentIdAlreadyExistException e = new DocumentIdAlreadyExistException();
				e.setArguments(id);
				throw e;
			}
	
			// Writes address the document by collection name through getResourceUri, while
			// retrieveResource and resourceExists use the collection id.
			writeable = runtime.getWriteable( getResourceUri(id) );
			
			// On success the writeable is not ended here, unlike dropResource, whose finally block
			// always ends it.
			return writeable.getOutputSequence(runtime, 0, new XSString());	
		}
		catch( TLException e )
		{
			// A writeable that was obtained is ended before the exception is rethrown; if
			// getWriteable itself failed, the variable is still null and nothing is ended.
			if( writeable != null )
			{
				writeable.end( runtime );
			}
			
			throw e;
		}
		catch( java.security.AccessControlException ace )
		{
			if( writeable != null )
			{
				writeable.end( runtime );
			}
			
			runtime.fatal(new TLSAccessDeniedException());
		}
		finally
		{
			RequestStateManager.getUserSession().returnToUserMode();
		}
		
		return NullOutputSequence.getInstance();
	}
		
	public OutputSequence updateResource(QueryRuntime runtime, String id)
		throws TLException
	{
		// Existence is checked before system mode is entered; a null or unknown id throws
		// DocumentIdDoesNotExistException and no writeable is requested.
		if( (id != null) && resourceExists( runtime, id ))
		{
			RequestStateManager.getUserSession().enterSystemMode();
			
			Writeable writeable = null;
			
			try
			{
				writeable = runtime.getWriteable( getResourceUri(id) );
				
				return writeable.getOutputSequence(runtime, 1, new XSString(id));	
			}
			catch( TLException e )
			{
				if( writeable != null )
				{
					writeable.end( runtime );
				}
				
				// Unlike createResource, a TLException here goes to runtime.fatal instead of being
				// rethrown.
				runtime.fatal(e);
			}
			catch( java.security.AccessControlException ace )
			{
				if( writeable != null )
				{
					writeable.end( runtime );
				}
				
				runtime.fatal(new TLSAccessDeniedException());
			}
			finally
			{
				RequestStateManager.getUserSession().returnToUserMode();
			}
			
			return NullOutputSequence.getInstance();
		}
		else
		{
			DocumentIdDoesNotExistException e = new DocumentIdDoesNotExistException();
			e.setArguments(id);
			throw e;
		}
	}

	public InputSequence retrieveResource(QueryRuntime runtime, String id)
		throws TLException
	{
		RequestStateManager.getUserSession().enterSystemMode();
		
		try
		{
			// A null or unknown id throws the resource-does-not-exist query exception before any
			// document is loaded.
			if( (id == null) || !resourceExists( runtime, id ))
			{
				throw QueryException.resourceDoesNotExist(id);
			}
	
			// The two-argument constructor turns on strict security, so loadDocument still checks
			// document read permission on the collection, even in system mode.
			TLSQueriable source = new TLSQueriable( runtime, getResourceInternalEntryId(id) );
			return source.loadDocument( runtime, LoadOptions.DEFAULT );
		}
		catch (TLException tle)
		{
			runtime.fatal(tle);
		}
		catch( java.security.AccessControlException ace )
		{
			runtime.fatal(new TLSAccessDeniedException());
		}
		finally
		{
			RequestStateManager.getUserSession().returnToUserMode();
		}
		
		return EmptySequence.getInstance();
	}

	public boolean dropResource(QueryRuntime runtime, String id)
		throws TLException
	{		
		RequestStateManager.getUserSession().enterSystemMode();
		
		Writeable writeable = null;
		
		try
		{
			// This exception is not caught here; it reaches the caller after the finally block has
			// run, and TLSProcedureManager turns it into a stored-procedure error.
			if( (id == null) || !resourceExists( runtime, id ))
			{
				DocumentIdDoesNotExistException e = new DocumentIdDoesNotExistException();
				e.setArguments(id);
				throw e;
			}
	
			writeable = runtime.getWriteable( getResourceUri(id) );
			
			return writeable.delete( runtime, new CharString() );	
		}
		catch( java.security.AccessControlException ace )
		{
			runtime.fatal(new TLSAccessDeniedException());
		}
		finally
		{
			// Ending the writeable in finally covers every exit, success or failure.
			if( writeable != null )
			{
				writeable.end( runtime );
			}
			
			RequestStateManager.getUserSession().returnToUserMode();
		}
		
		return false;
	}
		
	public boolean resourceExists(QueryRuntime runtime, String id)
		throws TLException
	{
		RequestStateManager.getUserSession().enterSystemMode();
		
		try
		{
			// Existence is looked up by DocumentId in the subclass's own collection.
			Collection collectionInstance = CollectionInstanceFactory.getCollection( getResourceCollectionId() );
			
			DocumentId docId = new DocumentId( getResourceCollectionId(), id );
			
			return collectionInstance.documentExists( runtime, docId );
		}
		catch (TLException tle)
		{
			// Errors go to runtime.fatal, and false is returned only if fatal returns normally.
			runtime.fatal(tle);
		}
		catch( java.security.AccessControlException ace )
		{
			runtime.fatal(new TLSAccessDeniedException());
		}
		finally
		{
			RequestStateManager.getUserSession().returnToUserMode();
		}
		
		return false;
	}
	
	public void checkPermission(QName permissionId, List<String> roleILst) 
		throws TLException
	{
		TLSSecurity security = Server.getInstance().getSecurity();

		// A null role list is passed on as a null array, not an empty one.
		String roleList[] = null;
		if (roleILst != null)
		{
		    Iterator iter = roleILst.iterator();
		    roleList = new String[roleILst.size()];
		    int j = 0;
		    while (iter.hasNext ())
		    {
			    roleList[j] = (String)iter.next ();
			    j++;
		    }
		}
		// A denial throws TLSAccessDeniedException directly, not through runtime.fatal.
		if( !security.userIsAuthorized( permissionId.toString(), roleList, true ))
		{
			throw new TLSAccessDeniedException();
		}
	}

	//	abstract helpers:
	protected abstract CollectionId getResourceCollectionId ();
	
	protected abstract CollectionName getResourceCollectionName ();
	
	protected abstract InternalEntryId getResourceCollectionEntryId ();

	//	implementened helpers:
	protected CharArrayReference getResourceUri (String resourceId)
		throws NameCreationException
	{
		// Builds a name-based entry id from the collection name and the resource id, and returns
		// its URI form, which is what runtime.getWriteable is given.
		ExternalEntryId entryId = new ExternalEntryId();
		entryId.setDocumentName( new DocumentName(getResourceCollectionName(), resourceId) );
		
		return entryId.asURI();
	}

	protected InternalEntryId getResourceInternalEntryId (String resourceId)
		throws IdCreationException
	{
		// Id-based form of the same document, used when retrieveResource builds a TLSQueriable.
		InternalEntryId id = new InternalEntryId();
		id.setDocumentId( new DocumentId( getResourceCollectionId(), resourceId ) );
		
		return id;
	}
	
	protected static void ensureCollectionExist (QueryRuntime runtime, Id		id)
    {
		boolean collectionExist;

		// Any TLException during the lookup counts as absent, so the code goes on to create the
		// collection.
		try {
		    Collection collection = CollectionInstanceFactory.getCollection (CollectionId.COLLECTION_COLLECTION);
		    DocumentId did = new DocumentId (CollectionId.COLLECTION_COLLECTION, id.getId ());
    		    collectionExist = collection.documentExists (runtime, did);
		} catch (TLException tle) {
		    collectionExist = false;
		}

		if (collectionExist) return;

	    // The collection is created in the admin database of the root data source, under the id's
	    // own id value.
	    CreateInternalCollectionAction createCollection =
		new CreateInternalCollectionAction (
			runtime,
			Server.getDatasource (DataSourceId.ROOT),
			DatabaseId.ADMIN_DATABASE,
		        id.getId(),
		        null,
		        null);

	    // The create action runs inside a transaction action, which in turn runs as a system
	    // action.
	    TransactionAction transaction = new TransactionAction (createCollection);
	    new SystemAction (transaction, true).execute ();
    }
}
