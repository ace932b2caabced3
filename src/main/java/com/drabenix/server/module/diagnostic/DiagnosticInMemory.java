/*
 * Runs internal diagnostic XQuery commands about the engine's cache and collection files and turns
 * their plain-text replies into small XML results. Each function runs one debug query, collects
 * the text the query writes, and then pulls values out of it by searching for a label and an end
 * marker with the parseString helpers. The three-argument parseString deletes what it reads, so
 * labels must be read in the order the text lists them. The synchronized instance methods share
 * one text buffer, which cacheHitFrequency, sizeInCache and collectionSize clear first. The static
 * functions each fill a buffer of their own.
 */
package com.drabenix.server.module.diagnostic;

import com.drabenix.error.TLException;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.server.query.XQueryEngineExtension;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.NullOutputStream;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryStatement;
import com.drabenix.xquery.common.StandaloneQueryContext;
import com.drabenix.xquery.module.BuiltInModule;

public class DiagnosticInMemory extends BuiltInModule {
    private static final String DIAGNOSTIC_INMEMORY_DESCRIPTOR_FILE =
            "xdms_modules_diagnostic_inmemory.xml";
    private static final CharArrayReference MODULE_URI =
            new CharString("xdms:modules:diagnostic:inmemory");
    private static final CharArrayReference COLLECTION_SIZE_INMEMORY_ELEMENT = 
            new CharString("collection-size");
    private static final CharArrayReference CACHE_HIT_FREQUENCY_ELEMENT = 
            new CharString("cache-hit-frequency");
    private static final CharArrayReference SIZE_IN_CACHE_ELEMENT = 
            new CharString("size-in-cache");
    /**
     * Holds the reply text for the synchronized instance methods. Because it is shared, it is only
     * touched under the instance lock, and parseString consumes it as it reads.
     */
    private UnsyncStringBuffer m_nativeDebugText = new UnsyncStringBuffer();

    private static final CharArrayReference SIZE_NOT_SET = new CharString("-1");
    private static final String CACHE_STATISTICS_OPT = "-s";
    private static final String CLEAR_STATISTICS_OPT = "-c";
    private static final String COLLECTION_SIZE_OPT = "-d";
    private static final String CACHE_USAGE_OPT = "-u";
    /**
     * Sentinel returned when a label is missing or no text came back. Callers compare against it
     * with != by identity, so a parsed value that happens to read -1 is a different object and is
     * not taken for it.
     */
    private static final CharArrayReference INVALID_SIZE = new CharString("-1");
    /**
     * The search is literal, so the two spaces before the colon must match the reply text exactly.
     */
    private static final String SIZE_TXT_BEGIN = "Total Size  :";
    private static final String CACHE_HITS = "Cache Hits:";
    private static final String CACHE_MISSES = "Cache Misses:";
    /**
     * Stored as both the database and the collection name when their ids cannot be resolved.
     */
    private static final CharArrayReference UNKNOWN = new CharString("unknown");
    private static final String SIZE_TXT_END = "K";

    private DiagnosticInMemory() {
        // getResourceAsStream looks up the descriptor name relative to this class's package.
        // MODULE_URI must already be set when this runs.
        super(MODULE_URI, DiagnosticInMemory.class
                .getResourceAsStream(DIAGNOSTIC_INMEMORY_DESCRIPTOR_FILE));
    }

    /**
     * Returns the runtime itself as the per-call value. sizeInCache, collectionSize and
     * memoryCacheStatistics cast their context argument to QueryRuntime.
     */
    public Object begin(final QueryRuntime runtime, final String namespace, 
            final QName function) throws TLException {
        return runtime;
    }
     
    public static DiagnosticInMemory getInstance() {
        return INSTANCE;
    }
    
