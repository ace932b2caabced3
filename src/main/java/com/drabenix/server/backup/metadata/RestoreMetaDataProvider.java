/*
 * Restores databases and collections from a full backup, optionally combined with an incremental
 * one, and returns the backup's metadata descriptor to callers. A restore first restores and reads
 * the backup metadata. It then picks the databases and collections to restore, either from the
 * requested URIs or all of them, and assigns fresh ids wherever backup ids clash with existing
 * ones. preProcess checks that the names are free and that referenced datasources and schemas
 * exist, and creates missing parent databases. execute writes a restore log entry and starts the
 * native restore. In sync mode execute then waits on a RestoreTokenLock and registers the restored
 * descriptors; in async mode the lock gets this provider and postProcess does that work, so these
 * steps must run in this order over the shared per-restore lists.
 */
package com.drabenix.server.backup.metadata;

import com.drabenix.error.TLException;
import com.drabenix.error.server.BackupBinMetadataValidationException;
import com.drabenix.error.server.BackupDeviceNotFullBackupException;
import com.drabenix.error.server.BackupDeviceNotIncrementalBackupException;
import com.drabenix.error.server.BackupErrorException;
import com.drabenix.error.server.BackupFileNotFoundException;
import com.drabenix.error.server.BackupIncrementalNotInFullBackupsetException;
import com.drabenix.error.server.BackupWriteException;
import com.drabenix.error.server.CollectionAlreadyExistsException;
import com.drabenix.error.server.CollectionDescriptorException;
import com.drabenix.error.server.CollectionDescriptorMarshallerException;
import com.drabenix.error.server.CollectionDescriptorValidationXpathLocationException;
import com.drabenix.error.server.DataSourceFileReadException;
import com.drabenix.error.server.DataSourceNotFoundException;
import com.drabenix.error.server.DatabaseAlreadyExistsException;
import com.drabenix.error.server.DatabaseNotFoundException;
import com.drabenix.error.server.DatabaseWriteDescriptorException;
import com.drabenix.error.server.InvalidUriException;
import com.drabenix.error.server.RestoreDatabaseCollectionException;
import com.drabenix.error.server.RestoreFailedWithErrorException;
import com.drabenix.error.server.RestoreFailedWithExceptionException;
import com.drabenix.error.server.RestoreMetadataLoadException;
import com.drabenix.error.server.RestoreNotFoundException;
import com.drabenix.server.Server;
import com.drabenix.server.admin.TLSAdministrative;
import com.drabenix.server.backup.RestoreContext;
import com.drabenix.server.backup.RestoreTokenLock;
import com.drabenix.server.backup.TLSRestore;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionImpl;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.database.storage.xds.TLXAccount;
import com.drabenix.server.database.storage.xds.TLXResourceManager;
import com.drabenix.server.dataobjects.BackupCollectionMetaData;
import com.drabenix.server.dataobjects.BackupContents;
import com.drabenix.server.dataobjects.BackupDatabaseMetaData;
import com.drabenix.server.dataobjects.BackupMetaDataBinDescriptor;
import com.drabenix.server.dataobjects.BackupMetaDataDescriptor;
import com.drabenix.server.dataobjects.CollectionDescriptor;
import com.drabenix.server.dataobjects.DatabaseDescriptor;
import com.drabenix.server.dataobjects.RestoreDescriptor;
import com.drabenix.server.dataobjects.RestoreLogType;
import com.drabenix.server.dataobjects.SourceType;
import com.drabenix.server.dataobjects.ValidatingDocument;
import com.drabenix.server.dataobjects.ValidationDocumentUri;
import com.drabenix.server.dataobjects.types.BackupLevel;
import com.drabenix.server.datasources.DataSourceFile;
import com.drabenix.server.datasources.DataSourceFileParameters;
import com.drabenix.server.dsa.tlx.jni.CollectionQueryOperations;
import com.drabenix.server.dsa.tlx.jni.TLXCollectionOperations;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.entryid.TIGExternalURLFactory;
import com.drabenix.server.entryid.TigURLConnection;
import com.drabenix.server.io.PersistantDocumentHandler;
import com.drabenix.server.io.WriterFilter;
import com.drabenix.server.jni.JDomain;
import com.drabenix.server.jni.JTape;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.CollectionNameInstanceFactory;
import com.drabenix.server.names.DataSourceId;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.server.names.DatabaseNameInstanceFactory;
import com.drabenix.server.names.DocumentId;
import com.drabenix.server.names.Id;
import com.drabenix.server.names.Name;
import com.drabenix.server.notification.backup.BackupStatusNotification;
import com.drabenix.server.query.tlx.TLXNativeHandle;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.xml.io.NodeOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceDocumentHandler;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.streaming.protocol.file.FileProtocolHandler;
import com.drabenix.xquery.streaming.protocol.file.FileURIFactory;
import com.drabenix.xquery.streaming.protocol.file.VolumeResolutionException;
import com.drabenix.xquery.tlx.TLXFileHandle;
import com.drabenix.xquery.tlx.jni.JXQuery;

import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.ValidationException;
import org.xml.sax.DocumentHandler;

/**
 * Restores databases and collections from a backup and describes the backup
 * meta data.
 *
 * The meta data name is taken from the tape label (containing
 * _V01_%%%...%%%) or, if there is none, from the backup file name (for
 * example backup_F001.TIG).
 */
public class RestoreMetaDataProvider extends MetaDataProvider {

	/**
	 * Every collection whose descriptor is written after the restore. preProcess fills it from the
	 * collections of whole restored databases followed by the individually restored collections,
	 * and it is null until preProcess runs.
	 */
	private List<BackupCollectionMetaData> m_backupCollectionMetaDataList;
	/**
	 * Databases restored as a whole, filled by getRestoreContents when a backup database id does
	 * not clash with an existing database.
	 */
	private List<BackupDatabaseMetaData> m_restoreDatabaseMetaDataList;
	/**
	 * Collections restored one by one, including those of a database whose id clashed and was
	 * renamed. On failure these are deleted natively by postProcessErrorHandler.
	 */
	private List<BackupCollectionMetaData> m_restoreCollectionMetaDataList;
	/**
	 * Individually restored collections whose database name does not exist on this server yet.
	 * There is one entry per collection, so a database can appear more than once.
	 */
	private List<BackupCollectionMetaData> m_parentDatabasesNeededToCreate;
	/**
	 * Set by restoreMetadata for the metadata step, then replaced in execute by a lock for the
	 * main restore. Its error and exception codes decide whether post-processing succeeds or
	 * throws.
	 */
	private RestoreTokenLock m_restoreTokenLock;
	private String m_fullBackupURL;
	private String m_incBackupURL;
	/**
	 * True when no URIs were requested; every backup content is then selected, except a database
	 * named admin in any letter case.
	 */
	private boolean m_isRestoreAll;
	/**
	 * Maps a backup database id to its replacement id, or to an empty string when that id is free.
	 * Every collection of the same database therefore gets the same answer.
	 */
	private final Map<String, String> m_idMap;

	private static final String TIG_PROTOCOL = "tig:";
	private static final String FILE_PROTOCOL = "file:";

	/**
	 * Restores the given URIs from the full and incremental backup.
	 * 
	 * @param fullBackupUrl
	 *            The full backup file
	 * @param incBackupUrl
	 *            The incremental backup file
	 * @param backupName
	 *            A name assigned to the backup being managed; derived from the
	 *            full backup file when null
	 * @param externalUris
	 *            The external URI list to restore
	 * @param aSync
	 *            Synchronize flag to control asynchronize or synchronize
	 *            processing
	 * @param dataDir
	 *            The data folder
	 */

