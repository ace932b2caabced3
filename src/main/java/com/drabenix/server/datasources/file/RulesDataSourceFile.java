/*
 * Wraps a delegate data source so that reads and writes go through the collection's permission
 * checks. A write first resolves which validation version to use, storing the matching validation
 * document list in m_validationDocumentUris. It then layers the delegate's output sequence in this
 * order: an optional redo-log writer, optional node validation, a fresh ErrorDetector, and finally
 * (for inserts and query overwrites) an optional ValidatingOutputSequence and a close-file
 * decorator. Reads are permission-checked and wrapped in a close-file decorator. m_errorDetector
 * is replaced on every write, so isExceptionOccurredOnWrite reports only the most recent one.
 */
package com.drabenix.server.datasources.file;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CollectionValidationDocumentException;
import com.drabenix.error.server.DataSourceFileUpdateException;
import com.drabenix.error.server.DataSourceFileUpdateFailedException;
import com.drabenix.error.server.DataSourceFileWriteException;
import com.drabenix.error.server.IdLookupException;
import com.drabenix.error.server.ValidationDocumentRetrievalException;
import com.drabenix.error.tlx.NativeQueryException;
import com.drabenix.error.xa.RetrieveXAResourceFailureException;
import com.drabenix.server.Server;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionValidationDocument;
import com.drabenix.server.database.storage.validation.NodeValidationOutputSequence;
import com.drabenix.server.dataobjects.ValidationDocumentUri;
import com.drabenix.server.datasources.CollectionDataSourceParameters;
import com.drabenix.server.datasources.DataSourceFile;
import com.drabenix.server.datasources.DataSourceFileParameters;
import com.drabenix.server.datasources.DelegatingDataSourceFile;
import com.drabenix.server.replication.redo.RedoConstants;
import com.drabenix.server.replication.redo.io.DocumentRedoLogWriterOutputSequence;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.server.security.TLSPermissionConstant;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.log.ErrorPriority;
import com.drabenix.util.log.Priority;
import com.drabenix.xml.io.DelegatingNodeOutputSequence;
import com.drabenix.xml.io.NodeOutputSequence;
import com.drabenix.xml.io.ValidatingOutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;

import java.util.List;

import javax.transaction.xa.XAResource;

// Wraps a DataSourceFile with validation and replication on write.
//Also has knowledge of the collection so it can check access permissions
public class RulesDataSourceFile extends DelegatingDataSourceFile
{
    /**
     * Zero has two uses: it is the resolved value meaning "do not validate", and it is the
     * requested value meaning "pick a version for me".
     */
    private static final int NON_VALIDATION_VERSION = 0;

    // The collection associated with this datasource.
    protected Collection m_collection;
    protected boolean m_isOpen;
    private CollectionDataSourceParameters m_params;

    /**
     * Null from the two-argument constructor; version resolution overwrites it with the documents
     * looked up from the collection.
     */
    protected List<ValidationDocumentUri> m_validationDocumentUris; // List of validation document Uris.

    /**
     * Recomputed on each insert or update from whether the collection has node definitions.
     */
    private boolean m_supportsConcreteMetaData; 

    /**
     * Null until the first insert or update, which makes isExceptionOccurredOnWrite return false
     * before any write.
     */
    private ErrorDetector m_errorDetector;
  
    
    public RulesDataSourceFile(DataSourceFile adapter, Collection coll )
    {
        // No validation URIs and the default collection parameters.
        this(adapter, coll, null, CollectionDataSourceParameters.DEFAULT_COLLECTION_DATASOURCE_PARAMS);
    }

    public RulesDataSourceFile(DataSourceFile adapter, 
                               Collection coll, 
                               List<ValidationDocumentUri> validationDocumentUris, 
                               CollectionDataSourceParameters params)
    {
        super(adapter);
        m_collection = coll;
        m_validationDocumentUris = validationDocumentUris;
        m_params = params;
    }


    /**
     * Leaves m_collection null, and every permission check and write path dereferences it.
     */
    protected RulesDataSourceFile()
    {
        m_params = CollectionDataSourceParameters.DEFAULT_COLLECTION_DATASOURCE_PARAMS;
    }

