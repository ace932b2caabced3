package com.drabenix.bootstrap;

import com.drabenix.error.server.ServerStartupException;
import com.drabenix.error.server.ValidationException;
import com.drabenix.server.Server;
import com.drabenix.server.ServerURLStreamHandlerFactory;
import com.drabenix.server.SystemStartup;
import com.drabenix.server.TLSExecutionContext;
import com.drabenix.server.entryid.TigInternalURLStreamHandler;
import com.drabenix.server.entryid.TigURLStreamHandler;
import com.drabenix.server.entryid.XQueryURLStreamHandler;
import com.drabenix.server.jni.JDomain;
import com.drabenix.server.log.LogManagerContextImpl;
import com.drabenix.server.log.LogURLStreamHandler;
import com.drabenix.server.pool.PoolFactoryConfigurationContext;
import com.drabenix.server.tlx.TLXURLStreamHandler;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.Home;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.config.ConfigurationManager;
import com.drabenix.util.diagnostics.Diagnostic;
import com.drabenix.util.exception.InvalidOperationException;
import com.drabenix.util.jndi.provider.InitialEventContextFactory;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogListener;
import com.drabenix.util.nlog.LogManager;
import com.drabenix.util.npool.PoolFactory;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.functions.FunctionRegistry;
import com.tigerlogic.loader.SecureStreamHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.spi.NamingManager;

/**
 * Provides system initialization functions for TigerServer.
 */
public class Bootstrap implements SystemStartup {

    private static Context INITIAL_CONTEXT = null;

    private static final int ARGUMENT_TEST = 1;
    private static final int ARGUMENT_VERBOSE = 2;
    private static final int ARGUMENT_CONFIG = 3;
    private static final int ARGUMENT_GUI = 4;

    private static String DEFAULT_CONFIGURATION_FILE = "ConfigManager.xml";

    private static PoolFactory poolFactory = null;

    private static String configFile = DEFAULT_CONFIGURATION_FILE;
    private static final PrintStream out;

    /**
     * Defaults to true, so printMessage prints unless verbose is later turned off.
     */
    private static boolean verbose = true; // Force server startup messages to be printed.

    private static final Map<String, Integer> VALID_ARGUMENTS;

    private static XQueryEngine xqueryEngine;

    private static final String CONSOLE_OUTPUT_PATH = "console.output";
    private static boolean commandLineArgsProcessed = false;
    private static boolean serverHasBeenStarted = false;
    private static boolean urlFactoryInstalled = false;

    static {
        VALID_ARGUMENTS = new HashMap<String, Integer>();
        VALID_ARGUMENTS.put("-test", new Integer(ARGUMENT_TEST));
        VALID_ARGUMENTS.put("-verbose", new Integer(ARGUMENT_VERBOSE));
        VALID_ARGUMENTS.put("-config", new Integer(ARGUMENT_CONFIG));
        VALID_ARGUMENTS.put("-gui", new Integer(ARGUMENT_GUI));

        Hashtable environment = new Hashtable();
        environment.put(Context.INITIAL_CONTEXT_FACTORY, InitialEventContextFactory.class.getName());
        try {
            // On any naming failure the context stays null, and getInitialContext returns null.
            INITIAL_CONTEXT = NamingManager.getInitialContext(environment);
            // The constructed context is discarded.
            new InitialContext(environment);
        } catch (Exception e) {
            INITIAL_CONTEXT = null;
            e.printStackTrace();
        }
        String consoleOutputFile = System.getProperty(CONSOLE_OUTPUT_PATH);
        try {
            if (consoleOutputFile != null && consoleOutputFile.length() > 0) {
                File f = new File(consoleOutputFile);
                // Redirects only to an existing regular file, or to a new file whose parent
                // directory exists. Otherwise stdout is left unchanged.
                if ((f.exists() && !f.isDirectory()) || (!f.exists() && f.getAbsoluteFile().getParentFile().isDirectory())) {
                    FileOutputStream stream = new FileOutputStream(f);
                    System.out.println("Redirecting console output to " + consoleOutputFile);
                    System.setOut(new PrintStream(stream));
                } else {
                    System.err.println("Could not redirect console to " + consoleOutputFile);
                }
            }
        } catch (Exception e) {
            System.err.println("Exception when trying to access console output file "
                            + consoleOutputFile + "[" + e.getMessage() + "]");
        } finally {
            // Runs in finally so the final field is always assigned. It captures stdout after any
            // redirect, so printMessage writes to the redirect file.
            out = System.out;
        }
    }

