package com.drabenix.server.admin;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;

public interface AdminFunctions
{
	public static final CharArrayReference SESSIONS_URI = new CharString("admin://sessions");
	public static final CharArrayReference USERS_URI = new CharString("admin://users");
	public static final CharArrayReference GROUPS_URI = new CharString("admin://groups");
	public static final CharArrayReference COLLECTIONS_URI = new CharString("admin://collections");
	public static final CharArrayReference DATA_SOURCES_URI = new CharString("admin://data-sources");
	public static final CharArrayReference ADAPTERS_URI = new CharString("admin://adapters");
	public static final CharArrayReference PATH_ALIASES_URI = new CharString("admin://path-aliases");
	public static final CharArrayReference DATABASES_URI = new CharString("admin://databases");
	public static final CharArrayReference TRANSACTIONS_URI = new CharString("admin://transactions");
	/**
	 * Parsed by AdminURL, this URI gives function group "collections" and document name
	 * "xquerystoredprocedure". It therefore resolves to a single document fetch inside the
	 * collections group, not to a group of its own.
	 */
	public static final CharArrayReference PROCEDURES_URI = new CharString("admin://collections/xquerystoredprocedure");
	/**
	 * Uses the same "server-configuration" name under which FunctionGroup registers
	 * ServerAdminFunctions.
	 */
	public static final CharArrayReference SERVER_CONFIG_URI = new CharString("admin://server-configuration");

	/**
	 * Each name pairs Namespaces.TIG_URI with a hyphenated verb-and-target local part. Because the
	 * namespace is identical for all, only the local part tells two operations apart.
	 */
	public static final QName TIG_CREATE_USER = new QName(Namespaces.TIG_URI, new CharString("create-user"));
	public static final QName TIG_ALTER_USER = new QName(Namespaces.TIG_URI, new CharString("alter-user"));
	public static final QName TIG_DROP_USER = new QName(Namespaces.TIG_URI, new CharString("drop-user"));
	public static final QName TIG_ADD_GROUPS_TO_USER = new QName(Namespaces.TIG_URI, new CharString("add-groups-to-user"));
	public static final QName TIG_REMOVE_GROUPS_FROM_USER = new QName(Namespaces.TIG_URI, new CharString("remove-groups-from-user"));
	public static final QName TIG_CREATE_COLLECTION = new QName(Namespaces.TIG_URI, new CharString("create-collection"));
	public static final QName TIG_ALTER_COLLECTION = new QName(Namespaces.TIG_URI, new CharString("alter-collection"));
	public static final QName TIG_DROP_COLLECTION = new QName(Namespaces.TIG_URI, new CharString("drop-collection"));
	public static final QName TIG_CREATE_DATABASE = new QName(Namespaces.TIG_URI, new CharString("create-database"));
	public static final QName TIG_ALTER_DATABASE = new QName(Namespaces.TIG_URI, new CharString("alter-database"));
	public static final QName TIG_DROP_DATABASE = new QName(Namespaces.TIG_URI, new CharString("drop-database"));
	public static final QName TIG_CREATE_GROUP = new QName(Namespaces.TIG_URI, new CharString("create-group"));
	public static final QName TIG_ALTER_GROUP = new QName(Namespaces.TIG_URI, new CharString("alter-group"));
	public static final QName TIG_DROP_GROUP = new QName(Namespaces.TIG_URI, new CharString("drop-group"));
	public static final QName TIG_KILL_ALL_SESSIONS = new QName(Namespaces.TIG_URI, new CharString("kill-all-sessions"));
	public static final QName TIG_KILL_SESSION = new QName(Namespaces.TIG_URI, new CharString("kill-session"));
	public static final QName TIG_LIST_ACTIVE_SESSIONS = new QName(Namespaces.TIG_URI, new CharString("list-active-sessions"));
	public static final QName TIG_CLEAR_LOG = new QName(Namespaces.TIG_URI, new CharString("clear-log"));

	/**
	 * Returns a Queriable that points towards the document named
	 * in the given administrative AdminURL.
	 */
	public Queriable getDocument(QueryRuntime runtime, AdminURL adminURL)
		throws AdminOperationException;


	/**
	 * Retrieve a Queriable that is on the given function group but is not
	 * pointing toward any particular document
	 */
	public Queriable listDocuments(QueryRuntime runtime) throws AdminOperationException;
}
