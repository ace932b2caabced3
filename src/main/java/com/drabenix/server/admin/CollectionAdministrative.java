/*
 * Administrative entry points that create, describe, alter, copy and drop collections, and attach
 * XML Schema or DTD validation documents to them. Most changing methods follow one sequence. They
 * validate names, require a request-bounded transaction and a writable system, and begin an
 * internal transaction. They then take the database-collection name lock before narrower locks,
 * check permissions, change and save the collection, and on a publisher add a CollectionRedoHeader
 * to the transactional redo log entry before committing. Public overloads without an entry id pass
 * null to internal overloads; null makes them return the new collection's descriptor instead of an
 * empty sequence. Depending on the method, failures are either logged with a rollback and reported
 * as an empty sequence or false, or rolled back and rethrown.
 */
package com.drabenix.server.admin;

import com.drabenix.error.TLException;
import com.drabenix.error.server.AlterNodeDatatypeOnEnabledValidatingCollectionWarning;
import com.drabenix.error.server.AlterNodeDatatypeWithUnknownTypeGivenException;
import com.drabenix.error.server.CollectionException;
import com.drabenix.error.server.CopyCollectionSourceIsSameAsDestinationException;
import com.drabenix.error.server.InvalidUriException;
import com.drabenix.error.server.RootNodeNotSpecifiedException;
import com.drabenix.error.server.TLSAccessDeniedException;
import com.drabenix.server.Server;
import com.drabenix.server.castor.NativeStorageData;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionImpl;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.database.storage.validation.ValidationDocumentCachingHandler;
import com.drabenix.server.dataobjects.CollectionStorageData;
import com.drabenix.server.dataobjects.DisabledFeatures;
import com.drabenix.server.dataobjects.GrantList;
import com.drabenix.server.dataobjects.NamespaceTableData;
import com.drabenix.server.dataobjects.NodeDefinitions;
import com.drabenix.server.dataobjects.ValidationDocumentUri;
import com.drabenix.server.dataobjects.tlx.MemoryResident;
import com.drabenix.server.dataobjects.types.ValidationDocumentUriTypeType;
import com.drabenix.server.datasources.RulesDataSource;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.io.RedoLogInputStream;
import com.drabenix.server.module.inmemorycache.InMemoryCacheFunctions;
import com.drabenix.server.names.CollectionName;
import com.drabenix.server.names.DataSourceId;
import com.drabenix.server.names.DataSourceNameInstanceFactory;
import com.drabenix.server.names.DatabaseName;
import com.drabenix.server.names.DatabaseNameInstanceFactory;
import com.drabenix.server.names.Id;
import com.drabenix.server.names.NameValidation;
import com.drabenix.server.replication.configuration.ReplicationImpl;
import com.drabenix.server.replication.redo.RedoConstants;
import com.drabenix.server.replication.redo.RedoLogManager;
import com.drabenix.server.replication.redo.header.CollectionRedoHeader;
import com.drabenix.server.security.TLSGrantList;
import com.drabenix.server.security.TLSPermissionConstant;
import com.drabenix.server.xml.DTD;
import com.drabenix.server.xml.SampleXMLDocument;
import com.drabenix.server.xml.Schema;
import com.drabenix.server.xml.SchemaFromCollectionStructureProvider;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.SchemaTypeFactory;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.generic.GenericQueriable;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Administrative functions for creating, altering, copying and dropping
 * {@link Collection}s and for managing their validation documents.
 * On a publisher each change is also recorded in the transactional redo log.
 */
public class CollectionAdministrative extends TLSAdministrative {

/**
 * Returns a queriable object that describes a collection, or an empty sequence if the collection is not found.
 * @param runtime
 * @param description
 * @param collectionUri
 * @return
 * @throws TLException
 */
	public static InputSequence describeCollection(final QueryRuntime runtime,
			final GenericSchemaDefinition description,
			final String collectionUri) throws TLException {
		// The URI is resolved in three steps: it is wrapped in an ExternalEntryId bound to the
		// runtime, then in an InternalEntryId, and that id's collection id is looked up in the
		// factory. A null result selects the empty-sequence branch below.
		final Collection collection = CollectionInstanceFactory.getCollection(new InternalEntryId(new ExternalEntryId(runtime, collectionUri)).getCollectionId());
		if (collection != null) {
			// The provider derives a schema view from the collection's structure, and
			// GenericQueriable loads it as a document shaped by the given description, using the
			// default load options.
			final SchemaFromCollectionStructureProvider provider = new SchemaFromCollectionStructureProvider(collection);
			return new GenericQueriable(null, description, provider).loadDocument(runtime, LoadOptions.DEFAULT);		
		} else {
			// A missing collection yields an empty sequence rather than an exception, so callers
			// must treat an empty result as "not found".
			return EmptySequence.getInstance();
		}
	}

/**
 * Creates a new collection within a database, associated with a data source, and returns its descriptor.
 * @param runtime
 * @param dataSourceName
 * @param collectionName
 * @param databaseName
 * @param description
 * @param dataSourceProperties
 * @return
 * @throws TLException
 */

	public static InputSequence createCollection(final QueryRuntime runtime,
			final String dataSourceName, final String collectionName,
			final String databaseName, final String description,
			final InputStream dataSourceProperties) throws TLException {
		// Passing a null entry id selects the branch of the internal overload that returns the new
		// collection's descriptor instead of an empty sequence.
		return createCollection(runtime, dataSourceName, collectionName, databaseName, description, dataSourceProperties, null);
	}

	/** internal fn; returns an empty sequence when an entry id is given */
	public static InputSequence createCollection(final QueryRuntime runtime,
			final String dataSourceName, final String collectionName,
			final String databaseName, final String description,
			final InputStream dataSourceProperties, final String entryId)
			throws TLException {
		// All three names are validated before any transaction begins, so a bad name fails before
		// any lock is taken or any redo entry is written.
		NameValidation.getInstance().validate("collection", collectionName);
		NameValidation.getInstance().validate("database", databaseName);
		NameValidation.getInstance().validate("datasource", dataSourceName);
		// Precondition: the caller must already be inside a request-bounded transaction; the
		// internal transaction below is nested within it.
		getInstance().assertRequestBoundedInTransactionRequired();
		// The header stays null on a non-publisher; every later use sits inside a
		// Server.isPublisher() branch, so both checks must keep testing the same condition.
		CollectionRedoHeader header = null;
		// Rejects the request when the system is in read-only state, before the data source lookup
		// or any transaction work.
		ReplicationImpl.assertIfSystemIsInReadOnlyState();
		try {
			// The data source is resolved from its name before the internal transaction starts,
			// but inside the try, so its failures still reach the handlers below.
			final RulesDataSource dataSource = getDataSourceFromName(DataSourceNameInstanceFactory.getInstance().getName(dataSourceName));
			beginInternalTransaction(); /* -- transaction boundary -- */
			// The lock on the database collection is taken first, then the database name lock, and
			// later the new collection's name lock; the other creation methods and copyCollection
			// use the same order.
			acquireCollectionNameLock(CollectionName.DATABASE_COLLECTION.getName());
			final DatabaseName dbName = DatabaseNameInstanceFactory.getInstance().getName(databaseName);
			acquireDatabaseNameLock(databaseName);
			// Creating a collection needs COLLECTION_CREATE_PERMISSION on the target database. An
			// AccessControlException raised here is wrapped in TLSAccessDeniedException by the
			// first handler.
			checkDatabasePermission(retrieveDatabaseToAlter(dbName), TLSPermissionConstant.COLLECTION_CREATE_PERMISSION);
			// on the publisher the data source properties are also recorded in the redo header
			CollectionStorageData dataSourceData;
			if (Server.isPublisher()) {
				// On a publisher, the header kind for a plain creation is CREATE; the other fields
				// are filled only after the collection has been saved.
				header = new CollectionRedoHeader(RedoConstants.COLLECTION_LEVEL, RedoConstants.CREATE);
				if (dataSourceProperties != null) {
					// The properties stream is read through a RedoLogInputStream, and after
					// unmarshalling its getBytes supplies the storage data for the header, so the
					// caller's stream is consumed only once.
					final RedoLogInputStream redoLogInputStream = new RedoLogInputStream(dataSourceProperties);
					dataSourceData = unmarshallStorageData(dataSource, redoLogInputStream);
					// This must follow unmarshalling, because the bytes are taken from what the
					// wrapper has seen by then; cleanup comes after.
					header.setStorageData(redoLogInputStream.getBytes());
					// clean up the redo stream
					redoLogInputStream.cleanup();
				} else {
					// With no properties, the null stream goes straight to unmarshallStorageData
					// and no storage data is set on the header.
					dataSourceData = unmarshallStorageData(dataSource, dataSourceProperties);
				}
			} else { 
				dataSourceData = unmarshallStorageData(dataSource, dataSourceProperties);	
			}
			// The new collection's own name lock is taken only after the storage data has been
			// parsed, just before the save.
			acquireCollectionNameLock(collectionName);	
			// The collection is saved with empty node definitions, namespace table and disabled
			// features, and with node definition generation switched on (true).
			final Collection collection = saveCollectionOnCreation(runtime,
					dataSourceName, databaseName, collectionName,
					description, dataSourceData, new NodeDefinitions(),
					new NamespaceTableData(), new DisabledFeatures(), true, entryId);
			// For native storage data with memory-resident settings, the collection is registered
			// with the in-memory cache before the commit.
			setMemoryResident(collection);
			if (Server.isPublisher()) {
				// The internal entry id exists only after the save, which is why the header fields
				// are filled at this point rather than when the header is created.
				header.setInternalEntryId(new InternalEntryId(collection.getCollectionId()).toString());
				header.setDataSourceName(dataSourceName);
				header.setCollectionName(collectionName);
				header.setDatabaseName(databaseName);
				header.setDescription(description);
				// Adding the header and marking the entry complete both happen before
				// commitInternalTransaction, so the redo entry is part of the same transaction.
				RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(header);
				RedoLogManager.getTransactionalRedoLogEntry().setComplete();
			}
			commitInternalTransaction(); /* -- end transaction -- */
			// A non-null entry id gives an empty sequence even on success; for example, a call
			// with entry id "e1" that succeeds still returns EmptySequence.
			return entryId == null ? collection.queryDescriptor(runtime) : EmptySequence.getInstance();	
		} catch (final AccessControlException ace) {
			// Access failures and TLExceptions are logged and rolled back, not thrown; the caller
			// only sees an empty sequence, the same as a successful call with an entry id.
			logExceptionAndRollBack(new TLSAccessDeniedException(ace));
			return EmptySequence.getInstance();
		} catch (final TLException tle) {
			logExceptionAndRollBack(tle);
			return EmptySequence.getInstance();
		} catch (final Throwable t) {
			// Any other throwable rolls back only if the commit has not yet succeeded, then is
			// wrapped in a TLException and rethrown.
			rollbackInternalTransactionIfNotSuccessfullyCommitted();	
			throw new TLException(t);
		}
	}