    public Bootstrap() {

    }

    /**
     * Entry point.
     *
     * @param args -verbose Start in verbose mode<p> -config filename
     *                                     Start using the specified configuration file
     */
    public static void main(String[] args) {

        try {
            // A parse failure prints usage and does not start the server.
            if (processCommandLineArgs(args) == true) {
                startup();
            } else {
                printUsage();
            }
        } catch (Exception e) {
            System.out.println("A fatal system error occured.");
            e.printStackTrace();
        }
    }

    public final boolean hasServerBeenStarted() {
        return serverHasBeenStarted;
    }

    /**
     * Initializes all the components of TigServer and registers services with JNDI.
     */
    public synchronized static void startup() {
        // Set before any step can fail, so hasServerBeenStarted reports true during startup. Every
        // failure path calls shutdown, which resets it to false.
        serverHasBeenStarted = true;
        try {
            printMessage("Rocket MVS is preparing to start.");
            String tigPath = System.getProperty("tigerlogic.home");
            String[] jdomainArgs = null;
            int numberOfJDomainArgs = 0;
            // JDomain gets the tigerlogic.home path as its only argument, or no arguments when the
            // property is unset.
            if (tigPath != null) {
                jdomainArgs = new String[1];
                jdomainArgs[0] = tigPath;
                numberOfJDomainArgs = 1;
            }
            // When the fsdb system property is true, the native JDomain server is skipped.
            boolean isFsdb = Boolean.getBoolean("fsdb");
            if (!isFsdb)
                JDomain.startServer(numberOfJDomainArgs, jdomainArgs, false);
            // Home is started with the chosen configuration file before ConfigurationManager is
            // first obtained.
            Home.startup(configFile);
            ConfigurationManager.getInstance();
            printMessage("Rocket MVS JNDI service is ready.");

            LogManager logManager = LogManager.createInstance(LogManagerContextImpl.getInstance());
            printMessage("Rocket MVS log manager is ready.");
            // The log manager is bound to JNDI before the audit log entry is written.
            Home.bindServiceToJNDI(logManager);

            printMessage("Rocket MVS log manager is registered with JNDI.");

            LogListener auditLog = logManager.getLogListener("AuditLog");
            LogEvent startupMessage = LogEvent.INFO.newFor(auditLog);
            startupMessage.set("message", "***** STARTING TL SERVER *****");
            auditLog.log(startupMessage);

            poolFactory = PoolFactory.getInstance(new PoolFactoryConfigurationContext());
            printMessage("Rocket MVS pool factory is ready.");

            TLSExecutionContext executionContext = new TLSExecutionContext();
            if (Diagnostic.isOperationalMode()) {
                printMessage("Rocket MVS is running in operational mode.");

                printMessage("Registering URL protocols.");
                // Protocols are registered before the XQuery engine is created and initialized.
                registerURLProtocols();

                FunctionRegistry functionRegistry = new FunctionRegistry();

                xqueryEngine = new XQueryEngine();

                xqueryEngine.initialize(executionContext, functionRegistry);
                printMessage("Rocket MVS XQuery service is ready.");

                // The engine is initialized first, then handed to ServerRuntime and bound to JNDI.
                // The server then starts with the engine's function registry.
                ServerRuntime.getInstance().initialize(xqueryEngine);

                Home.bindServiceToJNDI(xqueryEngine);
                printMessage("Rocket MVS XQuery registered with JNDI.");

                Server.getInstance().startup(xqueryEngine.getFunctionRegistry());
                printMessage("Rocket MVS server is ready.");
            } else {
                printMessage("Rocket MVS is running in TEST mode.");
                printMessage(" [" + Diagnostic.getServerFacade() + "]");
            }

            printMessage("Rocket MVS is ready.");

        } catch (ValidationException ve) {
            printMessage("#############################################################################################\n### Rocket MVS startup failure due to \n### \tThe database version does not match the required version of the current jars, stopping. \n#############################################################################################\n");
            shutdown();
        } catch (IOException ioe) {
            printMessage("Rocket MVS startup failure, stopping.");
            ioe.printStackTrace();
            shutdown();
        } catch (InvalidOperationException ioe) {
            printMessage("Rocket MVS startup failure, stopping.");
            shutdown();
        } catch (ServerStartupException sse) {
            printMessage("#####################################################################\n### Rocket MVS startup failure due to \n### \tRocket MVS server has already been started, stopping. \n#####################################################################\n");
            sse.printStackTrace();
            shutdown();
        } catch (Exception e) {
            printMessage("Rocket MVS startup failure, stopping.");
            e.printStackTrace();
            shutdown();
        }
    }

