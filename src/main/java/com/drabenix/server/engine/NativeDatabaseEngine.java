/*
 * Implements the database engine for the native store as an eagerly built singleton. Its startup
 * hooks each run one stage. The first binds the JNI query pool to JNDI, the next repairs
 * unfinished backup/restore tasks, and the XQuery-engine stage resolves path aliases, checks the
 * admin database and starts replication. The last two register scheduled and recurring work.
 * Licensing goes through the LicenseManager singleton: the remaining time decides whether pool
 * limits are applied, whether calls are refused once the server is ready, and whether plugins and
 * cache sizing start now or wait as license event listeners. The remaining methods are factories
 * that hand out native-store objects, plus the one context factory this instance holds.
 */
package com.drabenix.server.engine;

import com.drabenix.bootstrap.Bootstrap;
import com.drabenix.error.TLException;
import com.drabenix.error.jmsadapter.SubscriberTransactionRecoveryException;
import com.drabenix.error.server.DatabaseValidationException;
import com.drabenix.error.server.JmsReplicationNotAvailableException;
import com.drabenix.error.server.LicenseExpiredException;
import com.drabenix.error.server.LicenseNotActivateException;
import com.drabenix.error.server.SessionException;
import com.drabenix.error.server.UserException;
import com.drabenix.error.tlx.CollectionCreateException;
import com.drabenix.error.tlx.CollectionCreateNotAllowedException;
import com.drabenix.error.tlx.CollectionResourceConstraintException;
import com.drabenix.error.tlx.GeneralCollectionCreateException;
import com.drabenix.server.Server;
import com.drabenix.server.TLSQueriable;
import com.drabenix.server.adapter.BootstrapAdapter;
import com.drabenix.server.backup.BackupRestoreFactory;
import com.drabenix.server.backup.BackupScheduler;
import com.drabenix.server.backup.tlx.dataset.OnStartupBackupVerification;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.dsa.tlx.MetaData;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.index.fulltext.LuceneIndexWriter;
import com.drabenix.server.jni.TLXServer;
import com.drabenix.server.jni.pool.JniQueryPool;
import com.drabenix.server.license.LicenseManager;
import com.drabenix.server.messaging.log.JMSLogger;
import com.drabenix.server.messaging.processor.MessageListeningReceiver;
import com.drabenix.server.messaging.processor.MessageReceiver;
import com.drabenix.server.messaging.transport.ReplicationEngineManager;
import com.drabenix.server.module.RequestFunctions;
import com.drabenix.server.module.diagnostic.DiagnosticInMemory;
import com.drabenix.server.module.inmemorycache.InMemoryCacheFunctions;
import com.drabenix.server.module.resize.ResizeFunctions;
import com.drabenix.server.names.DataSourceId;
import com.drabenix.server.names.DataSourceNameInstanceFactory;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.server.names.Id;
import com.drabenix.server.pathalias.PathAliasResolver;
import com.drabenix.server.plugin.PluginLicenseDefinition;
import com.drabenix.server.plugin.PluginManager;
import com.drabenix.server.query.resultsets.CollectionNameResultSet;
import com.drabenix.server.query.resultsets.DocumentIdStringResultSet;
import com.drabenix.server.query.storedprocedures.GetAllUserCollectionNames;
import com.drabenix.server.query.storedprocedures.RetrieveDataSourceNameByCollectionIdProcedure;
import com.drabenix.server.query.storedprocedures.VerifingAdminDatabaseExistence;
import com.drabenix.server.replication.SubscriberRecoverer;
import com.drabenix.server.replication.configuration.ReplicationImpl;
import com.drabenix.server.replication.module.ReplicationFunctions;
import com.drabenix.server.replication.redo.RedoLogManager;
import com.drabenix.server.resize.ResizeScheduler;
import com.drabenix.server.session.LocalSessionFactory;
import com.drabenix.server.session.NormalUserSessionState;
import com.drabenix.server.session.SessionState;
import com.drabenix.server.session.tlx.TLXLocalSessionFactory;
import com.drabenix.server.transaction.TIGTransaction;
import com.drabenix.server.transaction.TLTransaction;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.nlog.LogListener;
import com.drabenix.util.npool.PoolFactory;
import com.drabenix.util.scheduler.Scheduler;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.module.XQueryModules;
import com.tigr.util.servlet.cluster.BroadcastManager;