	/**
	 * Creates a new collection whose node definitions are built from a sample XML document.
	 * 
	 * @param runtime
	 * @param dataSourceName
	 * @param collectionName
	 * @param databaseName
	 * @param description
	 * @param dataSourceProperties
	 * @param document
	 * @return
	 * @throws TLException
	 */

	public static InputSequence createCollectionBasedOnXML(final QueryRuntime runtime,
			final String dataSourceName, final String collectionName,
			final String databaseName, final String description,
			final InputStream dataSourceProperties, final InputSequence document)
			throws TLException {
		// A null entry id makes the internal overload return the new collection's descriptor.
		return createCollectionBasedOnXML(runtime, dataSourceName, collectionName, databaseName, description, dataSourceProperties, document, null);
	}

	/** internal fn */
	public static InputSequence createCollectionBasedOnXML(final QueryRuntime runtime,
			final String dataSourceName, final String collectionName,
			final String databaseName, final String description,
			final InputStream dataSourceProperties, final InputSequence document,
			final String entryId)
			throws TLException {	
		NameValidation.getInstance().validate("collection", collectionName);
		NameValidation.getInstance().validate("database", databaseName);
		NameValidation.getInstance().validate("datasource", dataSourceName);
		getInstance().assertRequestBoundedInTransactionRequired();
		CollectionRedoHeader header = null;
		ReplicationImpl.assertIfSystemIsInReadOnlyState();
		try {
			final RulesDataSource dataSource = getDataSourceFromName(DataSourceNameInstanceFactory.getInstance().getName(dataSourceName));
			// Unlike createCollection, this path first asks the data source to restrict the
			// operation, passing Id.NO_ID because no collection id exists yet.
			dataSource.restrict(runtime, "createCollectionBasedOnSchema", Id.NO_ID);
			beginInternalTransaction(); /* -- transaction boundary -- */
			acquireCollectionNameLock(CollectionName.DATABASE_COLLECTION.getName());
			final DatabaseName dbName = DatabaseNameInstanceFactory.getInstance().getName(databaseName);
			acquireDatabaseNameLock(databaseName);
			checkDatabasePermission(retrieveDatabaseToAlter(dbName), TLSPermissionConstant.COLLECTION_CREATE_PERMISSION);
			// on the publisher the data source properties are also recorded in the redo header
			CollectionStorageData dataSourceData;
			if (Server.isPublisher()) {
				// The header kind is CREATE_BY_SAMPLE, which separates this creation from the
				// plain, schema and DTD paths.
				header = new CollectionRedoHeader(RedoConstants.COLLECTION_LEVEL, RedoConstants.CREATE_BY_SAMPLE);
				if (dataSourceProperties != null) {
					final RedoLogInputStream redoLogInputStream = new RedoLogInputStream(dataSourceProperties);
					dataSourceData = unmarshallStorageData(dataSource, redoLogInputStream);
					header.setStorageData(redoLogInputStream.getBytes());
					// clean up the redo stream
					redoLogInputStream.cleanup();
				} else {
					dataSourceData = unmarshallStorageData(dataSource, dataSourceProperties);
				}
			} else { 
				dataSourceData = unmarshallStorageData(dataSource, dataSourceProperties);	
			}
			acquireCollectionNameLock(collectionName);	
			// The collection is saved with empty definitions and generation switched on before the
			// sample is applied; buildNodeDefinitions then works on the saved collection.
			final Collection collection = saveCollectionOnCreation(runtime,
					dataSourceName, databaseName, collectionName,
					description, dataSourceData, new NodeDefinitions(),
					new NamespaceTableData(), new DisabledFeatures(), true, entryId);
			// create the xml document to pass along to redo or used for node defininitions
			final SampleXMLDocument sampleXMLDocument = new SampleXMLDocument(document);
			// called after the collection has been saved
         	collection.buildNodeDefinitions(runtime, sampleXMLDocument);
			// Memory-resident caching is registered after the node definitions have been built
			// from the sample.
			setMemoryResident(collection);
			if (Server.isPublisher()) {
				// The sample document's raw bytes are stored in the header next to the names and
				// the storage data.
				header.setSampleXMLDocument(sampleXMLDocument.getBytes());
				header.setInternalEntryId(new InternalEntryId(collection.getCollectionId()).toString());
				header.setDataSourceName(dataSourceName);
				header.setCollectionName(collectionName);
				header.setDatabaseName(databaseName);
				header.setDescription(description);
				RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(header);
				RedoLogManager.getTransactionalRedoLogEntry().setComplete();
			}	
			commitInternalTransaction(); /* -- end transaction -- */
			return entryId == null ? collection.queryDescriptor(runtime) : EmptySequence.getInstance();	
		} catch (final AccessControlException ace) {
			logExceptionAndRollBack(new TLSAccessDeniedException(ace));
		} catch (final TLException tle) {
			logExceptionAndRollBack(tle);
		} catch (final Throwable t) {
			rollbackInternalTransactionIfNotSuccessfullyCommitted();		
			throw new TLException(t);
		}
		// This return is reached only after one of the first two handlers has logged and rolled
		// back.
		return EmptySequence.getInstance();
	}
	

	/**
	 * Creates a new schema driven collection with a single root node.
	 * 
	 * @param runtime
	 * @param dataSourceName
	 * @param collectionName
	 * @param databaseName
	 * @param description
	 * @param dataSourceProperties
	 * @param schemaContent
	 * @param rootNodeName
	 * @return
	 * @throws TLException
	 */

