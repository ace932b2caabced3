/*
 * Keeps one shared record of the last replicated message this server processed, and stores it as
 * an XML document in the replication collection. The constructor loads any stored record, and
 * seeds the key cache from it only when the stored server name is this server's. The
 * updateDocument overloads fill in the record and write it through writeReceptionLog, which also
 * moves the cache forward. hasIdBeenProcessed checks each incoming key against that cache to skip
 * replays and find gaps. mark and reset let a caller take a snapshot of the record and write that
 * snapshot back later.
 */
package com.drabenix.server.replication.reception;

import com.drabenix.error.TLException;
import com.drabenix.error.jmsadapter.ReceptionlogRetrievalException;
import com.drabenix.error.jmsadapter.SubscriberOutOfSyncException;
import com.drabenix.error.server.EntryIdException;
import com.drabenix.server.TLSWriteable;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.dataobjects.Reception;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.jni.TLXServer;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.replication.configuration.MessageLatency;
import com.drabenix.server.replication.log.RedoLogger;
import com.drabenix.server.replication.redo.header.RedoHeader;
import com.drabenix.server.replication.redo.header.TransactionLogEntryHeader;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSInt;
import com.drabenix.xml.types.XSLong;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.framework.DefaultSystemContext;

import java.net.MalformedURLException;

public class ReceptionLog
{
  /**
   * Lock used only while the singleton is first created.
   */
  private static final Object SYNCH = new Object();
  private InternalEntryId m_receptionLogId;
  private static final String INTERNAL_ID = "tiginternal:///admin/replication/receptionlog.xml";
  private boolean m_documentExists;
  private Reception m_reception;
  /**
   * Key of the last processed message; it stays 0 until a stored record from this server is loaded
   * or a write finishes.
   */
  private long m_recordKeyCache;

  /**
   * Volatile so that the double-checked creation in getInstance shows other threads a fully built
   * instance.
   */
  private static volatile ReceptionLog m_singleton = null;

  /**
   * Created on the first write and reused for every later write.
   */
  private TLSWriteable m_tlsWritable = null;

  // --------------- Element and attribute names of the reception log document
  private static final QName REPLICATION = new QName(null, "replication");
  private static final QName KEYID = new QName(null, "keyid");
  private static final QName TRANSACTIONID = new QName(null, "transaction-id");
  private static final QName MESSAGE_DELIVERY_TIME = new QName(null,
      "message-delivery-time");
  private static final QName MESSAGE_PROCESSED_TIME = new QName(null,
      "message-processed-time");
  private static final QName ENTRY_ID = new QName(null, "entry-id");
  private static final QName OPERATION_TYPE = new QName(null, "operation-type");
  private static final QName OPERATION_LEVEL = new QName(null,
      "operation-level");
  private static final QName SERVER_NAME = new QName(null, "server-name");
  // ---------End of static QNames
  private boolean m_isOutOfSync;
  /**
   * Snapshot taken by mark; it is a separate object, so later changes to m_reception do not alter
   * it.
   */
  private Reception m_markedReception;

  /**
   * Double-checked creation: the second null test inside the lock stops two threads that both saw
   * null from building two instances.
   */
  public static ReceptionLog getInstance() throws TLException
  {
    if (m_singleton == null)
      {
        synchronized (SYNCH)
        {
          if (m_singleton == null)
            {
              m_singleton = new ReceptionLog();
            }

        }
      }
    return m_singleton;
  }

