/*
 * Builds and stores a descriptor of what a backup or restore covers, as a metadata document in the
 * backup metadata collection. Requested external entry ids become BackupContext entries. A
 * document id is derived from a time stamp or from the most recent full backup. save then fills a
 * BackupMetaDataDescriptor and writes it twice through the internal URL handler: once as XML, and
 * once wrapped in a binary descriptor under the same id plus "_BIN". delete removes both
 * documents. beginTransaction and endTransaction bracket work in a system session and must be
 * called as a pair, because the second restores the session saved by the first.
 */
package com.drabenix.server.backup.metadata;

import com.drabenix.error.TLException;
import com.drabenix.error.server.BackupDocumentMarshallErrorException;
import com.drabenix.error.server.BackupDocumentMarshallIoErrorException;
import com.drabenix.error.server.BackupDocumentValidationErrorException;
import com.drabenix.error.server.BackupErrorException;
import com.drabenix.error.server.BackupIncrementalNotAllowedException;
import com.drabenix.error.server.BackupLastFullBackupErrorException;
import com.drabenix.server.backup.BackupContext;
import com.drabenix.server.backup.RestoreContext;
import com.drabenix.server.backup.TLSBackupDescriptor;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.database.Database;
import com.drabenix.server.database.DatabaseInstanceFactory;
import com.drabenix.server.database.storage.xds.TLXAccount;
import com.drabenix.server.database.storage.xds.TLXFile;
import com.drabenix.server.database.storage.xds.TLXResourceManager;
import com.drabenix.server.dataobjects.BackupCollectionMetaData;
import com.drabenix.server.dataobjects.BackupContents;
import com.drabenix.server.dataobjects.BackupDatabaseMetaData;
import com.drabenix.server.dataobjects.BackupLogType;
import com.drabenix.server.dataobjects.BackupMetaDataBinDescriptor;
import com.drabenix.server.dataobjects.BackupMetaDataDescriptor;
import com.drabenix.server.dataobjects.types.BackupLevel;
import com.drabenix.server.dataobjects.types.BackupStatus;
import com.drabenix.server.dataobjects.types.BackupType;
import com.drabenix.server.datasources.DataSourceFile;
import com.drabenix.server.datasources.RulesDataSource;
import com.drabenix.server.dsa.tlx.jni.TLXCollectionOperations;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.entryid.TIGInternalURLFactory;
import com.drabenix.server.entryid.TigURLConnection;
import com.drabenix.server.jni.JFile;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DataSourceNameInstanceFactory;
import com.drabenix.server.names.DocumentId;
import com.drabenix.server.names.Id;
import com.drabenix.server.query.resultsets.DocumentIdStringResultSet;
import com.drabenix.server.query.storedprocedures.RetrieveDatabaseNames;
import com.drabenix.server.session.Session;
import com.drabenix.server.session.SessionFactory;
import com.drabenix.server.session.tlx.TLXLocalSession;
import com.drabenix.server.transaction.InternalTransactionHandler;
import com.drabenix.util.ISODateParser;
import com.drabenix.util.io.IO;
import com.drabenix.util.io.OutputStreamWriter;
import com.drabenix.xquery.QueryRuntime;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ListIterator;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

/**
 * Subclasses supply the preProcess, initialize, execute and postProcess steps and use the
 * protected helpers here; the shared fields carry state between those calls.
 */
