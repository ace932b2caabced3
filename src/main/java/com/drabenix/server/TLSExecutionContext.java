/*
 * Serves as the XQuery runtime's execution context on the server. It resolves URI strings to
 * database entries for reading (`getQueriable`) or writing (`getWriteable`), and answers option
 * lookups for product name, product and database versions, and the default XQuery version. It also
 * hands out new function and procedure managers, access control contexts and the server's event
 * processor. The base URI is read from JNDI once, at construction. Both version strings are
 * computed on first request under the instance lock and then cached. There is no implicit context
 * and no page service; both getters return null.
 */
package com.drabenix.server;

import com.drabenix.error.TLException;
import com.drabenix.error.server.EntryIdException;
import com.drabenix.error.server.InvalidUriException;
import com.drabenix.error.server.TLSAccessDeniedException;
import com.drabenix.error.system.ConfigurationReadFailedException;
import com.drabenix.error.tlx.DocumentIdDoesNotExistException;
import com.drabenix.server.admin.AdminURL;
import com.drabenix.server.admin.TigAdminURL;
import com.drabenix.server.admin.XQueryModulesURI;
import com.drabenix.server.admin.XQueryURI;
import com.drabenix.server.bootstrap.Default;
import com.drabenix.server.configuration.ServerDescriptorInfo;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.entryid.TIGExternalURLFactory;
import com.drabenix.server.entryid.TIGInternalURLFactory;
import com.drabenix.server.entryid.TigInternalURLConnection;
import com.drabenix.server.entryid.XQueryURLConnection;
import com.drabenix.server.io.WriteOptions;
import com.drabenix.server.log.LogQueriable;
import com.drabenix.server.log.LogURLConnection;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.query.XQueryEngineExtension;
import com.drabenix.server.security.TLSAccessControlContext;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Home;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.log.Log;
import com.drabenix.util.nlog.LogListenerToLogAdapter;
import com.drabenix.util.nlog.LogManager;
import com.drabenix.util.ntask.Processor;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.common.AbstractExecutionContext;
import com.drabenix.xquery.common.AccessControlContext;
import com.drabenix.xquery.framework.ProcedureManager;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.java.JavaFunctionManager;
import com.drabenix.xquery.paging.PageService;
import com.drabenix.xquery.streaming.InputStreamDescriptor;
import com.drabenix.xquery.streaming.StreamingQueriable;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessControlException;

import javax.naming.NamingException;

public class TLSExecutionContext extends AbstractExecutionContext {
    
    /**
     * Filled lazily by `getProductVersion`; once non-null it is never recomputed.
     */
    private CharArrayReference m_productVersion;
    /**
     * Filled lazily by `getDatabaseVersion`; it stays null, and is recomputed, until both parts
     * are available.
     */
    private CharArrayReference m_databaseVersion;
    private final CharArrayReference m_baseURI;
    private final Log m_log;
    private static final CharArrayReference PRODUCT_NAME = new CharString ("TigerLogic XDMS");
    private static final String XQUERY_VERSION_JNDI = "ServerConfiguration.Globals.XQuery.Version";
    private static final String DESCRIPTOR = "defaultserver-descriptor.xml";
    /**
     * Kept as the product version when reading the descriptor fails.
     */
    private static final CharArrayReference UNKNOWN_PRODUCT_VERSION =
          new CharString ("{unknown}");

    public TLSExecutionContext() {
        // By default, logs go to the "TraceLog" log through an adapter.
        this(new LogListenerToLogAdapter (LogManager.getInstance ().getLog ("TraceLog")));
    }
    
    public TLSExecutionContext(Log log) {
        String baseURI = null;
        try {
            // A missing JNDI entry leaves the base URI null.
            baseURI = Home.getInitialContext ().lookup ("ServerConfiguration.Globals.XQuery.base-uri").toString ();
        }
        catch (NamingException e) {
            // Doesn't matter. We'll leave baseURI == null on missing configuration entry.
        }
        m_baseURI = (baseURI != null) ? new CharString (baseURI) : null;
        m_log = log;
    }

    public CharArrayReference getBaseURI() {
        return m_baseURI;
    }

    public Queriable getImplicitContext() {
        return null;
    }
    
    public Log getLog () {
        return m_log;
    } 

    public final CharArrayReference getOption(QName name) {
        CharArrayReference value = null;
        // Option names are compared by identity (==), so only the exact `XQueryOptions` constants
        // match. Any other name, including an equal but distinct QName, yields null.
        if (name == XQueryOptions.DATABASE_VERSION) 
            value = getDatabaseVersion ();
        else 
        if (name == XQueryOptions.PRODUCT_NAME) 
            value = PRODUCT_NAME;
        else
        if (name == XQueryOptions.PRODUCT_VERSION)
            value = getProductVersion(); 
        else 
        if (name == XQueryOptions.DEFAULT_XQUERY_VERSION) {
            String version = null;
            try {
                version = (String)Home.getInitialContext ().lookup (XQUERY_VERSION_JNDI);
            }
            catch (NamingException e) {
                // The fallback is used only when the lookup throws. A lookup that returns null
                // leaves the option null.
                version = "Nov2005";
            }
            if (version != null) {
                value = new CharString (version);
            }
        }
        return value;
    }