    /**
     * Reports cache hits divided by hits plus misses as one element holding a number. Example: a
     * reply reading "Cache Hits: 12. Cache Misses: 3" followed by a line break gives 12 / (12 + 3)
     * = 0.8. If the query writes nothing, the element stays empty; if there were no lookups at
     * all, the value stays 0.
     */
    public synchronized OutputSequence cacheHitFrequency(final Object context, final OutputSequence result) throws TLException {
        int textOffset = 0;
        double hitFrequency = 0;
        
        m_nativeDebugText.clear(); 
        QName nameType;
        nameType = result.getNameTable().get(null, CACHE_HIT_FREQUENCY_ELEMENT);
        // The element takes position 0, and textOffset then points at the slot for its text.
        result.storeElement(textOffset++, null, nameType, 0, null, false);
        
        // Appends every text chunk the query emits, because parsing needs the whole reply at once.
        AbstractOutputSequence collectNativeText = new AbstractOutputSequence() {
            public void storeCData(int targetCharOffset, CharArrayReference value, 
                    int targetCharLength, boolean isLastText) {
                m_nativeDebugText.append(value);
            }
        };
              
        XQueryStatement  statement;
        String queryString;
        StandaloneQueryContext queryContext = new StandaloneQueryContext();
        queryString = "import module namespace tlx ='xdms:modules:internal:diagnostic'" +
                "; declare option diagnostic-mode 'w1k1w1k1';" +
                "tlx:debug('cache " + CACHE_STATISTICS_OPT + "' )"; 
        statement = XQueryEngineExtension.getInstance().createTransientQuery(queryString);        
        // close runs in finally, so the transient statement is released even when execute throws.
        try {
            statement.execute(queryContext, collectNativeText);
        } finally {
            statement.close();
        }
        
        if (m_nativeDebugText.length() > 0) {
            // Parsing deletes text as it goes, so hits are read before misses. A value that is not
            // a plain integer makes parseLong throw NumberFormatException.
            long hitCount = Long.parseLong(parseString(m_nativeDebugText, CACHE_HITS, ".").toString());
            long missCount = Long.parseLong(parseString(m_nativeDebugText, CACHE_MISSES, "\r\n").toString());
            // Held as a double so that the division below is floating point. With two longs, 12 /
            // 15 would truncate to 0.
            double denominator = hitCount + missCount; 
            if (denominator > 0) {
                hitFrequency = hitCount / (denominator);
            }
            result.storeText(textOffset, new UnsyncStringBuffer().append(hitFrequency),  1,  true);
        }
        return result;
        
    }
    
    /**
     * Asks the native layer to reset the cache statistics. Returns TRUE only when the equality
     * check of the collected reply against "true" plus a carriage return and line feed holds; an
     * empty or different reply yields FALSE. It fills a local buffer, so it needs no lock.
     */
    public static XSBoolean clearStatistics(Object context) throws TLException {
        XSBoolean response = XSBoolean.FALSE;
        UnsyncStringBuffer nativeDebugText = new UnsyncStringBuffer();
        
        AbstractOutputSequence collectNativeText = new AbstractOutputSequence() {
            public void storeCData(int targetCharOffset, CharArrayReference value,
                    int targetCharLength, boolean isLastText) {
                nativeDebugText.append(value);
            }
        };

        XQueryStatement  statement;
        String queryString;
        StandaloneQueryContext queryContext = new StandaloneQueryContext();
        queryString = "import module namespace tlx ='xdms:modules:internal:diagnostic'" +
                "; declare option diagnostic-mode 'w1k1w1k1';" +
                "tlx:debug('cache " + CLEAR_STATISTICS_OPT + "' )"; 
        statement = XQueryEngineExtension.getInstance().createTransientQuery(queryString);        
        try {
            statement.execute(queryContext, collectNativeText);
        } finally {
            statement.close();
        }
        
        if (nativeDebugText.length() > 0) {
            if (nativeDebugText.equals("true\r\n")) {
                response = XSBoolean.TRUE;
            }
        }       
        return response;
    }
    