import java.io.InputStream;
import java.util.List;

import javax.transaction.SystemException;

public class NativeDatabaseEngine implements DatabaseEngine
{

    /**
     * Created once in the constructor and returned by getContextFactory, so every caller shares
     * the same factory object.
     */
    private final EngineContextFactory m_engineContextFactory;

    /** Singleton instance of the NativeDatabaseEngine. */
    private static final NativeDatabaseEngine INSTANCE;

    static {
        // Built when the class loads, so getInstance never returns null and needs no locking.
        INSTANCE = new NativeDatabaseEngine ();
    }

    /** Singleton constructor. */
    private NativeDatabaseEngine ()
    {
        super ();
        m_engineContextFactory =  new NativeEngineContextFactory ();
    }

    /* (non-Javadoc)
     * @see com.drabenix.server.engine.DatabaseEngine#getBroadcastManager()
     */
    public BroadcastManager getBroadcastManager ()
    {
        // Callers receive null here; this engine supplies no broadcast manager, and
        // isClusteredMode likewise reports false.
        return null;
    }

    /* (non-Javadoc)
     * @see com.drabenix.server.engine.DatabaseEngine#preInitialize()
     */
    public void preInitialize () throws Exception
    {
        TraceLogMessage.info ("Binding native query pool to JNDI.");
        bindNativeQueryPoolToJNDI ();
    }

    /* (non-Javadoc)
     * @see com.drabenix.server.engine.DatabaseEngine#initRequireNativeAdapterLoad()
     */
    public void initRequireNativeAdapterLoad () throws Exception
    {
        TraceLogMessage.info ("Checking on backup/restore tasks...");
        // Check for any uncompleted backup/restore tasks and try to fix
        // them before proceeding
        new OnStartupBackupVerification ().execute ();
    }

    /* (non-Javadoc)
     * @see com.drabenix.server.engine.DatabaseEngine#initRequireXQueryEngine()
     */
    public void initRequireXQueryEngine () throws Exception
    {
        TraceLogMessage.info ("Resolving path aliases.");
        // Resolve the path aliases.
        new PathAliasResolver ().resolvePathAliases ();

        TraceLogMessage.info ("Verifying admin database.");
        // Next we check to make sure that admin database exists
        // within the native store
        verifyAdminDatabasePresent (ServerRuntime.getInstance());
        TraceLogMessage.info ("Initializing replication services.");
        // Next we need to initialize the publisher and subscriber.
        initializeReplicationServices ();
    }

    /* (non-Javadoc)
     * @see com.drabenix.server.engine.DatabaseEngine#checkLicense(com.drabenix.util.nlog.LogListener)
     */
    public void checkLicense (LogListener logListner) throws Exception
    {
        // A negative value means the license is not usable: -3 is reported as not activated, and
        // any other negative value as invalid or expired. In that branch nothing is thrown;
        // startup continues after the log line and the optional banner, without applying resource
        // limits.
        long remainTime = LicenseManager.getInstance ().licRemainTime ();
        if (remainTime < 0)
        {
            if (remainTime == -3L)
            {
                TraceLogMessage.info ("License has not activated. Please activate TigerLogic product before using it");
            }
            else
            {
                TraceLogMessage.info ("License is either invalid or expired. Please activate TigerLogic product before using it");
            }
            displayServerLicenseExpiration ();
        } else
        {
            // With zero or more time left, the listener is notified and the pool factory is capped
            // at the license resource limit.
            LicenseManager.getInstance ().licNotify (logListner);
            PoolFactory.getInstance ().setLimit (LicenseManager.getInstance ().getResourceLimit ());
        }

    }

