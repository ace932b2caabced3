package com.drabenix.server.jni;

import com.drabenix.error.TLException;
import com.drabenix.server.database.storage.xds.TLXAccount;
import com.drabenix.server.database.storage.xds.TLXFile;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.jni.pool.TLXMutex;

/** TLXResourceFactory    -    a factory that has all the methods to create TL objects
 *
 */
public interface TLXResourceFactory
{
	
	
	/**
	 * createAccount and createMutex declare no checked exception. Only createFile can throw
	 * TLException.
	 */
	public TLXAccount createAccount( InternalEntryId accountId );
	
	public TLXFile createFile( TLXAccount account, String catalogName ) throws TLException;
	

	public TLXMutex createMutex();
}
