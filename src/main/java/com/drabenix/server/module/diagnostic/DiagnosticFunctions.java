/*
 * Exposes administrative diagnostic functions to XQuery as an internal module bound to MODULE_URI,
 * backed by one shared instance. Many functions take the query runtime as an Object ctx, check
 * admin permission and write XML element by element into an OutputSequence, passing running
 * position counters and depth numbers along. Native figures arrive in two ways. Native methods
 * fill char arrays that NativeReader decodes. Debug command text is run through a transient query
 * that calls this module's own debug function, and its text output is gathered into the shared
 * m_nativeDebugText buffer and consumed in order by parseString. Repairs start from an entry id
 * and go either to one collection inside an internal transaction or to every collection of a
 * database, while the monitor debugger is switched natively with a scheduled disable action held
 * in a synchronized field.
 */
package com.drabenix.server.module.diagnostic;

import com.drabenix.error.TLException;
import com.drabenix.error.server.TLSAccessDeniedException;
import com.drabenix.server.Server;
import com.drabenix.server.backup.BackupDiagnostics;
import com.drabenix.server.batch.CollectionDiagnostic;
import com.drabenix.server.batch.Diagnosticable;
import com.drabenix.server.caches.CacheContainerImpl;
import com.drabenix.server.caches.CacheEntryHandler;
import com.drabenix.server.caches.CacheType;
import com.drabenix.server.caches.Cacheable;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.database.storage.xds.TLXFile;
import com.drabenix.server.database.storage.xds.TLXResourceManager;
import com.drabenix.server.datasources.tlx.TLXCollectionDataSource;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.index.fulltext.FullTextIndex;
import com.drabenix.server.lock.ExclusiveCollectionLock;
import com.drabenix.server.module.diagnostic.tlx.IMIndexSummary;
import com.drabenix.server.module.diagnostic.tlx.MonitorDebuggerDisableAction;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DocumentId;
import com.drabenix.server.names.Id;
import com.drabenix.server.names.Name;
import com.drabenix.server.query.XQueryEngineExtension;
import com.drabenix.server.query.resultsets.DocumentIdStringResultSet;
import com.drabenix.server.query.storedprocedures.DetermineCollectionEntryIdForParentDatabaseProcedure;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.server.security.TLSPermissionConstant;
import com.drabenix.server.transaction.InternalTransactionHandler;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.NativeReader;
import com.drabenix.util.jni.NativeShort;
import com.drabenix.util.nlog.component.ComponentLogFactory;
import com.drabenix.util.nlog.component.ComponentLogable;
import com.drabenix.util.scheduler.Scheduler;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.semtex.NullOutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSInt;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSLong;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryStatement;
import com.drabenix.xquery.common.QueryTargetOptions;
import com.drabenix.xquery.common.StandaloneQueryContext;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.io.LoadOptions;
import com.drabenix.xquery.module.InternalModule;
import com.drabenix.xquery.tlx.TLXSequenceProperties;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Mixes static functions with instance methods; the instance methods are the ones that touch the
 * per-instance text buffer, the pending disable action or the native methods declared further
 * down.
 */
public class DiagnosticFunctions extends InternalModule {
    /**
     * Shared scratch buffer: the collectors in sizeInCache and doStatistic append native debug
     * text to it and parseString deletes from its front as it reads, so the public methods that
     * fill it are synchronized and clear it first.
     */
    private UnsyncStringBuffer m_nativeDebugText = new UnsyncStringBuffer();
    /**
     * Declared before INSTANCE, so it is already set when the static initializer runs the
     * constructor that hands it to the superclass; sizeInCache and doStatistic import the same URI
     * in their query text.
     */
    private static final CharArrayReference MODULE_URI = new CharString("xdms:modules:internal:diagnostic");
    /**
     * Pending automatic disable of the monitor debugger, or null when none is scheduled;
     * scheduleMonitorDebuggerTermination cancels and replaces it, and disableMonitorDebugger
     * clears it.
     */
    private MonitorDebuggerDisableAction m_monitorDebuggerDisableAction = null;

    /**
     * Sole instance, created once during static initialization because the constructor is private.
     */
    private static final DiagnosticFunctions INSTANCE = new DiagnosticFunctions();

    /**
     * Constant values for the status attribute written by listLogComponents, chosen by
     * ComponentLogable.isEnabled().
     */
    private static final CharArrayReference COMPONENT_ENABLED = new CharString("enabled");


    private static final CharArrayReference COMPONENT_DISABLED = new CharString("disabled");

    /**
     * The codes -1, 0 and 1 returned by TLXFile.repair(), which normalizeReturnCode maps to FALSE,
     * TRUE and EMPTY.
     */
    private static final long FIND_ERROR_BUT_FAILURE_FIX = -1;



    private static final long FIND_ERROR_AND_SUCCESSFUL_FIX = 0;



    private static final long NO_ERROR_FOUND = 1;


    /**
     * Sentinel returned by parseString and doStatistic when a marker is absent. Callers test it by
     * reference (!= SIZE_NOT_SET), so a parsed text that merely reads -1 does not count as not
     * set.
     */
    private static final CharArrayReference SIZE_NOT_SET = new CharString("-1");
    /**
     * Local names of the single element written by sizeOnDisk, sizeInCache and modulo.
     */
    private static final CharArrayReference SIZE_ON_DISK_ELEMENT = new CharString("size-on-disk");
    private static final CharArrayReference SIZE_IN_CACHE_ELEMENT = new CharString("size-in-cache");

    private static final CharArrayReference MODULO_ELEMENT = new CharString("modulo");

    /**
     * Options appended to the native debug commands: the first two to the fileinfo command built
     * in doStatistic, the cache option to the cache command in sizeInCache.
     */
    private static final String TOTAL_SIZE_OPT = "-t";
    private static final String MODULO_OPT = "-m";
    private static final String CACHE_OPT = "-u";


    /**
     * Markers around the total size value in the fileinfo output; parseString returns the trimmed
     * text between them.
     */
    private static final String SIZE_TXT_BEGIN = "Total Size  :";
    private static final String SIZE_TXT_END = "K";



    /**
     * Markers around the modulo value in the fileinfo output, used the same way as the size
     * markers.
     */
    private static final String MODULO_TXT_BEGIN = "Modulo    :";
    private static final String MODULO_TXT_END = "F";



    /**
     * Defaults for enableMonitorDebugger whenever a caller omits an argument or passes an empty
     * one.
     */
    private static final int DEFAULT_MONITOR_DEBUGGER_PORT = 9998;
    private static final String DEFAULT_MONITOR_DEBUGGER_PASSWORD = "DIAGNOSTIC_PASSWORD";


    /**
     * Evaluates to 300000 and is passed both to MonitorDebuggerDisableAction and to the native
     * enable call.
     */
    private static final int DEFAULT_MONITOR_DEBUGGER_TIMEOUT = 5 * 60 * 1000;




    
   
    /**
     * Passes the module URI and a descriptor resource that is loaded from the classpath next to
     * this class.
     */
    private DiagnosticFunctions() {
        super(MODULE_URI, DiagnosticFunctions.class.getResourceAsStream("xdms_modules_internal_diagnostic.xml"));
    }
    
   
    /**
     * Returns the query runtime unchanged as the module's context object; the methods here that
     * use their ctx argument cast it to QueryRuntime.
     */
    public Object begin(QueryRuntime context, String resourceId, QName type) throws TLException {
        return context;  
    }
         

