/*
 * Runs the server startup sequence at most once per instance, against a database engine chosen
 * from configuration or supplied by the caller. The steps run in a fixed order: engine
 * pre-initialization, timeouts, license, security policy, a system session, adapters, dataset
 * validation and update, JNDI transaction binding, extensions, the XQuery engine, modules, the
 * scheduler and recurring events, then engine post-initialization and rescheduling. The system
 * session lives only for the duration of startup and is torn down in `finally` whatever the
 * outcome. `ValidationException` propagates unchanged, and any other Exception is wrapped in
 * `ServerStartupSequenceException`. `startUpHeartbeat` is not called by `execute`.
 */
package com.drabenix.server;

import com.drabenix.error.TLException;
import com.drabenix.error.server.AdapterException;
import com.drabenix.error.server.DataSourceException;
import com.drabenix.error.server.ServerStartupException;
import com.drabenix.error.server.ServerStartupSequenceException;
import com.drabenix.error.server.SessionException;
import com.drabenix.error.server.ValidationException;
import com.drabenix.server.action.SystemAction;
import com.drabenix.server.adapter.BootstrapAdapter;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.database.storage.validation.DatasetVersionValidator;
import com.drabenix.server.engine.DatabaseEngine;
import com.drabenix.server.engine.FileSystemDatabaseEngine;
import com.drabenix.server.engine.NativeDatabaseEngine;
import com.drabenix.server.index.fulltext.FullTextDiagnostics;
import com.drabenix.server.module.SessionMgmtFunctions;
import com.drabenix.server.module.TransactionMgmtFunctions;
import com.drabenix.server.module.UserContextFunctions;
import com.drabenix.server.module.admin.AdministrativeFunctions;
import com.drabenix.server.module.diagnostic.DiagnosticFunctions;
import com.drabenix.server.query.XQueryEngineExtension;
import com.drabenix.server.replication.configuration.ReplicationImpl;
import com.drabenix.server.replication.heartbeat.HeartbeatPublisher;
import com.drabenix.server.replication.heartbeat.HeartbeatSubscriber;
import com.drabenix.server.replication.relationship.PublisherSubscriberRelationship;
import com.drabenix.server.security.TLSPolicy;
import com.drabenix.server.security.pki.module.PKIFunctions;
import com.drabenix.server.semantic.SemanticModelingFunctions;
import com.drabenix.server.session.Session;
import com.drabenix.server.session.SessionFactory;
import com.drabenix.server.session.SessionMonitor;
import com.drabenix.server.transaction.TLUserTransaction;
import com.drabenix.server.transaction.config.UpdateTimeoutConfiguration;
import com.drabenix.server.update.UpdateServerOnStartup;
import com.drabenix.server.xquery.extension.TransactionExtension;
import com.drabenix.util.Home;
import com.drabenix.util.config.ConfigurationManager;
import com.drabenix.util.locale.ResourceBundleFacade;
import com.drabenix.util.nlog.LogListener;
import com.drabenix.util.nlog.LogManager;
import com.drabenix.util.scheduler.Scheduler;
import com.drabenix.util.scheduler.SchedulerException;
import com.drabenix.xquery.compile.extension.Extension;
import com.drabenix.xquery.module.XQueryModules;
import com.drabenix.xquery.tlx.TLXConstants;

import java.security.Policy;

import javax.naming.NamingException;

public class StartupService {

    /**
     * Guarded by the synchronized `execute` methods. Once set it is never reset, so later calls do
     * nothing.
     */
    private boolean m_hasExecuted;

    public synchronized void execute () throws ServerStartupException, ValidationException {
        // File-system mode selects the file-system engine; otherwise the native engine is used.
        execute (ConfigurationManager.fileSystemDatabaseMode () ? FileSystemDatabaseEngine.getInstance () : NativeDatabaseEngine.getInstance ());
    }