	public static InputSequence createCollectionBasedOnSchema(final QueryRuntime runtime,
			final String dataSourceName, final String collectionName,
			final String databaseName, final String description,
			final InputStream dataSourceProperties, final String schemaContent,
			final QName rootNodeName) throws TLException {
		// A single root node name is passed on, with a null entry id, to the overload that wraps
		// it in a list.
		return createCollectionBasedOnSchema(runtime, dataSourceName, collectionName, databaseName, description, dataSourceProperties, schemaContent, rootNodeName, null);
	}

	/** internal fn */
	public static InputSequence createCollectionBasedOnSchema(final QueryRuntime runtime,
			final String dataSourceName, final String collectionName,
			final String databaseName, final String description,
			final InputStream dataSourceProperties, final String schemaContent,
			final QName rootNodeName, final String entryId) throws TLException {		
		// Builds one-element lists: the root name, and the schema content as a SCHEMA-typed
		// ValidationDocumentUri stamped with the current time.
		final List qNames = new ArrayList(1);
		qNames.add(rootNodeName);
		final List validationdocUris = new ArrayList(1);
		final ValidationDocumentUri vdURI = new ValidationDocumentUri();
		vdURI.setContent(schemaContent);
		vdURI.setType(ValidationDocumentUriTypeType.SCHEMA);
		vdURI.setTimestamp(new Date());
		validationdocUris.add(vdURI);
		// Because validationdocUris is a List and not a String, this call resolves to the overload
		// that takes two lists. There the entry id comes before the validation documents.
		return createCollectionBasedOnSchema(runtime, dataSourceName, collectionName, databaseName, description, dataSourceProperties, entryId, validationdocUris, qNames);
	}
	/**
	 * Creates a new schema driven collection with the given root nodes.
	 * 
	 * @param runtime
	 * @param dataSourceName
	 * @param collectionName
	 * @param databaseName
	 * @param description
	 * @param dataSourceProperties
	 * @param entryId
	 * @param schemaContent
	 * @param qNames
	 * @return
	 * @throws TLException
	 */

	public static InputSequence createCollectionBasedOnSchema(final QueryRuntime runtime,
			final String dataSourceName, final String collectionName,
			final String databaseName, final String description,
			final InputStream dataSourceProperties, final String entryId,
			final String schemaContent, final List<QName> qNames) throws TLException {
		// Same wrapping as the single-root variant, but the caller's full root list is passed
		// through unchanged.
		final List validationdocUris = new ArrayList(1);
		final ValidationDocumentUri vdURI = new ValidationDocumentUri();
		vdURI.setContent(schemaContent);
		vdURI.setType(ValidationDocumentUriTypeType.SCHEMA);
		vdURI.setTimestamp(new Date());
		validationdocUris.add(vdURI);
		return createCollectionBasedOnSchema(runtime, dataSourceName, collectionName, databaseName, description, dataSourceProperties, entryId, validationdocUris, qNames);
	}

	/** internal fn; throws {@link RootNodeNotSpecifiedException} when no root node is given */
	public static InputSequence createCollectionBasedOnSchema(final QueryRuntime runtime,
			final String dataSourceName, final String collectionName,
			final String databaseName, final String description,
			final InputStream dataSourceProperties, final String entryId, final List<ValidationDocumentUri> validationDocUris, final List<QName> rootNodeQNames) throws TLException {
		// Names are validated first; an empty or null root list is then rejected before any
		// transaction or lock.
		NameValidation.getInstance().validate("collection", collectionName);
		NameValidation.getInstance().validate("database", databaseName);
		NameValidation.getInstance().validate("datasource", dataSourceName);
		if (rootNodeQNames == null || rootNodeQNames.isEmpty()) {
			throw new RootNodeNotSpecifiedException();
		}
		assert rootNodeQNames != null && !rootNodeQNames.isEmpty();
		getInstance().assertRequestBoundedInTransactionRequired();
		CollectionRedoHeader header = null;
		ReplicationImpl.assertIfSystemIsInReadOnlyState();
		try {
			final RulesDataSource dataSource = getDataSourceFromName(DataSourceNameInstanceFactory.getInstance().getName(dataSourceName));
			// Asks the data source to restrict schema-based creation before the transaction
			// starts; Id.NO_ID stands for the collection that does not yet exist.
			dataSource.restrict(runtime, "createCollectionBasedOnSchema", Id.NO_ID);
			beginInternalTransaction(); /* -- transaction boundary -- */
			acquireCollectionNameLock(CollectionName.DATABASE_COLLECTION.getName());
			final DatabaseName dbName = DatabaseNameInstanceFactory.getInstance().getName(databaseName);
			acquireDatabaseNameLock(databaseName);
			checkDatabasePermission(retrieveDatabaseToAlter(dbName), TLSPermissionConstant.COLLECTION_CREATE_PERMISSION);
			// on the publisher the data source properties are also recorded in the redo header
			CollectionStorageData dataSourceData;
			if (Server.isPublisher()) {
				// The header kind is CREATE_BY_SCHEMA; the validation URIs and root names are
				// added after the save.
				header = new CollectionRedoHeader(RedoConstants.COLLECTION_LEVEL, RedoConstants.CREATE_BY_SCHEMA);
				if (dataSourceProperties != null) {
					final RedoLogInputStream redoLogInputStream = new RedoLogInputStream(dataSourceProperties);
					dataSourceData = unmarshallStorageData(dataSource, redoLogInputStream);
					header.setStorageData(redoLogInputStream.getBytes());
					// clean up the redo stream
					redoLogInputStream.cleanup();
				} else {
					dataSourceData = unmarshallStorageData(dataSource, dataSourceProperties);
				}
			} else { 
				dataSourceData = unmarshallStorageData(dataSource, dataSourceProperties);	
			}
			acquireCollectionNameLock(collectionName);	
			// Passes false for node definition generation, because node definitions come from the
			// schema roots below.
			final Collection collection = saveCollectionOnCreation(runtime,
					dataSourceName, databaseName, collectionName,
					description, dataSourceData, new NodeDefinitions(),
					new NamespaceTableData(), new DisabledFeatures(), false, entryId);
			// One Schema is built from all the validation documents, and each root name adds its
			// node definitions from it in list order; roots [a, b] lead to two setNodeDefinitions
			// calls, first a, then b.
			final Schema schema = new Schema(validationDocUris);
			final int lengthOfRootNames = rootNodeQNames.size();
			for (int i = 0; i < lengthOfRootNames; i++) {
				collection.setNodeDefinitions(runtime, schema, rootNodeQNames.get(i));
			}
			// Stores the compiled validation document as version 1, together with a caching
			// handler built over the same URI list.
			setupAndSaveCollectionWithValidatingDocument(runtime, collection, validationDocUris, ValidationDocumentUriTypeType.SCHEMA, new Integer(1), schema.getValidationDocument(), new ValidationDocumentCachingHandler(validationDocUris));
			setMemoryResident(collection);
			if (Server.isPublisher()) {
				header.setInternalEntryId(new InternalEntryId(collection.getCollectionId()).toString());
				header.setDataSourceName(dataSourceName);
				header.setCollectionName(collectionName);
				header.setDatabaseName(databaseName);
				header.setDescription(description);
				// The header carries the full URI list and root names, so the redo entry describes
				// every input used to build the collection.
				header.setValidationDocumentUris(validationDocUris);
				header.setQNames(rootNodeQNames);
				RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(header);
				RedoLogManager.getTransactionalRedoLogEntry().setComplete();
			}
			commitInternalTransaction(); /* -- end transaction -- */
			return entryId == null ? collection.queryDescriptor(runtime) : EmptySequence.getInstance();	
		} catch (final AccessControlException ace) {
			logExceptionAndRollBack(new TLSAccessDeniedException(ace));
		} catch (final TLException tle) {
			logExceptionAndRollBack(tle);
		} catch (final Throwable t) {
			rollbackInternalTransactionIfNotSuccessfullyCommitted();
			throw new TLException(t);
		}
		// Reached only after a logged and rolled-back failure from the first two handlers.
		return EmptySequence.getInstance();
	}

	/**
	 * Creates a new DTD driven collection.
	 * 
	 * @param runtime
	 * @param dataSourceName
	 * @param collectionName
	 * @param databaseName
	 * @param description
	 * @param dataSourceProperties
	 * @param dtdContent
	 * @return
	 * @throws TLException
	 */