    public static DiagnosticFunctions getInstance() {
        return INSTANCE;
    }
    
   
    
   
    /**
     * Writes each monitored marshalling id as one typed string value. It does not call
     * setComplete, so the caller finishes the sequence.
     */
    public static OutputSequence listMonitoredRequests(OutputSequence out) throws TLException {
        XSString marshallId = new XSString();
        Iterator it = MarshallingMonitor.getInstance().monitored();
        while (it.hasNext()) {
        	String id = (String) it.next();
        	// A single XSString is re-attached to every id instead of being allocated per item.
        	marshallId.attach(id);
        	out.storeTypedValue(marshallId);
        }
        
        return out;
    }
    
   
    
    /**
     * Streams the monitored content for one id as binary output in 4096-byte chunks. An empty id
     * returns out untouched.
     */
    public static OutputSequence getMarshalledContent(OutputSequence out, XSString marshallId) throws TLException {
        if (!marshallId.isEmpty()) {
            MarshallingMonitor monitor = MarshallingMonitor.getInstance();
            InputStream in = monitor.get(marshallId.toString());
            
            // read the content
            byte[] bytes = new byte[4096];
            // moreData records whether any chunk was written, so that an empty stream produces no
            // output at all.
            int numRead = 0;
            boolean moreData = false;
            try {
                // read() returns -1 at end of stream, which ends the loop; every positive count is
                // written with the last flag false.
                while ((numRead = in.read(bytes)) > 0) {
                    out.storeBinary(0, null, bytes, 0, numRead, 0, false);
                    moreData = true;
                }
                
            } catch (IOException e) {
                // An IOException only ends the reading; when assertions are disabled, any chunks
                // already written are still closed by the terminator below.
                assert false : "Marshalled content is sourced from memory - this should never happen.";
            } 
                
            // A zero-length chunk with the last flag true marks the end of the binary content. It
            // is only written after at least one data chunk.
            if (moreData) {
                // end of marshalled content
                out.storeBinary(0, null, bytes, 0, 0, 0, true);    
            }
        }
        
        return out;
    }
    
   
    
    /**
     * Clears the monitor's recorded requests and returns TRUE in every case.
     */
    public static XSBoolean clearMarshallingMonitor() {
        MarshallingMonitor.getInstance().clear();
        return XSBoolean.TRUE;
    }
    
   

   
    /**
     * An empty id yields EMPTY; otherwise the external id string is resolved against the runtime
     * and the work is passed to repair(QueryRuntime, InternalEntryId).
     */
    public static XSBoolean repair(Object ctx, XSString entryId) throws TLException {
         
        if(entryId.isEmpty()){
            return XSBoolean.EMPTY;
        }
        
        return repair((QueryRuntime)ctx, new InternalEntryId(new ExternalEntryId((QueryRuntime)ctx, entryId.toString())));
    }
    
   
   
    /**
     * Runs a CollectionDiagnostic, with initialize() called before diagnose(), writing its report
     * to out and then completing the sequence.
     */
    public static OutputSequence diagnoseNativeFiles(Object ctx, OutputSequence out) throws TLException {
        assert ctx != null : "Invalid context";
        Diagnosticable diag = new CollectionDiagnostic();
        diag.initialize();
        diag.diagnose(out);
        out.setComplete();
        return out;
    }
        

   
    /**
     * Diagnoses into NullOutputSequence, which discards the report, and only then calls repair.
     * The result is TRUE when repair reports true and EMPTY otherwise, never FALSE.
     */
    public static XSBoolean repairNativeFiles(Object ctx) throws TLException {
        Diagnosticable diag = new CollectionDiagnostic();
        diag.initialize();
        diag.diagnose(NullOutputSequence.getInstance());
        return diag.repair((QueryRuntime)ctx) ? XSBoolean.TRUE : XSBoolean.EMPTY;
    }

	/**
	 * Checks admin permission, stops the scheduler and restarts it in test mode with the requested
	 * thread count, always in that order.
	 */
	public static XSBoolean restartSchedulerInTestMode(XSLong numThreads) throws TLException {       
        try {
        	TLSPermission.checkAdminPermission();
            // Shutdown comes before startup, so the restart begins from a stopped scheduler.
            Scheduler.getInstance().shutdown();
            Scheduler.getInstance().startupTestMode(numThreads.getLongValue());
        } catch (AccessControlException e) {
            throw new TLSAccessDeniedException(e);
        } catch (Exception e) {
            throw new TLException(e);
        }

        return XSBoolean.TRUE;
	}
	
	/**
	 * An empty enable flag returns EMPTY before any permission check. Otherwise the admin check
	 * runs and the component with that numeric id is switched.
	 */
	public static XSBoolean enableLogComponent(XSInt componentId, XSBoolean enable) throws TLException {
        // Tests by reference against the shared XSBoolean.EMPTY constant rather than calling
        // isEmpty().
        if (enable != XSBoolean.EMPTY) {
	    	try {
	    		TLSPermission.checkAdminPermission();
	    	} catch (AccessControlException e) {
	            throw new TLSAccessDeniedException(e);
	        }
	        
	        ComponentLogFactory.enableComponentLog(componentId.getIntegerValue(), enable.getBooleanValue());
	        return XSBoolean.TRUE;
        }
        else {
        	return XSBoolean.EMPTY;
        }
	}
	