    public synchronized void execute (DatabaseEngine dbEngine) throws ServerStartupException, ValidationException {
        if (!m_hasExecuted) {
            // Set before any step runs, so a startup that fails part-way is not retried by a later
            // call.
            m_hasExecuted = true;
            try {
                ResourceBundleFacade rbf = ResourceBundleFacade.getInstance ();
                rbf.getValue ("welcome");
                // This listener is passed to the engine's license check below.
                LogListener listener = LogManager.getInstance ().getLogListener ("TraceLog");

                displaySystemInfo ();

                dbEngine.preInitialize ();

                timeoutInitialization ();

                TraceLogMessage.info (" Validate License ...");
                dbEngine.checkLicense (listener);

                TraceLogMessage.info ("Loading security policy.");
                loadSecurityPolicy ();

                TraceLogMessage.info ("Creating system session.");
                // Installs a system session in `RequestStateManager`. It stays installed until
                // `destroySystemSession` runs in the `finally` block.
                createSystemSession ();
                
                TraceLogMessage.info ("Loading native adapter...");
                // The bootstrap adapter is loaded first, then the native adapter is reloaded.
                loadNativeAdapter ();
                TraceLogMessage.info ("Native Adapter loaded successfully.");
                
                TraceLogMessage.info ("Validating data set version.");
                validateDataSetVersion ();
                // The server update runs only after the dataset version has passed validation,
                // because a failure throws before this line.
                new UpdateServerOnStartup ().performUpdate ();
                
                /**
                 * must be after adapters are loaded.
                 */
                dbEngine.initRequireNativeAdapterLoad ();
                TraceLogMessage.info ("Binding user transaction to JNDI.");
                bindUserTransactionToJNDI ();
                
                TraceLogMessage.info ("Registering extensions.");
                registerExtensionExpressions ();

                TraceLogMessage.info ("Starting XQuery Engine...");   
                startupXQueryEngine ();              
                TraceLogMessage.info ("XQuery Engine started successfully.");


                
                // Called only after the XQuery engine has started above.
                dbEngine.initRequireXQueryEngine ();
                TraceLogMessage.info ("Registering modules.");
                // Modules are registered after the engine is started and initialized for XQuery.
                registerModules (dbEngine);
                
                TraceLogMessage.info ("Startup Scheduler.");
                Scheduler scheduler = Scheduler.getInstance ();
                // The scheduler is started before recurring events are registered with it.
                scheduler.startup ();
                
                
                // Failures here are logged and swallowed, except a `NoClassDefFoundError`
                // unrelated to lucene, so startup normally continues.
                registerRecurringEvents (dbEngine);
                
                TraceLogMessage.info ("re-init server on license refreshed.");                
                dbEngine.reinitServerOnLicenseRefresh ();

                dbEngine.initScheduledTasks ();
                
                TraceLogMessage.info ("Startup Service complete.");
                dbEngine.postInitialize ();                

                // Rescheduling runs last, after the engine's post-initialization.
                rescheduling ();
                
            }
            catch (ValidationException e) {
                // Rethrown unwrapped so callers receive the declared `ValidationException`. This
                // catch must come before the general Exception catch to take precedence.
                TraceLogMessage.error ("Failed to start up server", e);
                throw e;
            }
            catch (Exception e) {
                TraceLogMessage.error ("Failed to start up server", e);
                // Errors that are not Exceptions skip both handlers and propagate unlogged, though
                // the `finally` block still runs.
                throw new ServerStartupSequenceException (e);
            }
            finally {
                try {
                    // A failure while tearing down the session is swallowed so it cannot replace
                    // the startup result or exception.
                    destroySystemSession ();
                }
                catch (SessionException e) {}
            }
        }
    }

    /**
     * Registers the session monitor, then lets the engine add its own recurring events to the same
     * scheduler. Failures are logged without being thrown.
     */
    private static void registerRecurringEvents (DatabaseEngine dbEngine) {
        Scheduler scheduler = Scheduler.getInstance ();
        try {
            scheduler.register (SessionMonitor.getInstance ());
            dbEngine.initRecurringEvents (scheduler);
        }
        catch (SchedulerException e) {
            TraceLogMessage.error ("Failed to register recurring events.", e);
        }    
        catch (InterruptedException e) {
            TraceLogMessage.error ("Failed to register recurring events.", e);
        }
        catch (NoClassDefFoundError e) {
            // a missing lucene library is tolerated
            String err = e.getMessage();
            // Only a missing class whose message mentions "lucene" is tolerated. Any other missing
            // class is logged and rethrown.
            if (err.indexOf ("lucene") == -1)
            {
              TraceLogMessage.error (err);
              throw e;
            }
        }        
        catch (Exception e) {
            TraceLogMessage.error ("Failed to register recurring events.", e);
        }    
    }