    public Queriable getQueriable(QueryRuntime queryRuntime, CharArrayReference uri) throws TLException {
        return determineQueriableBasedOnURL (queryRuntime, uri);
    }

    /**
     * Turns each URI form into an `InternalEntryId`: XQuery modules, tig internal, the older
     * database-internal form converted to tig internal, and otherwise an external "tig:" URL. A
     * malformed URL is reported as `DocumentIdDoesNotExistException` carrying the URI text.
     */
    public Writeable getWriteable(QueryRuntime queryRuntime, CharArrayReference uri) throws TLException {
        try {
            InternalEntryId entryId;
            String stringRepresentationOfUri = uri.toString ();
            URL url;
            // The module form is tested before the internal forms, so a URI matching both is
            // treated as a module.
            if (XQueryModulesURI.isXQueryModuleURL (stringRepresentationOfUri)) {
                entryId = new XQueryModulesURI (uri.toString ()).getInternalEntryId ();
            }
            else if (TigInternalURLConnection.isTigInternalURL (stringRepresentationOfUri)) {
                // '/':<collectionid>'/':<entryid>
                url = TIGInternalURLFactory.create (stringRepresentationOfUri);
                entryId = new InternalEntryId (url);
            }
            else if (TigInternalURLConnection.isTigDatabaseInternal (stringRepresentationOfUri)) {
                // '/'[<ns:localname>] '/' <collectionid>'/':<entryid>
                
                //convert old form to the tig:internal format
                url = TIGInternalURLFactory.create (TigInternalURLConnection.convertTigDatbaseInternalToTigInternal (stringRepresentationOfUri));
                // The older form is rewritten to the tig internal form before parsing, so both
                // forms end up as the same kind of entry id.
                entryId = new InternalEntryId (url);
            }
            else {
                // 'tig:' [<protocol> ':'] '//' <host> '/'
                // <collection-path>[/<object-name>] [<URI-qualifiers>]
                url = TIGExternalURLFactory.create (stringRepresentationOfUri);
                ExternalEntryId entryIdEx = new ExternalEntryId (url);
                // External URLs are converted to their internal entry id before the writeable is
                // created.
                entryId = new InternalEntryId (entryIdEx);
            }
            // Every writeable created here uses the default write options.
            return new TLSWriteable (uri, entryId, WriteOptions.DEFAULT);
        }
        catch (MalformedURLException e) {
            DocumentIdDoesNotExistException doidne = new DocumentIdDoesNotExistException (e);
            doidne.setArguments (uri.toString ());
            throw doidne;
        }
    }
    
    public JavaFunctionManager getJavaFunctionManager() throws TLException {
        // A new manager is created on each call; nothing is shared between calls.
        return new TLSJavaFunctionManager();
    }

    public ProcedureManager getProcedureManager() throws TLException {
        return new TLSProcedureManager();
    }

    public final PageService getPageService () {
        return null;
    }

    public final AccessControlContext newAccessControlContext(String[] values) {
        return new TLSAccessControlContext(values);
    }
    
    public Processor getEventProcessor () {
        // Events go to the server-wide processor, not to one owned by this context.
        return Server.getInstance ().getProcessor ();
    }         