    public NodeOutputSequence getOutputSourceForInsert(DataSourceFileParameters params)    
        throws DataSourceFileWriteException, NativeQueryException
    {
        // The permission check runs before version resolution or any delegate call.
        checkInsertPermission();
        try
        {
            int validationVersion;
            // For an insert, both flags are false, so a requested version of 0 with validation
            // enabled resolves to the collection's highest validation version.
            validationVersion = getValidationFromGivenVersionRequested(params.getValidationVersion(), false, false);

            // The resolved version is written back into params before the delegate is called, so
            // the delegate sees the same version as the validation wrapper.
            params.setValidationVersion(validationVersion);
            
            NodeOutputSequence nodeOutputSequence = super.getOutputSourceForInsert(params);

            if(isReplicationEnabled())
            {
                // The redo log is written only when the server is ready and acting as publisher,
                // the collection supports replication, and this data source's parameters mark it
                // as a publisher.
                if(m_collection.supportsReplication() && m_params.isPublisher())
                {
                    // write the insert to the redo log
                    nodeOutputSequence = new DocumentRedoLogWriterOutputSequence(nodeOutputSequence, this,
                        RedoConstants.CREATE);
                }
            }
            
            m_supportsConcreteMetaData = m_collection.getNodeDefinitionList() != null;
    
            // Add node validation when the collection has node definitions.
            if (m_supportsConcreteMetaData)
            {
                // insert a node validation output sequence
                nodeOutputSequence = new NodeValidationOutputSequence(params.getQueryRuntime(), 
                                                                  nodeOutputSequence, 
                                                                  m_collection,
                                                                  params.isPartialUpdate());               
            }
            
            // The detector wraps every layer built so far; the validation and close-file wrappers
            // added next sit outside it.
            m_errorDetector = new ErrorDetector(nodeOutputSequence); // detect fatal or error events for adapter content update
            
            nodeOutputSequence = getNodeOutputSequenceForWrite(m_errorDetector, validationVersion, params);
            return nodeOutputSequence;
        }
        catch(IdLookupException ile)
        {
            // Id lookup failures and, at the last catch, all other TLExceptions are reported as
            // write exceptions.
            throw new DataSourceFileWriteException(ile);
        }
        catch(NativeQueryException nqe)
        {
            // Caught ahead of the TLException handler so it reaches the caller without being
            // wrapped.
            throw nqe;
        }
        catch(TLException e)
        {
            throw new DataSourceFileWriteException(e);
        }
    }

    public NodeOutputSequence getOutputSourceForUpdate(DataSourceFileParameters params)
        throws DataSourceFileUpdateException, NativeQueryException
    {
        checkUpdatePermission();
        try
        {
            int validationVersion;

            // A partial update (not a query overwrite) is not validated here.
            validationVersion = getValidationFromGivenVersionRequested(params.getValidationVersion(), true, !params.isQueryOverwrite());

            params.setValidationVersion(validationVersion);

            NodeOutputSequence nodeOutputSequence = super.getOutputSourceForUpdate(params);

            if(isReplicationEnabled())
            {
                if(m_collection.supportsReplication() && m_params.isPublisher())
                {
                    // write the update to the redo log
                    nodeOutputSequence = new DocumentRedoLogWriterOutputSequence(nodeOutputSequence, this,
                        RedoConstants.UPDATE);
                }
            }

            m_supportsConcreteMetaData = m_collection.getNodeDefinitionList() != null;

            // Add node validation when the collection has node definitions.
            if (m_supportsConcreteMetaData)
            {
                // insert a node validation output sequence
                nodeOutputSequence = new NodeValidationOutputSequence(params.getQueryRuntime(), 
                                                                  nodeOutputSequence, 
                                                                  m_collection,
                                                                  params.isPartialUpdate());
            }

            m_errorDetector = new ErrorDetector(nodeOutputSequence); // detect fatal or error events for adapter content update
            
            // Wrap this node output sequence to do local validation and close file on success,
            // only for a query overwrite.
            if (params.isQueryOverwrite())
            {
                // Only a query overwrite gets schema validation and the close-file decorator.
                nodeOutputSequence = getNodeOutputSequenceForWrite(m_errorDetector, validationVersion, params);
            }
            else
            {
                // Partial updates return the detector itself, with neither validation nor the
                // close-file wrapper.
                nodeOutputSequence = m_errorDetector;
            }
            
            return nodeOutputSequence;
        }
        catch(NativeQueryException nqe)
        {
            throw nqe;
        }
        catch(Exception e)
        {
            // Any other failure, including runtime exceptions, is reported as an update failure.
            throw new DataSourceFileUpdateFailedException(e);
        }

    }


    public XAResource getXAResource()
        throws RetrieveXAResourceFailureException
    {
        // The transaction resource belongs to the collection, not to the delegate data source.
        return m_collection.getXAResource();
    }