    /* (non-Javadoc)
     * @see com.drabenix.server.engine.DatabaseEngine#checkRemainingLicenseTime()
     */
    public void checkRemainingLicenseTime () throws SessionException
    {
        long remainTime = LicenseManager.getInstance ().licRemainTime ();
        // Unlike checkLicense, zero remaining time counts as expired here, and the check only
        // applies once the server reports ready. For example, remainTime 0 on a ready server
        // throws LicenseExpiredException, while -3 throws LicenseNotActivateException.
        if (Server.getInstance ().isServerReady () && remainTime <= 0)
        {
            if (remainTime == -3L)
            {
            LicenseNotActivateException ex = new LicenseNotActivateException (); 
            ex.promote ();
            throw ex;
            }
            else
            {
                LicenseExpiredException ex = new LicenseExpiredException (); 
                ex.promote ();
                throw ex;
            }
        }
    }

    /* (non-Javadoc)
     * @see com.drabenix.server.engine.DatabaseEngine#getLicenseProductKey()
     */
    public String getLicenseProductKey ()
    {
        return LicenseManager.getInstance ().getProductKey ();
    }

    /* (non-Javadoc)
     * @see com.drabenix.server.engine.DatabaseEngine#initRequireLicenseRefresh()
     */
    public void initRequireLicenseRefresh () throws Exception
    {
        // With a usable license the cache is sized immediately; otherwise the cache functions are
        // registered as a license event listener, so sizing is left to them when the license
        // changes.
        if (!LicenseManager.getInstance ().isLicenseExpired ())
        {
            // The limit on the cache size is now determined
            // by the license type.
            InMemoryCacheFunctions.getInstance ().
            setCacheSizeBaseOnLicenseType ();
        } else
        {
            // add the in memory cache listener to the license expired event.
            LicenseManager.getInstance ().
            addEventListener (InMemoryCacheFunctions.getInstance ());
        }
    }

    /* (non-Javadoc)
     * @see com.drabenix.server.engine.DatabaseEngine#reinitServerOnLicenseRefresh()
     */
    public void reinitServerOnLicenseRefresh () throws Exception
    {
        // With a usable license the plugins are loaded before they are started, then the cache is
        // sized and the native adapter reloaded.
        if (!LicenseManager.getInstance ().isLicenseExpired ())
        {
            TraceLogMessage.info ("Starting plugin manager...");
            // Load all of the plugins
            Server.getPluginManager ().loadPlugins();
            // Start all of the plugins.
            Server.getPluginManager ().startup();
            TraceLogMessage.info ("Plugin manager started.");
            // The max size of the in memory document cache is determined
            // by the type of execution license. 
            initRequireLicenseRefresh ();
            // Reload the native adapter.
            Server.getInstance ().reloadNativeAdapter ();
        }
        else
        {
            // add the plugin manager to the list of event listeners.
            LicenseManager.getInstance ().
            addEventListener (PluginManager.getInstance ());
            // With an expired license, the plugin manager waits as a license listener, and this
            // call registers the cache functions as a listener too.
            initRequireLicenseRefresh ();
        }
    }

    /* (non-Javadoc)
     * @see com.drabenix.server.engine.DatabaseEngine#registerXQueryModules()
     */
   public void registerXQueryModules ()
   {
        // Register all the XQuery function modules.
        XQueryModules.register (ReplicationFunctions.getInstance());
        XQueryModules.register (ResizeFunctions.getInstance ());
        XQueryModules.register (DiagnosticInMemory.getInstance ());
        XQueryModules.register (RequestFunctions.getInstance());
        XQueryModules.register (InMemoryCacheFunctions.getInstance ());
   }
   
