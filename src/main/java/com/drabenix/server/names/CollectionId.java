/*
 * Identifies a collection document by its parent database id and its collection id string, and
 * resolves it back to a Name. Static constants predefine the administrative collections.
 * getAssociatedName first looks up the parent database and then asks the collection factory for
 * the collection's name. If that fails with a datasource instantiation failure, it records a
 * warning on the request and falls back to a stored procedure keyed by the database name and a URI
 * built from this id. Other failures become CollectionNameNotFoundException.
 */
package com.drabenix.server.names;

import com.drabenix.error.TLException;
import com.drabenix.error.server.AssociateDatasourceToCollectionWarning;
import com.drabenix.error.server.CollectionException;
import com.drabenix.error.server.CollectionNameNotFoundException;
import com.drabenix.error.server.DatabaseErrorException;
import com.drabenix.error.server.DatasourceInstantiationFailureException;
import com.drabenix.error.server.IdCreationException;
import com.drabenix.error.server.InvalidDatabaseIdException;
import com.drabenix.error.server.NameCreationException;
import com.drabenix.error.server.NameLookupException;
import com.drabenix.error.server.ParentDatabaseNotFoundException;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.database.Database;
import com.drabenix.server.database.DatabaseInstanceFactory;
import com.drabenix.server.query.resultsets.CollectionNameResultSet;
import com.drabenix.server.query.storedprocedures.RetrieveCollectionNameFromCollectionIdProcedure;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.UnsyncStringBuffer;

import java.util.List;

/**
 * Instances of this class uniquely identify a collection document and enables reverse resolution of this
 * collection document's id to its corresponding name.
 * 
 */
public class CollectionId extends AbstractId
{
	public static final CollectionId DATABASE_COLLECTION;
	public static final CollectionId COLLECTION_COLLECTION;
	public static final CollectionId USER_COLLECTION;
	public static CollectionId GROUP_COLLECTION;
	public static final CollectionId PATHALIAS_COLLECTION;
	public static final CollectionId BACKUP_COLLECTION;
	public static final CollectionId RESTORE_COLLECTION;
	public static final CollectionId DATASOURCE_COLLECTION;
	public static final CollectionId ADAPTER_COLLECTION;
	public static final CollectionId WORDLIST_COLLECTION;
	public static final CollectionId REPLICATION_COLLECTION;
	public static final CollectionId JAVA_DEFINED_FUNCTION_COLLECTION;
	public static final CollectionId XQUERY_STORED_PROCEDURES_COLLECTION;
	public static final CollectionId XQUERY_TRIGGER_COLLECTION;
	public static final CollectionId BACKUP_METADATA_COLLECTION;
	public static final CollectionId SERVER_COLLECTION;
	public static final CollectionId WS_WSDL_COLLECTION;
	public static final CollectionId WS_CONTEXT_COLLECTION;
	public static final CollectionId WS_POLICY_COLLECTION;
	public static final CollectionId WS_MONITOR_COLLECTION;
	public static final CollectionId CACHE_MONITOR_COLLECTION;
	public static final CollectionId PKI_COLLECTION;
	public static final CollectionId SYSTEM_MONITOR_COLLECTION;
	public static final CollectionId RESIZER_MONITOR_COLLECTION;
	public static final CollectionId TLTRACE_COLLECTION;
	public static final CollectionId TLXTRACE_COLLECTION;
	public static final CollectionId LOGGER_COLLECTION;
	/**
	 * These constants need DatabaseId.ADMIN_DATABASE and DatabaseId.DM_DATABASE to be initialized.
	 * Any IdCreationException is turned into a RuntimeException, which fails class initialization,
	 * so CollectionId cannot be used after it.
	 */
	static
	{
		try
		{
			DATABASE_COLLECTION = new CollectionId(DatabaseId.ADMIN_DATABASE, "database");
			COLLECTION_COLLECTION = new CollectionId(DatabaseId.ADMIN_DATABASE, "collection");
			USER_COLLECTION = new CollectionId(DatabaseId.ADMIN_DATABASE, "user");
			GROUP_COLLECTION = new CollectionId(DatabaseId.ADMIN_DATABASE, "group");
			PATHALIAS_COLLECTION = new CollectionId(DatabaseId.ADMIN_DATABASE, "pathalias");
			BACKUP_COLLECTION = new CollectionId(DatabaseId.ADMIN_DATABASE, "backup");
			RESTORE_COLLECTION = new CollectionId(DatabaseId.ADMIN_DATABASE, "restore");
			DATASOURCE_COLLECTION = new CollectionId(DatabaseId.ADMIN_DATABASE, "datasource");
			ADAPTER_COLLECTION = new CollectionId(DatabaseId.ADMIN_DATABASE, "adapters");
			WORDLIST_COLLECTION = new CollectionId(DatabaseId.ADMIN_DATABASE,
					"wordlist");
			JAVA_DEFINED_FUNCTION_COLLECTION = new CollectionId(DatabaseId.ADMIN_DATABASE,
					"javadefinedfunction");
			XQUERY_STORED_PROCEDURES_COLLECTION = new CollectionId(DatabaseId.ADMIN_DATABASE,
					"xquerystoredprocedure");
			XQUERY_TRIGGER_COLLECTION = new CollectionId(DatabaseId.ADMIN_DATABASE,
					"xquerytriggers");
			BACKUP_METADATA_COLLECTION = new CollectionId(DatabaseId.ADMIN_DATABASE,
					"backupmetadata");
			REPLICATION_COLLECTION = new CollectionId(DatabaseId.ADMIN_DATABASE,
					"replication");
			SERVER_COLLECTION = new CollectionId(DatabaseId.ADMIN_DATABASE,
					"server");
			WS_WSDL_COLLECTION = new CollectionId(DatabaseId.ADMIN_DATABASE, "wsdl");
			WS_CONTEXT_COLLECTION = new CollectionId(DatabaseId.ADMIN_DATABASE, "wscontext");
			WS_POLICY_COLLECTION = new CollectionId(DatabaseId.ADMIN_DATABASE, "wspolicy");
			WS_MONITOR_COLLECTION = new CollectionId(DatabaseId.ADMIN_DATABASE, "wsmonitor");
			CACHE_MONITOR_COLLECTION = new CollectionId(DatabaseId.ADMIN_DATABASE,
					"cachemonitor");
			PKI_COLLECTION = new CollectionId(DatabaseId.ADMIN_DATABASE,
					"pki");
			// This is the only constant whose parent is DatabaseId.DM_DATABASE and not the admin
			// database. Its id string is used exactly as written.
			SYSTEM_MONITOR_COLLECTION = new CollectionId(DatabaseId.DM_DATABASE,
					"system,debug,");
			RESIZER_MONITOR_COLLECTION = new CollectionId(DatabaseId.ADMIN_DATABASE,
					"resizermonitor");
			TLTRACE_COLLECTION = new CollectionId(DatabaseId.ADMIN_DATABASE,
					"tltrace");
			TLXTRACE_COLLECTION = new CollectionId(DatabaseId.ADMIN_DATABASE,
					"tlxtrace");
			LOGGER_COLLECTION = new CollectionId(DatabaseId.ADMIN_DATABASE,
					"logger");
		}
		catch (IdCreationException e)
		{
			throw new RuntimeException("Unable to initialize IDs of administrative collection documents.", e);
		}
	}