	public static InputSequence createCollectionBasedOnDTD(final QueryRuntime runtime,
			final String dataSourceName, final String collectionName,
			final String databaseName, final String description,
			final InputStream dataSourceProperties, final String dtdContent)
			throws TLException {
		// A null entry id is passed, so the descriptor of the new collection is returned on
		// success.
		return createCollectionBasedOnDTD(runtime, dataSourceName, collectionName, databaseName, description, dataSourceProperties, dtdContent, null);
	}

	/** internal fn */
	public static InputSequence createCollectionBasedOnDTD(final QueryRuntime runtime,
			final String dataSourceName, final String collectionName,
			final String databaseName, final String description,
			final InputStream dataSourceProperties, final String dtdContent, final String entryId)
			throws TLException {
		// Wraps the DTD text as a DTD-typed ValidationDocumentUri and passes null roots, which
		// makes the core overload use the DTD without an explicit root.
		final ValidationDocumentUri vdURI = new ValidationDocumentUri();
		vdURI.setContent(dtdContent);
		vdURI.setType(ValidationDocumentUriTypeType.DTD);
		vdURI.setTimestamp(new Date());
		return createCollectionBasedOnDTD(runtime, dataSourceName, collectionName, databaseName, description, dataSourceProperties, vdURI, entryId, null);
	}

	/** internal fn; creates a DTD driven collection with the given root nodes */
	public static InputSequence createCollectionBasedOnDTD(final QueryRuntime runtime,
			final String dataSourceName, final String collectionName, final String databaseName,
			final String description, final InputStream dataSourceProperties,
			final String dtdContent, final String entryId, final List<QName> rootNodeQNames) throws TLException {
		// Same wrapping as the previous overload, but the caller's root names are passed through;
		// null or empty behaves like no roots.
		final ValidationDocumentUri vdURI = new ValidationDocumentUri();
		vdURI.setContent(dtdContent);
		vdURI.setType(ValidationDocumentUriTypeType.DTD);
		vdURI.setTimestamp(new Date());	
		return createCollectionBasedOnDTD(runtime, dataSourceName, collectionName, databaseName, description, dataSourceProperties, vdURI, entryId, rootNodeQNames);
	}

	/** internal fn */
	public static InputSequence createCollectionBasedOnDTD(final QueryRuntime runtime,
			final String dataSourceName, final String collectionName,
			final String databaseName, final String description,
			final InputStream dataSourceProperties,
			final ValidationDocumentUri validationDocUri, final String entryId, final List<QName> rootNodeQNames) throws TLException {
		// Names are validated before the transaction-context and read-only checks, as in the other
		// creation paths.
		NameValidation.getInstance().validate("collection", collectionName);
		NameValidation.getInstance().validate("database", databaseName);
		NameValidation.getInstance().validate("datasource", dataSourceName);
		getInstance().assertRequestBoundedInTransactionRequired();
		ReplicationImpl.assertIfSystemIsInReadOnlyState();
		CollectionRedoHeader header = null;
		try {
			final RulesDataSource dataSource = getDataSourceFromName(DataSourceNameInstanceFactory.getInstance().getName(dataSourceName));
			// Asks the data source to restrict DTD-based creation before the transaction starts;
			// Id.NO_ID because no collection id exists yet.
			dataSource.restrict(runtime, "createCollectionBasedOnDTD", Id.NO_ID);
			beginInternalTransaction(); /* -- transaction boundary -- */
			acquireCollectionNameLock(CollectionName.DATABASE_COLLECTION.getName());
			final DatabaseName dbName = DatabaseNameInstanceFactory.getInstance().getName(databaseName);
			acquireDatabaseNameLock(databaseName);
			checkDatabasePermission(retrieveDatabaseToAlter(dbName), TLSPermissionConstant.COLLECTION_CREATE_PERMISSION);
			// on the publisher the data source properties are also recorded in the redo header
			CollectionStorageData dataSourceData;
			if (Server.isPublisher()) {
				// The header kind is CREATE_BY_DTD; the URI list and roots are added after the
				// save.
				header = new CollectionRedoHeader(RedoConstants.COLLECTION_LEVEL, RedoConstants.CREATE_BY_DTD);
				if (dataSourceProperties != null) {
					final RedoLogInputStream redoLogInputStream = new RedoLogInputStream(dataSourceProperties);
					dataSourceData = unmarshallStorageData(dataSource, redoLogInputStream);
					header.setStorageData(redoLogInputStream.getBytes());
					// clean up the redo stream
					redoLogInputStream.cleanup();
				} else {
					dataSourceData = unmarshallStorageData(dataSource, dataSourceProperties);
				}
			} else { 
				dataSourceData = unmarshallStorageData(dataSource, dataSourceProperties);	
			}
			acquireCollectionNameLock(collectionName);	
			// Passes false so node definitions are not generated, since they are set from the DTD
			// just below.
			final Collection collection = saveCollectionOnCreation(runtime,
					dataSourceName, databaseName, collectionName,
					description, dataSourceData, new NodeDefinitions(),
					new NamespaceTableData(), new DisabledFeatures(), false, entryId);
			// The DTD is parsed only from the content string of the given ValidationDocumentUri.
			final DTD dtd = new DTD(validationDocUri.getContent());
			// A null root list counts as zero roots. With roots [a, b], node definitions are set
			// for a and then for b; with none, the single-argument DTD form is used.
			final int length = rootNodeQNames == null ? 0 : rootNodeQNames.size();
			if (length > 0) {
				for (int i = 0; i < length; i++) {
					collection.setNodeDefinitions(runtime, dtd, rootNodeQNames.get(i));
				}
			} else
				collection.setNodeDefinitions(runtime, dtd);
			// Stores the DTD validation document as version 1; unlike the schema path, this
			// overload takes the single URI and no caching handler.
			setupAndSaveCollectionWithValidatingDocument(runtime, collection, validationDocUri, ValidationDocumentUriTypeType.DTD, new Integer(1), dtd.getValidationDocument());
			setMemoryResident(collection);
			if (Server.isPublisher()) {
				// The single URI is wrapped in a one-element list for the header, and the root
				// list is recorded as given, including null.
				final List validationdocUris = new ArrayList(1);
				validationdocUris.add(validationDocUri);
				header.setInternalEntryId(new InternalEntryId(collection.getCollectionId()).toString());
				header.setDataSourceName(dataSourceName);
				header.setCollectionName(collectionName);
				header.setDatabaseName(databaseName);
				header.setDescription(description);
				header.setValidationDocumentUris(validationdocUris);
				header.setQNames(rootNodeQNames);
				RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(header);
				RedoLogManager.getTransactionalRedoLogEntry().setComplete();
			}		
			commitInternalTransaction(); /* -- end transaction -- */
			// As in the other creation paths, a non-null entry id returns an empty sequence even
			// on success.
			return entryId == null ? collection.queryDescriptor(runtime) : EmptySequence.getInstance();
		} catch (final AccessControlException ace) {
			logExceptionAndRollBack(new TLSAccessDeniedException(ace));
		} catch (final TLException tle) {
			logExceptionAndRollBack(tle);
		} catch (final Throwable t) {
			rollbackInternalTransactionIfNotSuccessfullyCommitted();
			throw new TLException(t);
		}
		return EmptySequence.getInstance();
	}

	/**
	 * Creates a new DTD driven collection using the first of the given validation documents.
	 * 
	 * @param runtime
	 * @param dataSourceName
	 * @param collectionName
	 * @param databaseName
	 * @param description
	 * @param dataSourceProperties
	 * @param schemaObjects
	 * @param entryId
	 * @param rootNodeQNames
	 * @return
	 * @throws TLException
	 */

	public static InputSequence createCollectionBasedOnDTD(final QueryRuntime runtime,
			final String dataSourceName, final String collectionName,
			final String databaseName, final String description,
			final InputStream dataSourceProperties, final List<ValidationDocumentUri> schemaObjects,
			final String entryId, final List<QName> rootNodeQNames) throws TLException {
		// Only the first validation document is used and any further ones are ignored. An empty
		// list makes get(0) throw IndexOutOfBoundsException, and a null list a
		// NullPointerException, before any validation or transaction.
		return createCollectionBasedOnDTD(runtime, dataSourceName, collectionName, databaseName, description, dataSourceProperties, schemaObjects.get(0), entryId, rootNodeQNames);
	}