    /**
     * Reports the current cached size of the collection named by bci's entry id, or -1 when the
     * usage reply has no record for that database and collection. The entry id is turned into
     * database and collection ids, and their id strings are matched against the "Database: " and
     * "Collection: " labels.
     */
    public synchronized OutputSequence sizeInCache(final Object context,
            final OutputSequence result, final XSString bci) throws TLException {
        int textOffset = 0;
        int currentSize = -1;
        
        m_nativeDebugText.clear();        
        QName nameType;
        nameType = result.getNameTable().get(null, SIZE_IN_CACHE_ELEMENT);
        result.storeElement(textOffset++, null, nameType, 0, null, false);
        
        AbstractOutputSequence collectNativeText = new AbstractOutputSequence() {
            public void storeCData(int targetCharOffset, CharArrayReference value, 
                    int targetCharLength, boolean isLastText) {
                m_nativeDebugText.append(value);
            }
        };
        
        // context must be a QueryRuntime here, or the cast throws ClassCastException.
        ExternalEntryId eid = new ExternalEntryId((QueryRuntime) context, bci.toString());
        InternalEntryId iid = new InternalEntryId(eid);
        String dbName = iid.getDatabaseId().getId();
        String colName = iid.getCollectionId().getId();
        XQueryStatement  statement;
        String queryString;
        StandaloneQueryContext queryContext = new StandaloneQueryContext();
        queryString = "import module namespace tlx ='xdms:modules:internal:diagnostic'" +
                "; declare option diagnostic-mode 'w1k1w1k1';" +
                "tlx:debug('cache " + CACHE_USAGE_OPT + "' )"; 
        statement = XQueryEngineExtension.getInstance().createTransientQuery(queryString);        
        try {
            statement.execute(queryContext, collectNativeText);
        } finally {
            statement.close();
        }
        
        if (m_nativeDebugText.length() > 0) {
            // Finds the first record for this database. parseString consumes the text through the
            // comma, which leaves the rest of that record at the front of the buffer.
            CharArrayReference dbNameData = parseString(m_nativeDebugText, "Database: " + dbName, ",");
            // Moves forward record by record until a record for this database also names the
            // collection before the next header, or no further record for the database remains.
            // Example: with records db1/c2 and then db1/c1, and colName c1, the first check fails
            // because c1 lies past the next header. The second db1 header is then consumed and
            // matches.
            while (dbNameData != INVALID_SIZE && !recordHas(m_nativeDebugText, "Collection: " + colName)) {
                dbNameData = parseString(m_nativeDebugText, "Database: " + dbName, ",");
            }
            if (dbNameData != INVALID_SIZE) {
                // Consuming the collection label makes the "Current: " search below start inside
                // this record.
                CharArrayReference colNameData = parseString(m_nativeDebugText, "Collection: " + colName, ",");
                if (colNameData != INVALID_SIZE) {
                    CharArrayReference currentSizeData = parseString(m_nativeDebugText, "Current: ", SIZE_TXT_END);  
                    if (currentSizeData != INVALID_SIZE) {
                        // The value is read up to the K suffix, so "Current: 512K" yields 512.
                        currentSize = Integer.parseInt(currentSizeData.toString());
                    }
                }
            }
            // Written whenever the query returned text. So -1 marks a missing record, and an empty
            // element marks no reply at all.
            result.storeText(textOffset, new UnsyncStringBuffer().append(currentSize),  1,  true);
        }
        
        return result;
    }

    /**
     * Reports a collection's total size from the fileinfo reply as one element. The shared buffer
     * is cleared here because collectionStatistic appends to it without clearing.
     */
    public synchronized OutputSequence collectionSize(final Object context,
            final OutputSequence result, final XSString bci) throws TLException {
        m_nativeDebugText.clear();        
        int textOffset = 0;
        QName nameType;
        nameType = result.getNameTable().get(null, COLLECTION_SIZE_INMEMORY_ELEMENT);
        result.storeElement(textOffset++, null, nameType, 0, null, false);
        // Example: "Total Size  : 2048K" yields 2048. A missing label or an empty reply yields -1.
        result.storeText(textOffset, collectionStatistic((QueryRuntime) context, COLLECTION_SIZE_OPT, SIZE_TXT_BEGIN, SIZE_TXT_END, bci), 1, true);
        return result;
    }

