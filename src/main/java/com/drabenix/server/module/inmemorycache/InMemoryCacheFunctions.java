package com.drabenix.server.module.inmemorycache;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CollectionMemoryPermissionsDeniedException;
import com.drabenix.error.server.InMemoryCacheDisableWarning;
import com.drabenix.error.server.InMemoryCacheDisabledException;
import com.drabenix.error.server.InvalidMinMaxMemoryException;
import com.drabenix.error.server.InvalidUriException;
import com.drabenix.error.server.MaxValueSetExceedTotalCacheSizeWarning;
import com.drabenix.error.server.UnableToCacheCollectionInMemoryException;
import com.drabenix.error.server.UndefinedMinMaxMemoryException;
import com.drabenix.error.tlx.CollectionIndexCreateException;
import com.drabenix.server.ServerDescriptorHandler;
import com.drabenix.server.castor.NativeStorageData;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.dataobjects.CollectionStorageData;
import com.drabenix.server.dataobjects.tlx.MemoryResident;
import com.drabenix.server.dataobjects.tlx.types.ReadWrite;
import com.drabenix.server.datasources.tlx.NativeCollection;
import com.drabenix.server.datasources.tlx.TLXCollection;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.jni.TLXServer;
import com.drabenix.server.license.LicenseChangeEventListener;
import com.drabenix.server.license.LicenseManager;
import com.drabenix.server.names.Id;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.server.security.TLSPermissionConstant;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.SimpleIntParser;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.NullOutputStream;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSDouble;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.module.BuiltInModule;

import java.net.MalformedURLException;
import java.security.AccessControlException;
import java.text.NumberFormat;

/**
 * Built-in XQuery module for managing the in memory cache of collections.
 */
public class InMemoryCacheFunctions extends BuiltInModule implements LicenseChangeEventListener {
  private static final InMemoryCacheFunctions INSTANCE = new InMemoryCacheFunctions();
  public static final String CACHE_FUNCTION_DESCRIPTOR_FILE = "inmemorycachefunctions-descriptor.xml";
  private static final String IN_MEMORY_CACHE_CORRELATIVE = "H";
  private static final String USE_PERCENTAGE_OF_TLX_DEFINED_MEMORY = "01";
  private static final String USE_PERCENTAGE_OF_AVAILABLE_MC_MEMORY = "00";
  private static long TOTAL_IN_MEMORY_CACHE_SIZE = 0;
  private boolean m_isCacheSizeSet = false;

  private InMemoryCacheFunctions() {
    super("xdms:modules:cache:inmemory", InMemoryCacheFunctions.class.
        getResourceAsStream(CACHE_FUNCTION_DESCRIPTOR_FILE));
  }

  public Object begin(QueryRuntime runtime, String namespaceUri, QName prologName)
    throws TLException {
    // The runtime is returned as the module context, which is why every function casts its context
    // argument to QueryRuntime.
    return runtime;
  }

  public static InMemoryCacheFunctions getInstance() {
      return INSTANCE;
  }