	public RestoreMetaDataProvider(final String fullBackupUrl,
			final String incBackupUrl, final String backupName,
			final List<ExternalEntryId> externalUris, final boolean aSync,
			final String dataDir) throws TLException {
		// The base class gets the requested URIs, the async flag and the data directory; the other
		// three arguments are fixed for every restore provider built here.
		super(externalUris, true, 3, false,
				aSync, dataDir);
		m_fullBackupURL = fullBackupUrl;
		m_incBackupURL = incBackupUrl;
		// With no explicit name, the backup name is derived from the full backup path. For
		// example, my_backup_F001.TIG with no usable tape label gives the metadata name my_backup,
		// and the cut at the first underscore gives the backup name my.
		if (backupName == null) {
			m_backupName = getBackupName(getFilePath(fullBackupUrl));
		} else {
			m_backupName = backupName;
		}
		// The metadata document id always comes from the full backup path, even when a backup name
		// is passed. The backup name only names the restore log document and the metadata-restore
		// lock.
		setMetaDataDocumentId(getMetadataName(getFilePath(fullBackupUrl)));
		m_isRestoreAll = false;
		m_idMap = new HashMap<String, String>();
	}

	/**
	 * Provider used to get the meta data of a backup.
	 */

	public RestoreMetaDataProvider(final String fullBackupUrl,
			final String dataDir) throws TLException {
		// Used to read or describe the metadata only: there is no incremental file and no URI
		// list, and aSync is false.
		this(fullBackupUrl, null, null, null, false, dataDir);
	}

	/**
	 * Restores the given URIs from the full and incremental backup.
	 * 
	 * @param fullBackupUrl
	 *            The full backup file used in the restore
	 * @param incBackupUrl
	 *            The incremental backup file used in the restore
	 * @param externalUris
	 *            The uris to restore
	 * @param aSync
	 *            The synchronize flag to control synchronize or asynchronize
	 *            processing
	 * @param dataDir
	 *            The data directory
	 */
	public RestoreMetaDataProvider(final String fullBackupUrl,
			final String incBackupUrl, final List<ExternalEntryId> externalUris,
			final boolean aSync, final String dataDir) throws TLException {
		this(fullBackupUrl, incBackupUrl, null, externalUris, aSync, dataDir);
	}

	/**
	 * Provider for the full backup with a given backup name.
	 * 
	 * @param fullBackupUrl
	 *            The full backup file
	 * @param backupName
	 *            A name assigned to the backup being managed
	 * @param dataDir
	 *            The data folder
	 */
	public RestoreMetaDataProvider(final String fullBackupUrl,
			final String backupName, final String dataDir) throws TLException {
		this(fullBackupUrl, null, backupName, null, false, dataDir);
	}

	/**
	 * Invoked from the server runtime to invoke restore operation. It will check
	 * restore contents database and collection and validate them all valid.
	 * 
	 * Then it will invoke native restore call to restore database and
	 * collections.
	 * 
	 * It writes a restore log document into the restore collection with
	 * backupName.
	 */
	@Override
	public boolean execute(final QueryRuntime anXQueryEvaluator)
			throws TLException {
		// initialize always restores the metadata synchronously and then selects the contents.
		// preProcess works on the lists that initialize produced, so the two calls cannot swap
		// places.
		initialize(anXQueryEvaluator);
		preProcess(anXQueryEvaluator);
		// Entries are added together with the database and collection lists. An empty list
		// therefore means nothing was selected, and preProcess had nothing to validate or create.
		if (m_internalEntryIds.isEmpty()) {
			throw new RestoreNotFoundException();
		}
		try {
			if (m_isSync) {
				beginTransaction();
			}

			final TLSRestore tlsRestore = new TLSRestore(m_fullBackupURL,
					m_incBackupURL, m_internalEntryIds);
			// The lock is keyed by the native restore's name and replaces the lock that
			// restoreMetadata registered for the metadata step.
			m_restoreTokenLock = new RestoreTokenLock(tlsRestore.getName());
			BackupStatusNotification.registerNotification(m_restoreTokenLock);

			// In async mode execute returns without post-processing; the lock gets this provider
			// instead.
			if (!m_isSync) {
				m_restoreTokenLock.setMetaData(this);
			}
			// The log entry, with status active, is written before the native restore starts. In
			// sync mode both run in the same transaction.
			createRestoreLog(anXQueryEvaluator);
			tlsRestore.execute();
		} finally {
			if (m_isSync) {
				endTransaction();
			}
		}
		// Waiting starts only after the transaction has ended. runPostProcess then throws if the
		// lock reports a non-zero error code or exception code.
		if (m_isSync) {
			m_restoreTokenLock.waitForNotification();
			runPostProcess(anXQueryEvaluator);
		}

		return true;
	}

	@Override
	protected void initialize(final QueryRuntime anXQueryEvaluator)
			throws TLException {
		// Passes sync as true, so the metadata is always restored from the backup files before it
		// is read, unlike describe, where the caller chooses.
		restoreMetadata(anXQueryEvaluator, m_fullBackupURL, m_incBackupURL,
				true);

		loadDescriptorsFromMetaData(anXQueryEvaluator);
	}

	/**
	 * Caller must ensure a transaction context
	 */
	private void loadDescriptorsFromMetaData(
			final QueryRuntime anXQueryEvaluator) throws TLException {

		// De-duplication happens first, so the loops below and the restore log see each database
		// URI once. A collection URI is dropped when its whole database is also requested.
		m_externalUris = eliminateOverlapURIs(m_externalUris);
		m_parentDatabasesNeededToCreate = new ArrayList<BackupCollectionMetaData>();
		m_internalEntryIds = new ArrayList<>();
		m_restoreDatabaseMetaDataList = new ArrayList<BackupDatabaseMetaData>();
		m_restoreCollectionMetaDataList = new ArrayList<BackupCollectionMetaData>();
		// The lists are rebuilt on every call, so a provider starts each selection from empty
		// lists; the contains flags are not reset here.
		m_isRestoreAll = (m_externalUris == null || m_externalUris.isEmpty());
		BackupContents[] backupContentsArr = m_metaDataDescriptor
				.getBackupContents();
		// Each backup content is matched against every requested URI. One content can therefore
		// contribute several collections, one for each collection URI that names it.
		for (int i = 0; i < backupContentsArr.length; i++) {
			BackupContents backupContents = backupContentsArr[i];

			// if restore all then skip merging any document with external uris
			if (!m_isRestoreAll) {
				for (final ExternalEntryId anExternalEntryId : m_externalUris) {

					// This is the same rule eliminateOverlapURIs applies: a URI without a database
					// name is rejected as an InvalidUriException.
					if (anExternalEntryId.getDatabaseName().getName() == null) {
						final InvalidUriException anInvalidUriException = new InvalidUriException();
						anInvalidUriException.setArguments(anExternalEntryId.toString());
						throw anInvalidUriException;
					}

					// This branch handles database-level content. A database-only URI selects the
					// whole database, and the break stops other URIs from adding its collections
					// again. A collection URI naming this database selects just that collection
					// through the name filter in addRestoreCollectionMetaDataList.
					if (backupContents.getBackupLevel().getType() == BackupLevel.DATABASE.getType()) {
						if (anExternalEntryId.getCollectionName().getName() == null) {
							if (anExternalEntryId
									.getDatabaseName()
									.getName()
									.equals(backupContents
											.getBackupDatabases(0)
											.getDatabaseDescriptor()
											.getName())) {
								getRestoreContents(anXQueryEvaluator, null,
										backupContents);
								break;
							}
						} else if (anExternalEntryId
								.getDatabaseName()
								.getName()
								.equals(backupContents
										.getBackupDatabases(0)
										.getDatabaseDescriptor()
										.getName())) {
							getRestoreCollections(anXQueryEvaluator,
									anExternalEntryId, backupContents
											.getBackupDatabases(0)
											.getBackupCollections(), "");
							m_containsCollections = true;
						}
					} else if (anExternalEntryId.getCollectionName().getName() != null) {
						getRestoreContents(anXQueryEvaluator,
								anExternalEntryId, backupContents);
					} else if (m_metaDataDescriptor.getBackupLevel().getType() == BackupLevel.COLLECTION
							.getType()) {
						throw new RestoreDatabaseCollectionException();
					}

				}

			} else if (backupContents.getBackupLevel() == BackupLevel.DATABASE
					&& backupContents.getBackupDatabases(0)
												.getDatabaseDescriptor()
												.getName()
												.equalsIgnoreCase("admin")) {
				// the admin database is not restored
			} else {
				getRestoreContents(anXQueryEvaluator, null, backupContents);

			}

		}
		// Derives the restore level from what was selected. Databases plus collections give 3,
		// databases only give 1, and collections only (or nothing) give 2.
		if (m_containsDatabases && m_containsCollections) {
			m_backupLevel = 3;
		} else if (m_containsDatabases) {
			m_backupLevel = 1;
		} else {
			m_backupLevel = 2;
		}

		// With the level derived above, this rejects a selection of whole databases when the
		// backup metadata itself is collection level.
		if ((isServerLevel() || isDatabaseLevel()) && isMetaDataCollectionLevel()) {
			throw new RestoreDatabaseCollectionException();
		}
	}