    /**
     * Runs the fileinfo debug command for the database and collection of bci, with artfr as its
     * option, and returns the trimmed text between search and struntil. It appends to
     * m_nativeDebugText without clearing it, so a direct caller must clear the buffer first, or
     * older text is searched too. Returns INVALID_SIZE when the query wrote nothing or search is
     * absent.
     */
    public synchronized CharArrayReference collectionStatistic(final QueryRuntime runtime, final String artfr, String search, String struntil, final XSString bci) throws TLException {
        AbstractOutputSequence collectNativeText = new AbstractOutputSequence() {
            public void storeCData(int targetCharOffset, CharArrayReference value, 
                    int targetCharLength, boolean isLastText) {
                m_nativeDebugText.append(value);
            }
        };
        
        ExternalEntryId eid = new ExternalEntryId(runtime, bci.toString());
        InternalEntryId iid = new InternalEntryId(eid);
        String dbName = iid.getDatabaseId().getId();
        String colName = iid.getCollectionId().getId();
        XQueryStatement  statement;
        String queryString;
        StandaloneQueryContext queryContext = new StandaloneQueryContext();
        // The database id, the collection id and the option are passed as one space-separated
        // argument.
        queryString = "import module namespace tlx ='xdms:modules:internal:diagnostic'" +
                "; declare option diagnostic-mode 'w1k1w1k1';" +
                "tlx:debug('fileinfo " + dbName+ " " + colName + " " + artfr + "')"; 
        statement = XQueryEngineExtension.getInstance().createTransientQuery(queryString);        
        try {
            statement.execute(queryContext, collectNativeText);
        } finally {
            statement.close();
        }
        
        if (m_nativeDebugText.length() > 0) { 
            return parseString(m_nativeDebugText, search, struntil);
        } else {                
            return INVALID_SIZE;
        }
    }