  /**
   * Cache collection in memory using a default memory resident object.
   *
   * @param context IN - query context
   * @param collectionUri IN - uri to collection
   * @return true if collection should be cached in memory
   * @throws TLException
   */
  public static XSBoolean cacheInMemory(Object context, XSString collectionUri)
    throws TLException {
    assert (context != null);
    // The default object goes straight to the save path, so validateMemoryValues and the
    // cache-enabled check are not applied here.
    return saveAbsoluteMemoryResidentOnCollection((QueryRuntime) context, collectionUri,
                                                  new MemoryResident());
  }
  /**
   * Cache collection in memory
   *
   * @param context IN - query context
   * @param collectionUri IN - uri to collection
   * @param minMemory IN - desired amount of minimum memory to reserve
   * @param maxMemory IN - desired amount of maximum memory to reserve
   * @return true if collection should be cached in memory
   * @throws TLException
   */
  public static XSBoolean cacheInMemory(Object context, XSString collectionUri, XSInteger minMemory, XSInteger maxMemory)
    throws TLException {

    // If cache size for In-Memory caching is set to zero - then bypass calling the tlx server layer
    if ( getTotalMemory() <= 0 ) {
      InMemoryCacheDisableWarning warning = new InMemoryCacheDisableWarning();
      ((QueryRuntime)context).log(4, warning);
      return XSBoolean.FALSE;
    }

    return cacheInMemory(context, collectionUri, minMemory, maxMemory, XSBoolean.FALSE, XSBoolean.FALSE, new XSString(ReadWrite.VALUE_1.toString()));
  }
  /**
   * Cache collection in memory
   *
   * @param context IN - query context
   * @param collectionUri IN - uri to collection
   * @param minMemory IN - desired amount of minimum memory to reserve
   * @param maxMemory IN - desired amount of maximum memory to reserve
   * @param cacheOnStartup IN - should collection be cached at startup
   * @param memoryRequired IN - is this database required in memory cache
   * @param profileName IN - what is profile to use for this collection
   * @return true if collection should be cached in memory
   * @throws TLException
   */
  public static XSBoolean cacheInMemory(Object context, XSString collectionUri, XSInteger minMemory, XSInteger maxMemory,
                                        XSBoolean cacheOnStartup, XSBoolean memoryRequired, XSString profileName)
    throws TLException {
    MemoryResident memResident = new MemoryResident();

    //if not empty
    if (!minMemory.isEmpty()) {
      memResident.setAbsoluteMinMemory(minMemory.getInteger().intValue());
    } else {
      memResident.setAbsoluteMinMemory(0);
    }

    if (!maxMemory.isEmpty()) {
      int maxMemValue = maxMemory.getInteger().intValue();
      memResident.setAbsoluteMaxMemory(maxMemValue);
      long totalMem = getTotalMemory();
      // A max above the total cache size only logs a warning, and the value is still stored.
      if (maxMemValue > totalMem) {
        MaxValueSetExceedTotalCacheSizeWarning warning =
          new MaxValueSetExceedTotalCacheSizeWarning();
        warning.setArguments(maxMemValue, (int)totalMem);
        ((QueryRuntime)context).log(4, warning);
      }
    } else {
      // When no max is given, it defaults to the whole cache size, narrowed to int.
      memResident.setAbsoluteMaxMemory((int)getTotalMemory());
    }

    // Validation runs after min and max are set, because both must be present for it to pass.
    validateMemoryValues(memResident);

    memResident.setCacheOnStartup(cacheOnStartup.getBooleanValue());
    memResident.setIsMemoryRequired(memoryRequired.getBooleanValue());
    memResident.setProfile(ReadWrite.valueOf(profileName.toString()));

    return saveAbsoluteMemoryResidentOnCollection((QueryRuntime) context, collectionUri, memResident);
  }

  /**
   * Get the total minimum memory reported by the cache report
   * in MB.
   *
   * @param runtime IN - query context
   * @param collectionId IN - collection id
   * @return total memory in MB
   */
  public static double getTotalMinRequired(QueryRuntime runtime, Id collectionId)
      throws TLException
    {
      double totalMem = 0;
      // Command "u" requests the per-collection usage report. Each "in:" value is read in K.
      CharArrayReference memReport = doCacheQuery(runtime, "u");
      // A null report leaves the total at 0.
      if (memReport != null) {
        boolean found = true;
        while (found) {
          CharArrayReference db = parseString(memReport, "Database:", ",");
          CharArrayReference col = parseString(memReport, "Collection:", ",");
          CharArrayReference fileNo = parseString(memReport, "FileNo:", "M");
          if (db.equals(collectionId.getParentId().getId()) ||
              col.equals(collectionId.getId()) ||
              fileNo.length() == 0) {
            found = false;
          } else {
            CharArrayReference memValue = parseString(memReport, "in:", "K");
            totalMem += SimpleIntParser.parseInt(memValue);
          }
        }
      }
      // Convert to MB
      return totalMem / 1024;
    }

  /**
   * Remove the memory resident setting of this collection from the in memory cache.
   *
   * @param context IN - query context
   * @param collectionUri IN - uri to collection
   * @return true if the memory resident setting was removed, false if there was none
   * @throws TLException
   */

