/*
 * Applies one replicated redo record at a time. A subclass decodes a record and calls
 * performActionBasedOnLevel with the operation level byte and the raw entry header bytes. That
 * method may open a replication transaction and mark the shared reception log, then dispatches on
 * the level to a private handler, then may commit. Each handler parses the bytes into the matching
 * redo header, runs the matching redo processor against the query runtime, and records the entry
 * in the reception log. Document and partial-update handling keep reused header and processor
 * objects in fields, and an incomplete partial-update record turns off transaction begin and
 * commit until a complete one arrives.
 */
package com.drabenix.server.replication.processor;

import com.drabenix.error.TLException;
import com.drabenix.error.jmsadapter.UnableToProcessRedoException;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.replication.log.RedoLogger;
import com.drabenix.server.replication.reception.ReceptionLog;
import com.drabenix.server.replication.redo.BaseRecord;
import com.drabenix.server.replication.redo.RedoConstants;
import com.drabenix.server.replication.redo.header.AdapterRedoHeader;
import com.drabenix.server.replication.redo.header.BackupRedoHeader;
import com.drabenix.server.replication.redo.header.CollectionRedoHeader;
import com.drabenix.server.replication.redo.header.DatabaseRedoHeader;
import com.drabenix.server.replication.redo.header.DatasourceRedoHeader;
import com.drabenix.server.replication.redo.header.DocumentRedoHeader;
import com.drabenix.server.replication.redo.header.DynamicNodeAllocationRedoHeader;
import com.drabenix.server.replication.redo.header.FullTextIndexRedoHeader;
import com.drabenix.server.replication.redo.header.GeoSpatialIndexHeader;
import com.drabenix.server.replication.redo.header.GroupRedoHeader;
import com.drabenix.server.replication.redo.header.PartialUpdateRedoHeader;
import com.drabenix.server.replication.redo.header.PathaliasRedoHeader;
import com.drabenix.server.replication.redo.header.PermissionRedoHeader;
import com.drabenix.server.replication.redo.header.RedoHeader;
import com.drabenix.server.replication.redo.header.TLXIndexRedoHeader;
import com.drabenix.server.replication.redo.header.TLXLongtermLockRedoHeader;
import com.drabenix.server.replication.redo.header.TransactionLogEntryHeader;
import com.drabenix.server.replication.redo.header.UserRedoHeader;
import com.drabenix.server.replication.redo.processor.AdapterRedoLogProcessor;
import com.drabenix.server.replication.redo.processor.BackupRedoLogProcessor;
import com.drabenix.server.replication.redo.processor.CollectionRedoLogProcessor;
import com.drabenix.server.replication.redo.processor.DatabaseRedoLogProcessor;
import com.drabenix.server.replication.redo.processor.DatasourceRedoLogProcessor;
import com.drabenix.server.replication.redo.processor.DocumentRedoLogProcessor;
import com.drabenix.server.replication.redo.processor.DynamicNodeAllocationRedoLogProcessor;
import com.drabenix.server.replication.redo.processor.GeoSpatialIndexRedoLogProcessor;
import com.drabenix.server.replication.redo.processor.GroupRedoLogProcessor;
import com.drabenix.server.replication.redo.processor.MappedUriDocumentRedoProcessorDecorator;
import com.drabenix.server.replication.redo.processor.PartialUpdateRedoLogProcessor;
import com.drabenix.server.replication.redo.processor.PathaliasRedoLogProcessor;
import com.drabenix.server.replication.redo.processor.PermissionRedoLogProcessor;
import com.drabenix.server.replication.redo.processor.TLXIndexRedoLogProcessor;
import com.drabenix.server.replication.redo.processor.TLXLongtermLockRedoLogProcessor;
import com.drabenix.server.replication.redo.processor.UserRedoLogProcessor;
import com.drabenix.server.transaction.ReplicationTransactionHandler;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;

/**
 * Instances carry state from one record to the next: the reused document and partial-update
 * objects and the boundary flag. Records processed by one instance therefore share this state, and
 * the order of calls matters.
 */
