/*
 * Static front for JDomain calls that handle client ids, Mds handles, cache size and freeze state,
 * plus lookup of properties by key and subkey. The single private instance exists only to cache
 * the server name, and every other member is static.
 */
package com.drabenix.server.jni;

import com.drabenix.util.config.ConfigurationManager;

public class TLXServer
{
	
	public static final String INSTALLDIR_KEY = "Install";
	
	public static final String BACKUP_KEY = "Backup";
	public static final String BACKUP_PATH_SUBKEY = "Path";
	
	public static final String TLX_KEY = "Tlx";
	public static final String TLX_TRANSACTION_KEY = "Transactions";
	public static final String TRANSACTION_LOCK_TIMEOUT_SUBKEY = "LockTimeOut";
	
	public static final String MDS_SERVER_NAME_SUBKEY = "MdsServerName";

	public static final String CACHE_MEMORY_SIZE = "CacheSize";

	public static final long NULL_CLIENT_ID = 0;
	
	
	private static final TLXServer INSTANCE = new TLXServer();
	
	private String m_tlxServerName;	//cached
	
	
	private TLXServer()
	{
	}
	
	public static TLXServer getInstance()
	{
		return INSTANCE;
	}
	
	public static long constructClientId( int id, long handle, boolean supportsMultipleTransactions )
	{
		return JDomain.constructClientId( id, handle, supportsMultipleTransactions );
	}
	
	public static void destroyClientId( long clientId )
	{
		// NULL_CLIENT_ID (0) is skipped, so an id that was never constructed does not reach
		// JDomain.
		if( clientId != NULL_CLIENT_ID )
			JDomain.destroyClientId( clientId );
	}

	public static long acquireMdsHandle()
	{
		return JDomain.acquireMdsHandle();
	}

	public static void releaseMdsHandle( long mdsHandle )
	{
		JDomain.releaseMdsHandle( mdsHandle );
	}

	public final String getTLXServerName()
	{
		// Fetched on first use and then cached; concurrent first calls may each call JDomain, and
		// a null result is fetched again next time.
		if ( m_tlxServerName == null )
			m_tlxServerName = JDomain.getTLXServerName();
		return m_tlxServerName;
	}
	public static String getTLXProperty( String key, String subKey )
	{
		// In file-system database mode the value comes from FileSystemDatabaseUtil instead of
		// JDomain, and the key and subKey pass through unchanged either way.
		if( ConfigurationManager.fileSystemDatabaseMode() == false )
			return JDomain.getTLXProperty( key, subKey );
		else
			return FileSystemDatabaseUtil.getInstance().getTLXProperty( key, subKey );
	}

	public static long getCacheSize()
	{
		return JDomain.getCacheSize();
	}
	
	public static void setCacheSize( long cacheSize )
	{
		JDomain.setCacheSize( cacheSize );
	}

	public static long freeze( long mdsHandle )
	{
		return JDomain.freeze( mdsHandle );
	}
	
	public static long unfreeze()
	{
		// Unfreezing reuses freeze with an Mds handle of 0.
		return JDomain.freeze( 0 );
	}

	
	public static long getTransactionLockTimeout()
	{
		// A missing or non-numeric Transactions/LockTimeOut value makes parseLong throw
		// NumberFormatException.
		return Long.parseLong( getTLXProperty( TLX_TRANSACTION_KEY, TRANSACTION_LOCK_TIMEOUT_SUBKEY ) );
	}
}
