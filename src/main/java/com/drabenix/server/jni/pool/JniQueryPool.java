package com.drabenix.server.jni.pool;

import com.drabenix.error.TLException;
import com.drabenix.error.transaction.ObjectDelistmentException;
import com.drabenix.error.transaction.ObjectEnlistmentException;
import com.drabenix.error.transaction.UnableAcquiringQueryException;
import com.drabenix.error.transaction.UnableReleasingQueryException;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.database.storage.xds.TLXAccount;
import com.drabenix.server.database.storage.xds.TLXFile;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.jni.JXQuery;
import com.drabenix.server.jni.TLXClientIdHandle;
import com.drabenix.server.jni.TLXNativeQuery;
import com.drabenix.server.jni.TLXServer;
import com.drabenix.server.query.tlx.TLXNativeHandle;
import com.drabenix.server.transaction.config.UpdateTimeoutConfiguration;
import com.drabenix.server.transaction.exceptions.TLXAException;
import com.drabenix.server.transaction.tlx.TLXResourceManager;
import com.drabenix.server.transaction.tlx.TLXTransaction;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Home;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.tlx.TLXFileHandle;
import com.drabenix.xquery.tlx.XMLQueryFactory;
import com.drabenix.xquery.tlx.jni.JXJoinQuery;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.transaction.SystemException;

/**
 * Hands out native queries, enlisting them into the current TLX transaction
 * when the calling thread has one.
 */
public class JniQueryPool implements TLXQueryPoolManager, XMLQueryFactory
{
	/**
	 * This is the name under which registerQueryPoolToJNDI binds the single instance.
	 */
	private static final String JNDI_QUERY_POOL_NAME = "native-query-pool";

	// All callers use the same reference...
	private static final JniQueryPool m_thisInstance = new JniQueryPool();

	/**
	 * The constructor is private so that getInstance always hands out the one shared instance.
	 */
	private JniQueryPool()
	{
	}

	/**
	 * Retrieves the JniQueryPool instance.
	 * 
	 * @return TLXQueryPoolManger the JniQueryPool instance.
	 */
	public static TLXQueryPoolManager getInstance()
	{
		return m_thisInstance;
	}

	/**
	 * Acquires a native query by specifying the underlying necessary TLX file
	 * object. If there is an transaction associated with the current thread,
	 * the acquired query will be enlisted into the current transaction
	 * automatically and will be released by the Transaction Manager. Otherwise
	 * the acquired query will be released by the user explicitly.
	 * 
	 * @param tlxFile
	 *            the File object which will be used to create query.
	 * @return TLXNativeQuery the acuired or created query.
	 * @throws TLException
	 */
	public TLXNativeQuery acquire( TLXFile tlxFile ) throws TLException
	{
		// Asserts run only when enabled. Without them, a null file fails on getDataModelVersion
		// instead.
		assert tlxFile != null : "Invalid collection. It cannot be null.";

		TLXNativeQuery query = null;

		// This check decides who releases the query: the transaction when it was enlisted,
		// otherwise the caller through release.
		if ( TLXResourceManager.getInstance().hasTLXTransaction() )
		{
			// The query always uses the file's handle at index 0.
			query = acquireWithinTransaction(
					tlxFile.getDataModelVersion(),
					tlxFile.getAPickFileHandle( 0 ),
					false );
		}
		else
		{
			query = acquireWithoutTransaction(
					tlxFile.getDataModelVersion(),
					tlxFile.getAPickFileHandle( 0 ),
					false );
		}

		return query;
	}

	/**
	 * Account metadata queries use data model version 2 and are not MDS queries.
	 */
	public TLXNativeQuery acquire( TLXAccount tlxMetaDataFile )
			throws TLException
	{
		assert tlxMetaDataFile != null : "Invalid database. It cannot be null.";

		TLXNativeQuery query = null;

		if ( TLXResourceManager.getInstance().hasTLXTransaction() )
		{
			query = acquireWithinTransaction(
					2,
					tlxMetaDataFile.getMdFileHandle(),
					false );
		}
		else
		{
			query = acquireWithoutTransaction(
					2,
					tlxMetaDataFile.getMdFileHandle(),
					false );
		}

		return query;
	}