public abstract class BaseProcessor extends MessageProperties
{
	/**
	 * Process-wide reception log singleton. It is marked at transaction begin, updated by each
	 * handler after its processor runs, reset on failure, and queried by subclasses to skip
	 * records already seen.
	 */
	protected ReceptionLog					m_receptionLog = ReceptionLog.getInstance();
	/**
	 * Created once per instance and rebound to the current document processor for each document
	 * record before it executes.
	 */
	private MappedUriDocumentRedoProcessorDecorator m_mappedUriDocumentDecorator = new MappedUriDocumentRedoProcessorDecorator();
	/**
	 * Created lazily on the first document record, then refreshed through setData for later ones.
	 */
	private DocumentRedoLogProcessor 		m_documentRedoLogProcessor;
	/**
	 * Allocated on first use and re-filled from each new entry header byte array, so its contents
	 * describe only the most recent document record.
	 */
	private DocumentRedoHeader 				m_documentRedoHeader;
	/**
	 * Created on the first partial-update record and re-pointed with setRedoHeader afterwards.
	 */
	private PartialUpdateRedoLogProcessor	m_partialUpdateProcessor;
	/**
	 * When false, performActionBasedOnLevel neither begins nor commits a transaction, so
	 * consecutive records run inside the one already open. Only onPartialUpdateLevel sets it
	 * false, from an incomplete header. A complete partial update, or any failure, sets it back to
	 * true.
	 */
	private boolean 						m_shouldFollowOriginalTransactionBoundaries = true;

	
/**
 * Constructor for a BaseProcessor.
 */
public BaseProcessor() throws TLException
{
	super();
}

/**
 * Method proceed.
 * @param runTime
 * @param record
 * @param phase
 */
public abstract void proceed(QueryRuntime runTime, 
							   BaseRecord record, 
							   int phase) throws TLException,
							   IOException;

/**
 * Method performActionBasedOnLevel.
 * @param runTime
 * @param operationLevel
 * @param messageKeyStream
 * @param logEntryHeader
 * @param record
 * @throws TLException
 * @throws IOException
 */
protected void performActionBasedOnLevel(QueryRuntime runTime, 
										 byte operationLevel,
										 byte[] messageKeyStream, 
										 TransactionLogEntryHeader logEntryHeader,
										 BaseRecord record) throws TLException, IOException {
	// Convenience overload with phase 0, so while the boundary flag is true the call both begins
	// and commits its own transaction.
	performActionBasedOnLevel(runTime, operationLevel, messageKeyStream, logEntryHeader, record, 0);
}
										
/**
 * The phase decides transaction bracketing. Phase 0 begins and commits, 3 only begins, 2 only
 * commits, and any other value, such as 1, does neither, so a caller can spread one transaction
 * over several records. Any failure rolls back, resets the reception log, restores the boundary
 * flag to true and is rethrown as a TLException.
 */
protected void performActionBasedOnLevel(QueryRuntime runTime, 
										 byte operationLevel,
										 byte[] messageKeyStream, 
										 TransactionLogEntryHeader logEntryHeader,
										 BaseRecord record,
										 int phase) throws TLException, IOException
{
	// Holds the exception to rethrow once the catch blocks have logged it and rolled back; stays
	// null on success.
	TLException re = null;
	try {
		// The flag is read before dispatch. Example: a phase 0 call with an incomplete partial
		// update begins, then skips the commit because the handler cleared the flag. The next
		// phase 0 call skips begin, and if its partial update is complete the flag turns true
		// again and that call commits.
		if ((phase == 0 || phase == 3) && m_shouldFollowOriginalTransactionBoundaries)	
		{
			ReplicationTransactionHandler.getInstance().begin();
			// The mark taken here pairs with the reset in both catch blocks.
			m_receptionLog.mark();
		}
		// Each case hands the entry header bytes and the record key to one handler. Only the
		// document case passes the whole record, because DocumentRedoLogProcessor is given the
		// record itself.
		switch (operationLevel)
		{
			case RedoConstants.DATASOURCE_LEVEL:
			{
				onDatasourceLevel(runTime, messageKeyStream, logEntryHeader, record.getKey());
				break;
			}
			case RedoConstants.DATABASE_LEVEL:
			{
				onDatabaseLevel(runTime, messageKeyStream, logEntryHeader, record.getKey());
				break;
			}
			case RedoConstants.COLLECTION_LEVEL:
			{
				onCollectionLevel(runTime, messageKeyStream, logEntryHeader, record.getKey());
				break;
			}
			case RedoConstants.DOCUMENT_LEVEL:
			{	
				onDocumentLevel(runTime, messageKeyStream, record, logEntryHeader);
				
				break;
			}
			case RedoConstants.LONG_TERM_LOCK_LEVEL:
			{
				onLocksLevel(runTime, messageKeyStream, logEntryHeader, record.getKey());
				break;
			}
			case RedoConstants.INDEX_LEVEL:
			{
				onTLXIndexLevel(runTime, messageKeyStream, logEntryHeader, record.getKey());
				break;
			}
			case RedoConstants.USER_LEVEL:
			{
				onUserLevel(runTime, messageKeyStream, logEntryHeader, record.getKey());
				break;
			}
			case RedoConstants.GROUP_LEVEL:
			{
				onGroupLevel(runTime, messageKeyStream, logEntryHeader, record.getKey());
				break;
			}
			case RedoConstants.PATHALIAS_LEVEL:
			{
				onPathaliasLevel(runTime, messageKeyStream, logEntryHeader, record.getKey());
				break;
			}
			case RedoConstants.BACKUP_LEVEL:
			{
				onBackupLevel(runTime, messageKeyStream, logEntryHeader, record.getKey());
				break;
			}
			case RedoConstants.PERMISSION_LEVEL:
			{
				onPermissionLevel(runTime, messageKeyStream, logEntryHeader, record.getKey());
				break;
			}
			case RedoConstants.FULL_TEXT_INDEX_LEVEL:
			{
				// Full-text index records are applied with TLXIndexRedoLogProcessor, the same
				// class used for index-level records.
				onFullTextIndexRedoHeader(runTime, messageKeyStream, logEntryHeader, record.getKey());
				break;
			}
			case RedoConstants.ADAPTER_LEVEL:
			{
				onAdapterLevel(runTime, messageKeyStream, logEntryHeader, record.getKey());
				break;
			}
			case RedoConstants.GEO_SPATIAL_INDEX_LEVEL:
			{
				onGeoSpatialIndexRedoHeader(runTime, messageKeyStream, logEntryHeader, record.getKey());
				break;
			}
			case RedoConstants.PARTIAL_UPDATE_LEVEL:
			{
				onPartialUpdateLevel(runTime, messageKeyStream, logEntryHeader, record.getKey());
				break;
			}
			case RedoConstants.DYNAMIC_NODE_ALLOCATION:
			{
				onDynamicNodeAllocationlevel(runTime, messageKeyStream, logEntryHeader, record.getKey());
				break;
			}
			default:
			{
				// With assertions enabled this throws AssertionError, which the Throwable branch
				// wraps in a TLException. Otherwise UnableToProcessRedoException carries the level
				// as text and goes through the TLException branch.
				assert false : "warning: unrecognized the request operation level: " + operationLevel;
				re = new UnableToProcessRedoException();
				((UnableToProcessRedoException)re).setArguments(Integer.toString(operationLevel));
				throw re;
			}
		}
		// Checked after the handler, so a partial update that just cleared the flag leaves the
		// transaction open for the following records.
		if ((phase == 0 || phase == 2) && m_shouldFollowOriginalTransactionBoundaries)
		{
			ReplicationTransactionHandler.getInstance().commit();
		}
	} catch (com.drabenix.error.TLException tle) {
		re = tle;
		TraceLogMessage.error("Failed on processing a record. Reason", tle);
		StackTraceElement[] ste = tle.getStackTrace();
		// Builds the stack trace as text so the redo log's error entry carries it alongside the
		// message.
		UnsyncStringBuffer usb = new UnsyncStringBuffer();
		for (int i=0; i < ste.length; i++) {
			usb.append("\tat "+ste[i]);
		}
		RedoLogger.getInstance().logError("failed:"+tle.getMessage() + "\n" + usb.toString());
		try { 
			ReplicationTransactionHandler.getInstance().rollback(); 
		} catch (Exception ignored) {
		  TraceLogMessage.error("Rollback on error also failed. Transaction is in bad state.", tle);
		}
		// Runs after the rollback attempt whether or not that attempt succeeded.
		m_receptionLog.reset();
	} catch (Throwable t) {
		// Runtime exceptions and errors such as AssertionError are wrapped here, so the method
		// rethrows only a TLException. This path writes only the trace message, with no stack text
		// in the redo log.
		re = new TLException(t);
		TraceLogMessage.error("Failed on processing a record. Reason", t);
		try { 
			ReplicationTransactionHandler.getInstance().rollback(); 
		} catch (Exception ignored) {
		  TraceLogMessage.error("Rollback on error also failed. Transaction is in bad state.", t);
		}
		m_receptionLog.reset();
	}
	// Restoring the flag means the record after a failure begins its own transaction again, even
	// if a partial update had cleared it.
	if (re != null) {
	  m_shouldFollowOriginalTransactionBoundaries = true;
	  throw re;
	}
}


/**
 * Shared by most handlers: parse the whole byte array into a fresh header, log it, build a one-off
 * processor keyed by the header's internal entry id, and execute it. The reception log is updated
 * only after execute returns, so a failing execute leaves no reception-log update from this
 * handler.
 */
private void onPermissionLevel(QueryRuntime runTime, 
							   byte[] messageKeyStream, 
							   TransactionLogEntryHeader logEntryHeader,
							   long recordKey) throws TLException
{
	PermissionRedoHeader permissionRedoHeader = new PermissionRedoHeader();
		
	permissionRedoHeader.setContextFromRead(messageKeyStream,0,messageKeyStream.length);
	RedoLogger.getInstance().logInfo("onPermissionLevel(): " +
										logEntryHeader.toString() +
										permissionRedoHeader.toString());

	// new String(byte[]) decodes with the platform default charset; the other handlers convert
	// their ids the same way.
	String entryId = new String(permissionRedoHeader.getInternalEntryId());
	(new PermissionRedoLogProcessor(entryId, permissionRedoHeader)).execute(runTime);
	updateReceptionLog(permissionRedoHeader, logEntryHeader, recordKey);
}

private void onDatabaseLevel(QueryRuntime runTime, 
							 byte[] messageKeyStream, 
							 TransactionLogEntryHeader logEntryHeader,
							long recordKey) throws TLException
{
	DatabaseRedoHeader databaseRedoHeader = new DatabaseRedoHeader();
		
	databaseRedoHeader.setContextFromRead(messageKeyStream,0,messageKeyStream.length);
	RedoLogger.getInstance().logInfo("onDatabaseLevel(): " +
										logEntryHeader.toString() +
										databaseRedoHeader.toString());

	String entryId = new String(databaseRedoHeader.getInternalEntryId());
	(new DatabaseRedoLogProcessor(entryId, databaseRedoHeader)).execute(runTime);
	updateReceptionLog(databaseRedoHeader, logEntryHeader, recordKey);
}

private void onCollectionLevel(QueryRuntime runTime, 
							   byte[] messageKeyStream, 
							   TransactionLogEntryHeader logEntryHeader,
							   long recordKey) throws TLException 
{
	CollectionRedoHeader collectionRedoHeader = new CollectionRedoHeader();
	collectionRedoHeader.setContextFromRead(messageKeyStream,0,messageKeyStream.length);
	RedoLogger.getInstance().logInfo("onCollectionLevel(): " +
										logEntryHeader.toString() +
										collectionRedoHeader.toString());

	String entryId = new String(collectionRedoHeader.getInternalEntryId());
	(new CollectionRedoLogProcessor(entryId, collectionRedoHeader)).execute(runTime);
	updateReceptionLog(collectionRedoHeader, logEntryHeader, recordKey);
}

/**
 * Unlike the other handlers, this one writes no info log line and runs the processor through the
 * mapped-URI decorator. It records the reception log by entry id, operation type and level rather
 * than by header.
 */
private void onDocumentLevel(QueryRuntime runTime, 
							 byte[] messageKeyStream, 
							 BaseRecord record,
							 TransactionLogEntryHeader logEntryHeader) throws TLException
{
	// The header and processor are reused across document records.
	if  ( m_documentRedoHeader == null )
	{
		m_documentRedoHeader = new DocumentRedoHeader();  
	}
	m_documentRedoHeader.setContextFromRead(messageKeyStream,0,messageKeyStream.length);
	// Computed after re-parsing, so the id belongs to the current record, not the previous one
	// held in the reused header.
	String entryId = new String(m_documentRedoHeader.getInternalEntryId());
	
	if (m_documentRedoLogProcessor == null) {
		// The first document record creates the processor instance; later records change only its
		// data, through setData.
		m_documentRedoLogProcessor = new DocumentRedoLogProcessor(entryId, m_documentRedoHeader, record);
	}
	else {
		m_documentRedoLogProcessor.setData(entryId, m_documentRedoHeader, record);
	}
	
	// Rebinding before every execute keeps the decorator pointing at the processor filled for this
	// record.
	m_mappedUriDocumentDecorator.setDocumentRedoLogProcessor(m_documentRedoLogProcessor);
	m_mappedUriDocumentDecorator.execute(runTime);
	
	// The key comes from the record argument, matching the recordKey the other handlers receive.
	updateReceptionLog(entryId, 
					   m_documentRedoHeader.getOperationType(), 
					   m_documentRedoHeader.getOperationLevel(),
					   logEntryHeader,
					   record.getKey());
}

private void onAdapterLevel(QueryRuntime runTime, 
							   byte[] messageKeyStream, 
							   TransactionLogEntryHeader logEntryHeader,
							   long recordKey) throws TLException 
{
	// Adapter processors are built from the header alone; no entry id is extracted here.
	AdapterRedoHeader adapterRedoHeader = new AdapterRedoHeader();
	adapterRedoHeader.setContextFromRead(messageKeyStream,0,messageKeyStream.length);
	RedoLogger.getInstance().logInfo("onAdapterLevel(): " +
										logEntryHeader.toString() +
										adapterRedoHeader.toString());

	(new AdapterRedoLogProcessor(adapterRedoHeader)).execute(runTime);
	updateReceptionLog(adapterRedoHeader, logEntryHeader, recordKey);
}

private void onTLXIndexLevel(QueryRuntime runTime, 
							   byte[] messageKeyStream, 
							   TransactionLogEntryHeader logEntryHeader,
							   long recordKey) throws TLException 
{
	TLXIndexRedoHeader tLXIndexRedoHeader = new TLXIndexRedoHeader();
	tLXIndexRedoHeader.setContextFromRead(messageKeyStream,0,messageKeyStream.length);
	RedoLogger.getInstance().logInfo("onTLXIndexLevel(): " +
										logEntryHeader.toString() +
										tLXIndexRedoHeader.toString());
	String entryId = new String(tLXIndexRedoHeader.getInternalEntryId());
	(new TLXIndexRedoLogProcessor(entryId, tLXIndexRedoHeader)).execute(runTime);
	updateReceptionLog(tLXIndexRedoHeader, logEntryHeader, recordKey);
}

//  TEXTUAL INDEX
private void onFullTextIndexRedoHeader(QueryRuntime runTime, 
							   byte[] messageKeyStream, 
							   TransactionLogEntryHeader logEntryHeader,
							   long recordKey) throws TLException 
{
	FullTextIndexRedoHeader redoKeyHeader = new FullTextIndexRedoHeader();
	redoKeyHeader.setContextFromRead(messageKeyStream,0,messageKeyStream.length);
	RedoLogger.getInstance().logInfo("onFullTextIndexRedoHeader(): " +
										logEntryHeader.toString() +
										redoKeyHeader.toString());
	String entryId = new String(redoKeyHeader.getInternalEntryId());
	(new TLXIndexRedoLogProcessor(entryId, redoKeyHeader)).execute(runTime);
	updateReceptionLog(redoKeyHeader, logEntryHeader, recordKey);
}

//  GEOSPATIAL INDEX
private void onGeoSpatialIndexRedoHeader(QueryRuntime runTime, 
							   byte[] messageKeyStream, 
							   TransactionLogEntryHeader logEntryHeader,
							   long recordKey) throws TLException 
{
	// Geospatial records, unlike full-text ones, get their own processor class.
	GeoSpatialIndexHeader redoKeyHeader = new GeoSpatialIndexHeader();
	redoKeyHeader.setContextFromRead(messageKeyStream,0,messageKeyStream.length);
	RedoLogger.getInstance().logInfo("onGeoSpatialIndexRedoHeader(): " +
										logEntryHeader.toString() +
										redoKeyHeader.toString());
	String entryId = new String(redoKeyHeader.getInternalEntryId());
	(new GeoSpatialIndexRedoLogProcessor(entryId, redoKeyHeader)).execute(runTime);
	updateReceptionLog(redoKeyHeader, logEntryHeader, recordKey);
}

private void onUserLevel(QueryRuntime runTime, 
							   byte[] messageKeyStream, 
							   TransactionLogEntryHeader logEntryHeader,
							   long recordKey) throws TLException 
{
	UserRedoHeader redoHeader = new UserRedoHeader();
	redoHeader.setContextFromRead(messageKeyStream,0,messageKeyStream.length);
	RedoLogger.getInstance().logInfo("onUserLevel(): " +
										logEntryHeader.toString() +
										redoHeader.toString());
	String entryId = new String(redoHeader.getInternalEntryId());
	(new UserRedoLogProcessor(entryId, redoHeader)).execute(runTime);
	updateReceptionLog(redoHeader, logEntryHeader, recordKey);
}

private void onGroupLevel(QueryRuntime runTime, 
							   byte[] messageKeyStream, 
							   TransactionLogEntryHeader logEntryHeader,
							   long recordKey) throws TLException 
{
	GroupRedoHeader redoHeader = new GroupRedoHeader();
	redoHeader.setContextFromRead(messageKeyStream,0,messageKeyStream.length);
	RedoLogger.getInstance().logInfo("onGroupLevel(): " +
										logEntryHeader.toString() +
										redoHeader.toString());
	String entryId = new String(redoHeader.getInternalEntryId());
	(new GroupRedoLogProcessor(entryId, redoHeader)).execute(runTime);
	updateReceptionLog(redoHeader, logEntryHeader, recordKey);
}

private void onDatasourceLevel(QueryRuntime runTime, 
							   byte[] messageKeyStream, 
							   TransactionLogEntryHeader logEntryHeader,
							   long recordKey) throws TLException 
{
	DatasourceRedoHeader redoHeader = new DatasourceRedoHeader();
	redoHeader.setContextFromRead(messageKeyStream,0,messageKeyStream.length);
	RedoLogger.getInstance().logInfo("onDatasourceLevel(): " +
										logEntryHeader.toString() +
										redoHeader.toString());
	String entryId = new String(redoHeader.getInternalEntryId());
	(new DatasourceRedoLogProcessor(entryId, redoHeader)).execute(runTime);
	updateReceptionLog(redoHeader, logEntryHeader, recordKey);
}

private void onPathaliasLevel(QueryRuntime runTime, 
							   byte[] messageKeyStream, 
							   TransactionLogEntryHeader logEntryHeader,
							   long recordKey) throws TLException 
{
	PathaliasRedoHeader redoHeader = new PathaliasRedoHeader();
	redoHeader.setContextFromRead(messageKeyStream,0,messageKeyStream.length);
	RedoLogger.getInstance().logInfo("onPathliasLevel(): " +
										logEntryHeader.toString() +
										redoHeader.toString());
	String entryId = new String(redoHeader.getInternalEntryId());
	(new PathaliasRedoLogProcessor(entryId, redoHeader)).execute(runTime);
	updateReceptionLog(redoHeader, logEntryHeader, recordKey);
}

private void onBackupLevel(QueryRuntime runTime, 
							   byte[] messageKeyStream, 
							   TransactionLogEntryHeader logEntryHeader,
							   long recordKey) throws TLException 
{
	// Backup handling writes no info log line. A null internal entry id falls back to an empty
	// string before the processor is built.
	BackupRedoHeader redoHeader = new BackupRedoHeader();
	redoHeader.setContextFromRead(messageKeyStream,0,messageKeyStream.length);
	String entryId = "";
	if (redoHeader.getInternalEntryId() != null ) {
		 entryId = new String(redoHeader.getInternalEntryId());
	}
	(new BackupRedoLogProcessor(entryId, redoHeader)).execute(runTime);
	updateReceptionLog(redoHeader, logEntryHeader, recordKey);
}

private void onLocksLevel(QueryRuntime runTime, 
							   byte[] messageKeyStream, 
							   TransactionLogEntryHeader logEntryHeader,
							   long recordKey) throws TLException 
{
	TLXLongtermLockRedoHeader redoHeader = new TLXLongtermLockRedoHeader();
	redoHeader.setContextFromRead(messageKeyStream,0,messageKeyStream.length);
	RedoLogger.getInstance().logInfo("onLocksLevel(): " +
										logEntryHeader.toString() +
										redoHeader.toString());
	// The same null-to-empty-string fallback appears in the partial-update and dynamic node
	// allocation handlers.
	String entryId = "";
	if (redoHeader.getInternalEntryId() != null ) {
		 entryId = new String(redoHeader.getInternalEntryId());
	}
	(new TLXLongtermLockRedoLogProcessor(entryId, redoHeader)).execute(runTime);
	updateReceptionLog(redoHeader, logEntryHeader, recordKey);
}
private void onPartialUpdateLevel(QueryRuntime runTime, 
							   byte[] messageKeyStream, 
							   TransactionLogEntryHeader logEntryHeader,
							   long recordKey) throws TLException 
{
	PartialUpdateRedoHeader redoHeader = new PartialUpdateRedoHeader();
	redoHeader.setContextFromRead(messageKeyStream,0,messageKeyStream.length);
	RedoLogger.getInstance().logInfo("onPartialUpdateLevel(): " +
										logEntryHeader.toString() +
										redoHeader.toString());
	String entryId = "";
	if (redoHeader.getInternalEntryId() != null ) {
		 entryId = new String(redoHeader.getInternalEntryId());
	}
	// The processor object is kept across calls; setRedoHeader replaces its entry id and header
	// for each new record.
	if (m_partialUpdateProcessor==null) {
		m_partialUpdateProcessor = new PartialUpdateRedoLogProcessor(entryId, redoHeader);
	}
	else {
		m_partialUpdateProcessor.setRedoHeader(entryId, redoHeader);
	}
	m_partialUpdateProcessor.execute(runTime);
	// Set only after execute succeeds. An incomplete header keeps the transaction open across
	// records, and a complete one restores normal begin and commit. If execute throws, this line
	// is skipped and the failure path resets the flag to true.
	m_shouldFollowOriginalTransactionBoundaries = redoHeader.getIsComplete();
	updateReceptionLog(redoHeader, logEntryHeader, recordKey);
}

private void onDynamicNodeAllocationlevel(QueryRuntime runTime, 
							   byte[] messageKeyStream, 
							   TransactionLogEntryHeader logEntryHeader,
							   long recordKey) throws TLException 
{
	// Like the backup handler, this one writes no info log line before executing.
	DynamicNodeAllocationRedoHeader redoHeader = new DynamicNodeAllocationRedoHeader();
	redoHeader.setContextFromRead(messageKeyStream,0,messageKeyStream.length);
	String entryId = "";
	if (redoHeader.getInternalEntryId() != null ) {
		 entryId = new String(redoHeader.getInternalEntryId());
	}
	(new DynamicNodeAllocationRedoLogProcessor(entryId, redoHeader)).execute(runTime);
	updateReceptionLog(redoHeader, logEntryHeader, recordKey);
}

/**
 * Header-based overload, used by every handler except the document one.
 */
private void updateReceptionLog(RedoHeader redoHeader, TransactionLogEntryHeader entryHeader, long recordKey) throws TLException
{
	m_receptionLog.updateDocument(redoHeader, entryHeader, recordKey);
}

/**
 * Field-based overload, used only for documents, where the reused header's operation type and
 * level are passed explicitly.
 */
private void updateReceptionLog(String internalEntryId, int operationType, int operationLevel, TransactionLogEntryHeader entryHeader, long recordKey) throws TLException
{
	m_receptionLog.updateDocument(internalEntryId, operationType, operationLevel, entryHeader, recordKey);
}

}