	private void getRestoreContents(final QueryRuntime anXQueryEvaluator,
			final ExternalEntryId anExternalEntryId,
			final BackupContents backupContents) throws TLException {
		// getNewDatabaseId returns an empty string when the backup database id is free. In that
		// case the database is restored whole under its own id.
		if (backupContents.getBackupLevel() == BackupLevel.DATABASE) {
			DatabaseId bupDatabaseId = new DatabaseId(backupContents
					.getBackupDatabases(0).getDatabaseId());
			String newDatabaseId = getNewDatabaseId(anXQueryEvaluator,
					bupDatabaseId);
			// The id clashes with an existing database, so the database gets a new id. Its
			// collections are then queued one by one under that id instead of restoring the
			// database as a unit.
			if (newDatabaseId.length() != 0) {
				// rename database and go down into collections
				backupContents.getBackupDatabases(0).setDatabaseId(newDatabaseId);
				getRestoreCollections(anXQueryEvaluator, anExternalEntryId,
						backupContents.getBackupDatabases(0).getBackupCollections(),
						newDatabaseId);
				m_containsCollections = true;
			} else {
				InternalEntryId eid = new InternalEntryId();
				eid.setDatabaseId(bupDatabaseId);
				RestoreContext context = new RestoreContext(eid);
				m_internalEntryIds.add(context);
				m_restoreDatabaseMetaDataList.add(backupContents
						.getBackupDatabases(0));
				m_containsDatabases = true;
			}
		} else {
			getRestoreCollections(anXQueryEvaluator, anExternalEntryId,
					backupContents.getBackupCollections(), "");
			m_containsCollections = true;
		}
	}

	private void getRestoreCollections(final QueryRuntime anXQueryEvaluator,
			final ExternalEntryId anExternalEntryId,
			final BackupCollectionMetaData[] theBackupCollections,
			final String newDatabaseId) throws TLException {
		// Each collection is passed through the same name filter and id remapping; a collection
		// that does not match the URI is silently skipped.
		for (final BackupCollectionMetaData aBackupCollection : theBackupCollections) {
			addRestoreCollectionMetaDataList(anXQueryEvaluator,
					anExternalEntryId, aBackupCollection, newDatabaseId);
		}
	}

	public List<String> getRestoreCollectionURIs() {
		final List<String> collectionURIs = new ArrayList<String>();
		for (final BackupCollectionMetaData collection : m_backupCollectionMetaDataList) {
			collectionURIs.add(TIG_PROTOCOL
					+ "///"
					+ collection.getDatabaseName()
					+ "/"
					+ collection.getCollectionDescriptor().getName());
		}
		return collectionURIs;
	}

	/**
	 * Reads the list filled by initialize, so it already works before preProcess.
	 */
	public List<String> getRestoreDatabaseURIs() {
		final List<String> databaseURIs = new ArrayList<String>();
		for (final BackupDatabaseMetaData database : m_restoreDatabaseMetaDataList) {
			databaseURIs.add(TIG_PROTOCOL + "///"
					+ database.getDatabaseDescriptor().getName());
		}
		return databaseURIs;
	}

	/**
	 * Lists databases first, then collections. Collections of whole restored databases appear as
	 * well, because preProcess includes them in the collection list.
	 */
	public List<String> getRestoreURIs() {
		final List<String> restoreURIs = getRestoreDatabaseURIs();
		final List<String> collectionURIs = getRestoreCollectionURIs();
		restoreURIs.addAll(collectionURIs);
		return restoreURIs;
	}

	private void addRestoreCollectionMetaDataList(
			final QueryRuntime anXQueryEvaluator,
			final ExternalEntryId anExternalEntryId,
			final BackupCollectionMetaData aBackupCollection,
			final String newDatabaseId) throws TLException {
		// Admits the collection when restoring all, when no URI applies, or when both the database
		// and collection names equal the URI's names exactly.
		if (m_isRestoreAll
				|| (anExternalEntryId == null)
				|| (anExternalEntryId.getDatabaseName().getName()
						.equals(aBackupCollection.getDatabaseName()) && anExternalEntryId
						.getCollectionName()
						.getName()
						.equals(aBackupCollection.getCollectionDescriptor()
																		.getName()))) {
			// The restore context keeps the backup's own database and collection ids. New ids are
			// attached separately so the native restore can map old ids to new ones.
			DatabaseId anOldDatabaseId = new DatabaseId(
					aBackupCollection.getCollectionDescriptor()
												.getParentDatabase().getId());
			CollectionId aBackupCollectionId = new CollectionId(
					anOldDatabaseId, aBackupCollection.getCollectionId());
			InternalEntryId aWorkingInternalEntryId = new InternalEntryId();
			aWorkingInternalEntryId.setDatabaseId(anOldDatabaseId);
			aWorkingInternalEntryId.setCollectionId(aBackupCollectionId);
			RestoreContext aRestoreInternalEntryId = new RestoreContext(
					aWorkingInternalEntryId);

			aRestoreInternalEntryId
					.setInternalEntryId(aWorkingInternalEntryId);
			String aCollectionId = "";

			// The parent database was renamed, so a fresh collection id is taken unconditionally.
			// The descriptor is also re-parented so the descriptors written after the restore use
			// the new ids.
			if (newDatabaseId.length() != 0) {
				aCollectionId = getNewId();
				aRestoreInternalEntryId.setNewDatabaseId(newDatabaseId);
				aRestoreInternalEntryId.setNewCollectionId(aCollectionId);
				aBackupCollection.getCollectionDescriptor().setParentDatabase(
						new DatabaseId(newDatabaseId));
				aBackupCollection.setCollectionId(aCollectionId);
			} else {
				// When the database name already exists on this server, the collection is placed
				// into that database. The new database id is recorded only when it differs from
				// the backup's parent id.
				final Name aDatabaseName = DatabaseNameInstanceFactory
						.getInstance().getName(
								aBackupCollection.getDatabaseName());
				if (aDatabaseName.hasAssocatedId()) {
					final Id aDatabaseId = aDatabaseName.getAssociatedId();
					if (!aDatabaseId.getId().equals(
							aBackupCollection.getCollectionDescriptor()
																.getParentDatabase().getId())) {

						aBackupCollection.getCollectionDescriptor()
															.setParentDatabase(
																aDatabaseId);
						aRestoreInternalEntryId.setNewDatabaseId(aDatabaseId
								.getId());
					}
				} else {
					// The database name is free, but its backup id may belong to another database.
					// In that case a replacement id is used, and createRequiredDatabases later
					// creates the database with it. Despite the variable name, this value is a
					// database id.
					aCollectionId = getNewDatabaseId(
							anXQueryEvaluator,
							new DatabaseId(aBackupCollection
									.getCollectionDescriptor()
									.getParentDatabase().getId()));
					if (aCollectionId.length() != 0) {
						aBackupCollection
												.getCollectionDescriptor()
												.setParentDatabase(
														new DatabaseId(aCollectionId));
						aRestoreInternalEntryId.setNewDatabaseId(aCollectionId);
					}
				}

				// The collection id is checked on its own. It gets a fresh id only when a
				// collection document with the backup id already exists.
				aCollectionId = getNewCollectionId(anXQueryEvaluator,
						aBackupCollectionId);
				if (aCollectionId.length() != 0) {
					aRestoreInternalEntryId.setNewCollectionId(aCollectionId);
					aBackupCollection.setCollectionId(aCollectionId);
				}

			}
			m_internalEntryIds.add(aRestoreInternalEntryId);
			m_restoreCollectionMetaDataList.add(aBackupCollection);
		}
	}