    /* (non-Javadoc)
     * @see com.drabenix.server.engine.DatabaseEngine#initScheduledTasks()
     */
   public void initScheduledTasks () throws Exception
   {
       //   ---------------------------------
       //    Various TLX-specific initializations
       //   ---------------------------------
       // reset backup logs 
       TraceLogMessage.info ("Reset backup logs.");

       // Each helper catches and prints its own exception, so a failing step does not skip the
       // later ones or make this method throw.
       resetBackupLogs ();

       // register backup schedules
       TraceLogMessage.info ("Register scheduled backups.");
       
       registerScheduledBackups ();

       // register resize schedules
       TraceLogMessage.info ("Register resizer schedules.");
       
       registerScheduledResizer ();
   }

   /* (non-Javadoc)
    * @see com.drabenix.server.engine.DatabaseEngine#initRecurringEvents(com.drabenix.util.scheduler.Scheduler)
    */
   public void initRecurringEvents (Scheduler scheduler) throws Exception
   {
        // Make sure the system checks the 
        // expiration time regularly.
        scheduler.register (LicenseManager.getInstance());
        // The full-text index writer commits what data-model-3 documents gave it (embedded mode).
        scheduler.register (LuceneIndexWriter.getInstance());
   }

   /* (non-Javadoc)
    * @see com.drabenix.server.engine.DatabaseEngine#postInitialize()
    */
   public void postInitialize () throws Exception
   {
       // Do nothing
   }
   
   /* (non-Javadoc)
    * @see com.drabenix.server.engine.DatabaseEngine#getServerName()
    */
   public String getServerName()
   {
       // The name comes from the native server singleton rather than from this engine.
       return TLXServer.getInstance ().getTLXServerName ();
   }
   
   public Queriable getQueriable (QueryRuntime runtime, InternalEntryId id, boolean processTrigger) throws TLException
   {
       // A fresh queriable is built on each call, and the trigger flag is passed straight through.
       return new TLSQueriable (runtime, id, processTrigger);
   }
   
   public Queriable getUserQueriable (QueryRuntime runtime, InternalEntryId id) throws TLException 
   {
       // Uses the constructor without a trigger flag.
       return new TLSQueriable (runtime, id);
   }
   
   public LocalSessionFactory getLocalSessionFactory ()
   {
       // Returns a new factory on each call; nothing is cached.
       return new TLXLocalSessionFactory ();
   }

   public DatabaseContainer getDatabase (DatabaseId id)
   {
       // A new container wraps the id on every call, so two calls with the same id give distinct
       // objects.
       return new NativeDatabaseContainer (id);
   }

   public DataSourceId getDataSourceId (QueryRuntime runtime, InternalEntryId id) throws TLException
   {
        DataSourceId dsId = null;
        // The entry id is sent to the stored procedure as its string form.
        String entryIdString = id.toString ();

        RetrieveDataSourceNameByCollectionIdProcedure storedProcedure = new RetrieveDataSourceNameByCollectionIdProcedure (entryIdString);

        DocumentIdStringResultSet resultSet = new DocumentIdStringResultSet ();
        storedProcedure.execute (runtime, resultSet);

        List results = resultSet.getResults ();
        // Only the first result is used. Its text is looked up through the data-source name
        // factory and the name's associated id is cast to DataSourceId. An empty result leaves the
        // method returning null.
        if (!results.isEmpty ())
        {
            dsId = (DataSourceId)DataSourceNameInstanceFactory.getInstance().
            getName (results.get (0).toString ()).getAssociatedId ();
        }
        return dsId;
   }

   /* (non-Javadoc)
    * @see com.drabenix.server.engine.DatabaseEngine#newMetaData()
    */
   public MetaData newMetaData ()
   {
       // A new, independent MetaData object is returned on every call.
       return new MetaData ();
   }
   
