package com.drabenix.server.query.filter;

import com.drabenix.error.TLException;
import com.drabenix.server.database.Database;
import com.drabenix.server.database.DatabaseInstanceFactory;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.server.names.Id;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.server.security.TLSPermissionConstant;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.QueryRuntime;

/**
 * Implements {@code FilterSelector} for filtering databases.
 * 
 */
public class DatabaseFilterSelector extends AbstractFilterSelector {

  private final QueryRuntime m_queryRuntime;

  /**
   * Constructor.
   * 
   * @param queryRuntime
   * @throws TLException
   *           if a problem occurs.
   */
  public DatabaseFilterSelector(QueryRuntime queryRuntime) throws TLException {
    m_queryRuntime = queryRuntime;
  }

  /**
   * {@inheritDoc}
   */
  public boolean filterNext(CharArrayReference eid) {
    try {
      // The database id is taken from the entry's document id. Internal and unreadable databases
      // are hidden, and any exception also hides the database.
      InternalEntryId internalEid = new InternalEntryId(eid.toString(), false);
      Database database = DatabaseInstanceFactory.getDatabase(new DatabaseId(internalEid.getDocumentId().getId()));
      String dbName = database.getDescriptor().getName();

      if (isDatabaseInternal(dbName)) {
        return false;
      }

      return TLSPermission.hasPermission(database.getPermissions(), TLSPermissionConstant.DATABASE_READ_PERMISSION);

    } catch (Exception e) {
      // Error attempting to get the database. Don't show the database.
      return false;
    }
  }

  /**
   * {@inheritDoc}
   */
  protected void init() throws TLException {
    // Does nothing by default.
  }

  /**
   * {@inheritDoc}
   */
  public CharArrayReference filterDocumentURI(CharArrayReference eid) throws TLException {
    CharArrayReference convertedEID = eid;
    if (isMixedFormOfEntryIdGiven(eid)) {
      convertedEID = convertToExternalEntryIdForm(m_queryRuntime, eid);
    }
    return convertedEID;
  }

  /**
   * Case-sensitive prefix test: "{tiginternal}x" is internal, "x{tiginternal}" is not. A null
   * dbName throws NullPointerException.
   */
  public static boolean isDatabaseInternal(String dbName) {
    return (dbName.startsWith("{tiginternal}"));
  }

  private static CharArrayReference convertToExternalEntryIdForm(QueryRuntime queryRuntime, CharArrayReference eid)
          throws TLException {
    UnsyncStringBuffer retMixCharArrRef = new UnsyncStringBuffer();
    // Add the tiger header.
    retMixCharArrRef.append(TIG_EXTERNAL);
    InternalEntryId internalEid = new InternalEntryId(new ExternalEntryId(queryRuntime, eid));
    // Note that if we are mapping a database then the document Id will be null. Normally
    // we would get a db name from document id but in this case we have to get the db name
    // directly from the entry id.
    Id id = internalEid.getDocumentId();
    DatabaseId databaseId = null;
    if (null == id || id == Id.NO_ID) {
      // For this case db name is in entryId.
      databaseId = (DatabaseId) internalEid.getDatabaseId();
    } else {
      // For this case db name is extracted from the document id.
      databaseId = new DatabaseId(internalEid.getDocumentId().getId());
    }

    // The descriptor's name, as filterNext reads it: a DatabaseName would look up the id of the
    // database by a query over these very documents, which a new database's lookup is running.
    retMixCharArrRef.append(DatabaseInstanceFactory.getDatabase(databaseId).getDescriptor().getName());
    return retMixCharArrRef;
  }
}