	private void runPostProcess(final QueryRuntime anXQueryEvaluator)
			throws TLException {
		// postProcessExceptions throws whenever either code is non-zero. So after a failure the
		// created databases and collections are removed, and the descriptor loops below never run.
		if ((m_restoreTokenLock.getErrorCode() != 0)
				|| (m_restoreTokenLock.getExceptionCode() != 0)) {
			postProcessErrorHandler(anXQueryEvaluator);
			postProcessExceptions();
		}

		// Writes one database descriptor document for each database restored whole, keyed by its
		// backup database id.
		for (final BackupDatabaseMetaData aRestoreDatabaseMetaData : m_restoreDatabaseMetaDataList) {
			DatabaseId aDatabaseId = new DatabaseId(
					aRestoreDatabaseMetaData.getDatabaseId());
			addDatabaseDescriptor(
					aRestoreDatabaseMetaData.getDatabaseDescriptor(),
					aDatabaseId);
		}

		// For each restored collection, writes the descriptor with the possibly remapped parent
		// and collection ids. It then registers the collection with its datasource and calls
		// onCollectionRestore.
		for (final BackupCollectionMetaData aBackupCollectionMetaData : m_backupCollectionMetaDataList) {
			final CollectionDescriptor aCollectionDescriptor = aBackupCollectionMetaData
					.getCollectionDescriptor();
			final Id aDatabaseId = aCollectionDescriptor.getParentDatabase();
			final CollectionId aCollectionId = new CollectionId(aDatabaseId,
					aBackupCollectionMetaData.getCollectionId());
			addCollectionDescriptor(anXQueryEvaluator, aCollectionDescriptor,
					aCollectionId);
			// inform DataSource of dependent Collection
			final DataSourceId aDataSourceId = (DataSourceId) aCollectionDescriptor
					.getDatasource().getName();
			final Collection aCollection = new CollectionImpl(aCollectionId,
					aDataSourceId, true);
			Server.getDatasource(aDataSourceId).addDependentCollectionForRestore(aCollection);
			aCollection.onCollectionRestore();
		}
	}

	private void postProcessExceptions() throws TLException {
		// The error code is checked first, so when both codes are set the error code decides the
		// exception.
		if (m_restoreTokenLock.getErrorCode() != 0) {
			final int errorCode = m_restoreTokenLock.getErrorCode();

			// Four known codes map to specific exceptions, for example -46 to
			// BackupFileNotFoundException; any other non-zero code becomes
			// RestoreFailedWithErrorException.
			switch (errorCode) {
			case -35:
				throw new BackupDeviceNotFullBackupException(errorCode);
			case -54:
				throw new BackupDeviceNotIncrementalBackupException(errorCode);
			case -31:
				throw new BackupIncrementalNotInFullBackupsetException(
						errorCode);
			case -46:
				throw new BackupFileNotFoundException(errorCode);

			default:
				throw new RestoreFailedWithErrorException(errorCode);
			}

		}

		if (m_restoreTokenLock.getExceptionCode() != 0) {
			final int exceptionCode = m_restoreTokenLock.getExceptionCode();

			// Every non-zero exception code becomes RestoreFailedWithExceptionException carrying
			// the code.
			switch (exceptionCode) {
			default:
				throw new RestoreFailedWithExceptionException(exceptionCode);

			}
		}
	}

	private void postProcessErrorHandler(final QueryRuntime anXQueryEvaluator)
			throws TLException {

		try {
			// Always runs in its own transaction, whether or not the restore was synchronous.
			// Databases created for collections are dropped before the restored collections are
			// deleted natively.
			beginTransaction();

			removeCreatedDatabases(anXQueryEvaluator,
					m_parentDatabasesNeededToCreate);

			removeNativeCollections(m_restoreCollectionMetaDataList);
		} finally {
			endTransaction();
		}

	}
    
	/**
	 * Validates that the databases and collections to restore do not exist
	 * yet, that the referenced datasources and schemas exist, and creates the
	 * parent databases listed in m_parentDatabasesNeededToCreate.
	 * 
	 * @param anXQueryEvaluator
	 * @throws TLException
	 */
	@Override
	protected void preProcess(final QueryRuntime anXQueryEvaluator)
			throws TLException {
		// The order matters. The database check returns the collections of whole databases. The
		// collection check fills m_parentDatabasesNeededToCreate, which createRequiredDatabases
		// consumes. All checks run before anything is created, so a failed check leaves no new
		// database behind.
		m_backupCollectionMetaDataList = validateRestoringDatabaseNotCurrentPresent();
		m_backupCollectionMetaDataList
				.addAll(validateRestoringCollectionNotCurrentPresent());
		// Runs over the combined list, so collections inside whole restored databases must also
		// reference an existing datasource and schemas.
		validateReferencedDataSourceExistences(anXQueryEvaluator);
		validateSchemasReferenced();
		createRequiredDatabases(anXQueryEvaluator);
	}

    private boolean isServerLevel()
    {
        // True for level 0, a value loadDescriptorsFromMetaData does not assign.
        return (m_backupLevel == 0);
    }

    private boolean isDatabaseLevel()
    {
        return (m_backupLevel == 1);
    }

	private boolean isMetaDataCollectionLevel() {
		// Reads the level recorded in the backup metadata itself, not the level derived from the
		// selection.
		return m_metaDataDescriptor.getBackupLevel().getType() == BackupLevel.COLLECTION_TYPE;
	}

	/**
	 * Updates the member "m_metaDataDescriptor" from the backup meta data,
	 * restoring the meta data from the backup first when sync is set.
	 * 
	 */
	private void restoreMetadata(final QueryRuntime anXQueryEvaluator,
			final String aFullUrl, final String anIncrementalUrl,
			boolean sync) throws TLException {

		// When sync is set, the metadata is first restored natively inside a transaction. The lock
		// registered beforehand is then waited on, and a reported error is thrown as the mapped
		// exception before any metadata is read.
		if (sync) {
			try {
				beginTransaction();
				m_restoreTokenLock = new RestoreTokenLock(m_backupName);
				BackupStatusNotification.registerNotification(m_restoreTokenLock);
				TLSRestore.restoreMetaData(aFullUrl, anIncrementalUrl);
			} finally {
				endTransaction();
			}
			m_restoreTokenLock.waitForNotification();
	
			if ((m_restoreTokenLock.getErrorCode() != 0)
					|| (m_restoreTokenLock.getExceptionCode() != 0)) {
				postProcessExceptions();
			}
		}
		// Runs in both modes. Without sync it reads whatever metadata documents are already stored
		// under the metadata document id.
		readMetaData( anXQueryEvaluator );
	}

	private void readMetaData(final QueryRuntime anXQueryEvaluator) throws TLException {
		try {
			// Any failure, including TLException subclasses from the steps below, reaches the
			// caller wrapped in a new TLException. User mode is restored in every case.
			RequestStateManager.getUserSession().enterSystemMode();
			restoreMetaDataWithDNA();
			delete(anXQueryEvaluator);

		} catch (Exception anException) {
			throw new TLException(anException);
		} finally {
			RequestStateManager.getUserSession().returnToUserMode();
		}

	}

