/*
 * Administers collections, their correlatives and their value and full-text indexes by driving
 * pooled native queries, and walks whole collection files. The collection and index methods
 * acquire a TLXNativeQuery for the account from JniQueryPool and restrict it with a condition on
 * the item id field. They then call setOwner, add field selections and run it with an operation
 * code, and where there is data they write UTF-16 strings or 4-byte integers into the selected
 * fields after the run. Clear and getChildren instead prepare and execute a query over a whole
 * file and step through it with next. Every acquired query goes back to the pool in a finally
 * block. Native error codes are turned into checked exceptions through TLXNativeErrorMap, except
 * in the correlative methods.
 */
package com.drabenix.server.dsa.tlx.jni;

import com.drabenix.error.TLException;
import com.drabenix.error.tlx.CollectionCreateException;
import com.drabenix.error.tlx.CollectionDeleteException;
import com.drabenix.error.tlx.CollectionIndexCreateException;
import com.drabenix.error.tlx.CollectionIndexDeleteException;
import com.drabenix.error.tlx.NativeQueryException;
import com.drabenix.error.tlx.QueryDeleteException;
import com.drabenix.error.tlx.QueryReadException;
import com.drabenix.error.tlx.TlxCollectionCreateException;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.database.storage.xds.TLXAccount;
import com.drabenix.server.database.storage.xds.TLXFile;
import com.drabenix.server.database.storage.xds.TLXQueryConstants;
import com.drabenix.server.dsa.tlx.TLXConstants;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.jni.Field;
import com.drabenix.server.jni.JXQuery;
import com.drabenix.server.jni.JXQueryException;
import com.drabenix.server.jni.QueryOperationType;
import com.drabenix.server.jni.TLXNativeQuery;
import com.drabenix.server.jni.pool.JniQueryPool;
import com.drabenix.server.names.DocumentId;
import com.drabenix.server.names.Id;
import com.drabenix.util.ExecutionStack;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.NativeWriter;
import com.drabenix.xquery.QueryRuntime;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class TLXCollectionOperations implements CollectionQueryOperations,
     QueryOperationType, TLXConstants, TLXQueryConstants
{
   public static final int MIN_INITIAL_MODULO = 101;
   public static final int MAX_INITIAL_MODULO = 65521;
   /**
    * Full-text index entries that the full-text methods write into field 32; the second is chosen
    * when useInvertedIndex is true.
    */
   private static final String FT_CORRELATIVE = "ia:t2str:*";   
   private static final String FT_IM_CORRELATIVE = "ia:tm2str:*";   

   /**
    * Creates a collection for the given parameters.
    */
  public String create(TLXAccount database, String id, String alias)
     throws CollectionCreateException
  {
     // Passes -1, the value of USE_DEFAULT_MODULO, so the four-argument create adds no modulo
     // selection and writes no modulo field.
     return create (database, id, alias, -1);
  }

   /**
    * Creates a collection for the given parameters with a given modulo
    * value.
    */
  public String create(TLXAccount database, String id, String alias,
    int collectionModulo)
      throws CollectionCreateException
  {
     // These checks run only with assertions enabled; without them a null alias fails at
     // alias.trim() with a NullPointerException, which neither catch clause below handles.
     assert (database != null) : "Invalid database. It cannot be null.";
     assert (alias != null) : "Invalid pathalias. It cannot be null";
     TLXNativeQuery query = null;
      try
      {
        // Only the alias is trimmed: alias " main " and id "orders" give "$(main)/orders", which
        // is written into the full-name field after the run.
        String fullName = new UnsyncStringBuffer().append('$').append('(')
           .append(alias.trim()).append(')').append('/').append(id).toString();
        // If acquire throws, query stays null and the finally block still hands it to release.
        query = JniQueryPool.getInstance().acquire(database);
        // Every method here that writes field data follows the same order: condition, then
        // setOwner, then selections, then run, then the field writes.
        addLocalCondition(query, id);
        query.setOwner();
        // Each addLocalSelection returns the selection number that setLocalFieldData later uses to
        // address that field, so these variables tie the code, full-name and optional modulo
        // selections to their payloads.
        int code = addLocalSelection (query, Field.LATT_CODE_FIELD);
        int collectionFullName = addLocalSelection (query, Field.LATT_FULLNAME_FIELD);
        // mod keeps -1 when the server default is used; it is read only inside the branch after
        // the run, which tests the same condition.
        int mod = -1;
        if (collectionModulo != USE_DEFAULT_MODULO)
        {
           mod = addLocalSelection (query, Field.LATT_MODULE_FIELD);
        }

        // A false result from run(5) is reported as TlxCollectionCreateException with the
        // collection id as its argument, before any field is written.
        if (!query.run (5))
        {
           TlxCollectionCreateException createException = new TlxCollectionCreateException();
           createException.setArguments(id);
           throw createException;
        }

        setLocalFieldData(query, code, toByteArray ("S"));
        setLocalFieldData(query, collectionFullName, toByteArray (fullName));
        // The modulo is written as a 4-byte binary int from toByteArray(int); createIndex instead
        // writes its modulo as a UTF-16 decimal string, so 257 becomes four bytes here but the
        // text "257" there.
        if (collectionModulo != USE_DEFAULT_MODULO)
        {
           //user proposed modulo
           setLocalFieldData (query, mod, toByteArray (collectionModulo));
        }
        // getCollectionId returns id unchanged when it is non-empty; for a null or empty id it
        // returns the unique id the query produced.
        return getCollectionId (query, id);
     }
     catch (JXQueryException qe)
     {
        // The native error code is translated through TLXNativeErrorMap and wrapped, with the
        // collection id attached as an argument.
        TlxCollectionCreateException createException = new TlxCollectionCreateException(
           TLXNativeErrorMap.getInstance().getQueryException (qe.getErrorCode()));
        createException.setArguments(id);
        throw createException;
     }
     catch (TLException tle)
     {
        // Any other TLException is wrapped as the cause, again with the collection id attached.
        TlxCollectionCreateException createException = new TlxCollectionCreateException(tle);
        createException.setArguments(id);
        throw createException;
     }
     finally
     {
        // A failing release is only logged, so it never hides the returned result or the exception
        // already leaving the try block.
        try
        {
           JniQueryPool.getInstance().release(query);
        }
        catch (TLException tle)
        {
           TraceLogMessage.error(tle);
        }
     }
  }

   /**
    * Deletes a collection for a given parameters.
    */
  public void delete(TLXAccount database, String id)
     throws CollectionDeleteException
  {
     assert (database != null) : "Invalid database given. It cannot be null";
     assert (id != null) : "null collection id given.";
     assert (id.length() > 0) : "empty collection id given.";

     TLXNativeQuery query = null;
     try
     {
        query = JniQueryPool.getInstance().acquire(database);
        addLocalCondition(query, id);
        query.setOwner();
        // Delete adds no selections and writes no field data; run(6) on the conditioned query is
        // the whole operation.
        query.run (6);
     }
     catch (JXQueryException qe)
     {
        // Unlike create, the wrapper is built from the mapped exception's code and external code,
        // and no argument is attached.
        TLException tle = TLXNativeErrorMap.getInstance().getQueryException(qe.getErrorCode());
        throw new CollectionDeleteException(tle.getCode(), tle.getExternalCode(), tle);
     }
     catch (TLException tle)
     {
        throw new CollectionDeleteException(tle.getCode(),tle.getExternalCode(),tle);
     }
     finally
     {
        try
        {
           JniQueryPool.getInstance().release(query);
        }
        catch (TLException tle)
        {
           TraceLogMessage.error(tle);
        }
     }
  }


   /**
    * Creates an index on the given collection for the given xpath with the given
    * modulo value.
    */
  public void createIndex(TLXAccount database, String id, String xPath,
    int modulo, boolean uniqueness, boolean inverted)
      throws CollectionIndexCreateException
  {
     assert (database != null) : "Invalid database";
     assert (id != null) && (id.length() > 0) : "Invalid collection id.";
     assert (xPath != null) && (xPath.length() > 0) : "Invalid index given.";

     TLXNativeQuery query = null;
     // All payloads are encoded before the query is acquired: modulo 257 becomes the UTF-16 text
     // "257" and the index name "index-257".
     byte [] byteModulo = toByteArray (String.valueOf (modulo));
     byte [] byteXPath = toByteArray (xPath);
     byte [] byteIndex = toByteArray (new StringBuffer ("index-")
       .append(modulo).toString());
      try
      {
        query = JniQueryPool.getInstance().acquire(database);
        addLocalCondition(query, id);
        query.setOwner();

        //prepare the insert into the configuration file
        int moduloSelection = addLocalIndexSelection (query, new Field (31),
           12);
        // Field 31 above takes the modulo text, field 32 the xpath and field 33 the index name;
        // each call returns the selection number used by the writes after run(7).
        int xpathSelection = addLocalIndexSelection (query, new Field (32),
           12);
        int indexSelection = addLocalIndexSelection (query, new Field (33),
           12);
        // The uniqueness flag goes to the native query as its create-index option before the run.
        query.setCreateIndexOption (uniqueness);
        // The three field writes must follow run(7), matching the order used in create.
        query.run (7);
        setFieldDataAtOffset(query, moduloSelection, byteModulo);
        setFieldDataAtOffset(query, xpathSelection, byteXPath);
        setFieldDataAtOffset(query, indexSelection, byteIndex);
     }
     catch (JXQueryException qe)
     {
        CollectionIndexCreateException createException = new CollectionIndexCreateException(
           TLXNativeErrorMap.getInstance().getQueryException (qe.getErrorCode()));
        createException.setArguments(id);
        throw createException;
     }
     catch (TLException tle)
     {
        CollectionIndexCreateException createException = new CollectionIndexCreateException(tle);
        createException.setArguments(id);
        throw createException;
     }
     finally
     {
        try
        {
           JniQueryPool.getInstance().release(query);
        }
        catch (TLException tle)
        {
           TraceLogMessage.error(tle);
        }
     }
  }


   /**
    * Renames index with the given index id to the new index id. The found
    * index with the given id is hidden from the results of index list and
    * in turn the new index id is presented as the index name.
    */
  public void deleteIndex(TLXAccount database, String id, String modifiedIndexId)
    throws CollectionIndexDeleteException
  {
        assert (database != null) : "Invalid database";
        assert (id != null) && (id.length() > 0) : "Invalid collection id.";
        assert (modifiedIndexId != null) && (modifiedIndexId.length() > 0)
           : "Invalid index string given.";

     TLXNativeQuery query = null;
     byte [] data = toByteArray (modifiedIndexId);
        try
        {
           query = JniQueryPool.getInstance().acquire(database);
           addLocalCondition(query, id);
           query.setOwner();

           // Only field 32 is selected, the field createIndex fills with the xpath.
           int indexIdSelection = addLocalIndexSelection (query, new Field (32),
              12);

           query.run (8);
           // Written after run(8) with offset argument -2, where the create paths pass -1;
           // deleteCorrelative and deleteFullTextIndex use the same run(8) and -2 pairing.
           query.setFieldDataAtOffset(indexIdSelection, data, 0, data.length, -2);
        }
        catch (JXQueryException qe)
        {
           CollectionIndexDeleteException deleteException = new CollectionIndexDeleteException(
              TLXNativeErrorMap.getInstance().getQueryException (qe.getErrorCode()));
           deleteException.setArguments(id);
           throw deleteException;
        }
        catch (TLException tle)
        {
           CollectionIndexDeleteException deleteException = new CollectionIndexDeleteException(tle);
           deleteException.setArguments(id);
           throw deleteException;
        }
     finally
     {
        try
        {
           JniQueryPool.getInstance().release(query);
        }
        catch (TLException tle)
        {
           TraceLogMessage.error(tle);
        }
     }
  }

     
  /**
   * Associates a correlative collection to the given collection.
   */
  public void createCorrelative(TLXAccount database, String collectionId,
     String correlativeName) throws TLException
  {
     assert (database != null) : "database is null";
     assert (collectionId != null) && (collectionId.length() > 0)
              : "collectionId is empty";
     assert (correlativeName != null) && (correlativeName.length() > 0)
              : "correlative is empty.";
     
     TLXNativeQuery query = null;
        try
        {
           query = JniQueryPool.getInstance().acquire(database);
           addLocalCondition(query, collectionId);
           query.setOwner();
           // Selects field 32 with NO_CONVERSION and type 12 directly, the same selection
           // addLocalIndexSelection would make, then runs code 7 as createIndex does.
           int fld = query.addSelection(new Field(32), NO_CONVERSION, 12);
           query.run(7);
           setFieldDataAtOffset(query, fld, toByteArray (correlativeName));
        }
        catch (JXQueryException qex)
        {
           // Native errors are wrapped as a plain TLException without TLXNativeErrorMap; a
           // TLException from the query calls passes through unchanged, since this method declares
           // TLException.
           throw new TLException(qex);
        }
        finally
        {
           // A TLException from release is not caught here, so it leaves the method and, under
           // Java's finally rules, replaces any exception already in flight.
           JniQueryPool.getInstance().release(query);
        }  
  }

  
   /**
    * Removes the association of correlative collection to the given collection.
    */
  public void deleteCorrelative(TLXAccount database, String collectionId,
     String correlativeName) throws TLException
  {
     assert (database != null) : "database is null";
     assert (collectionId != null) && (collectionId.length() > 0)
              : "collectionId is empty";
     assert (correlativeName != null) && (correlativeName.length() > 0)
              : "correlative is empty.";
     
     TLXNativeQuery query = null;
        try
        {
           query = JniQueryPool.getInstance().acquire(database);
           addLocalCondition(query, collectionId);
           query.setOwner();
           
           // Mirrors deleteIndex on field 32: run(8), then the correlative name written with
           // offset argument -2.
           int fld = query.addSelection(new Field(32), NO_CONVERSION, 12);
           byte [] data = toByteArray (correlativeName);
           query.run(8);
           query.setFieldDataAtOffset(fld, data, 0, data.length, -2);
        }
        catch (JXQueryException qex)
        {
           throw new TLException(qex);
        }
        finally
        {
           // As in createCorrelative, a failing release propagates from this method.
           JniQueryPool.getInstance().release(query);
        }  
  }
   


  /**
   * Creates full text index on the collection.
   */
 public void createFullTextIndex (TLXAccount database, String collectionName) throws CollectionIndexCreateException
 {
    // Uses the non-inverted entry FT_CORRELATIVE.
    createFullTextIndex (database, collectionName, false);
 }

  /**
   * Creates full text index on the collection.
   */
 public static void createFullTextIndex (TLXAccount database, String collectionName, boolean useInvertedIndex) throws CollectionIndexCreateException
 {
    assert (database != null) : "Invalid database";
    assert (collectionName != null) && (collectionName.length() > 0) : "Invalid collection id.";
    TLXNativeQuery query = null;
    // The inverted flag picks between the two full-text entries; nothing else in this method
    // depends on it.
    byte[] byteIndex = toByteArray(useInvertedIndex ? FT_IM_CORRELATIVE : FT_CORRELATIVE);
    try
    {
       query = JniQueryPool.getInstance().acquire(database);
       addLocalCondition(query, collectionName);
       query.setOwner();
       int indexFld = addLocalIndexSelection(query, new Field(32), 12);
       // The create-index option is fixed to true here rather than taken from a parameter.
       query.setCreateIndexOption(true);
       query.run(7);
       setFieldDataAtOffset(query, indexFld, byteIndex);
       // After the entry is written, clearFile is called on the same query; any Throwable it
       // raises, errors included, becomes a CollectionIndexCreateException naming the collection.
       try
       {
          query.clearFile();
       }
       catch (Throwable e)
       {
          CollectionIndexCreateException createException = new CollectionIndexCreateException(e);
          createException.setArguments(collectionName);
          throw createException;
       }
    }
    catch (JXQueryException qe)
    {
       CollectionIndexCreateException createException = new CollectionIndexCreateException(TLXNativeErrorMap.getInstance().getQueryException(qe.getErrorCode()));
       createException.setArguments(collectionName);
       throw createException;
    }
    catch (TLException tle)
    {
       CollectionIndexCreateException createException = new CollectionIndexCreateException(tle);
       createException.setArguments(collectionName);
       throw createException;
    }
    finally
    {
       try
       {
          JniQueryPool.getInstance().release(query);
       }
       catch (TLException tle)
       {
          TraceLogMessage.error(tle);
       }
    }
 }

 /**
  * Disables the full text index on the collection.
  */
 public void deleteFullTextIndex(TLXAccount database, String collectionId) throws CollectionIndexDeleteException
 {
    deleteFullTextIndex (database, collectionId, false);
 }
 
 /**
  * Disables the full text index on the collection.
  */
 public static void deleteFullTextIndex(TLXAccount database, String collectionId, boolean useInvertedIndex) throws CollectionIndexDeleteException
 {
    assert (database != null) : "Invalid database";
    assert (collectionId != null) && (collectionId.length() > 0) : "Invalid collection id.";
    TLXNativeQuery query = null;
    byte[] byteIndex = toByteArray(useInvertedIndex ? FT_IM_CORRELATIVE : FT_CORRELATIVE);
    try
    {
       query = JniQueryPool.getInstance().acquire(database);
       addLocalCondition(query, collectionId);
       query.setOwner();
       int indexFld = addLocalIndexSelection(query, new Field(32), 12);
       // Removes with the same entry createFullTextIndex writes for that flag, using the run(8)
       // and -2 pairing of deleteIndex.
       query.run(8);
       query.setFieldDataAtOffset(indexFld, byteIndex, 0, byteIndex.length, -2);
    }
    catch (JXQueryException qe)
    {
       CollectionIndexDeleteException deleteException = new CollectionIndexDeleteException(TLXNativeErrorMap.getInstance().getQueryException(qe.getErrorCode()));
       deleteException.setArguments(collectionId);
       throw deleteException;
    }
    catch (TLException tle)
    {
       CollectionIndexDeleteException deleteException = new CollectionIndexDeleteException(tle);
       deleteException.setArguments(collectionId);
       throw deleteException;
    }
    finally
    {
       try
       {
          JniQueryPool.getInstance().release(query);
       }
       catch (TLException tle)
       {
          TraceLogMessage.error(tle);
       }
    }
 }

  /**
   * @see com.drabenix.server.dsa.tlx.jni.CollectionQueryOperations#compress(com.drabenix.server.database.storage.xds.TLXFile)
   */
  public void compress(TLXFile collection)
  {
    assert (false) : "Hold on! Have not implemented yet!";
  }

  /**
   * @see com.drabenix.server.dsa.tlx.jni.CollectionQueryOperations#setCompressThreshold(com.drabenix.server.database.storage.xds.TLXFile, long)
   */
  public void setCompressThreshold(TLXFile collection, long threshold)
  {
    assert (false) : "Hold on! Have not implemented yet!";
  }

  /**
   * Deletes all items of the given collection file.
   */
  public void clear(QueryRuntime focus, TLXFile collection)
    throws NativeQueryException
  {
     assert (collection != null);
     TLXNativeQuery query = null;
     try
     {
        // The query is acquired for the file rather than an account, and no condition is added, so
        // it spans the whole file.
        query = JniQueryPool.getInstance()
           .acquire(collection);
        query.setOwner();
        // Operation 4 is prepared and executed once; the loop below then drives it with next until
        // next returns false, reading no row data.
        query.prepare(4);
        query.execute();
        // A runtime without an execution stack falls back to ExecutionStack.DUMMY, so the push and
        // pop below need no null check.
        ExecutionStack stack = focus.getExecutionStack();
        if (stack == null) stack = ExecutionStack.DUMMY;
        boolean isNext;
        // next is called at least once, even when the file holds no items.
        do
        {
           // The query sits on the stack only while next runs; the inner finally pops it, so the
           // stack stays balanced when next throws.
           stack.push(query);
           try
           {
              isNext = query.next();
           }
           finally
           {
              stack.pop();
           }
        }
        while (isNext);
     }
     catch (JXQueryException qex)
     {
        // The mapped exception is thrown as it is, while other TLExceptions are wrapped in
        // QueryDeleteException.
        throw TLXNativeErrorMap.getInstance().
          getQueryException(qex.getErrorCode());
     }
     catch (TLException tle)
     {
        throw new QueryDeleteException(tle);
     }
     finally
     {
        try
        {
          JniQueryPool.getInstance().release(query);
        }
        catch (TLException tle)
        {
          TraceLogMessage.error(tle);
        }
     }
  }

  /**
   * Returns true if the document is present in this collection.
   */
  public boolean isDocumentPresent(TLXFile collection, Id id) throws TLException
  {
    //pass the unique id for verification
    return collection.isItemPresent(id.getId());
  }

  /**
   * Returns the ids of all documents in the given collection file.
   */
  public Id[] getChildren(TLXFile collection, InternalEntryId id) throws NativeQueryException
  {
    assert (collection != null) : "Invalid collection file";
    TLXNativeQuery query = null;
    try
    {
      query = JniQueryPool.getInstance().acquire(collection);
      query.setOwner();
      // Operation 1 is prepared here, where clear uses 4; after each true next the row's unique id
      // is read.
      query.prepare(1);
      query.execute();
      List identifiers = new ArrayList();
      while (query.next())
      {
        // Each item becomes a DocumentId that pairs the collection id from the given entry id with
        // the row's unique id; an empty file yields an empty array, not null.
        identifiers.add(new DocumentId(id.getCollectionId(), query.getUniqueId()));
      }
      return (Id[])identifiers.toArray(new Id[identifiers.size()]);
    }
    catch (JXQueryException qex)
    {
      // Native errors become the mapped exception, and other TLExceptions become a
      // QueryReadException.
      throw TLXNativeErrorMap.getInstance().getQueryException(qex.getErrorCode());
    }
    catch (TLException tle)
    {
      throw new QueryReadException(tle);
    }
    finally
    {
       try
       {
         JniQueryPool.getInstance().release(query);
       }
       catch (TLException tle)
       {
         TraceLogMessage.error(tle);
       }
    }
  }

  public long count (TLXFile file, boolean alive) throws TLException
  {
     // Passes 0 and the caller's flag straight to TLXFile.countItems, which defines what the flag
     // selects.
     return file.countItems(0, alive);
  }

  /**
   * returns the collection id for the given out parms and query
   */
  private static String getCollectionId (TLXNativeQuery query, String id) throws JXQueryException
  {
    String collectionID = null;
    // A null or empty id, such as "", selects the unique id reported by the query; any other id,
    // such as "orders", is returned as given.
    if (id == null || id.length() <= 0)
    {
      collectionID = query.getUniqueId();
    }
    else
    {
      collectionID = id;
    }
    return collectionID;
  }

  private static void addLocalCondition (TLXNativeQuery query, String collectionId)
    throws JXQueryException
  {
    // Adds a condition on ITEMID_FIELD with collectionId as its only operand; the collection and
    // index methods call this before setOwner.
    query.addCondition (0, Field.ITEMID_FIELD, NO_CONVERSION, 12,
      1, collectionId, NO_SECOND_OPERAND);
  }

  private static int addLocalIndexSelection (TLXNativeQuery query, Field field,
    int dataType) throws JXQueryException
  {
    // The caller chooses the data type; every call in this class passes 12.
    return query.addSelection (field, NO_CONVERSION, dataType);
  }

  private static byte[] toByteArray (String str)
  {
    byte[] data = null;
    try
    {
      // If the encoding is unsupported, the assertion fires when assertions are enabled; otherwise
      // null is returned and reaches the field writers.
      data = str.getBytes (UTF16_OS_BASE_ENCODING);
    }
    catch (UnsupportedEncodingException uce)
    {
      assert (false) : uce.getMessage();
    }
    return data;
  }


  /**
   * Returns the binary value for the given integer
   */
  private static byte[] toByteArray (int value)
  {
    // Always 4 bytes, laid out by NativeWriter.writeInt from offset 0.
    byte[] binary = new byte[4];
    NativeWriter.writeInt (value, binary, 0);
    return binary;
  }

  private static void setFieldDataAtOffset (TLXNativeQuery query, int fldNumber,
    byte[] data) throws JXQueryException
  {
    // Writes the whole array from index 0 with offset argument -1, the form every create path in
    // this class uses.
    query.setFieldDataAtOffset (fldNumber, data, 0, data.length,
        -1);
  }

  private static int addLocalSelection (TLXNativeQuery query, Field field)
    throws JXQueryException
  {
    // Makes the same selection as addLocalIndexSelection with type 12, reading NO_CONVERSION from
    // JXQuery.
    return query.addSelection (field, JXQuery.NO_CONVERSION, 12);
  }


  private static void setLocalFieldData (TLXNativeQuery query, int fldNumber, byte[] data)
    throws JXQueryException
  {
    // Identical to setFieldDataAtOffset apart from this null check, which runs only with
    // assertions enabled.
    assert (data != null) : "null buffer given.";
    query.setFieldDataAtOffset (fldNumber, data, 0, data.length,
       -1);
  }

}