public abstract class MetaDataProvider
{
    /**
     * Base URL for both metadata documents; write and writeBinaryMetaData append "/" and the
     * document id to it.
     */
    protected static String BACKUP_METADATA_INTERNAL_URLSTRING =
										   "tiginternal:///admin/backupmetadata";
    /**
     * When false, save does nothing, so only a backup writes metadata.
     */
    protected boolean m_isBackingUp;
    protected List<ExternalEntryId> m_externalUris;
    protected boolean m_isFull;
    /**
     * Zero selects BackupLevel.SERVER in setBackupLevel whatever the contents flags say.
     */
    protected int m_backupLevel;
    /**
     * Set by setMetaData and read by setBackupLevel, so setMetaData must run first.
     */
    protected boolean m_containsDatabases;
    protected boolean m_containsCollections;
    /**
     * Must be set through setMetaDataDocumentId before write, writeBinaryMetaData, delete or
     * getMetaDataInternalEntryId, which all dereference it.
     */
    protected Id m_backupMetaDocumentId;
    protected Id m_backupDocumentId;
    protected String m_backupName;
    protected final static String TIMESTAMP_SEPARATOR = "_";
    protected BackupMetaDataDescriptor m_metaDataDescriptor;
    /**
     * Declared as RestoreContext, but validateBackupCandidates adds BackupContext objects and
     * setMetaData reads them back as BackupContext.
     */
    protected List<RestoreContext> m_internalEntryIds;
    /**
     * User session saved by beginTransaction and put back by endTransaction.
     */
    private Session m_currentSession;
    /**
     * Chooses rollback over commit in endTransaction.
     */
    protected boolean m_errorOccurred;
    protected boolean m_isSync;
    /**
     * Taken once at construction, so every id derived in one run shares the same stamp.
     */
    protected String m_dateTimeStamp;
    protected String m_explicitBackupPathaliasName;

    protected MetaDataProvider(
            List<ExternalEntryId> externalEntryIds,
                                   boolean isFull,
                                   int databaseLevel,
                                   boolean isBackingUp,
                                   boolean isSync,
                                   String explicitBackupPathaliasName )
    {
        m_externalUris = externalEntryIds;
        m_isFull = isFull;
        m_backupLevel = databaseLevel;
        m_isBackingUp = isBackingUp;
        m_backupDocumentId = null;
        m_errorOccurred = false;
        m_isSync = isSync;
        m_containsDatabases = false;
        m_containsCollections = false;

        // Time stamp taken once and reused for the metadata document id
        m_dateTimeStamp = ISODateParser.getInstance().parse(
                Calendar.getInstance()).replaceAll(":","-");

        m_explicitBackupPathaliasName = explicitBackupPathaliasName;
    }

    protected abstract void preProcess ( QueryRuntime qr )
                          throws TLException;

    public abstract void postProcess ( QueryRuntime qr )
                          throws TLException;

    public abstract boolean execute ( QueryRuntime qr )
                            throws TLException;

    protected abstract void initialize ( QueryRuntime qr )
                             throws TLException;

    protected void save ( QueryRuntime qr )
              throws TLException
    {
	// A new descriptor is built on every call, so contents from an earlier save are not carried
	// over. setMetaData must precede setBackupLevel because the level is decided from the flags it
	// sets. write(true) stores the binary copy as well.
	if ( m_isBackingUp )
	{
	    m_metaDataDescriptor = new BackupMetaDataDescriptor();
	    setBackupType();
	    setMetaData(qr);
	    setBackupLevel();
	    write(true);
	}
    }

    protected void validateBackupCandidates()
              throws TLException
    {
	// Expects m_internalEntryIds to already hold a mutable list; each external id is appended as a
	// BackupContext, in request order.
	for (ExternalEntryId extEntryId: m_externalUris)
	{
	    InternalEntryId entryId = new InternalEntryId(extEntryId);
	    BackupContext context = new BackupContext(entryId);
	    m_internalEntryIds.add(context);
	}
    }

    protected void setBackupLevel()
    {
	// Level 0 means the whole server is backed up
	if (m_backupLevel == 0)
	{
	    m_metaDataDescriptor.setBackupLevel(BackupLevel.SERVER);
	}
	else if (m_containsDatabases && m_containsCollections)
	{
	    m_metaDataDescriptor.setBackupLevel(BackupLevel.ALL);
	}
	else if (m_containsDatabases)
	{
	    m_metaDataDescriptor.setBackupLevel(BackupLevel.DATABASE);
	}
	else
	{
	    m_metaDataDescriptor.setBackupLevel(BackupLevel.COLLECTION);
	}
    }

