/*
 * Builds the administrative errors through static factories, each handing a fixed number and
 * message to the private constructor, which turns the number into the code's suffix through the
 * inherited pad. Callers throw or report the returned TLException themselves. The number alone
 * fixes the code, so changing or reusing a number changes the code a caller sees.
 */
package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.xquery.error.XQueryException;

/**
 * Errors and warnings of the administrative functions (tig:create-user and the others); codes
 * are "xq-admin-NNNNN". The "NoOp" ones are warnings of calls given nothing to do.
 */
public class AdminException extends XQueryException {

	/**
	 * Exceptions are Serializable through Throwable, so a fixed version keeps serialized instances
	 * compatible while fields stay unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Private, so every code comes from one of the factories below; the null argument goes to the
	 * superclass unchanged.
	 */
	private AdminException(int number, String text) {
		super("xq-admin-" + pad(number), null, text);
	}

	public static TLException noAdministrative(String what) {
		return new AdminException(1, "no administrative privilege for " + what);
	}

	/**
	 * The rejected value is echoed inside brackets in the message, so an empty value still shows
	 * as "[]".
	 */
	public static TLException collectionURIInvalid(String uri) {
		return new AdminException(2, "invalid collection URI [" + uri + "]");
	}

	public static TLException adapterURIInvalid(String uri) {
		return new AdminException(3, "invalid adapter URI [" + uri + "]");
	}

	public static TLException dataSourceNameInvalid(String name) {
		return new AdminException(4, "invalid data source name [" + name + "]");
	}

	/**
	 * Numbers 5 to 8 cover empty identifiers, each taking no argument because the offending value
	 * is empty.
	 */
	public static TLException zeroLengthUserId() {
		return new AdminException(5, "the user id is empty");
	}

	public static TLException zeroLengthGroupName() {
		return new AdminException(6, "the group name is empty");
	}

	public static TLException zeroLengthDatabaseName() {
		return new AdminException(7, "the database name is empty");
	}

	public static TLException zeroLengthCollectionName() {
		return new AdminException(8, "the collection name is empty");
	}

	/**
	 * From here on the NoOp factories (9 and 11 to 30) are the warnings of calls given nothing to
	 * do, each naming its function in the message.
	 */
	public static TLException alterCollectionNoOp() {
		return new AdminException(9, "alter-collection: nothing to change");
	}

	/**
	 * Number 10 sits among the NoOp codes but has no NoOp name; its message reports an empty node
	 * path.
	 */
	public static TLException alterNodeTypeWithEmptyNodepathGiven() {
		return new AdminException(10, "alter node type: the node path is empty");
	}

	public static TLException dropUserNoOp() {
		return new AdminException(11, "drop-user: no user given");
	}

	public static TLException addGroupsNoOp() {
		return new AdminException(12, "add-groups-to-user: no user given");
	}

	public static TLException removeGroupsNoOp() {
		return new AdminException(13, "remove-groups-from-user: no user given");
	}

	public static TLException createGroupNoOp() {
		return new AdminException(14, "create-group: no group given");
	}

	public static TLException dropGroupNoOp() {
		return new AdminException(15, "drop-group: no group given");
	}

	public static TLException alterGroupNoOp() {
		return new AdminException(16, "alter-group: no group given");
	}

	public static TLException createDatabaseNoOp() {
		return new AdminException(17, "create-database: no database given");
	}

	public static TLException dropDatabaseNoOp() {
		return new AdminException(18, "drop-database: no database given");
	}

	public static TLException alterDatabaseNoOp() {
		return new AdminException(19, "alter-database: no database given");
	}

	public static TLException dropCollectionNoOp() {
		return new AdminException(20, "drop-collection: no collection given");
	}

	public static TLException describeCollectionNoOp() {
		return new AdminException(21, "describe-collection: no collection given");
	}

	public static TLException alterNodeTypeNoOp() {
		return new AdminException(22, "alter node type: no collection given");
	}

	public static TLException setValidationXSDNoOp() {
		return new AdminException(23, "set validation schema: no collection given");
	}

	public static TLException setValidationDTDNoOp() {
		return new AdminException(24, "set validation DTD: no collection given");
	}

	public static TLException enableValidationNoOp() {
		return new AdminException(25, "enable validation: no collection given");
	}

	public static TLException disableValidationNoOp() {
		return new AdminException(26, "disable validation: no collection given");
	}

	/**
	 * The transaction, permission and validation factories carry no argument, so the message names
	 * only the function.
	 */
	public static TLException abortTransactionNoOp() {
		return new AdminException(27, "abort-transaction: no transaction given");
	}

	public static TLException grantPermissionNoOp() {
		return new AdminException(28, "grant-permission: nothing to grant");
	}

	public static TLException revokePermissionNoOp() {
		return new AdminException(29, "revoke-permission: nothing to revoke");
	}

	public static TLException setPermissionNoOp() {
		return new AdminException(30, "set-permission: nothing to set");
	}
}