	/**
	 * Drops a collection and all data in it.
	 * 
	 * @param runtime
	 * @param collectionUri
	 * @return <b>true</b> if successful, <b>false</b> otherwise
	 * @throws TLException
	 */
	public static boolean dropCollection(final QueryRuntime runtime,
			final String collectionUri) throws TLException {
		// The transaction-context precondition is checked before the URI assertion, which only
		// fires when assertions are enabled.
		getInstance().assertRequestBoundedInTransactionRequired();
		assert null != collectionUri && collectionUri.length() > 0;
		ReplicationImpl.assertIfSystemIsInReadOnlyState();
		try {
			beginInternalTransaction(); /* -- transaction boundary -- */
			// The database collection lock is taken before the collection is even looked up, so
			// the lookup and delete happen under it.
			acquireCollectionNameLock(CollectionName.DATABASE_COLLECTION.getName());
			final ExternalEntryId externalEntryId = new ExternalEntryId(runtime, collectionUri);
			final InternalEntryId internalEntryId = new InternalEntryId(externalEntryId);
			Collection collection;
			try {
				// The collection is looked up before the permission checks, because both the data
				// source name and the grant list come from it.
				collection = CollectionInstanceFactory.getCollection(internalEntryId.getCollectionId());
			} catch (final CollectionException ce) {
				// retry the lookup with the flag set
				collection = CollectionInstanceFactory.getCollection(internalEntryId.getCollectionId(), true);
			}
			final String dataSourceName = collection.getDataSourceName();
			// The data source is resolved from the name stored on the collection, not from
			// anything in the URI.
			final RulesDataSource dataSource = getDataSourceFromName(DataSourceNameInstanceFactory.getInstance().getName(dataSourceName));
			dataSource.restrict(runtime, "dropCollection", collection.getCollectionId());
			// Deletion needs COLLECTION_DELETE_PERMISSION on the collection itself, checked after
			// the data source restriction.
			checkCollectionPermission(collection, TLSPermissionConstant.COLLECTION_DELETE_PERMISSION);
			// The collection name lock, taken from the URI's collection name, is acquired only
			// after all checks and just before the delete.
			acquireCollectionNameLock(externalEntryId.getCollectionName().getName());
			collection.delete(runtime);

			if (Server.isPublisher()) {
				// The DELETE header records only the internal entry id and the database and
				// collection names; no storage data is needed.
				final CollectionRedoHeader header = new CollectionRedoHeader(RedoConstants.COLLECTION_LEVEL, RedoConstants.DELETE);
				header.setInternalEntryId(internalEntryId.toString());
				header.setDatabaseName(externalEntryId.getDatabaseName().getName());
				header.setCollectionName(externalEntryId.getCollectionName().getName());
				RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(header);			
				RedoLogManager.getTransactionalRedoLogEntry().setComplete();
			}
			commitInternalTransaction(); /* -- end transaction -- */
			// True is returned only after a successful commit; the two handlers below return false
			// after logging and rolling back.
			return true;
		} catch (final AccessControlException ace) {
			logExceptionAndRollBack(new TLSAccessDeniedException(ace));
			return false;
		} catch (final TLException tle) {
			logExceptionAndRollBack(tle);
			return false;
		} catch (final Throwable t) {
			rollbackInternalTransactionIfNotSuccessfullyCommitted();
			throw new TLException(t);
		}		
	}

	/**
	 * Alters the name, description and data source properties of a collection.
	 * 
	 * @param runtime
	 * @param collectionUri
	 * @param newCollectionName
	 * @param newDescription
	 * @param dataSourceData
	 * @return <b>true</b> if successful, <b>false</b> otherwise
	 * @throws TLException
	 */
	public static boolean alterCollection(final QueryRuntime runtime,
			final String collectionUri, final String newCollectionName,
			final String newDescription, final InputStream dataSourceData) throws TLException {
		// A null or empty new name means "keep the current name"; only a non-empty one is checked,
		// and with validateNameContent rather than validate.
		final boolean hasNewCollectionName = newCollectionName != null && newCollectionName.length() > 0;
		if (hasNewCollectionName) {
			NameValidation.getInstance().validateNameContent("collection", newCollectionName);
		}
		getInstance().assertRequestBoundedInTransactionRequired();
		// The assertion runs after the transaction-context check and only when assertions are
		// enabled.
		assert null != collectionUri && collectionUri.length() > 0;
		ReplicationImpl.assertIfSystemIsInReadOnlyState();
		CollectionRedoHeader header = null;
		try {
			beginInternalTransaction(); /* -- transaction boundary -- */
			// The database collection lock comes first, then the collection's lock under the name
			// associated with its collection id.
			acquireCollectionNameLock(CollectionName.DATABASE_COLLECTION.getName());
			final ExternalEntryId externalEntryId = new ExternalEntryId(runtime, collectionUri);
			final InternalEntryId internalEntryId = new InternalEntryId(externalEntryId);
			acquireCollectionNameLock(internalEntryId.getCollectionId().getAssociatedName().getName());
			final Collection collection = CollectionInstanceFactory.getCollection(internalEntryId.getCollectionId());
			// Altering needs COLLECTION_UPDATE_PERMISSION on the collection, checked before the
			// data source is asked to restrict the operation.
			checkCollectionPermission(collection, TLSPermissionConstant.COLLECTION_UPDATE_PERMISSION);
			// The data source is found by mapping the collection's data source name to its
			// associated id, cast to DataSourceId, and looking it up on the server.
			final RulesDataSource dataSource = Server.getDatasource((DataSourceId) DataSourceNameInstanceFactory.getInstance().getName(collection.getDataSourceName()).getAssociatedId());
			dataSource.restrict(runtime, "alterCollection", collection.getCollectionId());
			if (Server.isPublisher()) {
				// The UPDATE header is created before the storage-data branch, because that branch
				// writes the new storage bytes into it.
				header = new CollectionRedoHeader(RedoConstants.COLLECTION_LEVEL, RedoConstants.UPDATE);
			}
			// Storage data is replaced only when a stream is supplied; otherwise the existing
			// storage data stays.
			if (dataSourceData != null) {
				if (Server.isPublisher()) {
					collection.getCollectionDataSource().canAlterCollection();
					// As in creation, the stream is read through a RedoLogInputStream so that the
					// bytes consumed by setStorageData can be copied into the header.
					final RedoLogInputStream redoLogInputStream = new RedoLogInputStream(dataSourceData);
					collection.setStorageData(runtime, redoLogInputStream);
					header.setStorageData(redoLogInputStream.getBytes());
					// clean up the redo stream
					redoLogInputStream.cleanup();
				} else {
					// This check runs on both branches.
					collection.getCollectionDataSource().canAlterCollection();
					// A non-publisher applies the caller's stream directly, with no redo capture.
					collection.setStorageData(runtime, dataSourceData);	
				}
			}
			// sets the associated database for the collection
			collection.setParentDatabase(internalEntryId.getDatabaseId());
			// Only null keeps the old description; an empty string is applied, so "" clears it.
			if (newDescription != null) {
				collection.setDescription(newDescription);
			}
			// Uses the flag computed before the transaction, so an empty new name leaves the name
			// unchanged.
			if (hasNewCollectionName) {
				collection.setName(newCollectionName);
			}
			// A single save persists the parent database, the description, the name and any new
			// storage data together.
			collection.save(runtime);
			// For a native delegating data source, the storage data is cast to NativeStorageData
			// and any memory-resident settings are pushed to the in-memory cache. This runs even
			// when no new storage data was given.
			if (dataSource.getDelegatingDataSource().isNative()) {
				final MemoryResident memoryResident = ((NativeStorageData) collection.getStorageData()).getMemoryResident();
				if (memoryResident != null) {
					InMemoryCacheFunctions.setCachingMemory(collection.getCollectionId(),memoryResident);
				}
			}
			if (Server.isPublisher()) {
				header.setInternalEntryId(internalEntryId.toString());
				header.setDatabaseName(externalEntryId.getDatabaseName().getName());
				header.setCollectionName(externalEntryId.getCollectionName().getName());
				// The new name and description are recorded exactly as passed, including null or
				// empty values, alongside the names parsed from the original URI.
				header.setCollectionNewName(newCollectionName);
				header.setDescription(newDescription);
				RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(header);
				RedoLogManager.getTransactionalRedoLogEntry().setComplete();		
			}
			commitInternalTransaction(); /* -- end transaction -- */
			return true;
		} catch (final AccessControlException ace) {
			logExceptionAndRollBack(new TLSAccessDeniedException(ace));
		} catch (final TLException tle) {
			logExceptionAndRollBack(tle);
		} catch (final Throwable t) {
			rollbackInternalTransactionIfNotSuccessfullyCommitted();
			throw new TLException(t);
		}
		// Reached only after an access failure or TLException was logged and rolled back.
		return false;
	}

