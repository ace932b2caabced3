/*
 * Provides one shared PathAliasOperations object, built when the class initializes and reached
 * only through getInstance. The private constructor keeps callers from making any other instance,
 * so every caller gets the same object.
 */
package com.drabenix.server.pathalias;

import com.drabenix.error.TLException;

public class FileSystemPathAliasOperations implements PathAliasOperations {
	/**
	 * Assigned during class initialization, which runs before getInstance can execute, so
	 * getInstance never returns null and needs no locking.
	 */
	private static PathAliasOperations INSTANCE = new FileSystemPathAliasOperations();

	private FileSystemPathAliasOperations() {
		super();
	}

	public static PathAliasOperations getInstance() {
		return INSTANCE;
	}

	/**
	 * @see com.drabenix.server.pathalias.PathAliasOperations#createPathAlias(com.drabenix.server.pathalias.PathAlias)
	 */
	public void createPathAlias(PathAlias pathAlias) throws TLException {
	}

	/**
	 * @see com.drabenix.server.pathalias.PathAliasOperations#deletePathAlias(com.drabenix.server.pathalias.PathAlias)
	 */
	public void deletePathAlias(PathAlias pathAlias) throws TLException {
	}

	/**
	 * @see com.drabenix.server.pathalias.PathAliasOperations#updatePathAlias(com.drabenix.server.pathalias.PathAlias)
	 */
	public void updatePathAlias(PathAlias pathAlias) throws TLException {
	}
}