	/**
	 * Returns EMPTY without a permission check when the name or the flag is empty. Otherwise it
	 * switches the component by name after the admin check.
	 */
	public static XSBoolean enableLogComponent(XSString componentName, XSBoolean enable) throws TLException {
		if (!componentName.isEmpty() && enable != XSBoolean.EMPTY) {
			try {
				TLSPermission.checkAdminPermission();
			} catch (AccessControlException e) {
				throw new TLSAccessDeniedException(e);
			}

			ComponentLogFactory.enableComponentLog(componentName.toString(), enable.getBooleanValue());
			
			return XSBoolean.TRUE;
		}
		else {
			return XSBoolean.EMPTY;
		}
	}
	   
   
    /**
     * Lists stored tokens for a document, or for every document of a collection. A null or empty
     * uri returns out unchanged, before the permission check.
     */
    public static OutputSequence listTokens(Object ctx, OutputSequence out, XSString uri) throws TLException {
        if(uri == null || uri.isEmpty()) {
            return out;
        }
        adminPermissionCheck();
        UnsyncStringBuffer cbuffer = new UnsyncStringBuffer();
        int level = 0;
        int elementpos = 0;
        QName qName = null;
        InternalEntryId collEntryId = null;
        InputSequence uriList = null;
        QueryRuntime runtime = (QueryRuntime)ctx;
        // The runtime's name table is used when present. Otherwise a fresh QNameTable supplies the
        // element names.
        QNameTable qNames = runtime.getNameTable() != null ? runtime.getNameTable() : new QNameTable();
        qName = qNames.get(null, "all-document-tokens");
        Queriable target = runtime.getQueriable(uri);
        boolean isCollection = target.isCollection(runtime); 
        // The queriable's URI is turned into an internal entry id, whose collection id becomes the
        // parent of every DocumentId built below.
        collEntryId = new InternalEntryId(new ExternalEntryId((QueryRuntime) ctx, target.getURI()));
        Id collId = collEntryId.getCollectionId();
        // Without a usable collection id the method returns before writing anything, and without
        // calling setComplete.
        if(collId == null || collId == Id.NO_ID || collId.getId() == null ){
            return out;
        }
        // For a collection, every document's tokens element is nested at depth 1 under one
        // all-document-tokens element at depth 0. A single document is listed at depth 0 with no
        // wrapper.
        if(isCollection) {
            uriList = target.loadCollection(runtime, LoadOptions.DEFAULT);
            // Prepares the loaded collection sequence for reading before next() is called.
            InputUtility.setupForRead(uriList, true);
            XSString docuid = new XSString();
            // Writes the all-document-tokens wrapper at position 0 and then increments elementpos,
            // so later positions continue from 1.
            out.storeElement(elementpos++, null, qName, level, null, false);
            while(uriList.next()){
                // docuid is reused for every document, so it is emptied before getProperty fills
                // in the next unique id.
                docuid.makeEmpty();
                uriList.getProperty(docuid, TLXSequenceProperties.DOCUMENT_UNIQUE_ID);
                String doc = URI.getDocumentId(docuid).toString();
                // The document part of the unique id, paired with the collection id, forms the
                // entry id passed to TokenReader through listDocumentToken.
                DocumentId docId = new DocumentId(collEntryId.getCollectionId(), doc);
                InternalEntryId theDocId = new InternalEntryId(collEntryId.getCollectionId());
                theDocId.setDocumentId(docId);
                // listDocumentToken returns the last position it used, and that value is threaded
                // back in so positions keep rising across documents.
                elementpos = listDocumentToken(runtime, theDocId, docuid, out, cbuffer, level+1,elementpos);
            }
            uriList.end();
        } else {
            // For a single document the original uri string becomes the doc-uri attribute and the
            // collection's entry id is passed as it stands.
            elementpos = listDocumentToken(runtime, collEntryId, uri, out, cbuffer, level,elementpos);
        }
        out.setComplete();
        return out;
   }

   
    /**
     * Writes a results element with one component element per supported log component, carrying
     * name, id and status attributes and the description as text.
     */
    public static OutputSequence listLogComponents(Object ctx, OutputSequence out) throws TLException {
        adminPermissionCheck();
        
        QueryRuntime runtime = (QueryRuntime) ctx;
        QNameTable qNames = runtime.getNameTable() != null ? runtime.getNameTable() : new QNameTable();
        
        QName resultsQName = qNames.get(null, "results");     
        QName componentQName = qNames.get(null, "component");     
        QName nameQName = qNames.get(null, "name");       
        QName idQName = qNames.get(null, "id");       
        QName statusQName = qNames.get(null, "status");       

        UnsyncStringBuffer text = new UnsyncStringBuffer();
        
        Iterator it = ComponentLogFactory.getSupportedComponents();
        // Every store pre-increments pos, so the results element gets position 1. Depths go 0 for
        // results, 1 for component, 2 for its attributes and text.
        int pos = 0;
        // output the <results> element
        out.storeElement(++pos, null, resultsQName, 0, null, false);
        while (it.hasNext()) {
	        ComponentLogable component = (ComponentLogable) it.next();
	        // output <component> element
	        out.storeElement(++pos, null, componentQName, 1, null, false);
	        // output name attribute
	        out.storeAttribute(++pos, null, nameQName, new CharString(component.getName()), 2, null, null, true);
	        out.storeAttribute(++pos, null, idQName, new CharString(String.valueOf(component.getId())), 2, null, null, true);
	        out.storeAttribute(++pos, null, statusQName, component.isEnabled() ? COMPONENT_ENABLED : COMPONENT_DISABLED, 2, null, null, true);
	        text.clear();
	        text.append(component.getDescription());
	        out.storeText(++pos, text, 2, true);
        }
        
        out.setComplete();
        return out;
	}
	
	/**
	 * Checks admin permission and passes the id and flag straight to ComponentLogFactory. Unlike
	 * the other overloads, it has no early return for empty input.
	 */
	public static XSBoolean disableLogComponent(XSInt componentId, XSBoolean disable) throws TLException {
		adminPermissionCheck();
		
        ComponentLogFactory.disableComponentLog(componentId.getIntegerValue(), disable.getBooleanValue());		
        return XSBoolean.TRUE;
	}

	/**
	 * An empty name returns EMPTY without the permission check. The disable flag itself is passed
	 * on without an emptiness test.
	 */
	public static XSBoolean disableLogComponent(XSString componentName, XSBoolean disable) throws TLException {
		if (!componentName.isEmpty()) {
			try {
				TLSPermission.checkAdminPermission();
			} catch (AccessControlException e) {
				throw new TLSAccessDeniedException(e);
			}

			ComponentLogFactory.disableComponentLog(componentName.toString(), disable.getBooleanValue());
			
			return XSBoolean.TRUE;
		}
		else {
			return XSBoolean.EMPTY;
		}
	}

	
	/**
	 * Finds the first cache type whose name equals typeName and lists only that cache. A null or
	 * empty name, or a name with no match, returns out without calling setComplete.
	 */
	public static OutputSequence listObjectCaches(Object ctx, OutputSequence out, XSString typeName) throws TLException {
		if (typeName != null && !typeName.isEmpty()) {
			adminPermissionCheck();
			
			// Iterate over the cached types looking for one with the matching name
			List types = CacheContainerImpl.getInstance().getCachedTypes();
			Iterator it = types.iterator();
			while (it.hasNext()) {
				CacheType next = (CacheType) it.next();
				// XSString.equals is compared with the type's name string; only the first match is
				// used.
				if (typeName.equals(next.getName())) {
					// We have found a cache with the desired name, now just need to display the contents of this cache
					List ll = new ArrayList(); ll.add(next);
					return displayObjectCaches(ctx, ll, out);
				}
			}
		}
		
		return out;
	}
	
	/**
	 * Checks permission first and then lists the first cache type whose id equals typeId. If
	 * nothing matches, out is returned without setComplete.
	 */
	public static OutputSequence listObjectCaches(Object ctx, OutputSequence out, XSInt typeId) throws TLException {
		adminPermissionCheck();

		List types = CacheContainerImpl.getInstance().getCachedTypes();
		Iterator it = types.iterator();
		while (it.hasNext()) {
			CacheType next = (CacheType) it.next();
			if (next.getId() == typeId.getIntegerValue()) {
				// we have found a cache with the desired id, now just need to display the contents of this cache
				List ll = new ArrayList(); ll.add(next);
				return displayObjectCaches(ctx, ll, out);
			}
		}
		
		return out;
	}
	