	/**
	 * Sets the basic data type of an existing node definition of a collection.
	 * 
	 * @param runtime
	 * @param collectionUri
	 * @param nodePath
	 * @param dataType
	 * @return <b>true</b> if successful, <b>false</b> otherwise
	 * @throws TLException
	 */
	public static boolean alterNodeType(final QueryRuntime runtime,
			final String collectionUri, final String nodePath,
			final String dataType) throws TLException {
		// The string type name becomes a QName with a null namespace before the basic type lookup.
		return alterNodeType(runtime, collectionUri, nodePath, new QName(null, dataType));
	}

	/**
	 * Sets the basic data type of an existing node definition of a collection.
	 * A warning is logged if the collection is validating and the data type changed.
	 * 
	 * @param runtime
	 * @param collectionUri
	 * @param nodePath the path of the node definition to be reset
	 * @param dataType a basic data type
	 * @return <b>true</b> if successful, <b>false</b> otherwise
	 * @throws TLException
	 */
	public static boolean alterNodeType(final QueryRuntime runtime,
			final String collectionUri, final String nodePath,
			final QName dataType) throws TLException {
		// The type is resolved among the basic types before any transaction; an unknown name is
		// rejected with an exception that carries its local name.
		final BasicTypes basicTypes = BasicTypes.getInstance();
		final SchemaComponent component = basicTypes.getBasicType(dataType);
		if (component == null) {
			final AlterNodeDatatypeWithUnknownTypeGivenException throwable = new AlterNodeDatatypeWithUnknownTypeGivenException();
			throwable.setArguments(dataType.getLocalName().toString());
			throw throwable;
		}
		getInstance().assertRequestBoundedInTransactionRequired();
		assert null != collectionUri && collectionUri.length() > 0;
		ReplicationImpl.assertIfSystemIsInReadOnlyState();
		try {
			beginInternalTransaction(); /* -- transaction boundary -- */
			acquireCollectionNameLock(CollectionName.DATABASE_COLLECTION.getName());
			final ExternalEntryId externalEntryId = new ExternalEntryId(runtime, collectionUri);
			final InternalEntryId internalEntryId = new InternalEntryId(externalEntryId);
			// The collection lock here is keyed by the collection id's getId value, after the
			// database collection lock.
			acquireCollectionNameLock(internalEntryId.getCollectionId().getId());
			final Collection collection = CollectionInstanceFactory.getCollection(internalEntryId.getCollectionId());
			checkCollectionPermission(collection, TLSPermissionConstant.COLLECTION_UPDATE_PERMISSION);
			// The basic type is mapped to its schema type's QName, and that QName is what gets
			// stored on the node.
			final QName name = SchemaTypeFactory.getInstance().getSchemaType(component.getBasicType()).getQName();
			// setNodeDataType returns the node's previous type, which is kept so the warning check
			// below can compare it.
			final QName existingDataType = collection.setNodeDataType(runtime, nodePath, name);
			collection.save(runtime);
			if (Server.isPublisher()) {
				// The ALTER_NODETYPE header records only the entry id and the names; the node path
				// and the new type are not added to it.
				final CollectionRedoHeader header = new CollectionRedoHeader(RedoConstants.COLLECTION_LEVEL, RedoConstants.ALTER_NODETYPE);
				header.setInternalEntryId(internalEntryId.toString());
				header.setDatabaseName(externalEntryId.getDatabaseName().getName());
				header.setCollectionName(externalEntryId.getCollectionName().getName());
				RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(header);
				RedoLogManager.getTransactionalRedoLogEntry().setComplete();
			}
			// Collection is Validating and the data type has changed then we should give a warning
			if (collection.isValidationEnabled() && !existingDataType.equals(name)) {
				// The warning is logged at level 4 on the runtime and does not stop the
				// transaction, which still commits.
				final AlterNodeDatatypeOnEnabledValidatingCollectionWarning warning = new AlterNodeDatatypeOnEnabledValidatingCollectionWarning();
				warning.setArguments(collectionUri);
				runtime.log(4, warning);
			}
			commitInternalTransaction(); /* -- end transaction -- */
			return true;
		} catch (final AccessControlException ace) {
			logExceptionAndRollBack(new TLSAccessDeniedException(ace));
		} catch (final TLException tle) {
			logExceptionAndRollBack(tle);
		} catch (final Throwable t) {
			rollbackInternalTransactionIfNotSuccessfullyCommitted();
			throw new TLException(t);
		}
		// Reached only after an access failure or TLException was logged and rolled back.
		return false;
	}

	/**
	 * Adds validation schemas to an existing collection.
	 * 
	 * @param runtime
	 * @param collectionUri
	 * @param validationObjects
	 * @param version
	 * @return the version of the validation document if successful
	 * @throws TLException
	 */
	public static Integer addValidationSchema(final QueryRuntime runtime,
			final String collectionUri, final List<ValidationDocumentUri> validationObjects,
			final Integer version) throws TLException {
		// Unlike the boolean-returning methods, this one rolls back and rethrows failures, so
		// callers get an exception rather than a null version.
		getInstance().assertRequestBoundedInTransactionRequired();
		ReplicationImpl.assertIfSystemIsInReadOnlyState();
		try {
			// Only the collection's own lock is taken here, keyed by its id's getId value; the
			// database collection lock is not acquired.
			beginInternalTransaction();
			final ExternalEntryId externalEntryId = new ExternalEntryId(runtime, collectionUri);
			final InternalEntryId internalEntryId = new InternalEntryId(externalEntryId);
			acquireCollectionNameLock(internalEntryId.getCollectionId().getId());
			final Collection collection = CollectionInstanceFactory.getCollection(internalEntryId.getCollectionId());
			checkCollectionPermission(collection, TLSPermissionConstant.COLLECTION_UPDATE_PERMISSION);
			// The caching handler and the compiled XSD are both built from the same list of
			// validation documents.
			final ValidationDocumentCachingHandler validationHandler = new ValidationDocumentCachingHandler(validationObjects);
			final ValidationDocument validationDocument = compileValidatingDocumentXSD(runtime, validationObjects);	
			// The caller's version, which may be null, is passed through, and the version returned
			// by the setup is what this method returns.
			final Integer retVersion = setupAndSaveCollectionWithValidatingDocument(runtime, collection, validationObjects, ValidationDocumentUriTypeType.SCHEMA, version, validationDocument, validationHandler);
			if (Server.isPublisher()) {
				final CollectionRedoHeader header = new CollectionRedoHeader(RedoConstants.COLLECTION_LEVEL, RedoConstants.SET_VALIDATION_BY_SCHEMA);
				header.setInternalEntryId((new InternalEntryId(collection.getCollectionId())).toString());
				header.setDatabaseName(externalEntryId.getDatabaseName().getName());
				header.setCollectionName(externalEntryId.getCollectionName().getName());
				header.setValidationDocumentUris(validationObjects);
				// The version is written to the header only when the caller supplied one.
				if (version != null) {
					header.setValidationVersion(version);
				}
				RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(header);
				RedoLogManager.getTransactionalRedoLogEntry().setComplete();		
			}
			commitInternalTransaction();
			return retVersion;
		} catch (final AccessControlException ace) {
			// Access failures become TLSAccessDeniedException and TLExceptions are rethrown as
			// they are, each after a conditional rollback.
			rollbackInternalTransactionIfNotSuccessfullyCommitted();
			throw new TLSAccessDeniedException(ace);
		} catch (final TLException tle) {
			rollbackInternalTransactionIfNotSuccessfullyCommitted();
			throw tle;
		} catch (final Throwable t) {
			rollbackInternalTransactionIfNotSuccessfullyCommitted();	
			throw new TLException(t);
		}
	}

	/**
	 * Adds a validation schema to an existing collection.
	 * 
	 * @param runtime
	 * @param collectionUri
	 * @param validationDocUri
	 * @param version
	 * @return the version of the validation document if successful
	 * @throws TLException
	 */