    protected void setBackupType()
    {
	m_metaDataDescriptor.setBackupType(m_isFull ? BackupType.FULL :
					   BackupType.INCREMENTAL);
    }

    protected void setMetaData( QueryRuntime qr )
              throws TLException
    {
	// Flags are reset first so that they describe only the entries of this call.
	m_containsDatabases = false;
	m_containsCollections = false;
	for (BackupContext context : (List<BackupContext>) (List) m_internalEntryIds)
	{
	    InternalEntryId entryId = context.getInternalEntryId();
	    BackupContents contents = new BackupContents();
	    // An entry whose collection id has a value is recorded as a single collection. Otherwise
	    // it is treated as a whole database, and every child collection is listed under it.
	    if (entryId.getCollectionId().getId() != null)
	    {
		contents.setBackupLevel(BackupLevel.COLLECTION);
		BackupCollectionMetaData itemMetaData = new BackupCollectionMetaData();
		Collection coll = CollectionInstanceFactory.getCollection(entryId.getCollectionId());
		itemMetaData.setDatabaseName(entryId.getDatabaseId().getAssociatedName().
					     getName());
		itemMetaData.setCollectionId(entryId.getCollectionId().getId());
		itemMetaData.setCollectionDescriptor(coll.getDescriptor());
		contents.addBackupCollections(itemMetaData);
		m_containsCollections = true;
	    }
	    else
	    {
		Id dbId = entryId.getDatabaseId();
		Database dbase = DatabaseInstanceFactory.getDatabase(dbId);
		BackupDatabaseMetaData itemMetaData = new BackupDatabaseMetaData();
		itemMetaData.setDatabaseDescriptor(dbase.getDescriptor());
		itemMetaData.setDatabaseId(dbId.getId());
		contents.setBackupLevel(BackupLevel.DATABASE);
		// Children are looked up through the query runtime at the moment metadata is built.
		for ( Id collId : dbase.retrieveChildrenCollectionId(qr) )
		{
		    Collection coll = CollectionInstanceFactory.getCollection(collId);
		    BackupCollectionMetaData collMetaData = new BackupCollectionMetaData();
		    collMetaData.setDatabaseName(dbId.getAssociatedName().getName());
		    collMetaData.setCollectionId(collId.getId());
		    collMetaData.setCollectionDescriptor(coll.getDescriptor());
		    itemMetaData.addBackupCollections(collMetaData);
		}
		contents.addBackupDatabases(itemMetaData);
		m_containsDatabases = true;
	    }
	    // Each requested entry gets its own BackupContents block, in list order.
	    m_metaDataDescriptor.addBackupContents(contents);
	}
    }

    protected void write(boolean doBinaryAlso)
              throws TLException
    {
	OutputStream outputStream = null;

	try
	{
            String descriptorDocId = m_backupMetaDocumentId.getId();
            InternalEntryId internalEntryId = new InternalEntryId();
            internalEntryId.setDocumentId(new DocumentId(CollectionId.BACKUP_METADATA_COLLECTION,
                                                         descriptorDocId));
            // The existence check picks UPDATE for an existing document and INSERT for a new one,
            // so save can run again for the same id.
            boolean exists = testExistence(internalEntryId);
            URLConnection connection = TIGInternalURLFactory.create(
                BACKUP_METADATA_INTERNAL_URLSTRING + "/" + descriptorDocId).openConnection();
            connection.setRequestProperty(TigURLConnection.REQUEST_OPERATION_KEY,
                                          exists ? TigURLConnection.UPDATE_OPERATION : TigURLConnection.INSERT_OPERATION);
            outputStream = connection.getOutputStream();
            OutputStreamWriter tempStream = new OutputStreamWriter(outputStream);
            try
            {
        	m_metaDataDescriptor.marshal(tempStream);
            }
            finally
            {
        	// The writer is closed before the underlying stream. The stream reference is then
        	// nulled so the outer finally does not close it a second time.
        	IO.close(tempStream);
                IO.close(outputStream);
                outputStream = null;
            }

	    // The binary copy is written only after the XML document was stored without an exception.
	    if ( doBinaryAlso )
	    {
		writeBinaryMetaData();
   	    }
	}
	catch ( MarshalException marshEx )
	{
	    TraceLogMessage.error(marshEx.getMessage());
	    throw new BackupDocumentMarshallErrorException(marshEx);
	}
	catch ( ValidationException valEx )
	{
	    TraceLogMessage.error(valEx.getMessage());
	    throw new BackupDocumentValidationErrorException(valEx);
	}
        catch ( IOException e )
        {
            TraceLogMessage.error(e.getMessage());
            throw new BackupDocumentMarshallIoErrorException(e);
        }
	finally
	{
	    IO.close(outputStream);
	}
    }