  /**
   * A MalformedURLException or EntryIdException while resolving or reading the document is
   * rethrown as a ReceptionlogRetrievalException carrying INTERNAL_ID.
   */
  private ReceptionLog() throws TLException
  {
    try
      {
        m_receptionLogId = new InternalEntryId(INTERNAL_ID);

        m_reception = new Reception();
        m_documentExists = false;
        m_isOutOfSync = false;
        m_recordKeyCache = 0;
        if (exists(ServerRuntime.getInstance()))
          {
            m_documentExists = true;
            m_reception = loadReceptionFromDisk(ServerRuntime.getInstance());
            // A record written under another server name still replaces m_reception but leaves the
            // cache at 0, so the next key is compared against 0.
            if (m_reception.getServerName().equals(
                TLXServer.getInstance().getTLXServerName()))
              {
                m_recordKeyCache = m_reception.getKeyid();
              }
            
          }
      }
    catch (MalformedURLException e)
      {
        ReceptionlogRetrievalException tex = new ReceptionlogRetrievalException();
        tex.setArguments(INTERNAL_ID);
        throw tex;
      }
    catch (EntryIdException e)
      {
        ReceptionlogRetrievalException tex = new ReceptionlogRetrievalException();
        tex.setArguments(INTERNAL_ID);
        throw tex;
      }
  }

  /**
   * True when the replication collection holds the document at this log's id; it is checked again
   * on every call, not cached.
   */
  private boolean exists(QueryRuntime runtime) throws TLException
  {
    return CollectionInstanceFactory
        .getCollection(CollectionId.REPLICATION_COLLECTION).documentExists(
            runtime, m_receptionLogId.getDocumentId());
  }

  /**
   * Only the stored document is removed; the in-memory record, the key cache and m_documentExists
   * keep their values.
   */
  public void delete(QueryRuntime runtime) throws TLException
  {
    if (exists(runtime))
      {
        CollectionInstanceFactory
            .getCollection(CollectionId.REPLICATION_COLLECTION).openFile(
                runtime, m_receptionLogId.getDocumentId()).delete(runtime);
      }
  }

  /**
   * Overwrites every field of the in-memory record from the redo and entry headers, stamps the
   * current clock and this server's name, then writes it. The cache moves to keyid only if the
   * write completes.
   */
  public synchronized void updateDocument(RedoHeader rh,
      TransactionLogEntryHeader entryHeader, long keyid) throws TLException
  {
    String id = new String(rh.getInternalEntryId());
    m_reception.setKeyid(keyid);
    m_reception.setMessageDeliveryTime(entryHeader.getCommitmentTimestamp());
    m_reception.setMessageProcessedTime(System.currentTimeMillis());
    m_reception.setOperationType(rh.getOperationType());
    m_reception.setOperationLevel(rh.getOperationLevel());
    m_reception.setEntryId(id);
    m_reception.setTransactionId(entryHeader.getTransactionId());
    m_reception.setServerName(TLXServer.getInstance().getTLXServerName());
    writeReceptionLog();
  }
  
  /**
   * Same as the header-based overload, except that the entry id, operation type and operation
   * level arrive as arguments.
   */
  public synchronized void updateDocument(String entryId, int operationType,
      int operationLevel, TransactionLogEntryHeader entryHeader, long keyid)
      throws TLException
  {
    m_reception.setKeyid(keyid);
    m_reception.setMessageDeliveryTime(entryHeader.getCommitmentTimestamp());
    m_reception.setMessageProcessedTime(System.currentTimeMillis());
    m_reception.setOperationType(operationType);
    m_reception.setOperationLevel(operationLevel);
    m_reception.setEntryId(entryId);
    m_reception.setTransactionId(entryHeader.getTransactionId());
    m_reception.setServerName(TLXServer.getInstance().getTLXServerName());
    writeReceptionLog();
  }
  /**
   * Copies each field into a new Reception, so the snapshot does not share the object that
   * updateDocument keeps changing.
   */
  public void mark()
  {
    m_markedReception = new Reception();
    m_markedReception.setEntryId(m_reception.getEntryId());
    m_markedReception.setKeyid(m_reception.getKeyid());
    m_markedReception.setMessageDeliveryTime(m_reception
        .getMessageDeliveryTime());
    m_markedReception.setMessageProcessedTime(m_reception
        .getMessageProcessedTime());
    m_markedReception.setOperationLevel(m_reception.getOperationLevel());
    m_markedReception.setOperationType(m_reception.getOperationType());
    m_markedReception.setServerName(m_reception.getServerName());
    m_markedReception.setTransactionId(m_reception.getTransactionId());

  }