	public static Integer addValidationSchema(final QueryRuntime runtime,
			final String collectionUri, final ValidationDocumentUri validationDocUri,
			final Integer version) throws TLException {
		// Wraps the single document in a one-element list and uses the list overload, so the
		// locking, compilation and redo steps are shared.
		final List schemaObjects = new ArrayList(1);
		schemaObjects.add(validationDocUri);
		return addValidationSchema(runtime, collectionUri, schemaObjects, version);	
	}

	/**
	 * Sets the validation DTD of an existing collection.
	 * 
	 * @param runtime
	 * @param collectionUri
	 * @param dtdUri
	 * @param version
	 * @return the version of the validation document if successful
	 * @throws TLException
	 */

	public static Integer setValidationDTD(final QueryRuntime runtime,
			final String collectionUri, final String dtdUri,
			final Integer version) throws TLException {		
		getInstance().assertRequestBoundedInTransactionRequired();
		ReplicationImpl.assertIfSystemIsInReadOnlyState();
		try {
			beginInternalTransaction();
			final ExternalEntryId externalEntryId = new ExternalEntryId(runtime, collectionUri);
			final InternalEntryId internalEntryId = new InternalEntryId(externalEntryId);
			acquireCollectionNameLock(internalEntryId.getCollectionId().getId());
			final Collection collection = CollectionInstanceFactory.getCollection(internalEntryId.getCollectionId());
			checkCollectionPermission(collection, TLSPermissionConstant.COLLECTION_UPDATE_PERMISSION);
			// The dtdUri string becomes the content of a DTD-typed ValidationDocumentUri stamped
			// with the current time.
			final ValidationDocumentUri uriDocument = convertToValidationUriObjects(dtdUri, ValidationDocumentUriTypeType.DTD);
			final List schemaObjects = new ArrayList(1);
			schemaObjects.add(uriDocument);
			final ValidationDocumentCachingHandler validationHandler = new ValidationDocumentCachingHandler(schemaObjects);
			// The DTD is compiled from the one-element list, and the result is stored with the
			// same caching handler and version handling as the schema path.
			final ValidationDocument validationDocument = compileValidatingDocumentDTD(runtime, schemaObjects);
			final Integer retVersion = setupAndSaveCollectionWithValidatingDocument(runtime, collection, schemaObjects, ValidationDocumentUriTypeType.DTD, version, validationDocument, validationHandler);
			if (Server.isPublisher()) {
				final CollectionRedoHeader header = new CollectionRedoHeader(RedoConstants.COLLECTION_LEVEL, RedoConstants.SET_VALIDATION_BY_DTD);
				header.setInternalEntryId((new InternalEntryId(collection.getCollectionId())).toString());
				header.setDatabaseName(externalEntryId.getDatabaseName().getName());
				header.setCollectionName(externalEntryId.getCollectionName().getName());
				// The header records the caller's original dtdUri string, not the wrapped object,
				// together with the version if one was given.
				header.setDtdUri(dtdUri);
				if (version != null) {
					header.setValidationVersion(version);
				}
				RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(header);
				RedoLogManager.getTransactionalRedoLogEntry().setComplete();		
			}
			commitInternalTransaction();
			return retVersion;
		} catch (final AccessControlException ace) {
			// As in addValidationSchema, failures are rolled back and rethrown rather than turned
			// into a return value.
			rollbackInternalTransactionIfNotSuccessfullyCommitted();
			throw new TLSAccessDeniedException(ace);
		} catch (final TLException tle) {
			rollbackInternalTransactionIfNotSuccessfullyCommitted();
			throw tle;
		} catch (final Throwable t) {
			rollbackInternalTransactionIfNotSuccessfullyCommitted();	
			throw new TLException(t);
		}
	}

	/**
	 * Not implemented; always returns <b>true</b>.
	 * 
	 * @param uri
	 * @param version
	 * @return
	 * @throws TLException
	 */

	public static boolean removeValidationDocument(final String uri,
			final Integer version) throws TLException {
		return true;
	}

	/**
	 * Enables validation of documents in a collection.
	 * 
	 * @param runtime
	 * @param collectionUri
	 * @return <b>true</b> if successful, <b>false</b> otherwise
	 * @throws TLException
	 */
	public static boolean enableValidation(final QueryRuntime runtime,
			final String collectionUri) throws TLException {
		getInstance().assertRequestBoundedInTransactionRequired();
		ReplicationImpl.assertIfSystemIsInReadOnlyState();
		try {
			beginInternalTransaction(); /* -- transaction boundary -- */
			final ExternalEntryId externalEntryId = new ExternalEntryId(runtime, collectionUri);
			final InternalEntryId internalEntryId = new InternalEntryId(externalEntryId);
			// The collection is looked up and the permission checked before the collection name
			// lock is taken.
			final Collection collection = CollectionInstanceFactory.getCollection(internalEntryId.getCollectionId());
			checkCollectionPermission(collection, TLSPermissionConstant.COLLECTION_UPDATE_PERMISSION);
			acquireCollectionNameLock(externalEntryId.getCollectionName().getName());
			// Only the validation flag changes, and a single save persists it.
			collection.setValidationEnabled(true);
			collection.save(runtime);
			if (Server.isPublisher()) {
				// The ENABLE_VALIDATION header carries only the entry id and the names from the
				// URI.
				final CollectionRedoHeader header = new CollectionRedoHeader(RedoConstants.COLLECTION_LEVEL, RedoConstants.ENABLE_VALIDATION);
				header.setInternalEntryId((new InternalEntryId(collection.getCollectionId())).toString());		
				header.setDatabaseName(externalEntryId.getDatabaseName().getName());
				header.setCollectionName(externalEntryId.getCollectionName().getName());
				RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(header);
				RedoLogManager.getTransactionalRedoLogEntry().setComplete();		
			}
			commitInternalTransaction(); /* -- end transaction -- */
			return true;
		} catch (final AccessControlException ace) {
			logExceptionAndRollBack(new TLSAccessDeniedException(ace));
		} catch (final TLException tle) {
			logExceptionAndRollBack(tle);
		} catch (final Throwable t) {
			rollbackInternalTransactionIfNotSuccessfullyCommitted();
			throw new TLException(t);
		}
		// Reached only after an access failure or TLException was logged and rolled back.
		return false;
	}

	/**
	 * Disables validation of documents in a collection.
	 * 
	 * @param runtime
	 * @param collectionUri
	 * @return <b>true</b> if successful, <b>false</b> otherwise
	 * @throws TLException
	 */

	public static boolean disableValidation(final QueryRuntime runtime,
			final String collectionUri) throws TLException {
		getInstance().assertRequestBoundedInTransactionRequired();
		ReplicationImpl.assertIfSystemIsInReadOnlyState();
		try {
			beginInternalTransaction(); /* -- transaction boundary -- */
			final ExternalEntryId externalEntryId = new ExternalEntryId(runtime, collectionUri);
			final InternalEntryId internalEntryId = new InternalEntryId(externalEntryId);
			// Same order as enableValidation: lookup, permission check, then the collection name
			// lock.
			final Collection collection = CollectionInstanceFactory.getCollection(internalEntryId.getCollectionId());
			checkCollectionPermission(collection, TLSPermissionConstant.COLLECTION_UPDATE_PERMISSION);
			acquireCollectionNameLock(externalEntryId.getCollectionName().getName());
			// Clearing the flag leaves any stored validation documents in place; only the flag is
			// saved.
			collection.setValidationEnabled(false);
			collection.save(runtime);	

			if (Server.isPublisher()) {
				// The DISABLE_VALIDATION header mirrors the enable case, with only the entry id
				// and names.
				final CollectionRedoHeader header = new CollectionRedoHeader(RedoConstants.COLLECTION_LEVEL, RedoConstants.DISABLE_VALIDATION);
				header.setInternalEntryId((new InternalEntryId(collection.getCollectionId())).toString());		
				header.setDatabaseName(externalEntryId.getDatabaseName().getName());
				header.setCollectionName(externalEntryId.getCollectionName().getName());
				RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(header);
				RedoLogManager.getTransactionalRedoLogEntry().setComplete();		
			}
			commitInternalTransaction(); /* -- end transaction -- */
			return true;

		} catch (final AccessControlException ace) {
			logExceptionAndRollBack(new TLSAccessDeniedException(ace));
		} catch (final TLException tle) {
			logExceptionAndRollBack(tle);
		} catch (final Throwable t) {
			rollbackInternalTransactionIfNotSuccessfullyCommitted();
			throw new TLException(t);
		}	
		// Reached only after an access failure or TLException was logged and rolled back.
		return false;
	}