    protected void delete(QueryRuntime qr) throws TLException
    {
	DataSourceFile dataSourceFile = null;

	try
	{
	    Collection col = CollectionInstanceFactory.getCollection( CollectionId.BACKUP_METADATA_COLLECTION );
	    dataSourceFile = col.openFile(qr, m_backupMetaDocumentId);
	    dataSourceFile.delete( qr );
	    // The reference is moved to metaFile and the variable nulled before close. If that close
	    // throws, the finally block does not close the same file again.
	    DataSourceFile metaFile = dataSourceFile;
	    dataSourceFile = null;
	    metaFile.close( qr );
	    // The second file is the "_BIN" companion that writeBinaryMetaData stores.
	    dataSourceFile = col.openFile(qr, new DocumentId( CollectionId.BACKUP_METADATA_COLLECTION,
			    m_backupMetaDocumentId.getId() + "_BIN" ));
	    dataSourceFile.delete( qr );
	}
	finally
	{
	    if ( dataSourceFile != null )
		dataSourceFile.close( qr );
	}
    }

    protected void writeBinaryMetaData()
              throws TLException
    {
	OutputStream outputStream = null;

	try 
	{ 
            // Same id as the XML document plus "_BIN", the name delete also uses.
            String descriptorDocId = m_backupMetaDocumentId.getId() + "_BIN";
            InternalEntryId internalEntryId = new InternalEntryId();
            internalEntryId.setDocumentId(new DocumentId(CollectionId.BACKUP_METADATA_COLLECTION,
                                                         descriptorDocId));
            boolean exists = testExistence(internalEntryId);
	    URLConnection connection = TIGInternalURLFactory.create(
                BACKUP_METADATA_INTERNAL_URLSTRING + "/" + descriptorDocId).openConnection();
	    connection.setRequestProperty(TigURLConnection.REQUEST_OPERATION_KEY,
			    exists ? TigURLConnection.UPDATE_OPERATION : TigURLConnection.INSERT_OPERATION);
	    outputStream = connection.getOutputStream();
	    OutputStreamWriter tempStream = new OutputStreamWriter(outputStream);
	    try 
	    {
		BackupMetaDataBinDescriptor binDesc = new BackupMetaDataBinDescriptor();
		StringWriter stringWriter = new StringWriter();
		// The XML form is marshalled to a string first. Its bytes, in the platform default charset
		// because getBytes has no argument, become the payload of the binary descriptor.
		m_metaDataDescriptor.marshal(stringWriter);
		String nonBinDoc = stringWriter.getBuffer().toString();
		binDesc.setMetadata(nonBinDoc.getBytes());
		binDesc.marshal(tempStream);
	    }
	    finally 
	    {
		// Same close order and nulling as in write. There is no outer finally here, so the stream
		// is closed only through this block once it has been obtained.
		IO.close(tempStream);
		IO.close(outputStream);
		outputStream = null;
	    }
	}
	catch ( MarshalException marshEx )
	{
	    TraceLogMessage.error(marshEx.getMessage());
	    throw new BackupDocumentMarshallErrorException(marshEx);
	}
	catch ( MalformedURLException marshEx )
	{
	    TraceLogMessage.error(marshEx.getMessage());
	    throw new BackupDocumentMarshallErrorException(marshEx);
	}
	catch ( ValidationException valEx )
	{
	    TraceLogMessage.error(valEx.getMessage());
	    throw new BackupDocumentValidationErrorException(valEx);
	}
        catch ( IOException e )
        {
            TraceLogMessage.error(e.getMessage());
            throw new BackupDocumentMarshallIoErrorException(e);
        }
    }