    /**
     * Each step has its own catch so that one failure does not stop the later ones. After a failed
     * or test-mode startup, xqueryEngine or poolFactory may be null, and those catches absorb the
     * resulting exception.
     */
    public static void shutdown() {
        serverHasBeenStarted = false;
        try {
            Server.getInstance().shutdown();
        } catch (Throwable t) {
        }

        printMessage("Rocket MVS server has shutdown.");
        try {
            xqueryEngine.shutdown();
        } catch (Throwable t) {
            //do nothing, system is going down.
        }
        printMessage("Rocket MVS XQuery service has shutdown.");
        try {
            ConfigurationManager.shutdown();
        } catch (Exception e) {
            //do nothing, system is going down.
        }
        printMessage("Rocket MVS JNDI service has shutdown.");
        try {
            poolFactory.close();
        } catch (Throwable t) {
            //do nothing, system is going down.
        }
        printMessage("Rocket MVS connection manager has shutdown.");


        try {
            Home.shutdown();
        } catch (Throwable t) {
            //do nothing, system is going down.
        }

        try {
            // Samples the thread count five times at one-second intervals, which adds about five
            // seconds to every shutdown.
            for (int i = 0; i < 5; i++) {
                System.out.println("Monitoring active threads " + Thread.activeCount());
                Thread.sleep(1000);
            }

        } catch (Exception e) {
            //do nothing, system is going down.
        }

        if (Diagnostic.displayThreadStatus()) {
            int activeCount = Thread.activeCount();
            Thread[] threadList = new Thread[activeCount];
            // Threads can exit between the count and the enumeration, leaving trailing slots null.
            // The null check below skips them.
            Thread.enumerate(threadList);
            printMessage("Active thread count :" + activeCount);
            for (int i = 0; i < activeCount; i++) {
                try {
                    if (threadList[i] != null) {
                        UnsyncStringBuffer buffer = new UnsyncStringBuffer();
                        buffer.append("thread name " + threadList[i].getName());
                        buffer.append(" isDaemon=");
                        buffer.append(threadList[i].isDaemon());
                        buffer.append(" isActive=");
                        buffer.append(threadList[i].isAlive());
                        buffer.append(" priority=");
                        buffer.append(threadList[i].getPriority());
                        printMessage("Thread " + i + " :" + buffer.toString());
                        buffer.clear();
                    }
                } catch (Exception e) {
                    //do nothing, system is going down.
                }
            }
        }
        printMessage("Rocket MVS has shutdown.");

    }

    public static Context getInitialContext() {
        return INITIAL_CONTEXT;
    }

    /* (non-Javadoc)
     * @see com.drabenix.server.SystemStartup#startServer()
     */
    public synchronized void startServer() {
        // Arguments are parsed at most once. Null args make the parser read the
        // command.line.arguments property. Its return value is not checked, so startup runs either
        // way.
        if (!commandLineArgsProcessed) {
            processCommandLineArgs(null);
        }
        startup();
    }

    /* (non-Javadoc)
     * @see com.drabenix.server.SystemStartup#shutdownServer()
     */
    public void shutdownServer() {
        shutdown();
    }

    private static void printMessage(String message) {
        if (verbose) {
            out.println(message);
        }
    }