	/**
	 * Copies the source collection to a new collection at the destination URI.
	 * 
	 * @param runtime
	 * @param sourceUri
	 * @param destinationURI
	 * @param preserveIndexes
	 * @return the descriptor of the new collection, or an empty sequence
	 * @throws TLException
	 */
	public static InputSequence copyCollection(final QueryRuntime runtime,
			final String sourceUri, final String destinationURI,
			final boolean preserveIndexes) throws TLException {
		// A null entry id is passed; in this method the entry id is an Id rather than a String.
		return copyCollection(runtime, sourceUri, destinationURI, preserveIndexes, null);
	}

	/** internal */	
	public static InputSequence copyCollection(final QueryRuntime runtime,
			final String sourceUri, final String destinationURI,
			final boolean preserveIndexes, final Id entryId)
			throws TLException {
		getInstance().assertRequestBoundedInTransactionRequired();
		ReplicationImpl.assertIfSystemIsInReadOnlyState();
		// Declared outside the try so the final return can tell whether the copy produced a
		// collection.
		Collection destCollection = null;
		try {
			// An exact string comparison: "db/c" and "db/c/" count as different, so only textually
			// equal URIs are rejected.
			verifySourceAndDestinationURINotSame(sourceUri, destinationURI);
			// The destination's database and collection names come from parsing the destination
			// URI, and both are validated before the transaction starts.
			final ExternalEntryId externalEntryId = new ExternalEntryId(runtime, destinationURI);
			final String databaseName = externalEntryId.getDatabaseName().getName();
			final String collectionName = externalEntryId.getCollectionName().getName();
			NameValidation.getInstance().validate("collection", collectionName);
			NameValidation.getInstance().validate("database", databaseName);
			beginInternalTransaction(); /* -- transaction boundary -- */
			acquireCollectionNameLock(CollectionName.DATABASE_COLLECTION.getName());
			final DatabaseName dbName = DatabaseNameInstanceFactory.getInstance().getName(databaseName);
			acquireDatabaseNameLock(databaseName);
			// Copying needs COLLECTION_CREATE_PERMISSION on the destination database, as creating
			// a collection does.
			checkDatabasePermission(retrieveDatabaseToAlter(dbName), TLSPermissionConstant.COLLECTION_CREATE_PERMISSION);
			// The source collection is resolved from its own URI, and the data source is found
			// from the source collection's stored name.
			final Collection sourceCollection = CollectionInstanceFactory.getCollection(new InternalEntryId(new ExternalEntryId(runtime, sourceUri)).getCollectionId());
			final RulesDataSource datasource = Server.getDatasource((DataSourceId) DataSourceNameInstanceFactory.getInstance().getName(sourceCollection.getDataSourceName()).getAssociatedId());
			datasource.restrict(runtime, "copyCollection", sourceCollection.getCollectionId());			
			// The copy is delegated to the source collection's resolved data source. new URI is
			// evaluated before that call, so a malformed destination throws URISyntaxException
			// while destCollection is still null.
			destCollection = sourceCollection.resolveCollectionDataSource(runtime).copyCollection(runtime, sourceCollection, new URI(destinationURI), preserveIndexes, entryId);			
			if (Server.isPublisher()) {
				// The COPY_COLLECTION header records both URIs and the index-preservation flag,
				// plus the new collection's internal entry id.
				final CollectionRedoHeader header = new CollectionRedoHeader(RedoConstants.COLLECTION_LEVEL, RedoConstants.COPY_COLLECTION);
				header.setInternalEntryId(((new InternalEntryId(destCollection.getCollectionId())).toString()));
				header.setCopyCollectionOriginalUri(sourceUri);
				header.setCopyCollectionDestinationUri(destinationURI);
				header.setShouldPreserveIndexes(preserveIndexes);
				RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(header);
				RedoLogManager.getTransactionalRedoLogEntry().setComplete();
			}
			commitInternalTransaction(); /* -- end transaction -- */
		} catch (final URISyntaxException use) {
			// A malformed destination URI is reported as InvalidUriException with that URI as its
			// argument, then logged and rolled back.
			final InvalidUriException iue = new InvalidUriException(use);
			iue.setArguments(destinationURI);
			logExceptionAndRollBack(iue);
		} catch (final AccessControlException ace) {
			logExceptionAndRollBack(new TLSAccessDeniedException(ace));
		} catch (final TLException tle) {
			// Unlike the creation methods, TLExceptions here are rethrown after rollback rather
			// than logged and swallowed.
			rollbackInternalTransactionIfNotSuccessfullyCommitted();
			throw tle;
		} catch (final Throwable t) {
			rollbackInternalTransactionIfNotSuccessfullyCommitted();
			throw new TLException(t);
		}
		// The descriptor is returned only when destCollection was assigned; otherwise the result
		// is an empty sequence.
		return destCollection != null ? destCollection.queryDescriptor(runtime) : EmptySequence.getInstance();	
	}

	/**
	 * Throws only when both URIs are equal strings; a null source never matches.
	 */
	private static void verifySourceAndDestinationURINotSame(String collURI, String destCollURI) throws TLException {
		if (collURI != null && collURI.equals(destCollURI))	 {
			throw new CopyCollectionSourceIsSameAsDestinationException();
		}
	}

	/**
	 * Builds and saves a new CollectionImpl from names and prepared parts, passing the entry id,
	 * possibly null, to its constructor.
	 */
	static Collection saveCollectionOnCreation(final QueryRuntime runtime,
			final String dataSourceName, final String databaseName,
			final String collectionName, final String description,
			final CollectionStorageData dataSourceData,
			final NodeDefinitions nodeDefinitions,
			final NamespaceTableData namespaceTable,
			final DisabledFeatures disabledFeatures,
		    final boolean shouldGenerateNodeDefinitions, final String entryId)
			throws TLException {
		final CollectionImpl collImpl = new CollectionImpl(entryId);	
		// The parent database id and the data source id are both resolved from their names through
		// the name factories.
		collImpl.setParentDatabase(DatabaseNameInstanceFactory.getInstance().getName(databaseName).getAssociatedId());
		collImpl.setName(collectionName);
		collImpl.setDescription(description);
		collImpl.setDataSource(DataSourceNameInstanceFactory.getInstance().getName(dataSourceName).getAssociatedId());
		// Every new collection starts with a fresh, empty grant list wrapped in TLSGrantList.
		collImpl.setGrantList(new TLSGrantList(new GrantList())); //sets permissions
		collImpl.setNodeDefinitions(runtime, nodeDefinitions);
		collImpl.setDisabledFeatures(disabledFeatures);
		collImpl.setStorageData(dataSourceData);
		collImpl.setNamespaceTable(namespaceTable);
		/* collections created from a DTD or schema do not generate node definitions;
		 * plain and sample document based ones do */
		collImpl.setShouldGenerateNodeDefinitions(shouldGenerateNodeDefinitions);
		// A single save persists all the fields set above; callers then add node definitions or
		// validation documents to the returned collection.
		collImpl.save(runtime);		
		return collImpl;		
	}

	/**
	 * Wraps content and a type into a ValidationDocumentUri stamped with the current time;
	 * setValidationDTD uses it with the DTD type.
	 */
	private static ValidationDocumentUri convertToValidationUriObjects(
			final String content, final ValidationDocumentUriTypeType type) {
		final ValidationDocumentUri vdURI = new ValidationDocumentUri();
		vdURI.setContent(content);
		vdURI.setType(type);
		vdURI.setTimestamp(new Date());	
		return vdURI;
	}

	/**
	 * Acts only when the storage data is NativeStorageData with a non-null memory-resident
	 * setting; other storage types are skipped.
	 */
	private static void setMemoryResident(Collection collection) throws TLException {
		final CollectionStorageData cData = collection.getStorageData();
		if (cData instanceof NativeStorageData) {
			final MemoryResident memResident = ((NativeStorageData)cData).getMemoryResident();
			if (memResident != null) {
				InMemoryCacheFunctions.setCachingMemory(collection.getCollectionId(), memResident);
			}
		}
	}

};
