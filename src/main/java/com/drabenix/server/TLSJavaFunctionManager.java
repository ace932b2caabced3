/*
 * Exposes Java-defined XQuery function descriptors, stored as documents in the Java function
 * collection, through the inherited create, drop and list operations. Storing and dropping require
 * an administrator, and an AccessControlException becomes TLSAccessDeniedException. Inside an
 * active transaction, each store or drop first registers a synchronization that acts only on
 * rollback. A rolled-back store removes the id's class-loader resources and its registry
 * descriptors. A rolled-back drop re-registers the descriptors captured when the drop began.
 * Outside a transaction no such hook is registered.
 */
package com.drabenix.server;

import com.drabenix.error.TLException;
import com.drabenix.error.server.TLSAccessDeniedException;
import com.drabenix.error.transaction.SynchronizationRegistrationException;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.CollectionName;
import com.drabenix.server.query.XQueryEngineExtension;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.framework.XQueryClassLoader;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.java.JavaFunctionDescriptor;
import com.drabenix.xquery.java.JavaFunctionManager;

import java.util.Iterator;
import java.util.LinkedList;

import javax.transaction.Status;

public class TLSJavaFunctionManager extends TLSPersistedResourceManager implements	JavaFunctionManager
{
	/**
	 * Records, at drop time, every Java function descriptor in the shared registry whose
	 * descriptor id equals the dropped id, so that a rolled-back drop can register them again.
	 */
	private static class DeletionFunctionRegistrySynchronization implements javax.transaction.Synchronization
	{
		private CharArrayReference m_id;
		private LinkedList<FunctionDescriptor> m_listOfFunctionDescriptorsRemoved;
		
		public DeletionFunctionRegistrySynchronization(CharArrayReference id)
		{
			m_id = id;
			
			// The snapshot is taken in the constructor, which dropDescriptor runs before
			// dropResource, so the list holds the registry entries as they stood before the drop.
			Iterator iter = XQueryEngineExtension.getInstance().getFunctionRegistry().iterator();
			
			m_listOfFunctionDescriptorsRemoved = new LinkedList<FunctionDescriptor>();
			
			while( iter.hasNext() )
			{
				FunctionDescriptor desc = (FunctionDescriptor)iter.next();
				
				// Only Java descriptors carry a descriptor id; this check guards the cast below.
				if( desc.isJavaFunction() )
				{
					if( ((JavaFunctionDescriptor)desc).getDescriptorId().equals( m_id ))
					{
						m_listOfFunctionDescriptorsRemoved.add( desc );
					}
				}
			}
		}
		
		public void beforeCompletion()
		{
			
		}

		public void afterCompletion(int status)
		{
			// Any status other than rolled back, including committed, leaves the registry as it
			// is.
			if( status == Status.STATUS_ROLLEDBACK )
			{
				// Draining with removeFirst empties the list, so a repeated call has nothing left
				// to register.
				while( !m_listOfFunctionDescriptorsRemoved.isEmpty() )
				{
					FunctionDescriptor desc = m_listOfFunctionDescriptorsRemoved.removeFirst();
					
					try
					{
						XQueryEngineExtension.getInstance().getFunctionRegistry().register( desc );
					}
					catch (TLException e) 
					{
						// A failed re-registration is logged, and the loop goes on with the
						// remaining descriptors instead of abandoning the restore.
						TraceLogMessage.error("Error rolling back unregisteration of java function[" + m_id + "].",e);
					}
				}
			}
		}
		
	}
	
	/**
	 * Undoes a stored descriptor on rollback; it keeps only the id and does all its work in
	 * afterCompletion.
	 */
	private static class InsertionFunctionRegistrySynchronization implements javax.transaction.Synchronization
	{
		private CharArrayReference m_id;
		
		public InsertionFunctionRegistrySynchronization(CharArrayReference id)
		{
			m_id = id;
		}
		
		public void beforeCompletion()
		{
			
		}
		