    public InputSequence query(QueryRuntime runtime)
    throws TLException
    {
        checkReadPermission();

        // Every result sequence is wrapped so that the close-file decorator is tied to this data
        // source.
        return new CloseFileInputSequenceDecorator(runtime, this, super.query(runtime));
    }

    public InputSequence query(QueryRuntime runtime, LoadOptions options, int equivalenceClassId)
    throws TLException
    {
        checkReadPermission();

        return new CloseFileInputSequenceDecorator(runtime, this, super.query(runtime, options, equivalenceClassId));
    }

    // Returns true when there is at least one validation document uri.
    private boolean isValidationURLNullOrEmpty(){
        if(m_validationDocumentUris == null || m_validationDocumentUris.isEmpty())
            return false;
        return true;
    }
    
    /**
     * Wraps the sequence with validation, if enabled, and a decorator that closes the file.
     */
    private NodeOutputSequence getNodeOutputSequenceForWrite(NodeOutputSequence nodeOutputSequence, int versionInfo,
        DataSourceFileParameters params)
        throws DataSourceFileWriteException 
    {
        QueryRuntime queryRuntime = params.getQueryRuntime();
        // When params carry no runtime, the server-wide runtime is used for validation and the
        // decorator.
        if(queryRuntime == null)
            queryRuntime = ServerRuntime.getInstance();
        
        // Validation is added only when validation documents are loaded, the collection has
        // validation enabled, and this server is not a subscriber.
        if(((isValidationURLNullOrEmpty() && isValidationEnabled())) && (!Server.isSubscriber ()))
        {
            try
            {
                ValidatingOutputSequence validatingOutputSequence;
                CollectionValidationDocument collectionValidationDocument;
                collectionValidationDocument =
                    new CollectionValidationDocument(queryRuntime, m_validationDocumentUris, m_collection, versionInfo);
                validatingOutputSequence = new ValidatingOutputSequence(queryRuntime, collectionValidationDocument, nodeOutputSequence);
                validatingOutputSequence.remapNames(true);
                nodeOutputSequence = validatingOutputSequence;
            }
            catch(Exception e)
            {
                // Any failure while building the validation document or the validator becomes a
                // write exception.
                throw new DataSourceFileWriteException(e);
            }
        }
        // The close-file decorator is always the outermost layer, whether or not validation was
        // added.
        nodeOutputSequence = new CloseFileOutputSequenceDecorator(queryRuntime, nodeOutputSequence, this);
        return nodeOutputSequence;
    }

    private void checkReadPermission()
    {
        TLSPermission.checkPermission(new TLSPermission(m_collection.getPermissions(),
            TLSPermissionConstant.DOCUMENT_READ_PERMISSION));
    }

    private void checkInsertPermission()
    {
        TLSPermission.checkPermission(new TLSPermission(m_collection.getPermissions(),
            TLSPermissionConstant.DOCUMENT_CREATE_PERMISSION));
    }



    private void checkUpdatePermission()
    {
        TLSPermission.checkPermission(new TLSPermission(m_collection.getPermissions(),
            TLSPermissionConstant.DOCUMENT_UPDATE_PERMISSION));
    }


    private boolean isValidationEnabled()
    {
        return m_collection.isValidationEnabled();
    }


    /**
     * Maps a requested version to the version actually used. A positive request is kept only when
     * validation is enabled; for example, 3 loads the version-3 documents and fails if the
     * collection has none, while 3 on a collection without validation resolves to 0. A request of
     * 0 resolves to 0 for partial updates and when validation is disabled. Otherwise it uses the
     * data source's preset validating version, or the highest version if none is set. A negative
     * request always throws.
     */
    private int getValidationFromGivenVersionRequested(int validationVersion, boolean isUpdate, boolean isPartialUpdateCollectionXQU)
        throws DataSourceFileWriteException
    {
        int validationV;    
        
        
        if (validationVersion > 0)
        {
            if (isValidationEnabled())
            {
                validationV = validationVersion;
                upToDateValidationDocumentToUseOnWrite(validationV);
            }
            else
            {
                validationV = NON_VALIDATION_VERSION;
            }
        }
        else if (validationVersion == 0)
        {
            if (isValidationEnabled())
            {
                if(isPartialUpdateCollectionXQU)
                {              
                    validationV = NON_VALIDATION_VERSION; // do not validate
                }
                else if(isUpdate)
                {
                    // Use the validating version set on this data source, if any.
                    validationV = super.getValidatingVersion();

                    if (validationV == 0)
                    {
                        // The default validation version was not set.
                        setValidationDocumentUriWithTheHighestVersion();
                        
                        // The version is read back from the documents just loaded, not from the
                        // request.
                        validationV = getVersionInfoFromValidationDocuments(m_validationDocumentUris);
                    }
                    else
                    {
                        upToDateValidationDocumentToUseOnWrite(validationV);
                    }
                }
                else
                {   
                    setValidationDocumentUriWithTheHighestVersion();
                    
                    validationV = getVersionInfoFromValidationDocuments(m_validationDocumentUris);
                }
                
            }
            else
            {
                validationV = NON_VALIDATION_VERSION;
            }
        }
        else
        {
            ValidationDocumentRetrievalException vdre =
                new ValidationDocumentRetrievalException();
            vdre.setArguments("Validation version cannot be a negative number:" + validationVersion);
            throw new DataSourceFileWriteException(vdre);
        }
        return validationV;
    }    
    