  public static XSBoolean removeMemoryCache(Object context, XSString collectionUri)
      throws TLException
    {
      // EMPTY is returned when the URI is empty or when the storage is not native.
      XSBoolean retVal = XSBoolean.EMPTY;
      if (!collectionUri.isEmpty()) {
        Collection col = getCollectionFromURI((QueryRuntime) context, collectionUri);
        // The collection is looked up before the permission check, so an unknown URI fails first
        // with a lookup error.
        checkForMemoryPermission();
          CollectionStorageData storageData = col.getStorageData();
          if (storageData instanceof NativeStorageData) {
            NativeStorageData sData = (NativeStorageData) storageData;
            if (sData.getMemoryResident() == null) {
              // it is not in cache
              retVal = XSBoolean.FALSE;
            } else {
              // The setting is cleared and saved before the server correlative is deleted. The
              // deletion uses the fixed "H:0:0:0" string rather than the values that were stored.
              sData.setMemoryResident(null);
              col.save((QueryRuntime) context);
              TLXCollection tlx = new TLXCollection(col.getCollectionId());
              tlx.deleteCacheCorrelativeIndex("H:0:0:0");
              retVal = XSBoolean.TRUE;
            }
          }
      }
      return retVal;
    }

  /**
   * Return whether this collection has memory cache or not
   *
   * @param context IN - query context
   * @param outputSequence IN - container for holding the output sequence
   * @param collectionUri IN - uri to collection
   * @return output sequence holding a memory-resident element with min and max memory
   * if collection is in cache
   * @throws TLException
   */
  public static OutputSequence hasMemoryCache(Object context, OutputSequence outputSequence,
      XSString collectionUri) throws TLException {
    if (!collectionUri.isEmpty()) {
      Collection col = getCollectionFromURI((QueryRuntime)context, collectionUri);
      CollectionStorageData storageData = col.getStorageData();
      if (storageData instanceof NativeStorageData) {
        NativeStorageData sData = (NativeStorageData)storageData;
        MemoryResident memResident = sData.getMemoryResident();

        QNameTable qNameTable = ( (QueryRuntime)context).getNameTable();
        int posIndex = 0;
        if (memResident != null) {
          double minMemory = 0;
          double maxMemory = 0;
          // The element is written at position 1 before min and max are known. The two attributes
          // follow at positions 2 and 3 with level 1, so they belong to it.
          outputSequence.storeElement(++posIndex, null,
                                      qNameTable.get(null, "memory-resident"),
                                      0, null, true);
          if (memResident.hasAbsoluteMinMemory()) {
            minMemory = memResident.getAbsoluteMinMemory();
            maxMemory = memResident.getAbsoluteMaxMemory();
          } else {
            CharArrayReference memReport = doCacheQuery( (QueryRuntime) context, "u");
            Id cid = col.getCollectionId();
            boolean found = true;
            while (found) {
              CharArrayReference db = parseString(memReport, "Database:", ",");
              CharArrayReference coll = parseString(memReport, "Collection:", ",");
              CharArrayReference fileNo = parseString(memReport, "FileNo:", "M");
              if (fileNo.length() == 0) {
                found = false;
              } else if (db.equals(cid.getParentId().getId()) &&
                  coll.equals(cid.getId())) {
                XSDouble value = new XSDouble();
                value.attach(parseString(memReport, "in:", "K"));
                minMemory = value.getDoubleValue();
                value.attach(parseString(memReport, "Max:", "K"));
                maxMemory = value.getDoubleValue();
                found = false;
              }
            }
          }

          // The format uses the default locale and at most three fraction digits; for example,
          // 1234.5678 becomes "1,234.568" in an English locale.
          NumberFormat f = NumberFormat.getInstance();
          f.setMaximumFractionDigits(3);
          f.setMinimumFractionDigits(0);
          outputSequence.storeAttribute(++posIndex, null,
              qNameTable.get(null, "min-memory"), new CharString(f.format(minMemory)),
              1, null, null, true);
          outputSequence.storeAttribute(++posIndex, null,
              qNameTable.get(null, "max-memory"), new CharString(f.format(maxMemory)),
              1, null, null, true);
        }
      }
    }
    return outputSequence;
  }