	/**
	 * Lists every cache type registered in CacheContainerImpl.
	 */
	public static OutputSequence listObjectCaches(Object ctx, OutputSequence out) throws TLException {
		adminPermissionCheck();
		
		List types = CacheContainerImpl.getInstance().getCachedTypes();
		return displayObjectCaches(ctx, types, out);
	}
		
	
	/**
	 * Writes one object-caches element, an object-cache element per type with name and type-id
	 * attributes, and a cache-entry element per cached object with id and object attributes. An
	 * empty list returns before anything is written.
	 */
	private static OutputSequence displayObjectCaches(Object ctx, List<CacheType> types, OutputSequence out) throws TLException {
		// If the list of cache types passed in is empty then there is nothing to do
		if (types.isEmpty()) return out;
		
		UnsyncStringBuffer text = new UnsyncStringBuffer();
		
		QueryRuntime runtime = (QueryRuntime) ctx;
        QNameTable qNames = runtime.getNameTable() != null ? runtime.getNameTable() : new QNameTable();
        
        QName cacheQName = qNames.get(null, "object-caches");     
        QName objectQName = qNames.get(null, "object-cache");
        QName nameQName = qNames.get(null, "descriptive-name");       
        QName typeIdQName = qNames.get(null, "type-id");       
        QName protocolQName = qNames.get(null, "cache-entry"); 
        QName idQName = qNames.get(null, "id");        
        QName objectAttributeQName = qNames.get(null, "object");
        
        // Positions are pre-incremented from here through all nested loops, so each stored item
        // gets the next number, starting at 1.
        int pos = 0;
        // output the <object-caches> element
        out.storeElement(++pos, null, cacheQName, 0, null, false);
       
        
        Iterator it = types.iterator();
        // for each cache type of interest
        while (it.hasNext()) {
        	CacheType next = (CacheType) it.next();
        	
        	// The handler holds this type's object id map, which is read below.
        	CacheEntryHandler handler = CacheContainerImpl.getInstance().get(next);
        	// output <object-cache> element
            out.storeElement(++pos, null, objectQName, 1, null, false);
            // output name attribute
            text.clear();
            // text is cleared before each append because append accumulates into the one shared
            // buffer.
            out.storeAttribute(++pos, null, nameQName, text.append(next.getName()), 2, null, null, true);
            text.clear();
            // type-id is written from the CacheType's toString(), not from getId().
            out.storeAttribute(++pos, null, typeIdQName, text.append(next.toString()), 2, null, null, true);
            
            // iterate over a copy of the object id map of the handler
            Map copy = new HashMap();
            // Only the outer map is copied, so iteration runs over a snapshot of its values. The
            // inner maps it holds are the handler's own and are iterated directly.
            copy.putAll(handler.getObjectIdMap());
            
            Iterator it2 = copy.values().iterator();
            while (it2.hasNext()) {
            	// Each outer value is itself a map, and its values are the Cacheable entries
            	// written out below.
            	Map next2 = (Map) it2.next();
            	
            	// print out the id and the object of each entry
            	Set entries = next2.entrySet();
            	Iterator it3 = entries.iterator();
            	while (it3.hasNext()) {
            		Map.Entry next3 = (Map.Entry) it3.next();
            		Cacheable c = (Cacheable) next3.getValue();

                    // output <cache-entry> element
                    out.storeElement(++pos, null, protocolQName, 2, null, false);
                    // output id attribute
                    text.clear();
                    // The id attribute is the string form of the entry's cache id, and the object
                    // attribute is the cached object's toString().
                    out.storeAttribute(++pos, null, idQName, text.append(c.getCacheId().getId().toString()), 3, null, null, true);
                    // now the object
                    text.clear();
                    out.storeAttribute(++pos, null, objectAttributeQName, text.append(c.getCache().toString()), 3, null, null, true);	
                 
            	}
            	
            }
            
        }
		
		// setComplete is reached only when the types list is non-empty, because the empty case
		// returns earlier.
		out.setComplete();
        return out;
	}
	

    /**
     * Calls the four-argument form with brief set to FALSE.
     */
    public static OutputSequence imIndexSummary(Object ctx, OutputSequence out, XSString entryId) throws TLException {
        return imIndexSummary(ctx, out, entryId, XSBoolean.FALSE);
    }
    
    /**
     * Writes a summary only when the collection's full-text index exists and is in memory. An
     * empty id, or any other index, leaves out untouched and not completed.
     */
    public static OutputSequence imIndexSummary(Object ctx, OutputSequence out, XSString entryId, XSBoolean brief) throws TLException {
        if(entryId == null || entryId.isEmpty()) {
            return out;
        }
        InternalEntryId iId = new InternalEntryId(new ExternalEntryId((QueryRuntime) ctx, entryId.toString()));
        // Assumes the collection's data source is a TLXCollectionDataSource; any other type fails
        // the cast with ClassCastException.
        TLXCollectionDataSource collectionSrc = (TLXCollectionDataSource)CollectionInstanceFactory.getCollection(iId.getCollectionId())
            .getCollectionDataSource();
        FullTextIndex index = collectionSrc.getFullTextIndex();
        if(index != null && index.isInMemory()) {
            (new IMIndexSummary((QueryRuntime)ctx, out, iId, brief.getBooleanValue())).summary();
        }
        return out;
    }
   