    private static int getVersionInfoFromValidationDocuments(List<ValidationDocumentUri> validationDocuments)
    {
        if(validationDocuments == null || validationDocuments.isEmpty())
            return NON_VALIDATION_VERSION;
        
        // Only the first entry's version is used, even when the list holds several documents.
        ValidationDocumentUri validationDocumentUri = validationDocuments.get(0); 
        return validationDocumentUri.getVersion();        
    }

    private void upToDateValidationDocumentToUseOnWrite(int validationVersion)
    throws DataSourceFileWriteException
    {
        try
        {
            // If the lookup throws, the field keeps its old value; an empty or null result is
            // stored and then rejected just below.
            m_validationDocumentUris = m_collection.getValidationDocuments(validationVersion);
        }
        catch(CollectionValidationDocumentException cvde)
        {
            throw new DataSourceFileWriteException(cvde);
        }
        
        if(!isValidationURLNullOrEmpty())
        {
            ValidationDocumentRetrievalException vdre =
                new ValidationDocumentRetrievalException();
            vdre.setArguments("Validation request: " + validationVersion + " does not exist on this collection: " +
                              super.getInternalEntryId().getCollectionId().toString());
            throw new DataSourceFileWriteException(vdre);
        }
    }

    private void setValidationDocumentUriWithTheHighestVersion()
        throws DataSourceFileWriteException
    {
        try
        {
            // The no-argument lookup is the source of the highest-version documents used by both
            // paths above.
            m_validationDocumentUris = m_collection.getValidationDocument();
        }
        catch(CollectionValidationDocumentException cvde)
        {
            throw new DataSourceFileWriteException(cvde);
        }

        // An empty or null result means the collection has no validation documents, which is
        // reported as a write failure.
        if(!isValidationURLNullOrEmpty())
        {                 
            ValidationDocumentRetrievalException vdre = new ValidationDocumentRetrievalException();
            vdre.setArguments("Validation does not exist on this collection: " + 
                              super.getInternalEntryId().getCollectionId().toString());
            throw new DataSourceFileWriteException(vdre);
        }

    }       
        
    public boolean isExceptionOccurredOnWrite()
    {
        // The result reflects the detector built by the most recent insert or update only.
        return m_errorDetector != null && m_errorDetector.m_didErrorOccur;
    }
    
	private static boolean isReplicationEnabled()
	{
		// Replication requires both a ready server and the publisher role; the per-collection
		// checks happen at the call sites.
		return Server.getInstance().isServerReady() && Server.isPublisher();
	}    
    
    /*************************************************************
     * Inner class.  Used to detect (via notify calls to parent ErrorSink interface) 
     * whether a fatal or error message was reported to ErrorSink.  This information
     * can later be retrieved to detect adapter content issues.
     *************************************************************/
    private static class ErrorDetector extends DelegatingNodeOutputSequence
    { 
        /**
         * Once set, this flag stays true for the lifetime of this detector.
         */
        private boolean m_didErrorOccur;
        
        private ErrorDetector(NodeOutputSequence nodeOutputSequence)
        {
            super(nodeOutputSequence);          
        }
                
        public void notify(Priority priority, TLException e)
        throws TLException
        {
            super.notify(priority, e);
        
            // The notification is forwarded before the flag is updated, so if forwarding throws,
            // the flag is not set. Priorities other than fatal or error leave it unchanged.
            m_didErrorOccur |= priority == ErrorPriority.FATAL ||
                               priority == ErrorPriority.ERROR;
        }
    }
}
