package com.drabenix.server.backup.tlx;

import com.drabenix.error.TLException;
import com.drabenix.error.server.BackupErrorException;
import com.drabenix.server.database.storage.xds.TLXAccount;
import com.drabenix.server.database.storage.xds.TLXFile;
import com.drabenix.server.database.storage.xds.TLXQueryConstants;
import com.drabenix.server.database.storage.xds.TLXResourceManager;
import com.drabenix.server.dsa.tlx.TLXConstants;
import com.drabenix.server.dsa.tlx.jni.TLXNativeErrorMap;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.jni.Field;
import com.drabenix.server.jni.JFile;
import com.drabenix.server.jni.JXQueryException;
import com.drabenix.server.jni.QueryOperationType;
import com.drabenix.server.jni.TLXNativeQuery;
import com.drabenix.server.jni.pool.JniQueryPool;
import com.drabenix.server.names.DocumentId;
import com.drabenix.server.names.Id;

import java.io.UnsupportedEncodingException;

/**
 * This is used  to add new backup records to the (collection level) backup list.
 *
 */
public class BackupRecordWriter implements BackupOperation, QueryOperationType,
                                           TLXQueryConstants {
  /**
   * Attribute ids written on each insert, in this order; only these ids are read from the record.
   */
  private int[] m_attributes;

  public BackupRecordWriter(int[] attributes) {
  	m_attributes = attributes;
  }

  /**
   * Each value is converted with toString, so a non-String value is stored as its string form.
   */
  private void writeAttributes(TLXNativeQuery query, BackupRecord bkpEntry) throws JXQueryException {
    int attributeId;
    String value;

    for (int i = 0; i < m_attributes.length; ++i) {
      attributeId = m_attributes[i];
      Object attributeValue = bkpEntry.getRecordStructure().get(attributeId);
      value       = attributeValue == null ? null : attributeValue.toString();
      writeAttribute(query, value, attributeId);
    }
  }

  /**
   * Opens the record chosen by the entry's document id and writes the listed attributes. It then
   * replaces the document id with the generated one, changing the caller's InternalEntryId object
   * in place.
   */
  public void insert(BackupRecord bkpEntry) throws TLException {
    TLXAccount       account   = null;
    TLXFile          file      = null;
    TLXNativeQuery    query     = null;

    try {
      InternalEntryId idOfInterest = bkpEntry.getInternalEntryId();
      account         = TLXResourceManager.getInstance().acquireTLXAccount(idOfInterest.getEntryIdOfDatabase());
      file            = new JFile(account, idOfInterest.getCollectionId().getId(), bkpEntry.getContainer());
      query           = JniQueryPool.getInstance().acquire(file);

      // Add a condition on the tuple (doc Id defined in the entry id).
      addLocalCondition(query, idOfInterest.getDocumentId());

      // Add the dynamic field to the result list. It will be needed to write attributes
      // at the right position in the dynamic buffer
      query.setDynamicResultId(query.addSelection(Field.DYNAMIC_FIELD, NO_CONVERSION, 12));

      // Open the record for write.
      query.run(2);

      // Write all attributes listed for this writer except those with an empty value.
      writeAttributes(query, bkpEntry);

      // Store the system generated unique id as the document id of the entry.
      idOfInterest.setDocumentId(new DocumentId(idOfInterest.getCollectionId(), query.getUniqueId()));
    }
    catch (JXQueryException e) {
      // Only native query errors are wrapped here; TLExceptions from acquiring the account pass
      // through unchanged.
      BackupErrorException ex = new BackupErrorException(e);
      String comment = "Backup insertion failed on " + bkpEntry.toString() +
          " with the native cause: " + TLXNativeErrorMap.getInstance().getQueryException(e.getErrorCode());
      ex.setArguments(comment);
      throw ex;
    }
    finally {
      // Releases run in reverse order of acquisition, each in its own finally, so a failing
      // release still lets the later ones run.
      try {
        JniQueryPool.getInstance().release(query);
      }
      finally {
        try {
          if (file != null) {
            file.release();
          }
        }
        finally {
          TLXResourceManager.getInstance().releaseTLXAccount(account);
        }
      }
    }
  }

  private void writeAttribute(TLXNativeQuery query, String value, int attributeId) throws
      JXQueryException {
    // Write the field data only when value is not null or empty (which means use the defaults).
    if (value != null && value.length() > 0) {
      // All attributes are String type including version, catalog, autothreading and overwrite.
      byte[] byteStringValue = toByteArray(value);
      // The attribute id selects where in the dynamic field the value goes.
      query.setFieldDataAtOffset(query.getDynamicResultId(),  byteStringValue, 0,
                                 byteStringValue.length, 0, attributeId, -1);
    }
  }

  /**
   * Add a condition on internal entry id in order to qualify the unique local row at the collection
   * level backup.
   */
  protected void addLocalCondition(TLXNativeQuery query, Id internalEntryId) throws JXQueryException {
    query.addCondition(0, Field.ITEMID_FIELD,
                       NO_CONVERSION, 12, 1, internalEntryId.getId(), NO_SECOND_OPERAND);
  }

  /**
   * Gets the byte array using the default UTF-16 encoding.
   */
  protected byte[] toByteArray(String string) {
    byte[] byteArray = null;
    // Null and empty strings give an empty array, not null.
    if (string == null || string.length() < 1) {
      byteArray = new byte[0];
    }
    else {
      try {
        byteArray = string.getBytes(TLXConstants.UTF16_OS_BASE_ENCODING);
      }
      catch (UnsupportedEncodingException ex) {
        // With assertions disabled, an unsupported encoding leaves byteArray null and null is
        // returned.
        assert false: ex.getMessage();
      }
    }

    return byteArray;
  }
}