	private void restoreMetaDataWithDNA() throws TLException {
    	boolean throwDNAException = false;

		try {
			// The binary copy of the metadata is stored beside the metadata document, in the same
			// collection, under the document id plus _BIN.
			String aId = m_backupMetaDocumentId.getId() + "_BIN";
	    	InternalEntryId anInternalEntryId = new InternalEntryId(m_backupMetaDocumentId);
	    	anInternalEntryId.setDocumentId(new DocumentId(anInternalEntryId.getCollectionId(),aId));
	    	BackupMetaDataBinDescriptor aBackupMetaBinDescriptor = null;
	    	try {
				aBackupMetaBinDescriptor = 
			        anInternalEntryId.unmarshall(
			        		ServerRuntime.getInstance(),
			        		BackupMetaDataBinDescriptor.class);
			} catch (DataSourceFileReadException e) {
				throwDNAException = true;
				TraceLogMessage.error(e.getMessage());
			}
			// If the binary document cannot be read or yields nothing, the regular metadata
			// document is unmarshalled instead.
			if (throwDNAException || aBackupMetaBinDescriptor == null) {
				m_metaDataDescriptor = 
						getMetaDataInternalEntryId().unmarshall(
		                          ServerRuntime.getInstance(),
		                          BackupMetaDataDescriptor.class);
				return;
			}
			
			// Unmarshall metadata from the byte array.
			String aMetadata = new String(aBackupMetaBinDescriptor.getMetadata());
			m_metaDataDescriptor = 
					BackupMetaDataDescriptor.unmarshalBackupMetaDataDescriptor(
					new StringReader(aMetadata));
			// Update the regular metadata document.
			write(false);
		} catch (ValidationException aValidException ) {
			TraceLogMessage.error( aValidException.getMessage() );
	    	// A binary copy that fails validation is an error with no fallback. A marshalling
	    	// failure, in contrast, falls back to the regular document below.
	    	throw new BackupBinMetadataValidationException();
		} catch (MarshalException aMarshalException ) {
			TraceLogMessage.error( aMarshalException.getMessage() );
			m_metaDataDescriptor = 
					getMetaDataInternalEntryId().unmarshall(
	                          ServerRuntime.getInstance(),
	                          BackupMetaDataDescriptor.class);
		}
	}
	
	private List<BackupCollectionMetaData> validateRestoringDatabaseNotCurrentPresent()
			throws TLException {
		final List<BackupCollectionMetaData> collectionList = new ArrayList<BackupCollectionMetaData>();

		// validate the database is not present already
		for (final BackupDatabaseMetaData aBackupDatabaseMeta : m_restoreDatabaseMetaDataList) {
			DatabaseDescriptor aDatabaseDescriptor = aBackupDatabaseMeta
					.getDatabaseDescriptor();
			// validate database name is not current present on target system
			Name aDatabaseName = DatabaseNameInstanceFactory.getInstance()
					.getName(aDatabaseDescriptor.getName());
			// A database restored whole must not exist by name. Each of its collection names is
			// also checked, and all of its collections are returned for the later checks and
			// descriptor writes.
			if (aDatabaseName.hasAssocatedId()) {
				DatabaseAlreadyExistsException anException = new DatabaseAlreadyExistsException(
						aDatabaseName.getName());
				anException.setArguments(aDatabaseName.getName());
				throw anException;
			}
			BackupCollectionMetaData[] aBackupCollectionMetaDataArray = aBackupDatabaseMeta
					.getBackupCollections();
			for (int j = 0; j < aBackupCollectionMetaDataArray.length; j++) {
				BackupCollectionMetaData aBackupCollectionMetaData = aBackupCollectionMetaDataArray[j];
				collectionList.add(aBackupCollectionMetaData);
				// validate collection name is not current present in the database
				// to restore
				Name aCollectionName = CollectionNameInstanceFactory.getName(
						aDatabaseName, aBackupCollectionMetaData
																		.getCollectionDescriptor().getName());
				if (aCollectionName.hasAssocatedId()) {
					CollectionAlreadyExistsException anException = new CollectionAlreadyExistsException(
							aCollectionName.getName(), aDatabaseName.getName());
					anException.setArguments(aCollectionName.getName(),
							aDatabaseName.getName());
					throw anException;
				}
			}
		}
		return collectionList;
	}

	private List<BackupCollectionMetaData> validateRestoringCollectionNotCurrentPresent()
			throws TLException {
		final List<BackupCollectionMetaData> collectionList = new ArrayList<BackupCollectionMetaData>();

		for (final BackupCollectionMetaData aBackupCollectionMetaData : m_restoreCollectionMetaDataList) {
			final CollectionDescriptor aCollectionDescriptor = aBackupCollectionMetaData
					.getCollectionDescriptor();
			collectionList.add(aBackupCollectionMetaData);
			Name aDatabaseName = DatabaseNameInstanceFactory.getInstance()
					.getName(aBackupCollectionMetaData.getDatabaseName());
			// When the database exists, only a clash on the collection name is an error. When it
			// does not exist, the collection is queued so that its parent database is created.
			if (aDatabaseName.hasAssocatedId()) {
				Name aCollectionName = CollectionNameInstanceFactory.getName(
						aDatabaseName, aCollectionDescriptor.getName());
				if (aCollectionName.hasAssocatedId()) {
					CollectionAlreadyExistsException anException = new CollectionAlreadyExistsException(
							aCollectionName.getName(), aDatabaseName.getName());
					anException.setArguments(aCollectionName.getName(),
							aDatabaseName.getName());
					throw anException;
				}
			} else {
				m_parentDatabasesNeededToCreate
						.add(aBackupCollectionMetaData);
			}
		}
		return collectionList;
	}

	/**
	 * All collections that will be restored must point to a datasource that
	 * exists on the target system.
	 * 
	 * @param anXQueryEvaluator
	 * 
	 * @throws DataSourceNotFoundException
	 */
	private void validateReferencedDataSourceExistences(
			final QueryRuntime anXQueryEvaluator) throws TLException {

		// A datasource counts as present when its name is a document in the datasource collection.
		final Collection aCollection = CollectionInstanceFactory
				.getCollection(CollectionId.DATASOURCE_COLLECTION);

		for (final BackupCollectionMetaData aBackupCollectionMeta : m_backupCollectionMetaDataList) {
			Id anId = aBackupCollectionMeta.getCollectionDescriptor()
					.getDatasource().getName();
			if (!aCollection.documentExists(anXQueryEvaluator, anId)) {
				DataSourceNotFoundException anException = new DataSourceNotFoundException(
						anId.getId());
				anException.setArguments(anId.getId());
				throw anException;
			}
		}
	}

	/**
	 * if collection is validated via schema, the referenced schemas must exist.
	 * 
	 * @throws InvalidUriException
	 */
	private void validateSchemasReferenced() throws TLException {
		for (final BackupCollectionMetaData metaData : m_backupCollectionMetaDataList) {
			final CollectionDescriptor collectionDescriptor = metaData.getCollectionDescriptor();

			final ValidatingDocument validatingDocuments = collectionDescriptor.getValidatingDocuments();
			// Collections without validating documents, and URIs with an empty base URI, are
			// skipped.
			if (validatingDocuments != null
					&& validatingDocuments.getValidationDocumentUriCount() > 0) {
				final int count = validatingDocuments
						.getValidationDocumentUriCount();
				for (int j = 0; j < count; j++) {
					final ValidationDocumentUri validationDocumentUri = validatingDocuments
							.getValidationDocumentUri(j);

					String validationURI = validationDocumentUri.getBaseUri();
					if (validationURI != null && validationURI.length() > 0) {
						// uriExists handles only tig: and file: URIs. Any other scheme returns
						// false and is reported as an InvalidUriException.
						if (!uriExists(validationURI)) {
							InvalidUriException anException = new InvalidUriException();
							anException.setArguments(validationDocumentUri.getBaseUri());
							throw anException;
						}

					}
				}
			}
		}
	}

	private static boolean uriExists(final String theUri) throws TLException {
		boolean answer = false;
		if (theUri != null && theUri.length() > 0) {
			if (theUri.startsWith(TIG_PROTOCOL)) {
				TLXFileHandle fh = null;
				try {
					// A tig: URI is turned into an internal entry id and checked with a native
					// document-exists call. The native handle is released in every case.
					ExternalEntryId eid = new ExternalEntryId(
							TIGExternalURLFactory.create(theUri));
					InternalEntryId iid = new InternalEntryId(eid);
					fh = new TLXNativeHandle(iid);
					answer = JXQuery.documentExists(fh.getHandle(), iid
							.getDocumentId().getId());
				} catch (MalformedURLException e) {
					throw QueryIOException.malformedUri(e, theUri);
				} finally {
					if (fh != null) {
						fh.release();
					}
				}
			} else if (theUri.startsWith(FILE_PROTOCOL)) {
				// A file: URI is resolved to a local path through getFilePath and checked on the
				// file system.
				File file = new File(getFilePath(theUri));
				answer = file.exists();
			}
		}
		return answer;
	}