   /* (non-Javadoc)
    * @see com.drabenix.server.engine.DatabaseEngine#newMetaData(com.drabenix.xml.types.XSBoolean, java.lang.String)
    */
   public MetaData newMetaData (XSBoolean ascending, String expression)
   {
       return new MetaData (ascending, expression);
   }

   /* (non-Javadoc)
    * @see com.drabenix.server.engine.DatabaseEngine#getBootstrapAdapterConfig()
    */
   public InputStream getBootstrapAdapterConfig ()
   {
       // The absolute resource path is resolved through BootstrapAdapter's class;
       // getResourceAsStream yields null if the descriptor is not on the classpath, and the caller
       // owns and must close the stream.
       return BootstrapAdapter.class.getResourceAsStream ("/com/drabenix/server/bootstrap/nativeadapter-descriptor.xml");
   }
   
   /* (non-Javadoc)
    * @see com.drabenix.server.engine.DatabaseEngine#getFullTextIndexing()
    */
   public FullTextIndexing getFullTextIndexing ()
   {
       // Always the shared full-text singleton, whose delete acquires and releases a storage
       // account per call.
       return NativeFullTextIndexing.getInstance ();
   }
   
   /* (non-Javadoc)
    * @see com.drabenix.server.engine.DatabaseEngine#newTransaction(boolean, long)
    */
   public TIGTransaction newTransaction (boolean suspendable, long startTime) throws SystemException
   {
       // Each call starts a separate transaction carrying the given suspend flag and start time.
       return new TLTransaction (suspendable, startTime);
   }

   public EngineContextFactory getContextFactory ()
   {
       return m_engineContextFactory;
   }
   
   /* (non-Javadoc)
    * @see com.drabenix.server.engine.DatabaseEngine#isPluginSupported(java.lang.String)
    */
   public boolean isPluginSupported (String pluginName)
   {
       // Check wether or not the plugin is supported.
       // Check the plugin name against the license type.
       return PluginLicenseDefinition.getInstance ().
       isFeatureSupported (LicenseManager.getInstance().getLicenseType (), pluginName);
   }
   
   /* (non-Javadoc)
    * @see com.drabenix.server.engine.DatabaseEngine#confirmCollectionCreation(com.drabenix.xquery.QueryRuntime, com.drabenix.server.names.Id)
    */
   public void confirmCollectionCreation (QueryRuntime runtime, Id dbName) throws CollectionCreateException
   {
       // Make sure that only the admin DB can be created for license type 4.
       // For license type 2 only a limited number of user collections
       // can be created.
       if(LicenseManager.getInstance().getLicenseType() == 4
               && !DatabaseId.ADMIN_DATABASE.equals(dbName))
       {
           // Under license type 4, every database other than the admin database is refused; the
           // admin database itself always passes.
           throw new CollectionCreateNotAllowedException ();
       } else if(LicenseManager.getInstance().getLicenseType() == 2
               && !DatabaseId.ADMIN_DATABASE.equals(dbName)) {
            
           // Under license type 2, the existing user collections are listed before a non-admin
           // database is allowed; other license types get no check at all.
           GetAllUserCollectionNames storedProcedure = new GetAllUserCollectionNames ();
           CollectionNameResultSet resultSet = new CollectionNameResultSet ();
           
           try {
               storedProcedure.execute (runtime, resultSet);

               // The limit is strict: with 10 existing user collections creation proceeds, with 11
               // or more it is refused.
               if(resultSet.getResults ().size () > 10) {
                   throw new CollectionResourceConstraintException();
               }
               
           } catch (TLException e) {
               // A query failure is rethrown as a general creation error that carries the original
               // exception.
               throw new  GeneralCollectionCreateException(e);
           }
       }
   }
   
   /* (non-Javadoc)
    * @see com.drabenix.server.engine.DatabaseEngine#newNormalUserState(java.lang.String, java.lang.String, boolean)
    */
   public SessionState newNormalUserState (String userName, String password,
           boolean initializeLocalSession) throws UserException
   {
       // Only the user name and password go into the new state.
       return new NormalUserSessionState (userName, password);
   }
   