    /**
     * Builds a memory-cache-statistics element from two cache replies. The -s reply supplies the
     * overall totals, and the -u reply supplies one cached-collection child for each "Database:"
     * record. Either part is skipped when its text starts with "No Cache". The function is static
     * and lock-free because doCacheQuery returns a new buffer for each call.
     */
    public static OutputSequence memoryCacheStatistics(final Object context, 
            final OutputSequence result) throws TLException {
        final QNameTable nameTable = ((QueryRuntime) context).getNameTable();
        int textOffset = 0;
        CharArrayReference data;
        QName nameType;
                
        nameType = nameTable.get(null, "memory-cache-statistics");
        // Children are stored at level 1 with their text at level 2, and fields inside each
        // cached-collection one level deeper again.
        result.storeElement(textOffset++, null, nameType, 0, null, false);
        
        UnsyncStringBuffer nativeDebugText = doCacheQuery((QueryRuntime) context, CACHE_STATISTICS_OPT);
        if (!Strings.startsWith(nativeDebugText, "No Cache")) {
        
            // Labels are consumed in the order the output lists them: Cache Size, Used, Cache
            // Hits, Cache Misses. Reordering these calls would search text already deleted. The
            // hits end at "." and the misses at the line's end, as cacheHitFrequency reads them.
            data = parseString(nativeDebugText, "Cache Size:", "K");  // total cache size
            nameType = nameTable.get(null, "total-cache-size");
            result.storeElement(textOffset++,  null,  nameType,  1,  null,  false);
            result.storeText(textOffset++, data,  2,  true);
            
            data = parseString(nativeDebugText, "Used:", "K");  // memory in use
            nameType = nameTable.get(null, "memory-in-use");
            result.storeElement(textOffset++,  null,  nameType,  1,  null,  false);
            result.storeText(textOffset++, data,  2,  true);
            
            data = parseString(nativeDebugText, CACHE_HITS, ".");  // cache hits
            nameType = nameTable.get(null, "cache-hits");
            result.storeElement(textOffset++,  null,  nameType,  1,  null,  false);
            result.storeText(textOffset++, data,  2,  true);
            
            data = parseString(nativeDebugText, CACHE_MISSES, "\r\n");  // cache misses
            nameType = nameTable.get(null, "cache-misses");
            result.storeElement(textOffset++,  null,  nameType,  1,  null,  false);
            result.storeText(textOffset++, data,  2,  true);
        }
        // This reply fills a new buffer, so the deletions made above do not affect it.
        nativeDebugText = doCacheQuery((QueryRuntime) context, CACHE_USAGE_OPT);
        if (!Strings.startsWith(nativeDebugText, "No Cache")) {
            CharArrayReference db;
            CharArrayReference col;
            CharArrayReference min;
            CharArrayReference max;
            CharArrayReference current;
            
            // This part uses the four-argument parseString, which leaves the text intact, so
            // indexOf can move fileOffset from one "Database:" header to the next. Each label
            // search starts at the current header but does not stop at the following one.
            int fileOffset = nativeDebugText.toString().indexOf("Database:", 0);
            
            while(fileOffset != -1) {
                // Reset for each record, so a record without a database value stores empty text
                // rather than the previous record's names.
                db = col = CharArrayReference.NULL_REFERENCE;
                DatabaseId dbId;
                data = parseString(nativeDebugText, "Database:", ",", fileOffset);  // database name
                CharArrayReference colName = parseString(nativeDebugText, "Collection:", ",", fileOffset);  // collection name
                if (data.length() > 0) {
                    try {
                        dbId = new DatabaseId(data.toString());
                        db = new CharString(dbId.getAssociatedName().getName());
                        // The text "(null)" leaves col empty. For DM_DATABASE the collection text
                        // is used as it stands; for other databases it is resolved through
                        // CollectionId to a name.
                        if (!colName.equals("(null)")) {
                            if (dbId.equals(DatabaseId.DM_DATABASE)) {
                                col = colName;
                            } else {
                                CollectionId colId;
                                colId = new CollectionId(dbId, colName.toString());
                                col = new CharString(colId.getAssociatedName().getName());
                            }
                        }
                    } catch(TLException tl) {    // database or collection name could not be resolved
                        db = col = UNKNOWN;
                    }
                }
                // A record is written out only when it has a FileNo value, which is read up to
                // "M".
                data = parseString(nativeDebugText, "FileNo:", "M", fileOffset);  // file number
                if (data.length() > 0) {
                    max = parseString(nativeDebugText, "Max:", "K", fileOffset);  // max memory in use
                    min = parseString(nativeDebugText, "Min:", "K", fileOffset);  // min memory for file
                    current = parseString(nativeDebugText, "Current:", "K", fileOffset);  // file current size
                    nameType = nameTable.get(null, "cached-collection");
                    result.storeElement(textOffset++,  null,  nameType,  1,  null,  false);
                    nameType = nameTable.get(null, "file-number");
                    result.storeElement(textOffset++,  null,  nameType,  2,  null,  false);
                    result.storeText(textOffset++, data,  3,  true);
                    nameType = nameTable.get(null, "database");
                    result.storeElement(textOffset++,  null,  nameType,  2,  null,  false);
                    result.storeText(textOffset++, db,  3,  true);
                    nameType = nameTable.get(null, "collection");
                    result.storeElement(textOffset++,  null,  nameType,  2,  null,  false);
                    result.storeText(textOffset++, col,  3,  true);
                    nameType = nameTable.get(null, "min");
                    result.storeElement(textOffset++,  null,  nameType,  2,  null,  false);
                    result.storeText(textOffset++, min,  3,  true);
                    nameType = nameTable.get(null, "max");
                    result.storeElement(textOffset++,  null,  nameType,  2,  null,  false);
                    result.storeText(textOffset++, max,  3,  true);
                    nameType = nameTable.get(null, "current");
                    result.storeElement(textOffset++,  null,  nameType,  2,  null,  false);
                    result.storeText(textOffset++, current,  3,  true);
                }
                // Searching from fileOffset + 1 skips the header just handled; -1 ends the loop.
                fileOffset = nativeDebugText.toString().indexOf("Database:", fileOffset + 1);
            }
            
        }
        return result;
    }
    