	private void createRequiredDatabases(final QueryRuntime anXQueryEvaluator)
			throws TLException {
		// The databases are created with the backup's parent database id, or its replacement, so
		// the collection descriptors written later point at a valid database. The transaction is
		// opened only in sync mode.
		if (!m_parentDatabasesNeededToCreate.isEmpty()) {
			final TLSAdministrative anAdministrative = new TLSAdministrative();
			final Iterator<BackupCollectionMetaData> aDatabaseMetaDataCollectionList = m_parentDatabasesNeededToCreate
					.iterator();
			try {
				if (m_isSync) {
					beginTransaction();
				}
				while (aDatabaseMetaDataCollectionList.hasNext()) {
					final BackupCollectionMetaData aBckupCollectionMetaData = aDatabaseMetaDataCollectionList
							.next();
					// Several collections may share a parent database, so check
					// again before each createDatabase
					if (!DatabaseNameInstanceFactory.getInstance()
							.getName(aBckupCollectionMetaData.getDatabaseName())
							.hasAssocatedId()) {
						anAdministrative.createDatabase(
								anXQueryEvaluator,
								aBckupCollectionMetaData.getDatabaseName(),
								null,
								aBckupCollectionMetaData
										.getCollectionDescriptor()
										.getParentDatabase().getId()).end();
					}
				}
			} finally {
				if (m_isSync) {
					endTransaction();
				}
			}
		}
	}

	private static void removeCreatedDatabases(
			final QueryRuntime anXQueryEvaluator,
			final List<BackupCollectionMetaData> theCreatedDatabases)
			throws TLException {
		if (!theCreatedDatabases.isEmpty()) {
			TLSAdministrative anAdministrative = new TLSAdministrative();
			for (final BackupCollectionMetaData aDatabaseMetaData : theCreatedDatabases) {
				Name aDatabaseName = DatabaseNameInstanceFactory.getInstance()
						.getName(aDatabaseMetaData.getDatabaseName());
				// Only names that still resolve to an id are dropped. A database already dropped
				// or never created is skipped.
				if (aDatabaseName.hasAssocatedId()) {
					anAdministrative.dropDatabase(anXQueryEvaluator,
							aDatabaseName.getName());
				}
			}
		}
	}

	private static void removeNativeCollections(
			final List<BackupCollectionMetaData> theCreatedCollections) {
		// Failures are handled per collection, so one failed delete does not stop the others. A
		// missing database is ignored, other errors are logged, and the account is released in
		// every case.
		for (final BackupCollectionMetaData aCollectionMetaData : theCreatedCollections) {
			final CollectionQueryOperations aQueryOperations = new TLXCollectionOperations();
			TLXAccount aTLXAccount = null;

			try {
				if (aCollectionMetaData.getCollectionDescriptor()
						.getParentDatabase().getAssociatedName() != null) {
					aCollectionMetaData.getCollectionDescriptor()
							.getParentDatabase().getAssociatedName()
							.hasAssocatedId();
					// The collection id is built from the possibly remapped parent database and
					// collection id, so the delete targets the ids the restore actually used.
					CollectionId aCollectionId = new CollectionId(
							aCollectionMetaData.getCollectionDescriptor()
									.getParentDatabase(),
							aCollectionMetaData.getCollectionId());
					InternalEntryId anInternalEntryId = new InternalEntryId(
							(Id) aCollectionId);
					aTLXAccount = TLXResourceManager
							.getInstance()
							.acquireTLXAccount(
									anInternalEntryId.getEntryIdOfDatabase());
					aQueryOperations.delete(aTLXAccount, anInternalEntryId
							.getCollectionId().getId());
				}
			} catch (final DatabaseNotFoundException e) {
			} catch (final TLException ex) {
				TraceLogMessage.error("Error deleting collection "
						+ aCollectionMetaData.getCollectionDescriptor()
								.getName()
						+ " in PostProcessErrorHandler " + ex.getMessage());
			} finally {
				try {
					TLXResourceManager.getInstance().releaseTLXAccount(
							aTLXAccount);
				} catch (final TLException e) {
					TraceLogMessage.error("Error releasing database "
							+ aTLXAccount + " in PostProcessErrorHandler "
							+ e.getMessage());
				}
			}
		}
	}

	private static void addDatabaseDescriptor(
			final DatabaseDescriptor aDatabaseDescriptor,
			final Id id) throws TLException {
		boolean enteredSystemMode = false;
		try {

            // The descriptor document is named by the database id inside the database collection
            // and is written through a tig URL connection with the insert operation.
            InternalEntryId anInternalEntryId = new InternalEntryId();
            anInternalEntryId.setCollectionId(CollectionId.DATABASE_COLLECTION);
            anInternalEntryId
                    .setDocumentId(new DocumentId(CollectionId.DATABASE_COLLECTION, id.getId()));		

	        final java.net.URLConnection anOutputStreamConnection =
	            anInternalEntryId.toUrl().openConnection();
			anOutputStreamConnection.setRequestProperty(
					TigURLConnection.REQUEST_OPERATION_KEY,
					TigURLConnection.INSERT_OPERATION);

			RequestStateManager.getUserSession().enterSystemMode();
			// The flag records whether system mode was entered, because failures while opening the
			// connection happen before it. User mode is only restored when system mode was
			// actually entered.
			enteredSystemMode = true;
			final OutputStream anOutputStream = anOutputStreamConnection
					.getOutputStream();
			final OutputStreamWriter anOutputStreamWriter = new OutputStreamWriter(
					anOutputStream);

			final Marshaller aMarshaller = new Marshaller(anOutputStreamWriter);
			// Marshals only the element, with no XML document start, into the insert stream. Any
			// failure becomes a DatabaseWriteDescriptorException.
			aMarshaller.setMarshalAsDocument(false);
			try {
				aMarshaller.marshal(aDatabaseDescriptor);
				anOutputStream.flush();
			} finally {
				anOutputStream.close();
			}
		} catch (final Exception anException) {
			throw new DatabaseWriteDescriptorException(anException);
		} finally {
			if (enteredSystemMode) {
            	RequestStateManager.getUserSession().returnToUserMode();
			}
		}
	}

	private static void addCollectionDescriptor(
			final QueryRuntime anXQueryEvaluator,
			final CollectionDescriptor aCollectionDescriptor,
			final Id anId) throws TLException {
		Marshaller aMarshaller = null;
        PersistantDocumentHandler aPersistantDocumentHandler = null;
        try
        {
    		RequestStateManager.getUserSession().enterSystemMode();
    		
            InternalEntryId anInternalEntryId = new InternalEntryId();
            anInternalEntryId.setCollectionId(CollectionId.COLLECTION_COLLECTION);
            anInternalEntryId
                    .setDocumentId(new DocumentId(CollectionId.COLLECTION_COLLECTION, anId.getId()));
            // The descriptor is streamed as SAX events into a document named by the collection id
            // inside the collection collection.
            aPersistantDocumentHandler = new PersistantDocumentHandler(
                    anXQueryEvaluator,
                    anInternalEntryId,
                    false);

			aMarshaller = new Marshaller((DocumentHandler) aPersistantDocumentHandler);
			aMarshaller.setMarshalAsDocument(false);
			aMarshaller.marshal(aCollectionDescriptor);
		} catch (final TLException anException) {
			throw new CollectionDescriptorException(anException);
		} catch (final ValidationException anException) {
			CollectionDescriptorValidationXpathLocationException anXpathException = new CollectionDescriptorValidationXpathLocationException();
			anXpathException.setArguments( anException.getMessage() );
			throw anXpathException;
		} catch (final MarshalException theMarshalException) {
			CollectionDescriptorMarshallerException aMarsahllerException = 
				new CollectionDescriptorMarshallerException();
			aMarsahllerException.setArguments( theMarshalException.getMessage() );
			throw aMarsahllerException;
		} finally {
			// The handler is closed even after a failure. A close error is only logged so that it
			// does not hide the original exception, and user mode is restored last.
			try {
				if (aPersistantDocumentHandler != null)
					aPersistantDocumentHandler.close();
			} catch (TLException e) {
				TraceLogMessage.error("Failed to close handler.", e);
			} finally {
	    		RequestStateManager.getUserSession().returnToUserMode();
			}
		}

	}