    private static void printUsage() {
        out.println("Rocket MVS Bootstrap Usage");
        out.println("\t-test \t\t\t\tStart in test mode.");
        out.println("   -config filename  \tStart using the specified configuration file.");
        out.println("   -verbose\t\t\tStart in verbose mode.");
    }

    /**
     * Processes the command line arguments.
     *
     * @return true if successful, otherwise false.
     */
    public static boolean processCommandLineArgs(String[] args) {
        // Null args, as passed by startServer, fall back to the command.line.arguments system
        // property split on whitespace.
        if (args == null) {
            // check for command.line.arguments
            String propValue = System.getProperty("command.line.arguments");

            // we have one
            if (propValue != null && propValue.length() > 0) {
                // parse elements into an array in order to continue
                // assuming that there is a valid configuration file name
                // and possibly the -verbose argument

                StringTokenizer tokenizer = new StringTokenizer(propValue);
                args = new String[tokenizer.countTokens()];

                // The counter advances only when a token is stored, so args fills from index 0 in
                // token order. For example, "-config my.xml -verbose" gives 3 entries.
                for (int i = 0; tokenizer.hasMoreTokens(); ) {
                    String nextToken = tokenizer.nextToken();
                    System.out.println("Next arg added: " + nextToken);
                    args[i++] = nextToken;
                }
            }
        }

        boolean ok = true;
        if (args != null && args.length > 0) {
            Integer nextArg;
            String nextVar;
            int length = args.length;
            // Stops at the first unknown or rejected argument. Arguments after it are never
            // applied.
            for (int i = 0; ok && i < length; i++) {
                nextVar = args[i];
                nextArg = VALID_ARGUMENTS.get(nextVar);
                if (nextArg == null) {
                    ok = false;
                } else {
                    switch (nextArg.intValue()) {
                        case ARGUMENT_CONFIG:
                            try {
                                // Consumes the following argument as the file name. If -config is
                                // last, the index runs past the array, the exception is caught,
                                // and parsing fails.
                                setConfigFile(args[++i]);
                            } catch (Exception e) {
                                ok = false;
                            }
                            break;

                        case ARGUMENT_VERBOSE:
                            enableVerbose(true);
                            break;

                        // -test and -gui are recognized but still fail parsing, so main prints
                        // usage instead of starting.
                        case ARGUMENT_TEST:
                        case ARGUMENT_GUI:
                        default:
                            ok = false;
                            break;
                    }
                }
            }
        } else {
            // No arguments is valid and keeps the default configuration file and verbosity.
            ok = true;
        }
        // Set even when parsing fails, so a later startServer does not parse again.
        commandLineArgsProcessed = true;
        return ok;
    }

    public static boolean isVerbose() {
        return verbose;
    }

    private static void enableVerbose(boolean enabled) {
        verbose = enabled;
    }

    private static void setConfigFile(String filename) {
        // Null or empty names fall back to the default configuration file.
        if (filename == null || filename.length() == 0) {
            configFile = DEFAULT_CONFIGURATION_FILE;
        } else {
            configFile = filename;
        }
    }

    private static void registerURLProtocols() {
        ServerURLStreamHandlerFactory factory = ServerURLStreamHandlerFactory.getInstance();
        // The JVM accepts a URL stream handler factory only once and throws an Error on a second
        // call, which the Exception handlers in startup do not catch, so it is installed only once
        // per JVM. The protocols below are added to the factory after it is installed.
        if (!urlFactoryInstalled) {
            URL.setURLStreamHandlerFactory(factory);
            urlFactoryInstalled = true;
        }
        factory.addURLProtocol("tig", new TigURLStreamHandler());
        factory.addURLProtocol("tiginternal", new TigInternalURLStreamHandler("tiginternal"));
        factory.addURLProtocol("log", new LogURLStreamHandler("log"));
        factory.addURLProtocol("tlx", new TLXURLStreamHandler());
        factory.addURLProtocol("xquery", new XQueryURLStreamHandler());
        factory.addURLProtocol("secure", new SecureStreamHandler());
        SecureStreamHandler.registeredHandler();
    }
}