  /**
   * Needs a prior mark(), because it takes m_markedReception as the current record.
   */
  public void reset() throws TLException
  {
    // After this, m_reception holds the marked values and the mark is a separate copy, so later
    // updates leave the marked values as they were. The write also restores m_recordKeyCache to the marked key.
    m_reception = m_markedReception;
    mark();
    writeReceptionLog();
  }

  /**
   * Example with the cache at 41: keys 40 and 41 return true, and 42 returns false without reading
   * the disk. Key 45 rereads the stored record; if its key is 44 the call returns false, otherwise
   * the out-of-sync flag is set and the exception carries 45 and the cache. Before any document
   * exists, every key returns false.
   */
  public boolean hasIdBeenProcessed(long idTobeProcessed) throws TLException
  {
    boolean isProcessed = false;
    if (m_documentExists)
      {
        if (m_recordKeyCache >= idTobeProcessed)
          {
            isProcessed = true;
          }
        else if (m_recordKeyCache + 1 != idTobeProcessed)
          {
            // Before failing on a gap, the stored record is read again; the cache is replaced only
            // if that record was written under this server's name.
            Reception stored = loadReceptionFromDisk(ServerRuntime.getInstance());
            if (stored != null)
              {
                m_reception = stored;
                if (m_reception.getServerName().equals(
                    TLXServer.getInstance().getTLXServerName()))
                  {
                    m_recordKeyCache = m_reception.getKeyid();
                    RedoLogger.getInstance().logInfo("key cache possibly out of sync, reloading from disk: " + m_recordKeyCache);
                  }
              }
            
            // Even after the reload, the key is neither already processed nor the next one
            // expected.
            if (m_recordKeyCache + 1 != idTobeProcessed)
              {
                RedoLogger.getInstance().logInfo(
                    "Subscriber Out of Sync. Message to be processed: "
                        + idTobeProcessed + " Last message processed: "
                        + m_recordKeyCache);
                m_isOutOfSync = true;
                SubscriberOutOfSyncException e = new SubscriberOutOfSyncException();
                e.setArguments(idTobeProcessed, m_recordKeyCache);
                throw e;
              }
          }
       
      }
    return isProcessed;
  }

  /**
   * Set only by hasIdBeenProcessed on a gap and never cleared, so once true it stays true for this
   * instance.
   */
  public boolean isReplicationOutOfSync()
  {
    return m_isOutOfSync;
  }

  /**
   * Reads the stored record on every call rather than the in-memory one; with no stored document,
   * both times are 0.
   */
  public MessageLatency determineLatencyFromLastProcessedTransaction() throws TLException
  {

    Reception r = loadReceptionFromDisk(ServerRuntime.getInstance());
    if (r != null)
      {
        return new MessageLatency(r.getMessageDeliveryTime(), r
            .getMessageProcessedTime());
      }
    
    return new MessageLatency(0, 0);
  }
  
  /**
   * Served from the cache, with no disk read.
   */
  public long getLastProcessedId()
  {
    return m_recordKeyCache;
  }
 