	private void createRestoreLog(final QueryRuntime anXQueryEvaluator)
			throws TLException {

		DataSourceFile aDataSource = null;
		try {
			final CollectionId aCollectionId = CollectionId.RESTORE_COLLECTION;
			final Collection aCollection = CollectionInstanceFactory
					.getCollection(aCollectionId);
			// There is one restore log document for each backup name, so repeated restores of the
			// same backup accumulate entries in that document.
			final DocumentId aDocumentId = new DocumentId(aCollectionId,
					m_backupName);
			aDataSource = aCollection.openFile(anXQueryEvaluator, aDocumentId);
			RestoreDescriptor aDescriptor = null;
			boolean isOriginalEntry = false;

			// a new restore log is inserted, an existing one gets another entry
			if (!testExistence(new InternalEntryId(aDocumentId))) {
				aDescriptor = new RestoreDescriptor();
				isOriginalEntry = true;

			} else {
				aDescriptor = aDataSource.unmarshall(
                            ServerRuntime.getInstance(), 
                            RestoreDescriptor.class);
			}
			aDescriptor.setName(m_backupName);

			RestoreLogType aRestoreLog = new RestoreLogType();
			aRestoreLog.setStart(Calendar.getInstance().getTime());
			// FULL alone, or FULL+INCREMENTAL when an incremental URL is set and non-empty.
			String type = "FULL";
			if (m_incBackupURL != null && m_incBackupURL.length() > 0) {
				type += "+INCREMENTAL";
			}
			aRestoreLog.setType(type);
			aRestoreLog.setStatus("active");

			SourceType aSourceType = new SourceType();
			aSourceType.setFull(m_fullBackupURL);
			aSourceType.setIncremental(m_incBackupURL);
			aRestoreLog.setSource(aSourceType);
			// Records the de-duplicated URIs, in the order eliminateOverlapURIs returned them.
			String[] uris = new String[m_externalUris.size()];
			Iterator<ExternalEntryId> iterator = m_externalUris.iterator();
			int idx = 0;
			while( iterator.hasNext() ) {
				uris[idx++] = iterator.next().toString();
			}
			aRestoreLog.setUris(uris);
			aRestoreLog.setError("");
			aDescriptor.addRestore(aRestoreLog);
			write(anXQueryEvaluator, m_backupName, aDescriptor, isOriginalEntry);

		} finally {
			if (aDataSource != null) {
			    aDataSource.close(anXQueryEvaluator);	
			}
			
		}

	}

	/**
	 * 
	 * Runs the post restore processing in its own transaction. Failures are
	 * logged and recorded in m_errorOccurred.
	 */
	@Override
	public void postProcess(QueryRuntime anRuntime) {
		// Resets the flag, then runs runPostProcess in its own transaction. A failure, including
		// the rethrown restore error codes, is logged and flagged rather than thrown.
		m_errorOccurred = false;
		try {
			try {
				beginTransaction();
				runPostProcess(anRuntime);
			} catch (TLException aTLErrorException) {
				m_errorOccurred = true;
				TraceLogMessage.error("RestoreMetaDataProvider run failed ",
						aTLErrorException);
			}
		} finally {
			try {
				// A failure to end the transaction is logged as fatal and is not rethrown.
				endTransaction();
			} catch (final TLException anException) {
				TraceLogMessage.fatal(anException);
			}
		}
	}

	/**
	 * 
	 * restores backup meta data, marshall to returned output stream to external
	 * calling process
	 * 
	 * @param anQueryEvaluator
	 * @param anOutputSequence
	 * @throws TLException
	 */
	public void describe(final QueryRuntime anQueryEvaluator,
			final OutputSequence anOutputSequence, final boolean sync)
			throws TLException {
		// Runs outside the try, so restore and read errors propagate as thrown. Only marshalling
		// errors below are remapped.
		restoreMetadata(anQueryEvaluator, m_fullBackupURL, m_incBackupURL, sync);
		try {
			RequestStateManager.getUserSession().enterSystemMode();
			final OutputSequenceDocumentHandler aDocumentHandler = new OutputSequenceDocumentHandler(
					anOutputSequence);
			m_metaDataDescriptor.marshal(aDocumentHandler);
		} catch (ValidationException e) {
			TraceLogMessage.error( e.getMessage() );
			RestoreMetadataLoadException anException = new RestoreMetadataLoadException();
			anException.setArguments( e.getMessage() );
			throw anException;
		} catch (final Exception anException) {
			throw new TLException(anException);
		} finally {
			RequestStateManager.getUserSession().returnToUserMode();
		}
	}

	/**
	 * 
	 * Removes duplicate uris. Database uris are kept once; collection uris are
	 * dropped when their database is in the list as well.
	 * 
	 * @param theUris
	 * @return list of uris that are distinct.
	 * @throws TLException 
	 */
	private static List<ExternalEntryId> eliminateOverlapURIs(
			final List<ExternalEntryId> theUris) throws TLException {
		final List<ExternalEntryId> uriList = new ArrayList<ExternalEntryId>();
		final List<String> databaseNamelist = new ArrayList<String>();
		final List<String> collectionNamelist = new ArrayList<String>();

		// Pass 0 collects database-only URIs and pass 1 collects collection URIs. For example,
		// [db1/c1, db1, db2/c2, db2/c2] gives [db1, db2/c2]. Database URIs are seen again in pass
		// 1 but are already listed.
		for (int pass = 0; pass <= 1; pass++) {
			for (final ExternalEntryId anExternalEntryId : theUris) {
				String databasename = anExternalEntryId.getDatabaseName()
						.getName();
				String collectionName = anExternalEntryId.getCollectionName()
						.getName();

				if (databasename == null) {
					final InvalidUriException anInvalidUriException = new InvalidUriException();
					anInvalidUriException.setArguments(anExternalEntryId.toString());
					throw anInvalidUriException;
				} else if (collectionName == null) {
					// add the database restore entry to the database list
					if (databaseNamelist.indexOf(databasename) == -1) {
						databaseNamelist.add(databasename);
						uriList.add(anExternalEntryId);
					}
					// add the collection restore entry to the collection list
				} else if (pass == 1) {
					if (databaseNamelist.indexOf(databasename) == -1) {
						// The key joins the database and collection names with a slash, so the
						// same collection name in two databases stays distinct.
						databasename = databasename + "/" + collectionName;
						if (collectionNamelist.indexOf(databasename) == -1) {
							collectionNamelist.add(databasename);
							uriList.add(anExternalEntryId);
						}
					}
				}
			}
		}
		return uriList;
	}

	/**
	 * Get backup name from either backup_F001.TIG or
	 * backup_V01_%%%host:port/%%%_001.TLT
	 * 
	 * @param theMetaDataFileUrl
	 * @return string backup name
	 */
	public static String getBackupName(final String theMetaDataFileUrl) {
		// Cuts the metadata name at its first underscore. When it has none, the name is taken from
		// the file path. For example, my_backup_F001.TIG gives my, while backup_F001.TIG gives
		// metadata name backup and then backup_F001 from getBackupNameFromPath.
		final String metaDataFileName = getMetadataName(theMetaDataFileUrl);
		final int backupEndIndex = metaDataFileName.indexOf("_");
		return ((backupEndIndex > 0) ? metaDataFileName.substring(0,
				backupEndIndex) : getBackupNameFromPath(theMetaDataFileUrl));
	}