   public boolean isClusteredMode ()
   {
       return false;
   }

   /**
    * Obtain the singleton instance of the NativeDatabaseEngine.
    * 
    * @return The singleton instance of the NativeDatabaseEngine.
    */
   public static NativeDatabaseEngine getInstance ()
   {
       // Returns the instance built in the static initializer.
       return INSTANCE;
   }

    /**
     * Bind the native query pool to JNDI.
     * @throws Exception
     */
    private static void bindNativeQueryPoolToJNDI () throws Exception
    {
        // The pool singleton is cast to the JNI type before binding, so a different pool
        // implementation would fail here with a ClassCastException.
        JniQueryPool pool = (JniQueryPool) JniQueryPool.getInstance ();
        pool.registerQueryPoolToJNDI ();
    }

    /**
     * Verify that the admin database exists as a native collection.
     * 
     * @throws TLException
     */
    private static void verifyAdminDatabasePresent (QueryRuntime runtime) throws TLException
    {
        // Asks whether a database named admin exists; the query must return exactly one row
        // holding a boolean as text.
        VerifingAdminDatabaseExistence storedProcedure = new VerifingAdminDatabaseExistence("admin");
        DocumentIdStringResultSet resultSet = new DocumentIdStringResultSet ();
        storedProcedure.execute (runtime, resultSet);

        List results = resultSet.getResults ();
        // Zero or several rows are treated the same as a missing database.
        if (results.size () == 1)
        {
            // Boolean.valueOf is true only for the text true, ignoring case, after trimming, so a
            // row such as " TRUE " passes while "yes" or "1" is taken as absent.
            boolean adminDbExists = (Boolean.valueOf(results.get (0).toString ().trim ())).booleanValue ();
            if(!adminDbExists)
            {
                DatabaseValidationException dbValExc = new DatabaseValidationException();
                // The exception carries the database name as its argument for the message.
                dbValExc.setArguments ("admin");
                throw dbValExc;
            }
        } else
        {
            DatabaseValidationException dbValExc = new DatabaseValidationException();
            dbValExc.setArguments ("admin");
            throw dbValExc;
        }
    }

    /**
     * Order matters: the role is displayed, the replica engine is bound, then the receiver starts,
     * and the redo log manager starts last. A TLException rethrown by startUpMessageReceiver
     * leaves the redo log manager unstarted.
     */
    private static void initializeReplicationServices () throws TLException
    {
        // Display the server information to the user.
        displayServerInfo ();
        // take the ReplicaEngine and bind it to JNDI.
        bindReplicaEngineToJNDI ();
        // Check if this is a Subscriber for message receiving.
        startUpMessageReceiver ();
        // Start the redo log manager.
        RedoLogManager.getInstance ().start ();
    }

    /**
     * Gets the Role of the Server to display.
     * 
     */
    private static void displayServerInfo ()
    {
        // Read from the replication configuration and printed alongside the role.
        String replicableStatus = (ReplicationImpl.getInstance().isReplicationEnabled ()) ?
        "enabled" : "disabled";
        
        String roleStr;
        // Publisher mode is tested first, so it wins if several modes report true; Standby is the
        // fallback label whenever neither publisher nor subscriber mode is set.
        if(ReplicationImpl.getInstance().isInPublisherMode ())
        {
            roleStr = "Publisher";
        } else if (ReplicationImpl.getInstance().isInSubscriberMode ())
        {
            roleStr = "Subscriber";
        } else
        {
            roleStr = "Standby";
        }
        // Printed to standard output on every start, unlike the license banner, which depends on
        // verbose mode.
        System.out.println("\tServer Role -------- " +roleStr);
        System.out.println("\tReplicable Status -- " + replicableStatus);
    }

    
    /**
     * Bind the ReplicaEngine to the JNDI tree.
     * 
     */
    private static void bindReplicaEngineToJNDI () throws JmsReplicationNotAvailableException
    {
        // bind the replication engine to JNDI.
        if(Server.isPublisher () || Server.isSubscriber () ||
                Server.isStandby ())
        {
            // Only servers in one of the three replication roles get a replica engine bound.
            ReplicationEngineManager.getInstance().
            initializeAndRegisterReplicaEngine ();
        }
    }