	/**
	 * Only this overload passes isMds true, with the handle from TLXServer.acquireMdsHandle.
	 */
	public TLXNativeQuery acquire() throws TLException
	{
		TLXNativeQuery query = null;

		if ( TLXResourceManager.getInstance().hasTLXTransaction() )
		{
			query = acquireWithinTransaction(
					2,
					TLXServer.acquireMdsHandle(),
					true );
		}
		else
		{
			query = acquireWithoutTransaction(
					2,
					TLXServer.acquireMdsHandle(),
					true );
		}

		return query;
	}

	/**
	 * Releases the given nativ query. If the there is transaction associated
	 * with the current thread and the query is enlisted into the transaction
	 * context, it will be delisted, otherwise it will be detached directly.
	 * 
	 * @param queryObject
	 *            the native query to be released.
	 * @throws TLException the XDS client exception.
	 */
	public void release( TLXNativeQuery queryObject ) throws TLException
	{
		if ( queryObject != null )
		{
			// The transaction state is checked at release time, not acquire time. A query acquired
			// outside a transaction but released inside one is delisted rather than detached.
			if ( TLXResourceManager.getInstance().hasTLXTransaction() )
			{
				try
				{
					TLXResourceManager.getInstance().getTLXTransaction().deenlist(
							queryObject );
				}
				catch ( TLXAException e )
				{
					throw new ObjectDelistmentException( e );
				}
				catch ( SystemException e )
				{
					throw new UnableReleasingQueryException( e );
				}
			}
			else
			{
				// releasing query which is not transaction related
				releaseTransparentQueryObject( queryObject );
			}
		}
	}

	/**
	 * Every call creates a new JXQuery; nothing is reused here.
	 */
	private static TLXNativeQuery acquireWithoutTransaction(
			int dataModelVersion, long fileHandle, boolean isMds )
			throws TLException
	{
		return new JXQuery( dataModelVersion, fileHandle, isMds );
	}

	/**
	 * Builds a file handle from the full name only, with no transaction involvement.
	 */
	public TLXFileHandle acquireFileHandle( QueryRuntime queryRuntime,
			CharArrayReference fullName ) throws TLException
	{
		return new TLXNativeHandle( new InternalEntryId(
				new ExternalEntryId(
						queryRuntime,
						fullName ) ) );
	}

	public com.drabenix.xquery.tlx.jni.JXQuery acquireXMLQuery( int modelVersion, long handle )
			throws TLException
	{
		com.drabenix.xquery.tlx.jni.JXQuery xmlQuery = null;

		if ( TLXResourceManager.getInstance().hasTLXTransaction() )
		{
			try
			{
				TLXTransaction txn = TLXResourceManager.getInstance().getTLXTransaction();

				// The enlisted query is read back from the transaction rather than created here.
				txn.enlistExtensionQuery( modelVersion, handle );

				xmlQuery = txn.getEnlistedExtendedQuery();
			}
			catch ( TLXAException e )
			{
				throw new ObjectEnlistmentException( e );
			}
			catch ( SystemException e )
			{
				throw new UnableAcquiringQueryException( e );
			}
		}
		else
		{
			// The query is created with handle 0, and the real file handle is attached by setFile
			// below.
			xmlQuery = new com.drabenix.xquery.tlx.jni.JXQuery( modelVersion, 0 );

			// without a user session the default read lock level is used
			int readLockLevel = RequestStateManager.getUserSession() != null
					? RequestStateManager.getUserSession().getReadLockLevel() : 4;
			
			xmlQuery.setFile(
					handle,
					readLockLevel,
					UpdateTimeoutConfiguration.getInstance().getUpdateTimeout(),
					TLXClientIdHandle.getInstance().getHandle() );

		}

		return xmlQuery;
	}

	public void releaseXMLQuery( com.drabenix.xquery.tlx.jni.JXQuery xmlQuery ) throws TLException
	{
		if ( xmlQuery != null )
		{
			if ( TLXResourceManager.getInstance().hasTLXTransaction() )
			{
				try
				{
					// The cast selects the join-specific deenlist for join queries.
					if ( xmlQuery instanceof JXJoinQuery )
					{
						TLXResourceManager.getInstance().getTLXTransaction().deenlist(
								(JXJoinQuery)xmlQuery );
					}
					else
					{
						TLXResourceManager.getInstance().getTLXTransaction().deenlist(
								xmlQuery );
					}
				}
				catch ( TLXAException e )
				{
					throw new ObjectDelistmentException( e );
				}
				catch ( SystemException e )
				{
					throw new UnableReleasingQueryException( e );
				}
			}
			else
			{
				xmlQuery.release();
				// This clears only the local parameter; the caller's reference is unchanged.
				xmlQuery = null;
			}
		}
	}