	/**
	 * Backup name taken from the last segment of the path.
	 * 
	 * @param theMetaDataFileUrl
	 * @return the backup name
	 */
	private static String getBackupNameFromPath(final String theMetaDataFileUrl) {
		final String backupSuffix = "_F001.TLT";

		String backupName = getBackupFileName(theMetaDataFileUrl);
		int backupEndIndex = backupName.indexOf(backupSuffix);
		// cut at the last _ before the suffix, if there is one
		if (backupEndIndex > 1) {

			boolean separatorAvailable = false;
			int end = backupEndIndex;
			while (end > 0 && !separatorAvailable) {
				end--;
				if (backupName.substring(end, end + 1).equals("_")) {
					separatorAvailable = true;
				}
			}
			if (separatorAvailable) {
				backupEndIndex = end;
			}
		} else {
			// get based on extension after dot
			backupEndIndex = backupName.indexOf('.');
			if (backupEndIndex < 1) {
				backupEndIndex = backupName.length();
			}
		}
		return backupName.substring(0, backupEndIndex);
	}

    /**
     * Parse the metadata name from the tape label or the backup file name
     */
    public static String getMetadataName(final String theMetaDataFileUrl)
    {
        // A label is used only when it contains the revision marker followed later by the volume
        // marker; otherwise the file name decides.
        final String label = JTape.readLabel(theMetaDataFileUrl);
       
        final String revision = "_V01_%%%";
        final String volume = "%%%";
        if (label != null && label.indexOf(revision) >= 0
                && label.indexOf(volume, label.indexOf(revision) + revision.length()) >= 0) {
        	// Takes the text after the revision marker up to the next "%%%". For example
        	// the label "_V01_%%%nightly%%%_001" gives "nightly".
        	String targToken = label.substring(label.indexOf(revision) + revision.length());
            return targToken.substring(0, targToken.indexOf(volume));
        } else {
        	return getMetadataNameFromPath(theMetaDataFileUrl);
        }
    }
    
    private static String getMetadataNameFromPath(final String theMetaDataFileUrl) {
        String backupName = getBackupFileName(theMetaDataFileUrl);
        String backupEnd  = "_F001.";
        int    backupStop = backupName.indexOf(backupEnd);
        
        // A missing _F001. marker, or one at position 0, keeps the whole file name. For example,
        // nightly.TIG stays nightly.TIG and backup_F001.TIG gives backup.
        if (backupStop < 1) {
            backupStop = backupName.length();
        }       
        return backupName.substring(0, backupStop);
    }
    
	private static String getBackupFileName(final String theMetaDataFileUrl) {
		return new File(theMetaDataFileUrl).getName();
	}

	/**
	 * Backslashes are turned into forward slashes before parsing, so Windows-style paths are
	 * accepted. A null URL gives null, and parse or volume errors become QueryIOException.
	 */
	public static String getFilePath(final String theFileUrl)
			throws TLException {
		String aPath = null;
		if (theFileUrl != null) {
			try {
				aPath = FileURIFactory.parse(
						theFileUrl.replace('\\', '/'),
						FileProtocolHandler.getInstance().getVolumeResolver())
						.getPath()
						.toString();
			} catch (final MalformedURLException anException) {
				throw QueryIOException.malformedUri(anException, theFileUrl);
			} catch (final VolumeResolutionException aVolumeResolutionException) {
				throw QueryIOException.uriNotLoaded(aVolumeResolutionException,
						theFileUrl);
			}
		}
		return aPath;
	}

	public boolean verify(final String fullBackupUrl, final String incBackupUrl)
			throws TLException {
		// not implemented, always false
		return false;
	}

	/**
	 * Writes the restore descriptor to the restore collection document with
	 * the given name, inserting a new document or updating the existing one.
	 * 
	 * @param theDocName
	 */
	public static void write( final QueryRuntime anXQueryEvaluator, String theDocName, RestoreDescriptor aDescriptor, boolean addEntry )
			throws TLException {

		final CollectionId collectionId = CollectionId.RESTORE_COLLECTION;
		final DocumentId id = new DocumentId(collectionId, theDocName);

		DataSourceFile aDataSourceFile = null;
		try {
			final Collection collection = CollectionInstanceFactory
					.getCollection(collectionId);

			final DataSourceFileParameters aDataSourceFileParameters = new DataSourceFileParameters();
			aDataSourceFile = collection.openFile(anXQueryEvaluator, id);
			NodeOutputSequence aNodeOutputSequence = null;
			// A new log document is inserted and an existing one is updated; the two calls differ
			// in the parameters assigned.
			if (addEntry) {
				aDataSourceFileParameters.assign(0, false);
				aNodeOutputSequence = aDataSourceFile
						.getOutputSourceForInsert(aDataSourceFileParameters);
			} else {
				aDataSourceFileParameters.assign(0, false, true);
				aNodeOutputSequence = aDataSourceFile
						.getOutputSourceForUpdate(aDataSourceFileParameters);
			}

			writeDescriptorToOutputSequence(anXQueryEvaluator,
					aNodeOutputSequence, aDescriptor);
		} catch (final Exception anException) {
			throw new BackupWriteException(anException);
		} finally {
			if (aDataSourceFile != null) {
				aDataSourceFile.close(anXQueryEvaluator);
				aDataSourceFile = null;
			}
		}

	}

	private static void writeDescriptorToOutputSequence(
			final QueryRuntime anXQueryEvaluator,
			final NodeOutputSequence anOutputSequence,
			RestoreDescriptor aRestoreLog) throws BackupErrorException {
		try {
			final WriterFilter aWriterFilter = new WriterFilter(
					anXQueryEvaluator, anOutputSequence, "UTF-8");
			// The filter reads the pipe asynchronously while the descriptor is marshalled into it
			// as UTF-8. Closing the pipe's output stream ends that input.
			aWriterFilter.runAsynchronous();
			final OutputStream anOutputStream = aWriterFilter
					.getPipeOutputStream();
			final OutputStreamWriter anOutputStreamWriter = new OutputStreamWriter(
					anOutputStream, "UTF-8");
	
			
			aRestoreLog.marshal(anOutputStreamWriter);
			anOutputStream.close();
		} catch (final Exception anException) {
			BackupErrorException aBackupErrorException = new BackupErrorException(
					anException);
			aBackupErrorException.setArguments( "Unable to write the restore log" );
			throw aBackupErrorException;
		}

	}

	private static String getNewId() {
		try {
			// Pauses 100 ms before asking JDomain for a unique id; an interrupt ends the pause
			// early and is otherwise ignored.
			Thread.sleep(100);
		} catch (final InterruptedException anIntExpception) {
			// drop
		}
		return JDomain.getUniqueID();
	}

	/**
	 * 
	 * must have transaction context
	 */
	private String getNewDatabaseId(final QueryRuntime anXQueryEvaluator,
			final DatabaseId aTheDatabaseId) throws TLException {
		String anId = "";
		final String theDatabaseId = aTheDatabaseId.getId();
		// Cached answers, including the empty string for a free id, are reused. A database shared
		// by several collections is therefore checked once and mapped to a single new id.
		final String aName = m_idMap.get(theDatabaseId);
		if (aName != null) {
			return aName;
		}
		final Collection aDatabaseCollection = CollectionInstanceFactory
				.getCollection(CollectionId.DATABASE_COLLECTION);
		// The database id counts as taken when a document with that id exists in the database
		// collection.
		if (aDatabaseCollection
				.documentExists(anXQueryEvaluator, aTheDatabaseId)) {
			anId = getNewId();
		}

		m_idMap.put(theDatabaseId, anId);
		return anId;
	}

	/**
	 * 
	 * must have transaction context
	 */
	private static String getNewCollectionId(
			final QueryRuntime anXQueryEvaluator,
			final CollectionId aCollectionId) throws TLException {
		String aDatabaseId = "";

		final Collection aCollectionsCollection = CollectionInstanceFactory
				.getCollection(CollectionId.COLLECTION_COLLECTION);
		// Not cached: each call checks the collection collection again. An empty string means the
		// backup collection id is free.
		if (aCollectionsCollection
				.documentExists(anXQueryEvaluator, aCollectionId)) {
			aDatabaseId = getNewId();
		}

		return aDatabaseId;
	}
	
}