    /**
     * Decodes allocator records filled in by fixedSizeMemStatistics into one allocator element per
     * record, then writes a memory-using element holding the summed allocated and overhead bytes.
     */
    public OutputSequence fixedSizeMemorySummarize(Object ctx, OutputSequence out) throws TLException {
        UnsyncStringBuffer text = new UnsyncStringBuffer();
   
        QueryRuntime runtime = (QueryRuntime)ctx;
        QNameTable qNames = runtime.getNameTable() != null ? runtime.getNameTable() : new QNameTable();

        QName elemMemSummary = qNames.get(null, "fixed-size-memory-summary");
        QName elemMemoryUsing = qNames.get(null, "memory-using");
        QName attrAllocatedBytes = qNames.get(null, "bytes-allocated");
        QName attrOverheadBytes = qNames.get(null, "bytes-overhead");
        QName elemAllocatorSummary = qNames.get(null, "allocator");
        QName attrInstances = qNames.get(null, "instances");
        QName attrUserSize = qNames.get(null, "user-size");
        QName attrTotalBlocks = qNames.get(null, "total-blocks");
        QName attrFreeBlocks = qNames.get(null, "free-blocks");
        QName attrUsedBlocks = qNames.get(null, "used-blocks");
        QName attrMemAllocated = qNames.get(null, "mem-allocated");
        QName attrMemOverhead = qNames.get(null, "mem-overhead");

        // Converts the byte length of a native short into a count of Java chars, which are two
        // bytes each, because stats and pos are measured in chars.
        int userSizeSize = NativeShort.LENGTH_IN_BYTES >> 1;

        // Fixed capacity handed to the native call. The returned length says how many chars were
        // actually filled.
        char[] stats = new char[384];

        // A length of zero or less writes no elements, and only setComplete follows.
        int length = fixedSizeMemStatistics(stats);
        if(length > 0) {
            int elementpos = 0, pos = 0;
            long totalAllocatedBytes = 0;
            long totalOverheadBytes = 0;
            out.storeElement(++elementpos, null, elemMemSummary, 0, null, false);
            // Each record is read as two shorts and two ints in order. The loop stops once pos
            // reaches the filled length.
            while (pos < length) {
                out.storeElement(++elementpos, null, elemAllocatorSummary, 1, null, false);

                short us = NativeReader.readShort(stats, pos);
                pos += userSizeSize;
                out.storeAttribute(++elementpos, null, attrUserSize, text.append(us), 2, null, null, true);
                text.clear();

                short in = NativeReader.readShort(stats, pos);
                pos += userSizeSize;
                out.storeAttribute(++elementpos, null, attrInstances, text.append(in), 2, null, null, true);
                text.clear();

                // An int spans two chars, so pos advances by 2 after each readInt.
                int totalBlocks = NativeReader.readInt(stats, pos);
                pos += 2;
                out.storeAttribute(++elementpos, null, attrTotalBlocks, text.append(totalBlocks), 2, null, null, true);
                text.clear();

                int freeBlocks = NativeReader.readInt(stats, pos);
                pos += 2;
                out.storeAttribute(++elementpos, null, attrFreeBlocks, text.append(freeBlocks), 2, null, null, true);
                text.clear();

                // used-blocks is derived as total-blocks minus free-blocks, for example 10 - 4 =
                // 6.
                out.storeAttribute(++elementpos, null, attrUsedBlocks, text.append(totalBlocks - freeBlocks), 2, null, null, true);
                text.clear();

                // overhead is 6 per block and allocated adds user-size per block. For example,
                // user-size 32 and 10 blocks give overhead 60 and allocated 32 * 10 + 60 = 380,
                // and both are added to the running totals.
                int overhead = 6 * totalBlocks;
                int allocated = us * totalBlocks + overhead;
                totalAllocatedBytes += allocated;
                totalOverheadBytes += overhead;

                out.storeAttribute(++elementpos, null, attrMemAllocated, text.append(allocated), 2, null, null, true);
                text.clear();

                out.storeAttribute(++elementpos, null, attrMemOverhead, text.append(overhead), 2, null, null, true);
                text.clear();
            }
            // The totals element is written after the loop at depth 0, with its attributes at
            // depth 1 and positions starting again at 0 and 1.
            out.storeElement(0, null, elemMemoryUsing, 0, null, false);
            out.storeAttribute(1, null, attrAllocatedBytes, text.append(totalAllocatedBytes), 1, null, null, true);
            text.clear();

            out.storeAttribute(1, null, attrOverheadBytes, text.append(totalOverheadBytes), 1, null, null, true);
            text.clear();

        }

        out.setComplete();
        return out;
    }

   
    /**
     * Calls the three-argument form with alsoIncludeBuckets set to FALSE.
     */
    public OutputSequence memMgmtSummarize(Object ctx, OutputSequence out) throws TLException {
        return memMgmtSummarize(ctx, out, XSBoolean.FALSE);
    }
    
   
    /**
     * Asks the native layer for four ints and writes them as attributes of one
     * memory-management-summary element.
     */
    public OutputSequence memMgmtSummarize(Object ctx, OutputSequence out, XSBoolean alsoIncludeBuckets) throws TLException {
        UnsyncStringBuffer text = new UnsyncStringBuffer();
   
        QueryRuntime runtime = (QueryRuntime)ctx;
        QNameTable qNames = runtime.getNameTable() != null ? runtime.getNameTable() : new QNameTable();

        QName elemSummary = qNames.get(null, "memory-management-summary");
        QName attrAllocBlocks = qNames.get(null, "allocated-blocks");
        QName attrAllocBytes = qNames.get(null, "allocated-bytes");
        QName attrCommittedBlocks = qNames.get(null, "committed-blocks");
        QName attrCommittedBytes = qNames.get(null, "committed-bytes");

        // Eight chars hold exactly four ints of two chars each.
        char[] stats = new char[8];

        int length = memMgmtStatistics(alsoIncludeBuckets.getBooleanValue(), stats);
        // Output is written only when the native call reports exactly eight chars. Any other
        // length produces just the completed, empty sequence.
        if(length == stats.length) {
            int elementpos = 0, pos = 0;

            out.storeElement(++elementpos, null, elemSummary, 0, null, false);

            int allocBlocks = NativeReader.readInt(stats, pos);
            pos += 2;
            out.storeAttribute(++elementpos, null, attrAllocBlocks, text.append(allocBlocks), 1, null, null, true);
            text.clear();

            int allocBytes = NativeReader.readInt(stats, pos);
            pos += 2;
            out.storeAttribute(++elementpos, null, attrAllocBytes, text.append(allocBytes), 1, null, null, true);
            text.clear();

            int committedBlocks = NativeReader.readInt(stats, pos);
            pos += 2;
            out.storeAttribute(++elementpos, null, attrCommittedBlocks, text.append(committedBlocks), 1, null, null, true);
            text.clear();

            int committedBytes = NativeReader.readInt(stats, pos);
            pos += 2;
            out.storeAttribute(++elementpos, null, attrCommittedBytes, text.append(committedBytes), 1, null, null, true);
            text.clear();
        }

        out.setComplete();
        return out;
    }
    
    
   
    
    /**
     * Sets the static boolean field TRACING of the named class through reflection. Returns TRUE
     * only when the value changed from false to true, and FALSE when it was already true or when
     * any step fails.
     */
    public static XSBoolean enableTracing(XSString classname) {
        if (classname == null || classname.isEmpty()) {
            return XSBoolean.EMPTY;
        } 
        
        try {
            // Fails, and ends in the catch below, when the class cannot be loaded or has no
            // declared TRACING field.
            Class cls = Class.forName(classname.toString());
            Field f = cls.getDeclaredField("TRACING");
            f.setAccessible(true);
            // getBoolean(null) only succeeds for a static boolean field. An instance field or
            // another type throws, and the result is FALSE.
            boolean enabled = f.getBoolean(null);
            if (!enabled) {
                f.setBoolean(null, true);
                return XSBoolean.TRUE;
            }
            
            // else already enabled 
            return XSBoolean.FALSE;
            
        } catch (Exception e) {
            // ignore - tracing was not changed
            return XSBoolean.FALSE;
        }
    }
    
   
    /**
     * Mirror of enableTracing: returns TRUE only when TRACING changed from true to false, and
     * FALSE when it was already false or the reflection fails.
     */
    public static XSBoolean disableTracing(XSString classname) {
        if (classname == null || classname.isEmpty()) {
            return XSBoolean.EMPTY;
        } 
        
        try {
            Class cls = Class.forName(classname.toString());
            Field f = cls.getDeclaredField("TRACING");
            f.setAccessible(true);
            boolean enabled = f.getBoolean(null);
            if (enabled) {
                f.setBoolean(null, false);
                return XSBoolean.TRUE;
            }
            
            // else already disabled 
            return XSBoolean.FALSE;
            
        } catch (Exception e) {
            // ignore - tracing was not changed
            return XSBoolean.FALSE;
        }
    }
    
   
    
    /**
     * Sends every item of the input sequence, in order, as a target document to the system monitor
     * collection and copies each result into out. Null or empty input returns out uncompleted.
     */
    public static OutputSequence debug(Object ctx, OutputSequence out, InputSequence in) throws TLException {
        if (in != null && !in.isEmpty()) {
        
            // current user must have admin permission
   		    TLSPermission.checkAdminPermission();
   		    
   		    // create a queriable on the system monitor collection
   		    Collection collection = CollectionInstanceFactory.getCollection(CollectionId.SYSTEM_MONITOR_COLLECTION);
   		    // The entry id names only the system monitor collection, with no document part, so the
   		    // query below targets the collection itself.
   		    InternalEntryId entryId = new InternalEntryId(CollectionId.SYSTEM_MONITOR_COLLECTION);
   		    Queriable q = collection.query((QueryRuntime)ctx, entryId, null);
   		    
   		    // loop over input 
   		    InputSequence debugResults = null; 
   		    // The do-while handles the current input item before the first next() call, so in must
   		    // already be positioned on an item.
   		    do {
   		        // The previous result sequence is passed back to targetDocument, which returns the
   		        // sequence for the new item.
   		        debugResults = q.targetDocument((QueryRuntime)ctx, debugResults, in.getTypedValue(), new QueryTargetOptions(ContentType.AUTO, false));
   		        
   		        // output the result
   		        InputUtility.read(debugResults, out);
   		        
   		    } while (in.next());
   		    
   		    // end
   		    out.setComplete();  
        }
        
        return out;
    }


    /**
     * Wraps the trimmed total size text from the fileinfo debug output in a size-on-disk element.
     * The element is stored at position 0 and the text at position 1, and the text is SIZE_NOT_SET
     * when no value was found.
     */
    public synchronized OutputSequence sizeOnDisk(Object ctx, OutputSequence out, XSString entryId) throws TLException {
      
        m_nativeDebugText.clear();
        QueryRuntime runtime = (QueryRuntime)ctx;
        int pos = 0;
        // Names come from the output sequence's own name table here, not from the runtime.
        QNameTable qNames = out.getNameTable();
        QName s = qNames.get(null, SIZE_ON_DISK_ELEMENT);
        out.storeElement(pos++, null, s, 0, null, false);
        CharArrayReference sizeText = doStatistic(runtime, TOTAL_SIZE_OPT, SIZE_TXT_BEGIN, SIZE_TXT_END, entryId);
        out.storeText(pos, sizeText, 1, true);
           
        return out;
    }