	public JXJoinQuery acquireXMLJoinQuery( int dataModelVersion, long handle )
			throws TLException
	{
		JXJoinQuery theXmlJoinQuery = null;

		if ( TLXResourceManager.getInstance().hasTLXTransaction() )
		{
			try
			{
				TLXTransaction txn = TLXResourceManager.getInstance().getTLXTransaction();

				txn.enlistExtensionJoinQuery( dataModelVersion, handle );

				theXmlJoinQuery = txn.getEnlistedExtendedJoinQuery();
			}
			catch ( TLXAException e )
			{
				throw new ObjectEnlistmentException( e );
			}
			catch ( SystemException e )
			{
				throw new UnableAcquiringQueryException( e );
			}
		}
		else
		{
			theXmlJoinQuery = new JXJoinQuery( dataModelVersion, 0 );
			
			// without a user session the default read lock level is used, as in acquireXMLQuery
			int readLockLevel = RequestStateManager.getUserSession() != null
					? RequestStateManager.getUserSession().getReadLockLevel() : 4;

			theXmlJoinQuery.setFile(
					handle,
					readLockLevel,
					UpdateTimeoutConfiguration.getInstance().getUpdateTimeout(),
					TLXClientIdHandle.getInstance().getHandle() );
		}

		return theXmlJoinQuery;
	}

	/**
	 * Acquires a query by checking transaction manager in order to find a
	 * current transaction for the current thread. If the enlist operation
	 * succeeds, this query will be managed by TransactionManager and will be
	 * released by the TransactionManager, that is, users MUST NOT relase these
	 * queries explicitely, otherwise TM can behave irregularly.
	 * 
	 */
	private static TLXNativeQuery acquireWithinTransaction(
			int dataModelVersion, long handle, boolean isMds )
			throws TLException
	{
		try
		{
			TLXTransaction txn = TLXResourceManager.getInstance().getTLXTransaction();

			txn.enlist( dataModelVersion, handle, isMds );

			// The returned query is owned by the transaction and must not be released by the
			// caller.
			return txn.getEnlistedQuery();
		}
		catch ( TLXAException e )
		{
			throw new ObjectEnlistmentException( e );
		}
		catch ( SystemException e )
		{
			throw new UnableAcquiringQueryException( e );
		}
	}

	/**
	 * Creates a query object without passing through transaction...
	 * 
	 * @param dataModelVersion
	 *            the data model version of the query.
	 */
	public static TLXNativeQuery acquireTransparentQueryObject(
			int dataModelVersion ) throws TLException
	{
		// Handle 0 and isMds false; the query is never enlisted, so the caller must release it.
		return new JXQuery( dataModelVersion, 0, false );
	}

	public static void releaseTransparentQueryObject(
			TLXNativeQuery queryObject )
	{
		if ( queryObject != null )
		{
			// Locking on the query keeps the detach from interleaving with other code synchronized
			// on the same object.
			synchronized ( queryObject )
			{
				queryObject.detach();
				// This only clears the local parameter.
				queryObject = null;
			}
		}
	}

	public static void releaseTransparentXMLQueryObject(
			com.drabenix.xquery.tlx.jni.JXQuery queryObject )
	{
		if ( queryObject != null )
		{
			synchronized ( queryObject )
			{
				queryObject.release();
				queryObject = null;
			}
		}
	}

	public synchronized void registerQueryPoolToJNDI() throws Exception
	{
		try
		{
			Context initCtx = Home.getInitialContext();

			// JNDI bind fails if the name is already bound, so a second registration throws.
			initCtx.bind( JNDI_QUERY_POOL_NAME, getInstance() );
		}
		catch ( NamingException e )
		{
			throw new Exception( e );
		}
	}

	public long getTLXClientId() throws TLException
	{
		return TLXClientIdHandle.getInstance().getHandle();
	}

	public long getSessionId() throws TLException
	{
		// A user session is required; there is no fallback when none exists.
		return RequestStateManager.getUserSession().getSessionId().getInternalId();
	}

	public int getUpdateLockTimeout()
	{
		return UpdateTimeoutConfiguration.getInstance().getUpdateTimeout();
	}

}
