/*
 * Maps each path alias operation onto the native store through one shared singleton. Each call
 * builds a new NativePathAliasPathAliasHandler for the given alias and then runs the matching
 * create, delete or update on it. The handler's constructor resolves the catalogue collection id,
 * so a failure there surfaces from these methods before any query runs.
 */
package com.drabenix.server.pathalias;

import com.drabenix.error.TLException;

public class NativePathAliasOperations implements PathAliasOperations {
	private static PathAliasOperations INSTANCE = new NativePathAliasOperations();

	private NativePathAliasOperations() {
		super();
	}

	public static PathAliasOperations getInstance() {
		return INSTANCE;
	}

	/**
	 * @see com.drabenix.server.pathalias.PathAliasOperations#createPathAlias(com.drabenix.server.pathalias.PathAlias)
	 */
	public void createPathAlias(PathAlias pathAlias) throws TLException {
		// A handler holds exactly one alias, so each call gets its own handler and drops it when
		// the call ends.
		NativePathAliasPathAliasHandler handler = new NativePathAliasPathAliasHandler(pathAlias);
		handler.create();
	}

	/**
	 * @see com.drabenix.server.pathalias.PathAliasOperations#deletePathAlias(com.drabenix.server.pathalias.PathAlias)
	 */
	public void deletePathAlias(PathAlias pathAlias) throws TLException {
		NativePathAliasPathAliasHandler handler = new NativePathAliasPathAliasHandler(pathAlias);
		handler.delete();
	}

	/**
	 * @see com.drabenix.server.pathalias.PathAliasOperations#updatePathAlias(com.drabenix.server.pathalias.PathAlias)
	 */
	public void updatePathAlias(PathAlias pathAlias) throws TLException {
		NativePathAliasPathAliasHandler handler = new NativePathAliasPathAliasHandler(pathAlias);
		handler.update();
	}
}