  /**
   * Rewrites the document as a replication element holding a keyid attribute and one child element
   * per field, with each value as text.
   */
  private synchronized void writeReceptionLog() throws com.drabenix.error.TLException
  {
    int stackDepth = 0;
    int eventSequenceNumber = 0;
    OutputSequence oos = null;
    UnsyncStringBuffer usb = new UnsyncStringBuffer();

    try
      {
        if (m_tlsWritable == null)
          {
            m_tlsWritable = new TLSWriteable(m_receptionLogId);
          }

        // The second argument is 1 once the document is known to exist and 0 before the first
        // write.
        oos = m_tlsWritable.getOutputSequence(DefaultSystemContext
            .getInstance(), (m_documentExists == true ? 1 : 0), null);
        // stackDepth goes up by one on every store call, from 1 at the root to 16 at the server
        // name text.
        stackDepth++;
        oos.storeElement(stackDepth, null, REPLICATION, eventSequenceNumber,
            null, false);

        long keyid = m_reception.getKeyid();
        // One XSLong is reused for the key and the three long values, and is released after each
        // store.
        XSLong ll = new XSLong();
        ll.attach(keyid);
        stackDepth++;
        oos.storeAttribute(stackDepth, null, KEYID, ll, ++eventSequenceNumber,
            null, null, true);
        ll.release();

        stackDepth++;
        oos.storeElement(stackDepth, null, TRANSACTIONID, eventSequenceNumber,
            null, false);
        ll.attach(m_reception.getTransactionId());
        stackDepth++;
        eventSequenceNumber++;
        oos.storeText(stackDepth, ll, eventSequenceNumber, true);
        ll.release();

        stackDepth++;
        // Sequence trace: the root is stored at 0 and the keyid attribute at 1. After that, each
        // child element is stored at 1 and its text at 2, because every element step decrements
        // the number and every text step increments it.
        oos.storeElement(stackDepth, null, MESSAGE_DELIVERY_TIME,
            --eventSequenceNumber, null, false);
        ll.attach(m_reception.getMessageDeliveryTime());
        stackDepth++;
        eventSequenceNumber++;
        oos.storeText(stackDepth, ll, eventSequenceNumber, true);
        ll.release();

        stackDepth++;
        oos.storeElement(stackDepth, null, MESSAGE_PROCESSED_TIME,
            --eventSequenceNumber, null, false);
        ll.attach(m_reception.getMessageProcessedTime());
        stackDepth++;
        eventSequenceNumber++;
        oos.storeText(stackDepth, ll, eventSequenceNumber, true);
        ll.release();

        stackDepth++;
        oos.storeElement(stackDepth, null, ENTRY_ID, --eventSequenceNumber,
            null, false);
        // The buffer is cleared after each use, so the entry id and server name texts do not run
        // together.
        usb.append(m_reception.getEntryId());
        stackDepth++;
        eventSequenceNumber++;
        oos.storeText(stackDepth, usb, eventSequenceNumber, true);
        usb.clear();

        stackDepth++;
        oos.storeElement(stackDepth, null, OPERATION_TYPE,
            --eventSequenceNumber, null, false);
        XSInt xsint = new XSInt();
        xsint.attach(m_reception.getOperationType());
        stackDepth++;
        eventSequenceNumber++;
        oos.storeText(stackDepth, xsint, eventSequenceNumber, true);
        xsint.release();

        stackDepth++;
        oos.storeElement(stackDepth, null, OPERATION_LEVEL, --eventSequenceNumber,
            null, false);
        xsint.attach(m_reception.getOperationLevel());
        stackDepth++;
        eventSequenceNumber++;
        oos.storeText(stackDepth, xsint, eventSequenceNumber, true);
        xsint.release();

        stackDepth++;
        oos.storeElement(stackDepth, null, SERVER_NAME,
            --eventSequenceNumber, null, false);
        usb.append(m_reception.getServerName());
        stackDepth++;
        eventSequenceNumber++;
        oos.storeText(stackDepth, usb, eventSequenceNumber, true);
        usb.clear();
        // Updated only after every store has succeeded, so a failed write leaves the previous key
        // in the cache.
        m_recordKeyCache = keyid;
      }

    finally
      {
        try
          {
            if (oos != null)
              {
                // Set as soon as an output sequence was obtained, even when one of the stores
                // above threw.
                m_documentExists = true;
                oos.setComplete();
                oos = null;

              }
          }
        finally
          {
            // The inner finally ends the writable even if setComplete throws.
            if (m_tlsWritable != null)
              {
                m_tlsWritable.end(ServerRuntime.getInstance());
              }

          }
      }
  }

  /**
   * Returns null when no document is stored; hasIdBeenProcessed and
   * determineLatencyFromLastProcessedTransaction test for that.
   */
  private Reception loadReceptionFromDisk(QueryRuntime runtime)
      throws TLException
  {
    Reception reception = null;
    if (exists(runtime))
      {
        reception = CollectionInstanceFactory
            .getCollection(CollectionId.REPLICATION_COLLECTION).openFile(
                runtime, m_receptionLogId.getDocumentId()).unmarshall(
                ServerRuntime.getInstance(), Reception.class);
      }
    return reception;
  }

}