  /**
   * Validate the memory values and set them on the given collection.
   *
   * @param collectionId IN - collection id
   * @param memResident IN - memory resident object
   * @throws TLException
   */
  public static void setCachingMemory(Id collectionId, MemoryResident memResident) throws TLException {
    // Validation happens before the correlative is created, so invalid values never reach the
    // server.
    validateMemoryValues(memResident);
    setMemoryResidentViaAbsolute(collectionId, memResident);
  }

  /**
   * Free in memory cache size available amount
   *
   * @param context IN - query context
   * @param outputSize IN - container for the available size
   * @return available size, 0 if the cache is disabled
   * @throws TLException
   */
  public static XSInteger availableMemory(Object context, XSInteger outputSize)
      throws TLException {
      outputSize.makeEmpty();
      long totalSizes = getTotalMemory();
      if (totalSizes > 0) {
        CharArrayReference memReport = doCacheQuery( (QueryRuntime) context, "s");
        if (memReport != null) {
          CharArrayReference totalUsed = parseString(memReport, "Total Min Size:", "K");
          int minSize = SimpleIntParser.parseInt(totalUsed);
          // The report gives kilobytes, and shifting right by 10 turns them into the same unit as
          // getTotalMemory. For example, a total of 512 and "Total Min Size: 204800K" give 512 -
          // 200 = 312. If the report is null, the output stays empty.
          outputSize.attachLong(totalSizes - (minSize >> 10));
        }
      } else {
          // cache is disabled, nothing is available
          outputSize.attachLong(0);
      }
      return outputSize;
  }

  //----------------------------------------------
  // Private methods
  //----------------------------------------------

  /**
   * Given a collection uri return its associated collection object.
   *
   * @param context IN
   * @param collectionUri IN
   * @return Collection object for the given collection uri
   * @throws TLException
   */
  private static Collection getCollectionFromURI(QueryRuntime context, XSString collectionUri)
      throws TLException
    {
      InternalEntryId collectionEntryId;
      // A "tiginternal:" URI is parsed directly, and a malformed one is reported as
      // InvalidUriException with the URI as its argument. Any other URI is resolved through the
      // query context.
      if (Strings.startsWith(collectionUri, "tiginternal:")) {
        try {
          collectionEntryId = new InternalEntryId(collectionUri.toString());
        } catch (MalformedURLException ex) {
          InvalidUriException exception = new InvalidUriException(ex);
          exception.setArguments(collectionUri.toString());
          throw exception;
        }
      } else {
        ExternalEntryId entryId = new ExternalEntryId(context, collectionUri.toString());
        collectionEntryId = new InternalEntryId(entryId);
      }

      return CollectionInstanceFactory.getCollection(collectionEntryId.
          getCollectionId());
    }

  /**
   * Generic save method for saving collection resident information.
   *
   * @param context IN - query context
   * @param collectionUri IN - uri to collection
   * @param memResident IN - memory resident object to save on collection
   * @return true if collection was immediately cached in memory
   * @throws TLException
   */

  private static XSBoolean saveAbsoluteMemoryResidentOnCollection(
    QueryRuntime context, XSString collectionUri, MemoryResident memResident) throws TLException {

    if (!collectionUri.isEmpty()) {
      Collection col = getCollectionFromURI(context, collectionUri);
      checkForMemoryPermission();
      if (col.getStorageData() instanceof NativeStorageData) {
        NativeStorageData sData = (NativeStorageData)col.getStorageData();
        // The cache correlative is created on the server before the setting is stored on the
        // collection. If creation throws, the collection is never saved.
        XSBoolean result = setMemoryResidentViaAbsolute(col.getCollectionId(), memResident);
        sData.setMemoryResident(memResident);
        col.save(context);
        return result;
      }
    }
    // EMPTY is returned when the URI is empty or when the storage is not native.
    return XSBoolean.EMPTY;
  }

