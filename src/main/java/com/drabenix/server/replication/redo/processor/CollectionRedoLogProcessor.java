package com.drabenix.server.replication.redo.processor;

import com.drabenix.error.TLException;
import com.drabenix.error.TLIOException;
import com.drabenix.error.jmsadapter.UnableToProcessRedoException;
import com.drabenix.error.server.CollectionRedoLogProcessorException;
import com.drabenix.server.admin.CollectionAdministrative;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.replication.redo.RedoConstants;
import com.drabenix.server.replication.redo.header.CollectionRedoHeader;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.QueryRuntime;

public class CollectionRedoLogProcessor extends AbstractRedoLogProcessor {


    /**
     * Constructs the collection redo processor.
     *
     * @param urn
     * @param entryHeader
     */
    public CollectionRedoLogProcessor(String urn, CollectionRedoHeader entryHeader) {
        super(urn, entryHeader);
    }

	/**
     * Executes the redo log
     *
	 * @param queryRuntime
	 * @throws com.drabenix.error.TLException
	 */
    public void execute(QueryRuntime queryRuntime) throws TLException {
	    try {
			// This processor is only built with a CollectionRedoHeader, so the cast holds.
			CollectionRedoHeader entryHeader = (CollectionRedoHeader) m_logEntryHeader;
            switch (m_operationType) {

                // The last argument is the numeric id from the logged entry, not a newly allocated
                // one.
                case RedoConstants.CREATE: // create collection
                    CollectionAdministrative.createCollection(queryRuntime,
                            entryHeader.getDataSourceName(),
                            entryHeader.getCollectionName(),
                            entryHeader.getDatabaseName(),
                            entryHeader.getDescription(),
                            entryHeader.getStorageData(),
                            getInternalEntryId().getCollectionId().getId());
                    break;

                // Drop, alter, validation changes and enable or disable all address the collection
                // by name through getCollectionURLString.
                case RedoConstants.DELETE: // drop collection
                    CollectionAdministrative.dropCollection(queryRuntime,
                            getCollectionURLString());
                    break;

                // Alter passes the new name from the header; the old name comes from the URL.
                case RedoConstants.UPDATE: // alter collection
                    CollectionAdministrative.alterCollection(queryRuntime,
                            getCollectionURLString(),
                            entryHeader.getCollectionNewName(),
                            entryHeader.getDescription(),
                            entryHeader.getStorageData());
                    break;

                case RedoConstants.CREATE_BY_SCHEMA: // create schema based collection
                    CollectionAdministrative.createCollectionBasedOnSchema(queryRuntime,
                            entryHeader.getDataSourceName(),
                            entryHeader.getCollectionName(),
                            entryHeader.getDatabaseName(),
                            entryHeader.getDescription(),
                            entryHeader.getStorageData(),
                            getInternalEntryId().getCollectionId().getId(),
                            entryHeader.getValidationDocumentUri(),
                            entryHeader.getQNames());
                    break;

                case RedoConstants.CREATE_BY_DTD: // create DTD based collection
                    // Argument order differs from CREATE_BY_SCHEMA: here the validation URI comes before
                    // the collection id.
                    CollectionAdministrative.createCollectionBasedOnDTD(queryRuntime,
                            entryHeader.getDataSourceName(),
                            entryHeader.getCollectionName(),
                            entryHeader.getDatabaseName(),
                            entryHeader.getDescription(),
                            entryHeader.getStorageData(),
                            entryHeader.getValidationDocumentUri(),
                            getInternalEntryId().getCollectionId().getId(),
                            entryHeader.getQNames());
                    break;

                // The header's sample XML document is passed in place of a validation URI.
                case RedoConstants.CREATE_BY_SAMPLE: // create XML based collection
                    CollectionAdministrative.createCollectionBasedOnXML(queryRuntime,
                            entryHeader.getDataSourceName(),
                            entryHeader.getCollectionName(),
                            entryHeader.getDatabaseName(),
                            entryHeader.getDescription(),
                            entryHeader.getStorageData(),
                            entryHeader.getSampleXMLDocument(),
                            getInternalEntryId().getCollectionId().getId());
                    break;

                // Schema validation reads the header's validation document URI, while DTD
                // validation reads getDtdUri; both pass the validation version.
                case RedoConstants.SET_VALIDATION_BY_SCHEMA: // add validation schema
                    CollectionAdministrative.addValidationSchema(queryRuntime,
                            getCollectionURLString(),
                            entryHeader.getValidationDocumentUri(),
                            entryHeader.getValidationVersion());
                    break;
                case RedoConstants.SET_VALIDATION_BY_DTD: // set DTD validation
                    CollectionAdministrative.setValidationDTD(queryRuntime,
                            getCollectionURLString(),
                            entryHeader.getDtdUri(),
                            entryHeader.getValidationVersion());
                    break;
                case RedoConstants.ENABLE_VALIDATION: // enable validation
                    CollectionAdministrative.enableValidation(queryRuntime,
                            getCollectionURLString());
                    break;
                case RedoConstants.DISABLE_VALIDATION: // disable validation
                    CollectionAdministrative.disableValidation(queryRuntime,
                            getCollectionURLString());
					break;
                case RedoConstants.COLLECTION_PREFIX : // add prefix
                   try
                   {
                       // Here the collection is loaded by its id from the entry id. The prefix is
                       // added, and the collection is then saved through the runtime.
                       Collection collection = CollectionInstanceFactory.getCollection( getInternalEntryId().getCollectionId());
					   collection.getCollectionPrefixHandler().addPrefixEntry( entryHeader.getPrefix());
					   collection.save(queryRuntime);
                   }
                   catch(TLIOException e)
                   {
                       // The TLIOException is wrapped as a TLException so the outer catch adds the
                       // entry id and operation type.
                       throw new TLException(e);
                   }

					break;
                // Copy passes the whole CollectionId object rather than its numeric id.
                case RedoConstants.COPY_COLLECTION: // copy collection
                    CollectionAdministrative.copyCollection(queryRuntime,
                            entryHeader.getOriginalCollectionUri(),
                            entryHeader.getCollectionUriToCopyInto(),
                            entryHeader.getShouldPreserveIndexes(),
                            getInternalEntryId().getCollectionId());
					break;
                default:{
                    // With assertions disabled this falls through to an
                    // UnableToProcessRedoException that carries the type.
                    assert(false) : "warning: unrecognized the collection operation type: " + m_operationType;
                    UnableToProcessRedoException exception = new UnableToProcessRedoException();
                    exception.setArguments( Integer.toString(m_operationType));
                    throw exception;
                 }
            }
		}
		catch( TLException tle )
		{
			CollectionRedoLogProcessorException exception = new CollectionRedoLogProcessorException( tle );
			// The entry id is read again here, so the wrapped error names the logged collection.
			exception.setArguments( getInternalEntryId().toString(), m_operationType );
			throw exception;
		}
    }

    /*
	 * forms collection URL string
	 */
	private String getCollectionURLString()
	{
		CollectionRedoHeader entryHeader = (CollectionRedoHeader) m_logEntryHeader;
		UnsyncStringBuffer buffer = new UnsyncStringBuffer("tig:///");
		buffer.append(entryHeader.getDatabaseName()).append('/');
		buffer.append(entryHeader.getCollectionName());
		return buffer.toString();
	}
}