    /**
     * Opens a collection handle through a TLX account and asks whether the document is present.
     * Any exception is logged and rethrown as BackupErrorException.
     */
    public static boolean testExistence(InternalEntryId entryid)
	      throws BackupErrorException 
    {
	TLXAccount account = null;
	TLXFile file = null;

	try 
	{
	    account = TLXResourceManager.getInstance().acquireTLXAccount(entryid);
	    file = new JFile(account, entryid.getCollectionId().getId());
	    return (new TLXCollectionOperations()).isDocumentPresent(file, entryid.getDocumentId());
	}
	catch (Exception ex) 
	{
	    TraceLogMessage.error("MetaDataProvider testExistence failed with exception ",ex);
	    throw new BackupErrorException(ex);
	}
	finally 
	{
	    // The nested finally releases the account even when releasing the file throws.
	    try 
	    {
		if (file != null) 
		{
		    file.release();
		    file = null;
		}
	    }
	    finally 
	    {
		try 
		{
		    TLXResourceManager.getInstance().releaseTLXAccount(account);
		    account = null;
		}
		catch (TLException tex) 
		{
		    // A failed account release is only logged, so it never hides the result or the
		    // exception from the try block.
		    TraceLogMessage.error("MetaDataProvider testExistence releaseTLXAccount exception: ", tex);
		}
	    }
	}
    }


    protected static List<String> getDatabases(QueryRuntime qr)
    {
	List<String>dbUriList = null;
	DocumentIdStringResultSet dbNamesResultSet = new DocumentIdStringResultSet();
	try
	{
	    (new RetrieveDatabaseNames()).execute(qr, dbNamesResultSet);
	    List dbNameList = dbNamesResultSet.getResults();
	    dbUriList = new ArrayList<String>(dbNameList.size());
	    for (ListIterator i=dbNameList.listIterator(); i.hasNext();)
	    {
		String dbUri = "tig:///" + i.next();
		dbUriList.add(dbUri);
	    }
	}
	catch(TLException tlex)
	{
	    TraceLogMessage.error("MetaDataProvider getDatabases failed with exception ", tlex);
	}
	return dbUriList;
    }

    protected void beginTransaction() throws TLException
    {
	// Keep the current session; it is replaced by a system session
	// until endTransaction restores it.
	m_currentSession = RequestStateManager.getUserSession();
	// A system session replaces the user session for the whole transaction.
	Session activeSession = SessionFactory.createSystemSession();
	// Copy the current TLX local session into the system session.
	if ( m_currentSession != null &&
	     m_currentSession.getCurrentLocalSession() instanceof TLXLocalSession )
	{
	    // The user's TLX local session is copied rather than shared, so the system session works
	    // with its own instance.
	    TLXLocalSession localSession = new TLXLocalSession(
				    (TLXLocalSession)m_currentSession.getCurrentLocalSession());
	    activeSession.registerLocalSession(localSession);
	}
	RequestStateManager.setSession(activeSession);
	RulesDataSource.initializeLocalSession(
	    DataSourceNameInstanceFactory.getInstance().getName("root"));
	// The transaction begins only after the system session is installed, so it belongs to that
	// session.
	InternalTransactionHandler.getInstance().begin();
    }