    /**
     * Runs the native cache debug command and searches its text for this database and collection
     * to find the current cache size. A size that cannot be found is written as -1.
     */
    public synchronized OutputSequence sizeInCache(Object ctx, OutputSequence out, XSString entryId) throws TLException {
        int size;
        int pos = 0;
        m_nativeDebugText.clear();
        // size stays -1 unless every step of the header search below succeeds.
        size = -1;
        QNameTable qNames = out.getNameTable();
        QName s = qNames.get(null, SIZE_IN_CACHE_ELEMENT);
        out.storeElement(pos++, null, s, 0, null, false);
        // collects the text returned by the native layer
        AbstractOutputSequence collector = new AbstractOutputSequence() {
            // The native output arrives as CDATA. Only storeCData is overridden, so it appends
            // each piece to the shared buffer.
            public void storeCData(int index, CharArrayReference data, int depth, boolean isLast) {
                m_nativeDebugText.append(data);
            }
        };

        // The entry id is resolved so that its database and collection names can be matched
        // against the headers in the native text.
        InternalEntryId iId = new InternalEntryId(new ExternalEntryId((QueryRuntime)ctx, entryId.toString()));
        
        String dbName = iId.getDatabaseId().getId();
        String collName = iId.getCollectionId().getId();
        
        // Runs this module's debug function with the cache command through a transient query; the
        // statement is closed in the finally block even when execute throws.
        XQueryStatement statement = XQueryEngineExtension.getInstance().createTransientQuery("import module namespace tlx ='xdms:modules:internal:diagnostic'; declare option diagnostic-mode 'DIAGNOSTIC_PASSWORD';" + 
            "tlx:debug('cache " + CACHE_OPT + "' )");
        try {
            statement.execute(new StandaloneQueryContext(), collector);
        } finally {
            statement.close();
        }
        // When the native layer produced no text, no text node is written at all, only the
        // element.
        if(m_nativeDebugText.length() > 0) {
        	
        	// the native layer returns a list of the cache sizes for each collection in each database opened
        	// we parse this to find the size for the desired collection
        	CharArrayReference searchString = parseString(m_nativeDebugText, "Database: " + dbName, ",");
        	// Every parseString call deletes the buffer through the next database header and the
        	// following comma. The loop moves from one database header to the next until
        	// DiagnosticInMemory.recordHas reports the collection header in the remaining text, or
        	// no database header is left.
        	while(searchString != SIZE_NOT_SET && !DiagnosticInMemory.recordHas(m_nativeDebugText, "Collection: " + collName)) {
        		searchString = parseString(m_nativeDebugText, "Database: " + dbName, ",");
        	}
        	// For text such as "Database: db1, Collection: c1, Current:  120K", the database
        	// header, the collection header and the value between "Current:  " and "K" are
        	// consumed in turn, so size becomes 120.
        	if(searchString != SIZE_NOT_SET) {
        		// found the database header for this database
        		// now look for the coll header
        		CharArrayReference sizeText = parseString(m_nativeDebugText, "Collection: " + collName, ",");
        		if(sizeText != SIZE_NOT_SET) {
        			//found the header for this collection
        			// now parse the size
        			sizeText = parseString(m_nativeDebugText, "Current:  ", "K");
        			// Integer.parseInt throws NumberFormatException if the text between the
        			// markers is not a plain integer.
        			if(sizeText != SIZE_NOT_SET){
        				size = Integer.parseInt(sizeText.toString());
        			}
        		}
        	}
        	// The size is written even when it stayed -1, as long as some native text was
        	// received.
        	out.storeText(pos, new UnsyncStringBuffer().append(size), 1, true);
        } 
        return out;
    }


    /**
     * Same steps as sizeOnDisk, using the modulo option and markers and a modulo element.
     */
    public synchronized OutputSequence modulo(Object ctx, OutputSequence out, XSString entryId) throws TLException {
        
        m_nativeDebugText.clear();
        QueryRuntime runtime = (QueryRuntime)ctx;
        
        int pos = 0;
        QNameTable qNames = out.getNameTable();
        QName m = qNames.get(null, MODULO_ELEMENT);      
        out.storeElement(pos++, null, m, 0, null, false);
        CharArrayReference modValue = doStatistic(runtime, MODULO_OPT, MODULO_TXT_BEGIN, MODULO_TXT_END, entryId);
        out.storeText(pos, modValue, 1, true);
      
        return out;
    }



   
    /**
     * Always reports FALSE.
     */
    public static XSBoolean isResizerActive(Object ctx) {
        return XSBoolean.FALSE;
    }


   
    /**
     * Enables nothing: returns the empty argument itself when it is empty, and FALSE otherwise.
     */
    public static XSBoolean enableResizer(Object ctx, XSBoolean enable) {
        return enable.isEmpty() ? enable : XSBoolean.FALSE;
    }
    

   
   
   
    /**
     * Enables the monitor debugger with the default port, password and timeout, and schedules its
     * automatic disable.
     */
    public XSBoolean enableMonitorDebugger(Object ctx) throws TLException {
        return XSBoolean.getBoolean(enableMonitorDebuggerAndScheduleDisable(
            true, 
            DEFAULT_MONITOR_DEBUGGER_PORT, 
            DEFAULT_MONITOR_DEBUGGER_PASSWORD, 
            DEFAULT_MONITOR_DEBUGGER_TIMEOUT
            ));
    }
    
   
   
    public XSBoolean enableMonitorDebugger(Object ctx, XSBoolean enable) throws TLException {
        // An empty flag is returned as it stands, before the permission check, so nothing changes.
        if (enable.isEmpty()) return enable;
        
        return XSBoolean.getBoolean(enableMonitorDebuggerAndScheduleDisable(
            enable.getBooleanValue(), 
            DEFAULT_MONITOR_DEBUGGER_PORT, 
            DEFAULT_MONITOR_DEBUGGER_PASSWORD, 
            DEFAULT_MONITOR_DEBUGGER_TIMEOUT
            ));
    }
    
   
    public XSBoolean enableMonitorDebugger(Object ctx, XSBoolean enable, XSInteger port) throws TLException {
        // Fills the password with the default and chains on to the fuller overload.
        return enableMonitorDebugger(ctx, enable, port, new XSString(DEFAULT_MONITOR_DEBUGGER_PASSWORD));
    }
    
   
    public XSBoolean enableMonitorDebugger(Object ctx, XSBoolean enable, XSInteger port, XSString password) throws TLException {
        // Fills the timeout with the default and chains on to the five-argument overload.
        return enableMonitorDebugger(ctx, enable, port, password, new XSInteger(DEFAULT_MONITOR_DEBUGGER_TIMEOUT));
    }
    
   
    /**
     * Each empty argument is replaced by its default. For example, enable true with an empty port
     * uses 9998.
     */
    public XSBoolean enableMonitorDebugger(Object ctx, XSBoolean enable, XSInteger port, XSString password, XSInteger timeout) throws TLException {
        if (enable.isEmpty()) return enable;
        
        int p = port.isEmpty() ? DEFAULT_MONITOR_DEBUGGER_PORT : port.getIntegerValue();
        String pass = password.isEmpty() ? DEFAULT_MONITOR_DEBUGGER_PASSWORD : password.toString();
        int t = timeout.isEmpty() ? DEFAULT_MONITOR_DEBUGGER_TIMEOUT : timeout.getIntegerValue();
        
        return XSBoolean.getBoolean(enableMonitorDebuggerAndScheduleDisable(
            enable.getBooleanValue(), p, pass, t));
    }
    
   
    
