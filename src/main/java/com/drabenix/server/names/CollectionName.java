/*
 * Names a collection inside a database and resolves it to a CollectionId, keeping the resolved id
 * on the instance. Resolution runs in a fixed order. Names in the admin database go through a
 * static table of predefined ids, and dm/systemmonitor maps to a fixed id. Clustered mode builds
 * the id straight from the parent's id and the name, and anything else is found by running a
 * stored procedure under a lock on the interned path string. The admin constants carry their ids
 * from the start, so building them during class initialization runs no query; delete() and
 * idExists() let callers drop and test the stored id.
 */
package com.drabenix.server.names;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CollectionIdNotFoundException;
import com.drabenix.error.server.IdLookupException;
import com.drabenix.error.server.InvalidDatabaseNameException;
import com.drabenix.error.server.NameCreationException;
import com.drabenix.server.Server;
import com.drabenix.server.query.resultsets.DocumentIdStringResultSet;
import com.drabenix.server.query.storedprocedures.DetermineCollectionEntryIdProcedure;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.UnsyncStringBuffer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectionName
    extends CacheableAbstractName
{

    /**
     * Predefined names of collections in the admin database; each is built in the static block
     * below with its CollectionId supplied, so it starts out resolved and getCollectionUniqueId
     * returns the stored id without any lookup.
     */
    public static final CollectionName DATABASE_COLLECTION;
    public static final CollectionName COLLECTION_COLLECTION;
    public static final CollectionName USER_COLLECTION;
    public static final CollectionName GROUP_COLLECTION;
    public static final CollectionName PATHALIAS_COLLECTION;
    public static final CollectionName BACKUP_COLLECTION;
    public static final CollectionName DATASOURCE_COLLECTION;
    public static final CollectionName ADAPTER_COLLECTION;
    public static final CollectionName WORDLIST_COLLECTION;
    public static final CollectionName JAVA_DEFINED_FUNCTIONS_COLLECTION;
    public static final CollectionName XQUERY_STORED_PROCEDURES_COLLECTION;
    public static final CollectionName XQUERY_TRIGGER_COLLECTION;
    public static final CollectionName BACKUP_META_DATA_COLLECTION;
    public static final CollectionName WS_WSDL_COLLECTION;
    public static final CollectionName WS_CONTEXT_COLLECTION;
    public static final CollectionName WS_POLICY_COLLECTION;
    public static final CollectionName WS_MONITOR_COLLECTION;
    public static final CollectionName CACHE_MONITOR_COLLECTION;
    public static final CollectionName PKI_COLLECTION;
    public static final CollectionName RESIZER_MONITOR_COLLECTION;
    public static final CollectionName TLTRACE_COLLECTION;
    public static final CollectionName TLXTRACE_COLLECTION;
    /**
     * Resolved id, or null when not yet looked up, not found, or cleared by delete(); idExists()
     * reports exactly whether this is set, and getCollectionUniqueId only does work while it is
     * null.
     */
    private Id m_collectionId;
    /**
     * Names matched in getCollectionUniqueId; RESTORE, REPLICATION, SERVER and LOGGER appear only
     * as keys of ADMIN_COLLECTIONS and have no public CollectionName constant, while DM_NAME and
     * SYSTEM_MONITOR only feed the dm/systemmonitor check.
     */
    private static final String DM_NAME = "dm";
    private static final String SYSTEM_MONITOR = "systemmonitor";
    private static final String DATABASE = "database";
    private static final String COLLECTION = "collection";
    private static final String USER = "user";
    private static final String GROUP = "group";
    private static final String PATHALIAS = "pathalias";
    private static final String BACKUP = "backup";
    private static final String RESTORE = "restore";
    private static final String DATASOURCE = "datasource";
    private static final String ADAPTER = "adapters";
    private static final String WORDLIST = "wordlist";
    private static final String JAVA_DEFINED_FUNCTION = "javadefinedfunction";
    private static final String XQUERY_STORED_PROCEDURES = "xquerystoredprocedure";
    private static final String XQUERY_TRIGGER = "xquerytriggers";
    private static final String BACKUP_METADATA = "backupmetadata";
    private static final String REPLICATION = "replication";
    private static final String SERVER = "server";
    private static final String WS_WSDL = "wsdl";
    private static final String WS_CONTEXT = "wscontext";
    private static final String WS_POLICY = "wspolicy";
    private static final String WS_MONITOR = "wsmonitor";
    private static final String CACHE_MONITOR = "cachemonitor";
    private static final String PKI = "pki";
    private static final String RESIZER_MONITOR = "resizermonitor";
    private static final String TLTRACE = "tltrace";
    private static final String TLXTRACE = "tlxtrace";
    private static final String LOGGER = "logger";
    /**
     * Maps a bare collection name in the admin database to its predefined id, e.g. "user" to
     * CollectionId.USER_COLLECTION; it is private, written only in the static block and only read
     * afterwards by getCollectionUniqueId.
     */
    private static final Map<String,Id> ADMIN_COLLECTIONS;

    static {
        // Any failure while building a constant is rethrown unchecked, so initialization of this
        // class fails outright instead of leaving a static final constant unassigned.
        try {
            DATABASE_COLLECTION = new CollectionName(
                DatabaseName.ADMIN_DATABASE, 
                DATABASE,
                new CollectionId(
                    DatabaseId.ADMIN_DATABASE, DATABASE));
            COLLECTION_COLLECTION = new CollectionName(
                DatabaseName.ADMIN_DATABASE, 
                COLLECTION,
                new CollectionId(
                    DatabaseId.ADMIN_DATABASE, COLLECTION));
            USER_COLLECTION = new CollectionName(
                DatabaseName.ADMIN_DATABASE, 
                USER,
                new CollectionId(
                    DatabaseId.ADMIN_DATABASE, USER));
            GROUP_COLLECTION = new CollectionName(
                DatabaseName.ADMIN_DATABASE, 
                GROUP,
                new CollectionId(
                    DatabaseId.ADMIN_DATABASE, GROUP));
            PATHALIAS_COLLECTION = new CollectionName(
                DatabaseName.ADMIN_DATABASE, 
                PATHALIAS,
                new CollectionId(
                    DatabaseId.ADMIN_DATABASE, PATHALIAS));
            BACKUP_COLLECTION = new CollectionName(
                DatabaseName.ADMIN_DATABASE, 
                BACKUP,
                new CollectionId(
                    DatabaseId.ADMIN_DATABASE, BACKUP));
            DATASOURCE_COLLECTION = new CollectionName(
                DatabaseName.ADMIN_DATABASE, 
                DATASOURCE,
                new CollectionId(
                    DatabaseId.ADMIN_DATABASE, DATASOURCE));
            ADAPTER_COLLECTION = new CollectionName(
                DatabaseName.ADMIN_DATABASE, 
                "adapter",
                new CollectionId(
                    DatabaseId.ADMIN_DATABASE, "adapter"));
            WORDLIST_COLLECTION = new CollectionName(
                DatabaseName.ADMIN_DATABASE, 
                WORDLIST,
                new CollectionId(
                    DatabaseId.ADMIN_DATABASE, WORDLIST));
            JAVA_DEFINED_FUNCTIONS_COLLECTION = new CollectionName(
                DatabaseName.ADMIN_DATABASE, 
                JAVA_DEFINED_FUNCTION,
                new CollectionId(
                    DatabaseId.ADMIN_DATABASE, JAVA_DEFINED_FUNCTION));
            XQUERY_STORED_PROCEDURES_COLLECTION = new CollectionName(
                DatabaseName.ADMIN_DATABASE, 
                XQUERY_STORED_PROCEDURES,
                new CollectionId(
                    DatabaseId.ADMIN_DATABASE, XQUERY_STORED_PROCEDURES));
            XQUERY_TRIGGER_COLLECTION = new CollectionName(
                DatabaseName.ADMIN_DATABASE, 
                XQUERY_TRIGGER,
                new CollectionId(
                    DatabaseId.ADMIN_DATABASE, XQUERY_TRIGGER));
            BACKUP_META_DATA_COLLECTION = new CollectionName(
                DatabaseName.ADMIN_DATABASE, 
                BACKUP_METADATA,
                new CollectionId(
                    DatabaseId.ADMIN_DATABASE, BACKUP_METADATA));
            WS_WSDL_COLLECTION = new CollectionName(
                DatabaseName.ADMIN_DATABASE, 
                WS_WSDL,
                new CollectionId(
                    DatabaseId.ADMIN_DATABASE, WS_WSDL));
            WS_CONTEXT_COLLECTION = new CollectionName(
                DatabaseName.ADMIN_DATABASE, 
                WS_CONTEXT,
                new CollectionId(
                    DatabaseId.ADMIN_DATABASE, WS_CONTEXT));
            WS_POLICY_COLLECTION = new CollectionName(
                DatabaseName.ADMIN_DATABASE, 
                WS_POLICY,
                new CollectionId(
                    DatabaseId.ADMIN_DATABASE, WS_POLICY));
            WS_MONITOR_COLLECTION = new CollectionName(
                DatabaseName.ADMIN_DATABASE, 
                WS_MONITOR,
                new CollectionId(
                    DatabaseId.ADMIN_DATABASE, WS_MONITOR));
            CACHE_MONITOR_COLLECTION = new CollectionName(
                DatabaseName.ADMIN_DATABASE, 
                CACHE_MONITOR,
                new CollectionId(
                    DatabaseId.ADMIN_DATABASE, CACHE_MONITOR));
            PKI_COLLECTION = new CollectionName(
                DatabaseName.ADMIN_DATABASE, 
                PKI,
                new CollectionId(DatabaseId.ADMIN_DATABASE, PKI));
            RESIZER_MONITOR_COLLECTION = new CollectionName(
                DatabaseName.ADMIN_DATABASE, 
                "resizemonitor",
                new CollectionId(
                    DatabaseId.ADMIN_DATABASE, RESIZER_MONITOR));
            TLTRACE_COLLECTION = new CollectionName(
                DatabaseName.ADMIN_DATABASE,
                TLTRACE,
                new CollectionId(
                    DatabaseId.ADMIN_DATABASE,
                    TLTRACE));
            TLXTRACE_COLLECTION = new CollectionName(
                DatabaseName.ADMIN_DATABASE, 
                TLXTRACE,
                new CollectionId(
                    DatabaseId.ADMIN_DATABASE, 
                    TLXTRACE)); 
        } catch (Exception e) {
            throw new RuntimeException(
                "Unable to initialize administrative collection names.", e);
        }

         // Filled after the constants, and it also covers admin collections reached only by name,
         // so an admin name built through the factory resolves from this table without a query.
         ADMIN_COLLECTIONS = new HashMap<String,Id>();
         ADMIN_COLLECTIONS.put(DATABASE, CollectionId.DATABASE_COLLECTION);
         ADMIN_COLLECTIONS.put(COLLECTION, CollectionId.COLLECTION_COLLECTION);
         ADMIN_COLLECTIONS.put(USER, CollectionId.USER_COLLECTION);
         ADMIN_COLLECTIONS.put(GROUP, CollectionId.GROUP_COLLECTION);
         ADMIN_COLLECTIONS.put(PATHALIAS, CollectionId.PATHALIAS_COLLECTION);
         ADMIN_COLLECTIONS.put(BACKUP, CollectionId.BACKUP_COLLECTION);
         ADMIN_COLLECTIONS.put(RESTORE, CollectionId.RESTORE_COLLECTION);
         ADMIN_COLLECTIONS.put(DATASOURCE, CollectionId.DATASOURCE_COLLECTION);
         ADMIN_COLLECTIONS.put(ADAPTER, CollectionId.ADAPTER_COLLECTION);
         ADMIN_COLLECTIONS.put(WORDLIST, CollectionId.WORDLIST_COLLECTION);
         ADMIN_COLLECTIONS.put(
            JAVA_DEFINED_FUNCTION, 
            CollectionId.JAVA_DEFINED_FUNCTION_COLLECTION);
         ADMIN_COLLECTIONS.put(
            XQUERY_STORED_PROCEDURES, 
            CollectionId.XQUERY_STORED_PROCEDURES_COLLECTION);
         ADMIN_COLLECTIONS.put(
            XQUERY_TRIGGER, 
            CollectionId.XQUERY_TRIGGER_COLLECTION);
         ADMIN_COLLECTIONS.put(
            BACKUP_METADATA, 
            CollectionId.BACKUP_METADATA_COLLECTION); 
         ADMIN_COLLECTIONS.put(
            REPLICATION, 
            CollectionId.REPLICATION_COLLECTION);
         ADMIN_COLLECTIONS.put(
            SERVER, 
            CollectionId.SERVER_COLLECTION);
         ADMIN_COLLECTIONS.put(
            WS_WSDL, CollectionId.WS_WSDL_COLLECTION);
         ADMIN_COLLECTIONS.put(
            WS_CONTEXT, CollectionId.WS_CONTEXT_COLLECTION);
         ADMIN_COLLECTIONS.put(
            WS_POLICY, CollectionId.WS_POLICY_COLLECTION);
         ADMIN_COLLECTIONS.put(
            WS_MONITOR, CollectionId.WS_MONITOR_COLLECTION);
         ADMIN_COLLECTIONS.put(
            CACHE_MONITOR, CollectionId.CACHE_MONITOR_COLLECTION);
         ADMIN_COLLECTIONS.put(
            PKI, CollectionId.PKI_COLLECTION);
         ADMIN_COLLECTIONS.put(
            RESIZER_MONITOR, CollectionId.RESIZER_MONITOR_COLLECTION);
         ADMIN_COLLECTIONS.put(
            TLTRACE, CollectionId.TLTRACE_COLLECTION);
         ADMIN_COLLECTIONS.put(
            TLXTRACE, CollectionId.TLXTRACE_COLLECTION);
         ADMIN_COLLECTIONS.put(
            LOGGER, CollectionId.LOGGER_COLLECTION);
    }

    /**
     * Used by the factory: a null or NO_NAME database is rejected with
     * InvalidDatabaseNameException before any lookup, then the id is resolved at once.
     */
    protected CollectionName(
        Name database, 
        String collection) throws NameCreationException
    {
        super(database, collection);
        if ((database == null) || (Name.NO_NAME.equals(database))) {
            throw new InvalidDatabaseNameException();
        }
        try {
            // A failed lookup is not an error here: the id stays null, idExists() returns false,
            // and the factory then leaves this instance out of its cache so a later request tries
            // again.
            getCollectionUniqueId();
        } catch (IdLookupException ile) {
            m_collectionId = null;
        } 
        // Checked only when assertions are enabled, and only after the lookup has already run.
        assert(database instanceof DatabaseName);
    }

    /**
     * Builds a name with a known id, skipping both the database check and the lookup; the static
     * constants are created this way.
     */
    public CollectionName(
        Name database, 
        String collection,
        CollectionId id)
    {
        super(database, collection);
        m_collectionId = id;
    }

    /**
     * Resolves lazily through getCollectionUniqueId, so the first call may run a query and later
     * calls return the stored id.
     */
    @Override
    public Id getAssociatedId() throws IdLookupException
    {
        return getCollectionUniqueId();
    }


    /**
     * Returns the stored id if there is one; otherwise tries each source in turn and stores the
     * first hit. Every failure throws CollectionIdNotFoundException with the collection name as
     * argument and leaves the field null, so the next call tries again.
     */
    protected Id getCollectionUniqueId() throws IdLookupException
    {
        if (m_collectionId == null) {
            boolean notFound = false;

            try {
                // Path such as "admin/user"; it serves only as the lock key further down, where
                // interning makes the same path from any thread one String monitor.
                String collectionPath = 
                    new UnsyncStringBuffer(getParentName().getName())
                        .append('/')
                        .append(getName())
                        .toString();
                // For the admin database the table decides first, e.g. "admin/pki" gives
                // CollectionId.PKI_COLLECTION; a miss stores the null returned by get and falls
                // through to the remaining checks.
                if (getParentName().getName().equals("admin")) {
                    String name = getName();
                    m_collectionId = ADMIN_COLLECTIONS.get(name);
                    if (m_collectionId != null) {
                        return m_collectionId;
                    }
                }

                // dm/systemmonitor is the one collection outside the admin database with a fixed
                // id.
                if ((getName().equals(SYSTEM_MONITOR) 
                        && (getParentName().getName().equals(DM_NAME)))) {
                    m_collectionId = CollectionId.SYSTEM_MONITOR_COLLECTION;
                    return m_collectionId;
                }

                // In clustered mode no query runs: the id is made from the parent's own associated
                // id and the collection name, with no check that a stored entry exists.
                if (Server.getInstance().getDatabaseEngine().isClusteredMode()) {
                    m_collectionId = 
                        new CollectionId(
                            getParentName().getAssociatedId(), 
                            getName());
                    return m_collectionId;
                }

                // Locking on the interned path stops concurrent lookups of the same collection
                // from running the procedure at the same time, while different paths do not block
                // each other.
                synchronized(collectionPath.intern()) {
                    DetermineCollectionEntryIdProcedure procedure = 
                        new DetermineCollectionEntryIdProcedure(
                            getParentName().getName(), getName());
                    DocumentIdStringResultSet result = 
                        new DocumentIdStringResultSet();
                    // The procedure gets the database and collection names; only the first result
                    // is used, turned with toString into the id string under the parent's id, so
                    // any further rows are ignored.
                    procedure.execute(ServerRuntime.getInstance(), result);
                    
                    List aResults = result.getResults();
                    if (!aResults.isEmpty()) {
                        m_collectionId = 
                            new CollectionId(
                                getParentName().getAssociatedId(), 
                                aResults.get(0).toString());
                    } else {
                        // The throw waits until the lock is released and the try is left, so the
                        // empty-result error goes out without a cause and is not wrapped by the
                        // catch below.
                        notFound = true;
                    }
                }
            } catch (TLException e) {
                // Failures from the query or from resolving the parent's id are wrapped with the
                // original as cause.
                CollectionIdNotFoundException ex = new CollectionIdNotFoundException(e);
                ex.setArguments(getName());
                throw ex;
            }
            if (notFound) {
                CollectionIdNotFoundException ex = new CollectionIdNotFoundException();
                ex.setArguments(getName());
                throw ex;
            }
        }

        return m_collectionId;
    }

    /**
     * Forgets the resolved id, so idExists() turns false and the next getAssociatedId() call
     * resolves again.
     */
    @Override
    public void delete()
    {
        m_collectionId = null;
    }

    /**
     * Reflects only the last lookup and never queries; a name whose lookup failed reports false
     * until a later call succeeds.
     */
    @Override
    public boolean idExists()
    {
        return m_collectionId != null;
    }

}