    /**
     * The fixed set of server modules is registered first, then the engine registers its own
     * XQuery modules.
     */
    private static void registerModules (DatabaseEngine dbEngine) {
        XQueryModules.register (UserContextFunctions.getInstance ());
        XQueryModules.register (SessionMgmtFunctions.getInstance ());
        XQueryModules.register (DiagnosticFunctions.getInstance ());
        XQueryModules.register (PKIFunctions.getInstance ());
        XQueryModules.register (AdministrativeFunctions.getInstance ());
        XQueryModules.register (TransactionMgmtFunctions.getInstance ());
        XQueryModules.register (SemanticModelingFunctions.getInstance ());
        XQueryModules.register (FullTextDiagnostics.getInstance ());
        dbEngine.registerXQueryModules ();
    }

    private static void startupXQueryEngine () throws TLException {
        XQueryEngineExtension.getInstance ().startup ();
        System.out.print ("[INFO]: Default XQuery specification version: ");
        System.out.println (ServerFacadeImpl.getDefaultXQueryVersion ().getLiteral ());
    }

    private static void rescheduling () {
        new SystemAction (new SchedulingInitializer(), true).execute ();
    }

    private static void registerExtensionExpressions () {
        Extension.register (TransactionExtension.QNAME, new TransactionExtension.TransactionExtensionFactory ());
    }
    
    /**
     * Compares class names rather than using instanceof, so a `TLSPolicy` subclass is replaced. A
     * security manager is installed only when the policy is replaced here.
     */
    private static void loadSecurityPolicy () {
        Policy policy = Policy.getPolicy ();
        if (!TLSPolicy.class.getName ().equals (policy.getClass ().getName ())) {
            System.out.println ("|----------------------------------------------|");
            System.out.println ("| Plugging in the TLSPolicy for security check |");
            System.out.println ("|----------------------------------------------|");
            Policy.setPolicy(new TLSPolicy ());
            System.setSecurityManager(new SecurityManager()); 
        }
    }
    
    private static void createSystemSession () throws SessionException {
        RequestStateManager.setSession (SessionFactory.createSystemSession ());
    }

    private static void loadNativeAdapter () throws AdapterException, DataSourceException {
        // Load the bootstrap adapter.
        Server.getInstance ().loadBootstrapAdapter (new BootstrapAdapter ());
        
        // Reload the native adapter.
        Server.getInstance ().reloadNativeAdapter ();
    }

    private static void validateDataSetVersion () throws ValidationException {
        // Validate dataset version
        new DatasetVersionValidator ().validate ();
    }

    private static void bindUserTransactionToJNDI () throws NamingException {
        // `Context.createSubcontext` fails if "java:comp" is already bound; a failure here aborts
        // startup through the general Exception catch.
        Home.getInitialContext ().createSubcontext ("java:comp");
        new TLUserTransaction ().bindToJNDI (Home.getInitialContext ());
    }
    
    private static void timeoutInitialization () throws TLException {
        UpdateTimeoutConfiguration.getInstance ().updateNotify ();
    }
    
    private static void displaySystemInfo () {
        if (TLXConstants.IS_LITTLE_ENDIAN) {
            System.out.println ("Running in little-endian mode.");
        }
        else {
            System.out.println ("Running in big-endian mode.");
        }
    }
    

    /**
     * A missing session is skipped. The request state is cleared in every case.
     */
    private static void destroySystemSession () throws SessionException {
        Session session = RequestStateManager.getUserSession ();
        if (session != null) {
            session.flagForTermination ();
            session.release ();
        }
        
        RequestStateManager.clearRequestStateManager ();        

    }
    
    /**
     * Does nothing unless replication is enabled. A subscriber or a server in standby mode starts
     * the subscriber, and this check comes first. Otherwise a publisher sets the configured beat
     * interval and then starts the publisher. A server with neither role starts nothing.
     */
    protected static void startUpHeartbeat () throws Exception {
        if (ReplicationImpl.getInstance ().isReplicationEnabled ()) {
            String relationshipId = PublisherSubscriberRelationship.getInstance ().getRelationshipId ();
            if (Server.isSubscriber () || ReplicationImpl.getInstance ().isInStandByMode ()) {
                HeartbeatSubscriber.getInstance ().start (relationshipId);
            } else if (Server.isPublisher ()) {
                HeartbeatPublisher.getInstance ().setTimeIntervalToBeat (ReplicationImpl.getInstance ().getHeartbeatStatusInterval ());
                HeartbeatPublisher.getInstance ().start (relationshipId);
            }
        }
    }
}