		public void afterCompletion(int status)
		{
			// Class-loader resources for the id are cleared first; then every Java descriptor with
			// that id is taken out of the registry.
			if( status == Status.STATUS_ROLLEDBACK )
			{
				//Remove any resources in the class loader:
				XQueryClassLoader.removeResources( m_id );
				
				//Remove descriptor from registry:
				Iterator iter = XQueryEngineExtension.getInstance().getFunctionRegistry().iterator();
				
				while( iter.hasNext() )
				{
					FunctionDescriptor desc = (FunctionDescriptor)iter.next();
					
					if( desc.isJavaFunction() )
					{
						if( ((JavaFunctionDescriptor)desc).getDescriptorId().equals( m_id ))
						{
							// Removing through the iterator keeps the walk valid while entries are
							// dropped, so every match is removed, not just the first.
							iter.remove();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Entry id that names only the Java function collection; built once here and handed to
	 * listResources through getResourceCollectionEntryId.
	 */
	final InternalEntryId m_javaFunctionCollectionEntryId;
	
	public TLSJavaFunctionManager() 
	{
		m_javaFunctionCollectionEntryId = new InternalEntryId();
		m_javaFunctionCollectionEntryId.setCollectionId( CollectionId.JAVA_DEFINED_FUNCTION_COLLECTION );
	}
		
	public InputSequence getDescriptors (QueryRuntime runtime)
		throws TLException
	{
		return listResources( runtime );
	}
		
	public OutputSequence storeDescriptor(QueryRuntime runtime, CharArrayReference id)
		throws TLException
	{
		try
		{
			// A non-administrator gets an AccessControlException, caught below and turned into
			// TLSAccessDeniedException before any synchronization is registered or anything is
			// written.
			Server.getInstance().getSecurity().verifyUserIsAdministrator();
			
			// Outside a transaction no synchronization is registered, so no rollback hook exists
			// for this store.
			if (RequestStateManager.isInTransaction()) 
			{
				try 
				{
					// Registered before createResource, so the hook is in place even if the write
					// then fails inside the transaction. Any error from fetching the transaction
					// or registering is wrapped in SynchronizationRegistrationException, and
					// nothing is stored.
					Server.getInstance().getTransactionManager().getTransaction().registerSynchronization(new InsertionFunctionRegistrySynchronization( id ));
				}
				catch (Exception e) 
				{
					throw new SynchronizationRegistrationException(e);
				}
			}
			
			return createResource( runtime, id.toString() );
		}
		catch( java.security.AccessControlException ace )
		{
			throw new TLSAccessDeniedException();
		}
	}
		
	public boolean dropDescriptor(QueryRuntime runtime, CharArrayReference id)
		throws TLException
	{
		try
		{
			Server.getInstance().getSecurity().verifyUserIsAdministrator();
			
			if (RequestStateManager.isInTransaction()) 
			{
				try 
				{
					// The synchronization's constructor snapshots matching registry descriptors
					// here, before dropResource runs.
					Server.getInstance().getTransactionManager().getTransaction().registerSynchronization(new DeletionFunctionRegistrySynchronization( id ));
				}
				catch (Exception e) 
				{
					throw new SynchronizationRegistrationException(e);
				}
			}
			
			// Returns dropResource's result; a null or unknown id surfaces as
			// DocumentIdDoesNotExistException.
			return dropResource( runtime, id.toString() );
		}
		catch( java.security.AccessControlException ace )
		{
			throw new TLSAccessDeniedException();
		}
	}
	
	//	TLSPersistedResourceManager implementation:
	protected CollectionId getResourceCollectionId ()
	{
		return CollectionId.JAVA_DEFINED_FUNCTION_COLLECTION;
	}
	
	protected CollectionName getResourceCollectionName ()
	{
		return CollectionName.JAVA_DEFINED_FUNCTIONS_COLLECTION;
	}
	
	protected InternalEntryId getResourceCollectionEntryId ()
	{
		return m_javaFunctionCollectionEntryId;
	}
}