    /**
     * The permission check comes first, so a refused caller neither schedules a disable nor
     * changes the debugger. The schedule is set before the native call is made.
     */
    private boolean enableMonitorDebuggerAndScheduleDisable(boolean enable, int port, String password, int timeout) throws TLException {
        adminPermissionCheck();
        scheduleMonitorDebuggerTermination(enable, timeout);
        return enableMonitorDebugger(enable, port, password, timeout);
    }
    
   
    /**
     * Callers treat the return value as the number of chars filled into buf.
     */
    private native int fixedSizeMemStatistics(char[] buf);
   
    private native int memMgmtStatistics(boolean all, char[] buf);
    
    
    /**
     * Returns whether the native switch succeeded; the enable overloads wrap this result as an
     * XSBoolean.
     */
    private native boolean enableMonitorDebugger(boolean enable, int port, String password, int timeout);
    
    
    
    /**
     * Synchronized with disableMonitorDebugger, so they never run on the pending action at the
     * same moment.
     */
    private synchronized void scheduleMonitorDebuggerTermination(boolean enable, int timeout) {
        // Any earlier pending disable is cancelled first, so at most one is ever outstanding.
        if (m_monitorDebuggerDisableAction != null) {
            m_monitorDebuggerDisableAction.cancel();
            m_monitorDebuggerDisableAction = null;
        }
        
        // A disable is only scheduled when enabling with a positive timeout. Disabling, or a
        // timeout of 0, leaves no pending action.
        if (enable && timeout > 0) {
            m_monitorDebuggerDisableAction = new MonitorDebuggerDisableAction(timeout);
            // The action runs on the server's processor, not on the calling thread.
            Server.getInstance().getProcessor().execute(m_monitorDebuggerDisableAction);
        }
    }
    
   
    /**
     * Forgets the pending action without cancelling it and switches the debugger off natively,
     * with placeholder values -1, "" and -1 for the unused port, password and timeout.
     */
    public synchronized boolean disableMonitorDebugger() {
        m_monitorDebuggerDisableAction = null;
        return enableMonitorDebugger(false, -1, "", -1);
    }
    
    
      /**
       * Deletes the buffer up to and including token, returns the trimmed text before the next
       * endToken, and deletes through that endToken as well. Successive calls therefore read
       * forward through the text; a missing token returns SIZE_NOT_SET and leaves the buffer
       * untouched.
       */
      private static CharArrayReference parseString(UnsyncStringBuffer sb, String token, String endToken) {
          int index = Strings.indexOf(sb, token);
        if(index == -1) {
            return SIZE_NOT_SET;
        }
        // For "Total Size  : 512K rest", this removes everything through the colon, the next steps
        // take " 512" and remove through "K", and the method returns "512" with " rest" left in
        // the buffer.
        sb.delete(0, (index +token.length()));
        index = Strings.indexOf(sb, endToken);
        CharArrayReference ref = new CharString(sb.substring(0, index));
        sb.delete(0, (index+endToken.length()));
        return Strings.trim(ref);
    }

    /**
     * Runs the fileinfo debug command for the database and collection of entryId with the given
     * option, collecting the native text into m_nativeDebugText. It returns the value between
     * token and endToken, or SIZE_NOT_SET when there is no text or no match.
     */
    private CharArrayReference doStatistic(QueryRuntime ctx, String opt, String token, String endToken, XSString entryId) throws TLException {
        // collects the text returned by the native layer
        AbstractOutputSequence collector = new AbstractOutputSequence() {
            public void storeCData(int index, CharArrayReference data, int depth, boolean isLast) {
                m_nativeDebugText.append(data);
            }
        };
        InternalEntryId iId = new InternalEntryId(new ExternalEntryId(ctx, entryId.toString()));
        String dbName = iId.getDatabaseId().getId();
        String collName = iId.getCollectionId().getId();
        // names are placed inside an XQuery string literal, so quotes are doubled
        XQueryStatement statement = XQueryEngineExtension.getInstance().createTransientQuery("import module namespace tlx ='xdms:modules:internal:diagnostic'; declare option diagnostic-mode 'DIAGNOSTIC_PASSWORD';" + 
                "tlx:debug('fileinfo " + dbName.replace("'", "''") + " " + collName.replace("'", "''") + " " + opt + "')");
        try {
            statement.execute(new StandaloneQueryContext(), collector);
        } finally {
            statement.close();
        }
        // Only the first occurrence of the token in the collected text is parsed.
        if(m_nativeDebugText.length() > 0){
           return parseString(m_nativeDebugText, token, endToken);
        }
        return SIZE_NOT_SET;
    }
    
    /**
     * Writes one tokens element for a document, holding doc-uri and field-size attributes, then
     * one token element per token, then a statistic element with the token count and the size left
     * for token data. Returns the last position used so callers can continue numbering.
     */
    protected static int listDocumentToken(QueryRuntime ctx, InternalEntryId theDocId, CharArrayReference uri,  
            OutputSequence out, UnsyncStringBuffer cbuffer, int level, int elementpos) throws TLException {

        boolean isStem = true;
        QNameTable qNames = ctx.getNameTable() != null ? ctx.getNameTable() : new QNameTable();
        QName tokens = qNames.get(null, "tokens");
        QName docUri = qNames.get(null, "doc-uri");
        QName fieldSize = qNames.get(null, "field-size");
        QName token = qNames.get(null, "token");
        QName isstemAT = qNames.get(null, "is-stemmed");
        QName stem = qNames.get(null, "stem");
        QName keyAT = qNames.get(null, "key");
        QName statistic = qNames.get(null, "statistic");
        QName tokensCount = qNames.get(null, "tokens-count");
        QName tokensSize = qNames.get(null, "tokens-size");
        TokenReader tReader = new TokenReader(theDocId);

        // start() returns the header size, which becomes field-size and the base of the
        // tokens-size figure.
        int headerSize = tReader.start();
        
        // The post-increment stores the element at the incoming level and places its attributes
        // one level deeper.
        out.storeElement(++elementpos, null, tokens, level++, null, false);
        out.storeAttribute(++elementpos, null, docUri, uri, level, null, null, true);
        
        cbuffer.clear();
        out.storeAttribute(++elementpos, null, fieldSize, cbuffer.append(headerSize), 
            level, null, null, true);
        
        int tokenCount = 0;
        while(tReader.hasNext()) {
            Token myToken = tReader.next();
            tokenCount++;
            // Each token element is stored at the current level and its attributes one deeper; the
            // decrement below restores the level for the next token.
            out.storeElement(++elementpos, null, token, level++, null, false);
            isStem = myToken.isStem();
            cbuffer.clear();
            // A stemmed token writes its value as a stem attribute, and any other token writes it
            // as a key attribute.
            out.storeAttribute(++elementpos, null, isstemAT, cbuffer.append(isStem), level, null, null, true);
            if(isStem)
                out.storeAttribute(++elementpos, null, stem, myToken.value(), level, null, null, true);
            else
                out.storeAttribute(++elementpos, null, keyAT, myToken.value(), level, null, null, true);
            --level;
        }
        cbuffer.clear();
        out.storeElement(++elementpos, null, statistic, level++, null, false);
        cbuffer.clear();
        out.storeAttribute(++elementpos, null, tokensCount, cbuffer.append(tokenCount), 
            level, null, null, true);
        // tokens-size is the header size minus a short per token plus 4. For example, if
        // NativeShort.LENGTH_IN_BYTES is 2, a header of 100 with 10 tokens gives 100 - (2 * 10 +
        // 4) = 76.
        int offsetSize = NativeShort.LENGTH_IN_BYTES * tokenCount + 4; //for item count and the tokens offset table
        int tokenSize = headerSize - offsetSize;
        cbuffer.clear();
        out.storeAttribute(++elementpos, null, tokensSize, cbuffer.append(tokenSize), 
            level, null, null, true);
        // end() is reached only when no store or read call above has thrown.
        tReader.end();
        return elementpos;
    }