  /**
   * Checks the current user for permission to persist memory resident information.
   *
   * @throws CollectionMemoryPermissionsDeniedException thrown if user
   * does not have permission to persist memory resident information
   */
  public static void checkForMemoryPermission() throws TLException {
    try {
      TLSPermission.checkPermission(new ServerDescriptorHandler().getServerDescriptor().
                                    getPermissions(), TLSPermissionConstant.MEMORY_RESIDENT_PERMISSION);
    } catch (AccessControlException ex) {
      // The access failure is replaced by the module's own permission exception, so callers see a
      // TLException.
      throw new CollectionMemoryPermissionsDeniedException();
    }
  }

  /**
   * Validate the min and max values of the memory resident object and
   * ensure that the cache is enabled.
   *
   * @param memory IN - memory resident object to check
   * @throws TLException if no min or max values are defined in memory resident object,
   * if min is greater than max or if the cache is not enabled
   */
  private static void validateMemoryValues(MemoryResident memory)
      throws TLException {
    // Min equal to max is accepted. The enabled check is reached only when both values are
    // defined.
    if (memory.hasAbsoluteMinMemory() && memory.hasAbsoluteMaxMemory()) {
      ensureCacheEnabled();
      int minVal = memory.getAbsoluteMinMemory();
      int maxVal = memory.getAbsoluteMaxMemory();
      if (minVal > maxVal) {
        throw new InvalidMinMaxMemoryException(minVal, maxVal);
      }
    } else {
      throw new UndefinedMinMaxMemoryException();
    }
  }

  /**
   * Ensure that the cache is enabled. If it isn't, then throw exception
   * informing the user.
   * @throws TLException if cache is not enabled
   */
  private static void ensureCacheEnabled()
      throws TLException {
    // Only exactly zero counts as disabled here, while cacheInMemory treats any value up to zero
    // as disabled.
    if (getTotalMemory() == 0) {
      // cache is not enabled
      throw new InMemoryCacheDisabledException();
    }
  }

  /**
   * Get the correlative index string for this collection.
   *
   * @param profile IN - ReadWrite profile type
   * @param absoluteMinMemory IN - min memory in Mb
   * @param absoluteMaxMemory IN - max memory in Mb
   * @param isUsePercentageOfTLXMemory - are we doing percentage of total memory for TLX m-c
   * @return correlative index string
   */
  private static String getCachingCorrelative(int profile,
                                              int absoluteMinMemory,
                                              int absoluteMaxMemory,
                                              boolean isUsePercentageOfTLXMemory) {
    // For a profile type of 1, min 10 and max 100 with the TLX flag set, this builds
    // "H01:1:10:100".
    UnsyncStringBuffer sb = new UnsyncStringBuffer(IN_MEMORY_CACHE_CORRELATIVE);
    if (isUsePercentageOfTLXMemory) {
      sb.append(USE_PERCENTAGE_OF_TLX_DEFINED_MEMORY);
    } else {
      sb.append(USE_PERCENTAGE_OF_AVAILABLE_MC_MEMORY);
    }
    sb.append(':').append(profile);
    sb.append(':').append(absoluteMinMemory);
    sb.append(':').append(absoluteMaxMemory);
    return sb.toString();
  }

  /**
   * Return the total memory that TLX manages for its In-Memory Cache
   * @return long representing the total memory
   */
  private static long getTotalMemory() {
    if (TOTAL_IN_MEMORY_CACHE_SIZE == 0) {
     // The size reported by TLXServer is shifted right by 10, which divides it by 1024; for
     // example 524288 becomes 512. Only a nonzero result is kept, so a zero size is read again
     // from the server on every call.
     TOTAL_IN_MEMORY_CACHE_SIZE = TLXServer.getCacheSize() >> 10;
    }
    return TOTAL_IN_MEMORY_CACHE_SIZE;
  }

  /**
   * Given a collection id set its associated min and max values
   * from the memory object.
   *
   * @param colId IN
   * @param memory IN
   * @return true once the cache correlative was created
   * @throws TLException
   */
  private static XSBoolean setMemoryResidentViaAbsolute(Id colId, MemoryResident memory)
      throws TLException
    {
      ReadWrite profile = memory.getProfile();
      // A missing profile falls back to VALUE_1, which matches the default used by cacheInMemory.
      if (profile == null) {
          profile = ReadWrite.VALUE_1;
      }

      NativeCollection tlx = new TLXCollection(colId);
      int minMemory = memory.getAbsoluteMinMemory();
      int maxMemory = memory.getAbsoluteMaxMemory();
      try {
        // The percentage flag is always true, so the correlative always carries the TLX-defined
        // memory marker.
        tlx.createCacheCorrelative(getCachingCorrelative(profile.getType(), minMemory, maxMemory,
        true));
      } catch (CollectionIndexCreateException ex) {
        throw new UnableToCacheCollectionInMemoryException(colId.getAssociatedName().toString(),
                                                           minMemory, maxMemory);
      }

      // Failures throw, so the result is only ever TRUE.
      return XSBoolean.TRUE;
    }

