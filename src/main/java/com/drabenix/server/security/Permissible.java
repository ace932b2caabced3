package com.drabenix.server.security;

import com.drabenix.error.TLException;
import com.drabenix.server.dataobjects.GrantList;
import com.drabenix.xquery.QueryRuntime;

/**
 * @desc Any class instance that implements this interface should be permissible
 *       by the TLS. Permissions are usually in the form of grant lists.
 */

public interface Permissible {
	/**
	 * @return the grant list that controls access to the instance that this
	 *         method is called from.
	 *
	 * @throws TLException
	 */
	GrantList getGrantList() throws TLException;

	/**
	 * Return true if this permissible task is relevant for permission
	 * comparison to the passed in permission.
	 *
	 * @param permission the permission to compare
	 * @return true if the passed in permission is relevant for this instance.
	 *         If in doubt, return false.
	 */
	boolean isRelevant(TLSPermissionConstant permission);
    
	/**
	 * Allows the user to set the grant list for a user/group on the database
	 * or collection
	 *
	 * @param rs
	 * @param list
	 * @throws TLException
	 */
	void grant(QueryRuntime rs, TLSGrantList list) throws TLException;

	/**
	 * Allows the user to revoke a list for a user/group on the database
	 * or collection
	 *
	 * @param rs
	 * @param list
	 * @throws TLException
	 */
	void revoke(QueryRuntime rs, TLSGrantList list) throws TLException;

	/**
	 * Allows the user to set a user/group on the database
	 * or collection
	 *
	 * @param rs
	 * @param list
	 * @throws TLException
	 */
	void set(QueryRuntime rs, TLSGrantList list) throws TLException;

}