    /**
     * Finds search, deletes the text through it, returns the trimmed text up to struntil, and
     * deletes through struntil as well, so successive calls walk forward. Example: from " Cache
     * Hits: 12. Cache Misses: 3" with "Cache Hits:" and "." it returns 12 and leaves " Cache
     * Misses: 3". When search is absent it returns INVALID_SIZE and leaves the buffer unchanged.
     */
    private static CharArrayReference parseString(UnsyncStringBuffer sb, String search, String struntil) {
        int idx = Strings.indexOf(sb, search);
        if (idx == -1 ) {    // search string not in native text
            return INVALID_SIZE;
        }
        sb.delete(0, idx + search.length());
        idx =Strings.indexOf(sb, struntil);
        CharArrayReference cs = new CharString(sb.substring(0, idx));
        sb.delete(0, idx + struntil.length());
        return Strings.trim(cs);
    }

    /**
     * Whether the label stands in the record at the front of the text, before the next
     * "Database: " header.
     */
    static boolean recordHas(UnsyncStringBuffer sb, String label) {
        int labelIdx = Strings.indexOf(sb, label);
        int nextIdx = Strings.indexOf(sb, "Database: ");
        // Returns false when the label is absent. When no later header exists, the label may lie
        // anywhere in the rest of the text.
        return labelIdx != -1 && (nextIdx == -1 || labelIdx < nextIdx);
    }

    /**
     * Runs the cache debug command with the given option through the runtime's own engine. The
     * serializer is given NullOutputStream and a new buffer, and that buffer is returned for
     * parsing.
     */
    private static UnsyncStringBuffer doCacheQuery(QueryRuntime xr, String artfr) throws TLException {
        UnsyncStringBuffer nativeDebugText = new UnsyncStringBuffer();
        String queryString = "import module namespace tlx ='xdms:modules:internal:diagnostic';\n" +
                "declare option diagnostic-mode 'w1k1w1k1';\n" +
                "tlx:debug('cache " + artfr + "')";
        xr.getXQueryEngine().xquery(new OutputSequenceSerializer(NullOutputStream.getInstance(), nativeDebugText), queryString);
        return nativeDebugText;
    } 

    /**
     * Scans ca from idx for search, then for struntil, and returns the trimmed text between the
     * end of search and the start of struntil, without changing ca. If either is missing, it
     * returns the trimmed NULL_REFERENCE, which callers test with length() > 0. Example: from
     * "FileNo: 7 M" with "FileNo:" and "M" the result is 7.
     */
    private static CharArrayReference parseString(CharArrayReference ca, CharSequence search, CharSequence struntil, int idx) {
        int index;
        int fldI = -1;
        int nativeLen = ca.length();
        int searchLen = search.length();
        int untilLen = struntil.length();
        CharArrayReference retData = CharArrayReference.NULL_REFERENCE;
        boolean start = true;
        // The bound uses the length of whichever pattern is being sought, so equalsSubsequence
        // never compares past the end of ca. The struntil search starts one character after the
        // position where search was found.
        for (index = idx; index < nativeLen && index + (start ? searchLen : untilLen) <= nativeLen;index++) {
            boolean found = Strings.equalsSubsequence(ca, index, (start ? search : struntil));
            if (found) {
                if (!start) {
                    // fldI + searchLen is the first character after the search label.
                    retData = ca.getSubSequence(fldI + searchLen, index);
                    break;
                }
                fldI = index;
                start = false;
            }
        }
        return Strings.trim(retData);
    }
    
    /**
     * Declared after the other static fields, so MODULE_URI is set before the constructor reads
     * it.
     */
    private static final DiagnosticInMemory INSTANCE = new DiagnosticInMemory();
}