	/**
	 * The superclass stores the parent before the check runs. The check itself tests the argument:
	 * a null or NO_ID parent throws InvalidDatabaseIdException. The DatabaseId type is enforced
	 * only by the assert, which runs only when assertions are enabled.
	 */
	public CollectionId(Id parentId, String id) throws IdCreationException
	{
		super(parentId, id);

		if (parentId == null || Id.NO_ID.equals(parentId))
			throw new InvalidDatabaseIdException();
		else
		{
			assert parentId instanceof DatabaseId;
		}

	}


	public Name getAssociatedName() throws NameLookupException
	{

		Database database;
		try
		{
			// The parent database is resolved first. A failure is reported as
			// ParentDatabaseNotFoundException with the parent's id, and the Database found here
			// supplies the name used on the fallback path.
			database = DatabaseInstanceFactory.getDatabase(getParentId());
		}
		catch (DatabaseErrorException dbe)
		{
			ParentDatabaseNotFoundException code = new ParentDatabaseNotFoundException(dbe);
			code.setArguments(getParentId().getId());
			throw code;
		}

		try
		{
			return CollectionInstanceFactory.getCollection(this).getName();
		}
		catch (CollectionException e)
		{
			/*
			 * - special case for a datasource instantiation failure: add a warning and retrieve the name
			 * through a stored procedure instead.
			 */
			if ((Object) e instanceof DatasourceInstantiationFailureException)
			{
				// For a datasource instantiation failure, the exception message is added to the
				// request state as a warning. The name is then resolved through a stored
				// procedure, so the call returns a name instead of failing.
				AssociateDatasourceToCollectionWarning dsWarning = new AssociateDatasourceToCollectionWarning();
				dsWarning.setArguments(e.getMessage());
				RequestStateManager.addWarningStatus(dsWarning);
				return retrieveCollectionNameOnDatasourceAssociationFailure(database.getName(),
						getCollectionMixedUri());
			}
			else
			{
				// Any other CollectionException means the name cannot be found, and it is reported
				// with this collection's id.
				CollectionNameNotFoundException code = new CollectionNameNotFoundException(e);
				code.setArguments(getId());
				throw code;
			}
		}
		catch (NameCreationException e)
		{
			// A NameCreationException raised while the factory builds the collection's name is
			// reported the same way.
			CollectionNameNotFoundException code = new CollectionNameNotFoundException(e);
			code.setArguments(getId());
			throw code;
		}
	}


	/*
	 * Retrieve the name of the collection in the event that the datasource information is missing.
	 */
	private Name retrieveCollectionNameOnDatasourceAssociationFailure(Name databaseName, String collectionMixedURI)
			throws CollectionNameNotFoundException
	{
		// Runs the name lookup procedure with the database's name string and the mixed URI of this
		// collection's entry in the admin collection collection.
		RetrieveCollectionNameFromCollectionIdProcedure procedure = new
				RetrieveCollectionNameFromCollectionIdProcedure(databaseName.getName(), collectionMixedURI);
		CollectionNameResultSet resultSet = new CollectionNameResultSet();
		try
		{
			procedure.execute(ServerRuntime.getInstance(), resultSet);
			List collectionName = resultSet.getResults();
			// Exactly one result is required. Zero results or several results are both treated as
			// not found.
			if (collectionName.size() != 1)
			{
				CollectionNameNotFoundException code = new CollectionNameNotFoundException();
				code.setArguments("Unable to found the collection name whose id is: " + this.getId());
				throw code;
			}
			else
				return CollectionNameInstanceFactory.getName(databaseName, collectionName.get(0).toString());
		}
		catch (TLException e)
		{
			// A TLException from running the procedure is wrapped, with no arguments set.
			throw new CollectionNameNotFoundException(e);
		}
	}


	private String getCollectionMixedUri()
	{
		return new UnsyncStringBuffer("tig:///").append(DatabaseId.ADMIN_DATABASE.getId()).append('/').
				append(COLLECTION_COLLECTION.getId()).append('/').append(this.getId()).toString();
	}
}