    /**
     * Start up the MessageReceiver. The subscriber and/or a standby.
     * 
     * @throws TLException
     */
    private static void startUpMessageReceiver () throws TLException
    {
        // Subscriber status comes from Server, while standby status comes from the replication
        // configuration.
        if(Server.isSubscriber ()
                || ReplicationImpl.getInstance().isInStandByMode ())
        {
            try
            {
                // This is required in order to process any uncommited transactions.
                new SubscriberRecoverer ().recover ();
                // The asynchronous setting picks a newly created listening receiver; otherwise the
                // shared receiver singleton is started.
                if(com.drabenix.server.properties.MetaData.isASynchReplication ())
                {
                    new MessageListeningReceiver ().start ();
                } else
                {
                    MessageReceiver.getInstance ().start ();
                }
            } catch (SubscriberTransactionRecoveryException exc)
            {
                // A recovery failure is not rethrown: it is logged, replication is switched off,
                // and startup continues.
                JMSLogger.getInstance ().logError ("Subscriber was unable to recover the last transaction. " + exc.getMessage ());
                TraceLogMessage.error ("Error, Failed to recover from transaction. Replication Disabled");
                ReplicationImpl.getInstance ().disableReplication (ServerRuntime.getInstance ());
            } catch (TLException tlex)
            {
                // Any other failure is logged and then rethrown, which ends
                // initializeReplicationServices before the redo log manager starts.
                JMSLogger.getInstance ().logError ("Subscriber unable to load message receiver. " + tlex.getMessage ());
                TraceLogMessage.warn ("Error, message receiver could not be loaded.");
                throw tlex;
            }
        }
    }

    /**
     * Resets the backup logs.
     */
    private static void resetBackupLogs ()
    {
        try
        {
            // Each call creates a new backup/restore object from the factory and resets its logs
            // with the server runtime.
            BackupRestoreFactory.getInstance ().create ().resetLogs (ServerRuntime.getInstance ());
        } catch (Exception e)
        {
            System.out.println("Reset backup logs failed with exception: " + e.getMessage ());
        }
    }

    /**
     * Registers scheduled backup tasks with the scheduler service.
     * 
     */
    private static void registerScheduledBackups ()
    {
        try
        {
            // Exceptions from registration are only printed, so startup continues without the
            // backup schedules.
            BackupScheduler.getInstance ().registerAll ();
        } catch (Exception e)
        {
            System.out.println("Registering backups failed with exception: " + e.getMessage ());
        }
    }

    /**
     * Registers scheduled automatic background resizing tasks.
     * 
     */
    private static void registerScheduledResizer ()
    {
        try
        {
            // A resizer failure is printed and ignored in the same way as the backup steps.
            ResizeScheduler.getInstance ().initializeAtServerStartup ();
        } catch (Exception e)
        {
            System.out.println("Registering resizer schedules failed with exception: " + e.getMessage ());
        }
    }
    
    
    /**
     * Displays a message stating that the server license has expired.
     */
    private static void displayServerLicenseExpiration ()
    {
        // The banner appears only in verbose mode; the info log line in checkLicense is written
        // either way.
        if(Bootstrap.isVerbose ())
        {
            System.out.println ();
            System.out.println ("##########################################################################");
            System.out.println ("### Your TigerLogic license is either invalid or expired. ");
            System.out.println ("### \tPlease activate TigerLogic product before using it.");
            System.out.println ("##########################################################################");
            System.out.println ();
        }
    }


}