    /**
     * Tests run in order: admin, log, xquery, tig internal, the older database-internal form, tig
     * admin, any other "tig:" URL;
     * anything else is an unsupported protocol. Reordering them changes which handler claims a
     * URL.
     */
    private static Queriable determineQueriableBasedOnURL (QueryRuntime queryRuntime, CharArrayReference reference) throws com.drabenix.error.TLException {
        Queriable queriable;
        String url = reference.toString ();
        try {            
            if (AdminURL.isAdminURL (url)) {
                queriable = new AdminURL (url).getQueriable (queryRuntime);
            }
            else if (LogURLConnection.isLogURL (url)) {
                queriable = new LogQueriable (queryRuntime, reference);
            }
            else if (XQueryURLConnection.isXQueryURL (url)) {                
                InternalEntryId id;
                // The module form is tried before the general XQuery URI form.
                if (XQueryModulesURI.isXQueryModuleURL (url)) {
                    id = new XQueryModulesURI (url).getInternalEntryId ();
                }
                else {
                     id = new XQueryURI (url).getInternalEntryId ();
                }
                // Goes through `getQueriable`, which rejects ids with no collection. The two
                // internal branches below call the engine directly without that check.
                queriable = getQueriable (queryRuntime, id);
            }            
            else if (TigInternalURLConnection.isTigInternalURL (url)) {
                InternalEntryId internalEntryId = new InternalEntryId (TIGInternalURLFactory.create (url));
                queriable = Server.getInstance().getDatabaseEngine ().getQueriable (queryRuntime, internalEntryId, true);
            }
            else if (TigInternalURLConnection.isTigDatabaseInternal (url)) {
                // the older database-internal form, read as the tig internal form it converts to
                InternalEntryId internalEntryId = new InternalEntryId (TIGInternalURLFactory.create (TigInternalURLConnection.convertTigDatbaseInternalToTigInternal (url)));
                queriable = Server.getInstance().getDatabaseEngine ().getQueriable (queryRuntime, internalEntryId, true);
            }
            else {
                // A URL matching none of the earlier tests is parsed as a tig admin URL first.
                // Only when it is not an admin URL is it checked for a "tig:" prefix.
                TigAdminURL tigadminurl = new TigAdminURL (url);
                if (tigadminurl.isAdminURL ()) {
                    queriable = new AdminURL (tigadminurl.getAdminURL ()).getQueriable (queryRuntime);
                }
                else {
                    if (url.startsWith ("tig:")) {
                        // The external "tig:" URL is resolved with the runtime and converted to an
                        // internal id before the collection check.
                        queriable = getQueriable (queryRuntime, new InternalEntryId (new ExternalEntryId (queryRuntime, url)));
                    }
                    else {
                        int end = url.indexOf (':');
                        String protocol = (end >= 0)
                              ? url.substring (0, end)
                              : url;
                        throw QueryIOException.unsupportedProtocol (protocol, url);
                    }
                }
            }
        }
        catch (MalformedURLException e) {
            // Only `MalformedURLException` and `AccessControlException` are translated; other
            // `TLException`s from the branches propagate unchanged.
            throw new InvalidUriException (url);
        }
        catch (AccessControlException ace) {
            throw new TLSAccessDeniedException (ace);
        }
        return queriable;
    }    

    private static Queriable getQueriable (QueryRuntime queryRuntime, InternalEntryId id) throws TLException {
        validateInternalEntryId (id);
        return Server.getInstance().getDatabaseEngine ().getQueriable (queryRuntime, id, true);
    }       

    private static void validateInternalEntryId (InternalEntryId id) throws EntryIdException {
        // An id whose collection is `NO_ID` is rejected, and the error reports the id in its
        // external form.
        if (CollectionId.NO_ID.equals (id.getCollectionId ())) {
            throw new InvalidUriException (new ExternalEntryId (id).toString ());
        }
    }
    
    private synchronized CharArrayReference getProductVersion () {
        if (m_productVersion == null) {
            // The descriptor is read as a classpath resource located relative to the `Default`
            // class.
            InputStreamDescriptor is = new InputStreamDescriptor (Default.class.getResourceAsStream (DESCRIPTOR));
            StreamingQueriable sq = new StreamingQueriable (com.drabenix.server.xquery.ServerRuntime.getInstance (), is);
            // Set before the query runs, so if the query fails the placeholder stays cached and
            // the query is never retried.
            m_productVersion = UNKNOWN_PRODUCT_VERSION;
            try {
                // Joins product-version and dataset-version with a '.' for each server-descriptor
                // element. For example, "1.2" and "3" give "1.2.3".
                m_productVersion = new CharString (XQueryEngineExtension.getInstance ().xquery (
                            "for $i in /tig:server-descriptor\n" + 
                            "return\n" +
                            "   concat($i/tig:product-version,'.',$i/tig:dataset-version)",
                            sq
                        ));
            }
            catch (Throwable e) {
                getLog ().error ("Unable to determine product version.", e);
            }
        }
        return m_productVersion;
    }

    /**
     * Builds "product.dataset" from `ServerDescriptorInfo`. If reading fails or either part is
     * null, nothing is cached and the method returns null, so the next call tries again.
     */
    private synchronized CharArrayReference getDatabaseVersion () {
        if (m_databaseVersion == null) {
            CharArrayReference productVersion = null;
            CharArrayReference databaseVersion = null;
            try {
                ServerDescriptorInfo serverDescriptorInfo = new ServerDescriptorInfo ();
                productVersion = serverDescriptorInfo.getProductVersion ();
                databaseVersion = serverDescriptorInfo.getDatasetVersion ();
            }
            catch (ConfigurationReadFailedException crfe) {
                getLog ().error ("Failed retrieving product version.", crfe);
            }
            if ((productVersion != null) && (databaseVersion != null)) {
                // Sizes the buffer to fit exactly, with one extra character for the dot. For
                // example, "1.2" (3) plus "3" (1) plus 1 gives 5, for "1.2.3".
                int size = productVersion.length () + databaseVersion.length () + 1;
                UnsyncStringBuffer buffer = new UnsyncStringBuffer (size);
                buffer.append (productVersion);
                buffer.append ('.');
                buffer.append (databaseVersion);
                m_databaseVersion = buffer;
            }
        }
        return m_databaseVersion;
    }

}