    /**
     * Turns the AccessControlException from the admin check into TLSAccessDeniedException.
     */
    private static void adminPermissionCheck() throws TLException {
        // admin only
        try {
            TLSPermission.checkAdminPermission();
        } catch (AccessControlException e) {
            throw new TLSAccessDeniedException(e);
        }
    }
    

    
    /**
     * A collection id, compared by reference with the NO_ID sentinel, means a single collection
     * repair. A database id alone means repairing all of its collections, and neither gives EMPTY.
     */
    protected static XSBoolean repair(QueryRuntime ctx, InternalEntryId iId) throws TLException{
        if(Id.NO_ID != iId.getCollectionId()) {
            return collectionRepair(iId);
        }
        else if(Id.NO_ID != iId.getDatabaseId()){
           return databaseRepair(ctx,iId);
        }
                    
        return XSBoolean.EMPTY;
        
    }
    
   
   
    /**
     * Checks admin permission and then passes the work to BackupDiagnostics with the runtime,
     * input and output.
     */
    public static OutputSequence repairBackup(Object ctx, OutputSequence out, InputSequence in) throws TLException {
        adminPermissionCheck();
        return BackupDiagnostics.repairBackup((QueryRuntime) ctx, in, out);
    }
    
    /**
     * Repairs one native collection inside an internal transaction: it checks update permission,
     * takes an exclusive collection lock, acquires the collection's TLX file and maps the repair
     * code. A non-native collection commits with nothing done and returns EMPTY.
     */
    protected static XSBoolean collectionRepair(InternalEntryId iId)throws TLException{
        XSBoolean retValue = XSBoolean.EMPTY;
        TLXFile file = null;
        try {
            InternalTransactionHandler.getInstance().begin();
            Collection coll= CollectionInstanceFactory.getCollection(iId.getCollectionId());
            if(coll.isNative()) {
                TLSPermission.checkPermission(coll.getPermissions(),
                                              TLSPermissionConstant.COLLECTION_UPDATE_PERMISSION);

                // The exclusive lock is taken before the file is acquired and repaired.
                new ExclusiveCollectionLock((CollectionId) coll.getCollectionId()).acquire();
                file = TLXResourceManager.getInstance().acquireTLXFile(iId);
                retValue = normalizeReturnCode(file.repair());
            }
            
            // Commit also runs for non-native collections, where nothing was changed.
            InternalTransactionHandler.getInstance().commit();
        } catch(Throwable t) {
            // Any Throwable rolls the transaction back. It is then rethrown as a TLException, as
            // TLSAccessDeniedException for permission failures, as the same Error, or wrapped in a
            // new TLException.
            InternalTransactionHandler.getInstance().rollback();
            if (t instanceof TLException) {
                throw (TLException) t;
            }
            if (t instanceof AccessControlException) {
                throw new TLSAccessDeniedException((AccessControlException) t);
            }
            if (t instanceof Error) {
                throw (Error) t;
            }
            throw new TLException((Exception) t);
        }
        finally {
            // The file is released only if it was acquired, and this happens on success and on
            // failure alike.
            if(file != null) {
                TLXResourceManager.getInstance().releaseTLXFile (file);
            }
        }
        return retValue;
    }
    
    /**
     * Repairs every collection that the stored procedure lists for the database. The result is
     * TRUE as soon as any collection reports TRUE, and EMPTY otherwise; a FALSE is only logged,
     * never returned.
     */
    protected static XSBoolean databaseRepair(QueryRuntime ctx, InternalEntryId iId)throws TLException{
        XSBoolean retValue = XSBoolean.EMPTY;
        XSBoolean collectionRepair;
        List collectionNames = retrieveCollectionsAssociatedWithCurrentDatabase(ctx,iId.getDatabaseId().getAssociatedName());
        if ((collectionNames != null) && (!collectionNames.isEmpty())) {
            Iterator list = collectionNames.iterator();
            while (list.hasNext()) {
                // Each listed name is combined with the database id into a collection id.
                CollectionId cid = new CollectionId(iId.getDatabaseId(), list.next().toString());
                InternalEntryId colldocu = new InternalEntryId((Id) cid);
                try {
                    collectionRepair = collectionRepair(colldocu);
                } catch(TLException e) {
                    // a collection that cannot be repaired does not stop the repair of the others
                    TraceLogMessage.error("Failed on repairing collection: " + toExternal(colldocu).toString(), e);
                    // A thrown TLException is logged and skipped, so the remaining collections are
                    // still repaired.
                    continue;
                }
                // For results EMPTY, FALSE, TRUE, the second collection is logged as failed and
                // the method returns TRUE.
                if(!collectionRepair.isEmpty() && !collectionRepair.getBooleanValue()){
                    TraceLogMessage.error("Failed on repairing collection: " + toExternal(colldocu).toString());
                }else{
                    // Keeps the first TRUE result; later results do not change it.
                    if(retValue.isEmpty() && !collectionRepair.isEmpty() && collectionRepair.getBooleanValue()){
                        retValue = collectionRepair;
                    }
                }
            }
        }        
        return retValue;
    }
    
    /**
     * Maps 0 to TRUE, 1 to EMPTY and any other code to FALSE.
     */
    private static XSBoolean normalizeReturnCode(long code) {
        XSBoolean retValue = null;
        if(FIND_ERROR_AND_SUCCESSFUL_FIX == code){
            retValue = XSBoolean.TRUE;
        }
        else if( NO_ERROR_FOUND == code) {
            retValue = XSBoolean.EMPTY;
        }
        else {
            // With assertions disabled, a code such as 7 also ends up as FALSE.
            assert (code == FIND_ERROR_BUT_FAILURE_FIX) : "Expected " + FIND_ERROR_BUT_FAILURE_FIX + " but found " + code;
            retValue = XSBoolean.FALSE;
        }
        return retValue;
    }
    
    
    /**
     * Runs the stored procedure for the database name and returns the result set's list;
     * databaseRepair calls toString on each item to get a collection name.
     */
    private static List<Object> retrieveCollectionsAssociatedWithCurrentDatabase(QueryRuntime ctx, Name associateDatabaseName)
        throws TLException {

        DetermineCollectionEntryIdForParentDatabaseProcedure getProcedure =
            new DetermineCollectionEntryIdForParentDatabaseProcedure(associateDatabaseName.getName());
        DocumentIdStringResultSet collections = new DocumentIdStringResultSet();
        getProcedure.execute(ctx, collections);
        return collections.getResults();
    }
    
    /**
     * Converts an internal id to its external form for the repair log messages.
     */
    private static ExternalEntryId toExternal(InternalEntryId iId) throws TLException {
        return new ExternalEntryId(iId);
    }
 }