  /**
   * Return string in between lhs and rhs from given reference passed in.
   *
   * @param inReference IN - reference string to check and return
   * @param lhs IN - lhs string
   * @param rhs IN - rhs string
   * @return CharArrayReference lhs and rhs in between inReference param
   */
  private static CharArrayReference parseString(CharArrayReference inReference,
                                                   CharSequence lhs, CharSequence rhs) {
    //gather lengths
    int len = inReference.length();
    int lhsLen = lhs.length();
    int rhsLen = rhs.length();
    //result to return
    CharArrayReference carRef = CharArrayReference.NULL_REFERENCE;
    //if looking for starting position
    boolean find_start = true;
    //find index to start to
    int startIndex = -1;
    //look through out entire string
    for (int i = 0; i < len && (i + (find_start ? lhsLen : rhsLen)) <= len; ++i) {
      //if lhs or rhs found
      if (Strings.equalsSubsequence(inReference, i,
                                    find_start ? lhs : rhs)) {
        //if searching from ending position
        if (!find_start) {
          //return string between start and end
          carRef = inReference.getSubSequence(startIndex + lhsLen, i);
          // a report read record by record gives up the text read
          if (inReference instanceof UnsyncStringBuffer)
            ((UnsyncStringBuffer) inReference).delete(0, i + rhsLen);
          break;
        } else {
          //mark start
          startIndex = i;
          //find next is end
          find_start = false;
        }
      }
    }
    // For example, "Total Min Size: 2048K" with lhs "Total Min Size:" and rhs "K" gives "2048".
    // Only the first start marker and the first end marker after it are used. The search begins
    // at the start of the input; a buffer (a cache report) loses the text up to the end marker,
    // so the next call reads on from there.
    return Strings.trim(carRef);
  }

  /**
   * Run a cache diagnostic command through the diagnostic module.
   * @param context IN - query context
   * @param command IN - command string to run
   * @return string containing the diagnostic output
   * @throws TLException
   */
  private static CharArrayReference doCacheQuery(QueryRuntime context, String command)
      throws TLException {
      //run diagnostic query
      UnsyncStringBuffer sb = new UnsyncStringBuffer();
      // The command is run as a diagnostic XQuery. Its serialized result goes into sb, and the
      // stream output is discarded.
      String query = "import module namespace tlx =\'" +
          "xdms:modules:internal:diagnostic" + "\';\n" +
          "declare option diagnostic-mode 'w1k1w1k1';\n"+
          "tlx:debug('cache -"+command+"')";
      context.getXQueryEngine().xquery(new OutputSequenceSerializer(NullOutputStream.getInstance(), sb), query);
      return sb;
    }

  /**
   * This runs only once per instance, because the flag is set before the license type is checked.
   * getTotalMemory keeps a nonzero size once it has read one, so setting the size to zero only
   * shows there if it happens before that first read.
   */
  public void setCacheSizeBaseOnLicenseType() {
    if (m_isCacheSizeSet == false) {
      m_isCacheSizeSet = true;
      // License type 4 gets a cache size of zero, which disables in memory caching for every
      // function in this module.
      if (LicenseManager.getInstance().getLicenseType() == 4) {
        // this license type gets no internal cache
        TLXServer.setCacheSize(0);
      }
    }
  }

  public void notifyChangeLicenseType() {
    // Reapply the cache size for the license type
    setCacheSizeBaseOnLicenseType();
  }

  public void notifyChangeProductId() {
  }

  public void notifyChangeResourceLimit() {
  }

  public void notifyLicenseExpired() {
  }
}