    protected void endTransaction() throws TLException
    {
	try 
	{
	    if ( m_errorOccurred )
	    {
		InternalTransactionHandler.getInstance().rollback();
	    }
	    else
	    {
		InternalTransactionHandler.getInstance().commit();
	    }
	}
	catch ( Exception ex )
	{
	    // A failed commit is also rolled back before being rethrown as TLException.
	    InternalTransactionHandler.getInstance().rollback();
	    throw new TLException (ex);
	}
	finally 
	{
	    // The session active here is the system session installed by beginTransaction. It is
	    // flagged, released, and then replaced by the saved user session, even after an error.
	    Session activeSession = RequestStateManager.getUserSession();
	    activeSession.flagForTermination();
	    activeSession.release();
	    RequestStateManager.setSession(m_currentSession);
	}
    }

    protected void setMetaDataDocumentId( QueryRuntime qr )
	      throws TLException
    {
	String newDocId = getNameWithTimeStamp(qr);
	setMetaDataDocumentId( newDocId );
    }

    private String getNameWithTimeStamp(QueryRuntime qr)
			throws TLException 
    {
	String tInfoDocIdStr = "";
	String dateTimeStamp = m_dateTimeStamp;
	int dateSeparator = -1;
	TLSBackupDescriptor tlsDesc = new TLSBackupDescriptor( qr, m_backupDocumentId );
	// An incremental backup reuses the name of the latest full backup, so both backups share one
	// metadata document id.
	if ( ! m_isFull )
	{
	    BackupLogType[] blks = tlsDesc.getBackupLog();
	    if ( blks != null && blks.length > 0 )
	    {
		tInfoDocIdStr = "";
		BackupLogType blk = null;
		// Use the name of the most recent full backup
		for ( int i = blks.length - 1; i >= 0; i-- )
		{
		    blk = blks[i];
		    if ( blk.getBackupType().getType() == BackupType.FULL_TYPE )
		    {
			if (! blk.getStatus().equals( BackupStatus.COMPLETE ))
			{
			    throw new BackupLastFullBackupErrorException();
			}
			String fileStr = blk.getFile();
			File file = new File( fileStr );
			tInfoDocIdStr = file.getName();
			// The name is cut before "_F001.TLT"; a file named srv_A_F001.TLT yields srv_A. If the
			// marker is absent or starts the name, the whole file name is kept.
			dateSeparator = tInfoDocIdStr.indexOf("_F001.TLT");
			if (dateSeparator > 0)
			    tInfoDocIdStr = tInfoDocIdStr.substring(0, dateSeparator);
			break;
		    }
		}
		// Reached when the log holds no FULL entry at all.
		if ( tInfoDocIdStr.length() == 0 )
		{
		    throw new BackupIncrementalNotAllowedException();
		}
	    }
	    else
	    {
		throw new BackupIncrementalNotAllowedException();
	    }
	}
	else
	{
	    // Strip any milliseconds from the time stamp.
	    dateSeparator = dateTimeStamp.indexOf('.');
	    if (dateSeparator > 0)
	    {
		dateTimeStamp = dateTimeStamp.substring(0, dateSeparator);
	    }
	    tInfoDocIdStr = tlsDesc.getName() + TIMESTAMP_SEPARATOR + 
				 dateTimeStamp;
	}
	return tInfoDocIdStr;
    }

    protected void setMetaDataDocumentId( String docIdStr )
	      throws TLException
    {
	// The id always lives in the backup metadata collection, whichever way the string was derived.
	m_backupMetaDocumentId = new DocumentId( CollectionId.BACKUP_METADATA_COLLECTION,
						docIdStr );
    }

    protected InternalEntryId getMetaDataInternalEntryId()
    {
	return ( new InternalEntryId( m_backupMetaDocumentId ) );
    }
}
