package com.drabenix.server.collections;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CollectionAlreadyExistsException;
import com.drabenix.error.server.CollectionDatabaseNotFoundException;
import com.drabenix.error.server.CollectionDescriptorException;
import com.drabenix.error.server.CollectionDescriptorLockedException;
import com.drabenix.error.server.CollectionDescriptorMarshallerException;
import com.drabenix.error.server.CollectionDescriptorValidationCollectionNameInUseException;
import com.drabenix.error.server.CollectionDescriptorValidationDatasourceNameException;
import com.drabenix.error.server.CollectionDescriptorValidationDeleteNodeDefinitionException;
import com.drabenix.error.server.CollectionDescriptorValidationException;
import com.drabenix.error.server.CollectionDescriptorValidationFeaturesEnableException;
import com.drabenix.error.server.CollectionDescriptorValidationInvalidParentNodeException;
import com.drabenix.error.server.CollectionDescriptorValidationNodeDataChangeException;
import com.drabenix.error.server.CollectionDescriptorValidationParentDatabaseNameChangeException;
import com.drabenix.error.server.CollectionDescriptorValidationStorageDataException;
import com.drabenix.error.server.CollectionDescriptorValidationXpathLocationException;
import com.drabenix.error.server.CollectionDoesNotExistException;
import com.drabenix.error.server.CollectionException;
import com.drabenix.error.server.CollectionGetNamespaceException;
import com.drabenix.error.server.CollectionIdException;
import com.drabenix.error.server.CollectionInvalidValidationDocumentURIException;
import com.drabenix.error.server.CollectionLoadAdminCollectionException;
import com.drabenix.error.server.CollectionLoadDescriptorException;
import com.drabenix.error.server.CollectionLoadDescriptorFailureOnServerStartupException;
import com.drabenix.error.server.CollectionNameLookupException;
import com.drabenix.error.server.CollectionUpdateStorageDataException;
import com.drabenix.error.server.CollectionValidationDocumentException;
import com.drabenix.error.server.CollectionValidationDocumentInvalidVersionRequestException;
import com.drabenix.error.server.CollectionValidationDocumentNoValidatingDocumentException;
import com.drabenix.error.server.CollectionValidationDocumentURLException;
import com.drabenix.error.server.CollectionValidationDocumentVersionIsNegativeException;
import com.drabenix.error.server.GroupReadException;
import com.drabenix.error.server.InvalidNodeNumberOnNodeDefinitionAllocateException;
import com.drabenix.error.server.NameCreationException;
import com.drabenix.error.server.NameLookupException;
import com.drabenix.error.server.NamespaceTableException;
import com.drabenix.error.tlx.CollectionDeleteException;
import com.drabenix.error.tlx.NativeQueryException;
import com.drabenix.server.Server;
import com.drabenix.server.castor.NativeStorageData;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.dataobjects.CollectionDescriptor;
import com.drabenix.server.dataobjects.CollectionStorageData;
import com.drabenix.server.dataobjects.CustomFeature;
import com.drabenix.server.dataobjects.DataSourceDocument;
import com.drabenix.server.dataobjects.DisabledFeatures;
import com.drabenix.server.dataobjects.Feature;
import com.drabenix.server.dataobjects.Grant;
import com.drabenix.server.dataobjects.GrantList;
import com.drabenix.server.dataobjects.IndexPattern;
import com.drabenix.server.dataobjects.NamespaceTableData;
import com.drabenix.server.dataobjects.NodeDefinitionData;
import com.drabenix.server.dataobjects.NodeDefinitions;
import com.drabenix.server.dataobjects.PatternType;
import com.drabenix.server.dataobjects.PrefixTable;
import com.drabenix.server.dataobjects.SemanticModel;
import com.drabenix.server.dataobjects.ValidatingDocument;
import com.drabenix.server.dataobjects.ValidationDocumentUri;
import com.drabenix.server.dataobjects.tlx.FullText;
import com.drabenix.server.dataobjects.tlx.types.FulltextStatusType;
import com.drabenix.server.dataobjects.types.ValidationDocumentUriTypeType;
import com.drabenix.server.datasources.DataSourceFile;
import com.drabenix.server.datasources.RulesDataSource;
import com.drabenix.server.entryid.EntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.features.DisableableGroupFeatureSet;
import com.drabenix.server.features.FeatureConstants;
import com.drabenix.server.features.FeatureGroupConstants;
import com.drabenix.server.features.ManageFeatures;
import com.drabenix.server.groups.GroupInstanceFactory;
import com.drabenix.server.io.PersistantDocumentHandler;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.CollectionNameInstanceFactory;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.server.names.Id;
import com.drabenix.server.names.Name;
import com.drabenix.server.security.DefaultGrantListPermissions;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.server.security.TLSPermissionConstant;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xquery.QueryRuntime;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.xml.sax.DocumentHandler;

/**
 * This class is responsible for handling the in memory CollectionDescriptor.
 * It provides methods to interact with the <code>CollectionDescriptor</code>.
 */
@SuppressWarnings("deprecation")
public final class CollectionDescriptorHandler implements ManageFeatures, Cloneable {

    // Value that indicates a permission was not found.
    protected static final int PERMISSION_NOT_FOUND = -1;

    // Classpath location of the native collection descriptor.
    protected static final String NATIVE_COLLECTION_DESCRIPTOR_LOCATION = "/com/drabenix/server/bootstrap/xml/collection.xml";

    /**
     * The collection descriptor.  DataObject describing collection information.
     */
    protected CollectionDescriptor m_collectionDescriptor;

    /**
     * The native collection descriptor that is read from the jar.  It is
     * read once and shared afterwards.
     */
    protected static CollectionDescriptor m_nativeCollectionDescriptorFromJar = null;

    /**
     * The class loader to be used by all the classes that are instantiated.
     */
    private final ClassLoader m_loader;

    /**
     * Flag passed to the unmarshaller on the next load from disk; reset after each load.
     */
    private boolean m_reloadForDNA;

    /**
     * Construction.
     *
     * @param descriptor   the descriptor to manage in memory.
     */
    public CollectionDescriptorHandler(CollectionDescriptor descriptor) {
        assert (null != descriptor);
        m_collectionDescriptor = descriptor;
        // Clones and unmarshalling use the class loader of the storage data class when there is
        // one, and otherwise the loader of the descriptor class.
        if (null != descriptor.getStorageData()) {
            m_loader = descriptor.getStorageData().getClass().getClassLoader();
        } else {
            m_loader = descriptor.getClass().getClassLoader();
        }
    }

    /**
     * Construction around a new, empty collection descriptor.
     */
    protected CollectionDescriptorHandler() {
        this(new CollectionDescriptor());
    }

    /**
     * Construction - loads the collection descriptor either from the jar
     * or from disk.
     *
     * @param runtime   The QueryRuntime
     * @param loader    The class loader to be used to unmarshall and create
     *                  new instances.
     * @param colId    The label of the collection to open.
     * @param fromJar   true to load the native descriptor from the jar
     * @param reload    flag passed to the unmarshaller when loading from disk
     * @throws CollectionException
     */
    protected CollectionDescriptorHandler(QueryRuntime runtime, ClassLoader loader, Id colId, boolean fromJar, boolean reload) throws CollectionException {
        // The reload flag must be set before loading, because the disk load reads it and then
        // clears it.
        m_reloadForDNA = reload;
        loadDescriptor(runtime, loader, colId, fromJar);
        // The given loader is kept only after the load succeeds. It is the loader used for
        // unmarshalling, not one derived from the descriptor.
        m_loader = loader;
    }

    /**
     * Detects if the DNA fulltext feature is available.
     *
     * @return boolean true if the DNA fulltext is available
     */
    protected boolean hasFulltext() {
        // Precondition: the storage data is native. Any other storage type fails on this cast.
        final NativeStorageData nsd = (NativeStorageData) this.m_collectionDescriptor.getStorageData();
        final FullText ft = nsd.getFullText();
        return ft != null && FulltextStatusType.AVAILABLE.equals(ft.getFulltextStatus());
    }

    @Override
    public Object clone() {
        // The descriptor is cloned with this handler's loader. The new handler derives its own
        // loader from the clone and starts with the reload flag cleared.
        final CollectionDescriptor descriptor = (CollectionDescriptor) this.m_collectionDescriptor.clone(this.m_loader);
        return new CollectionDescriptorHandler(descriptor);
    }

    /**
     * Gets the collectionDescriptor.
     * Use cautiously.
     *
     * @return Returns the collectionDescriptor.
     */
    protected CollectionDescriptor getCollectionDescriptor() {
        return this.m_collectionDescriptor;
    }

    public void addDisabledFeature(FeatureGroupConstants injestPatternGroup, FeatureConstants fullText) {
        // Each call adds a new group holding one feature. Existing groups with the same name are
        // not merged.
        final CustomFeature group = new CustomFeature();
        group.setName(injestPatternGroup);
        final Feature feature = new Feature();
        feature.setName(fullText);

        group.addFeature(feature);

        m_collectionDescriptor.getDisabledFeatures().addGroup(group);
    }

    /**
     * Sets the collectionDescriptor.
     *
     * @param collectionDescriptor The collectionDescriptor to set.
     */
    protected void setCollectionDescriptor(CollectionDescriptor collectionDescriptor) {
        assert (null != collectionDescriptor);
        m_collectionDescriptor = collectionDescriptor;
    }

    protected void setNodeDefinitions(NodeDefinitions definitions) {
        this.m_collectionDescriptor.setNodeDefinitions(definitions);
    }

    /**
     * Ensure that the new storage data is of the same type as the current
     * storage data.
     *
     * @param storageData the data being used to as the modified storage data.
     * @throws CollectionDescriptorValidationException is thrown when the
     *         storage data types differ.
     */
    protected void verifyStorageData(CollectionStorageData storageData) throws CollectionDescriptorValidationException {
        assert (null != storageData);
        // We need to make sure that the datasource type
        // of the new StorageData is the same type as the existing
        // datasource type.
        if (!this.m_collectionDescriptor.getStorageData().getClass().getName().equals(storageData.getClass().getName())) {
            throw new CollectionDescriptorValidationStorageDataException();
        }
    }

    /**
     * Validate that the internal collection descriptor and descriptor supplied on
     * write are valid changes.
     *
     * @param descriptor to validate that the changes are valid changes
     * @throws CollectionDescriptorValidationException is thrown when the changes
     *         between the descriptor don't match up.
     * @throws CollectionException
     */
    protected void validateChanges(CollectionDescriptor descriptor) throws CollectionDescriptorValidationException, CollectionException {

        // Checks run in this order and stop at the first failure. The parent database is compared
        // last.
        verifyNameNotInUse(descriptor.getName());
        verifyDataSourceName(descriptor);
        verifyNodeDefinitions(descriptor);
        verifyDisabledFeatures(descriptor);
        verifyParentDatabase(descriptor);

    }

    /**
     * Validate the provided node definitions before they are written to the CollectionDescriptor.
     * Every node number must be greater than the number of its parent node.
     *
     * @param definitions NodeDefinitions to validate before they are written to disk.
     * @throws InvalidNodeNumberOnNodeDefinitionAllocateException
     */
    private static void validateNodeDefinitionPriorWriteToDisk(NodeDefinitions definitions) throws InvalidNodeNumberOnNodeDefinitionAllocateException {
        if (null != definitions && definitions.getNodeCount() > 0) {
            final NodeDefinitionData[] nodeDefinition = definitions.getNode();
            final int nodeCount = definitions.getNodeCount();
            for (int i = 0; i < nodeCount; ++i) {
                final NodeDefinitionData nodeData = nodeDefinition[i];
                // A node's number must be strictly greater than its parent's. Node 5 with parent 3
                // passes, while node 3 with parent 3 fails. Null or empty definitions are
                // accepted.
                if (nodeData.getNumber() <= nodeData.getParentNode()) {
                    final InvalidNodeNumberOnNodeDefinitionAllocateException err = new InvalidNodeNumberOnNodeDefinitionAllocateException();
                    err.setArguments(nodeData.getNumber(), nodeData.getParentNode());
                    throw err;
                }
            }
        }
    }

    /**
     * Write the the collection descriptor back to disk.
     *
     * @param runtime   The query runtime.
     * @param databaseId  The entry id of the document to write.
     * @param isNew     passed to the document handler; when false the id of
     *                  the written document is returned.
     * @return The CollectionId of the written document, or null when isNew is true.
     * @throws CollectionDescriptorException
     * @throws CollectionException
     */
    protected CollectionId writeDescriptor(QueryRuntime runtime, InternalEntryId databaseId, boolean isNew) throws CollectionDescriptorException, CollectionException {

        CollectionException errorThrown = null;
        PersistantDocumentHandler outStream = null;
        CollectionId newId = null;
        try {
            // Writing to the collection collection requires system mode.
            RequestStateManager.getUserSession().enterSystemMode();

            // Node numbering is checked before the version bump and before the stream opens, so a
            // bad definition fails without touching disk or the version.
            validateNodeDefinitionPriorWriteToDisk(this.m_collectionDescriptor.getNodeDefinitions());

            // The version is bumped before marshalling, so the written document carries the new
            // number. For example, 7 in memory is written as 8.
            this.incrementVersionNumber();
            outStream  = new PersistantDocumentHandler(runtime, databaseId, isNew);
            final Marshaller marshaller = new Marshaller((DocumentHandler) outStream);
            marshaller.setMarshalAsDocument(false);
            marshaller.marshal(this.m_collectionDescriptor);

        } catch (TLException te) {
            errorThrown = new CollectionDescriptorException(te);
            notifyOnError(outStream, te);
        } catch (ValidationException e) {
            final CollectionDescriptorValidationXpathLocationException vxle = new CollectionDescriptorValidationXpathLocationException();
            vxle.setArguments(e.getMessage());
            errorThrown = vxle;
            notifyOnError(outStream, vxle);
        } catch (MarshalException e) {
            final CollectionDescriptorMarshallerException xme = new CollectionDescriptorMarshallerException();
            xme.setArguments(e.getMessage());
            errorThrown = xme;
            notifyOnError(outStream, xme);
        } finally {
            try {
                if (null != outStream) {
                    outStream.close();
                    // The document id is read only after close, and only when isNew is false. For
                    // new documents the method returns null.
                    if (!isNew) {
                        newId = new CollectionId(this.getParentDatabase(), outStream.getDocumentId().getId());
                    }
                }
            } catch (TLException te) {
                // A close failure is reported only when nothing failed earlier. Otherwise the
                // original error is kept and the close failure is only logged.
                if (null == errorThrown) {
                    errorThrown = new CollectionDescriptorException(te);
                } else {
                    TraceLogMessage.error(te);
                }
            } finally {
                // This sits in a nested finally so that system mode is left even when closing the
                // stream throws.
                RequestStateManager.getUserSession().returnToUserMode();
            }
        }
        if (null != errorThrown) {
            throw errorThrown;
        }
        return newId;
    }

    /**
     * Get the Parent Database of the Collection.
     *
     * @return The parent database Id.
     */
    protected Id getParentDatabase() {
        assert (null != this.m_collectionDescriptor);
        return this.m_collectionDescriptor.getParentDatabase();
    }

    /**
     * Get the Name of the collection based on the parent database.
     *
     * @return The Name
     * @throws NameCreationException
     * @throws NameLookupException
     */
    protected Name getName() throws NameCreationException, NameLookupException {
        return CollectionNameInstanceFactory.getName(this.getParentDatabase().getAssociatedName(), this.m_collectionDescriptor.getName());
    }

    /**
     * Removes the descriptor file from the collection collection.
     *
     * @param runtime   The QueryRuntime
     * @param id        The Id of the descriptor document
     * @throws CollectionDeleteException
     */
    protected void removeDescriptorFromDisk(QueryRuntime runtime, Id id) throws CollectionDeleteException {
        try {
            final Collection colColl = CollectionInstanceFactory.getCollection(CollectionId.COLLECTION_COLLECTION);
            DataSourceFile    file = null;

            try {
                file = colColl.openFile(runtime, id);
                // The permission is checked after the file is opened and before it is deleted. The
                // file is closed in either case.
                TLSPermission.checkPermission(this.m_collectionDescriptor.getPermissions(), TLSPermissionConstant.COLLECTION_DELETE_PERMISSION);
                file.delete(runtime);
            } finally {
                if (null != file) {
                    file.close(runtime);
                }
            }
        } catch (TLException e) {
            // The original error and external codes are kept on the delete exception.
            throw new CollectionDeleteException(e.getCode(), e.getExternalCode(), e);
        }
    }

    /**
     * Gets the namespace list from the collection descriptor
     *
     * @throws CollectionException On failure gathering the data.
     * @return a NamespaceTable instance containing the namespace data.
     */
    protected NamespaceTable getNamespaceList() throws CollectionException {
        try {
            return new NamespaceTable(m_collectionDescriptor.getNamespaceTable());
        } catch (NamespaceTableException nte) {
            throw new CollectionGetNamespaceException(nte);
        }
    }

    /**
     * @return The validation documents from the latest version
     */
    protected List<ValidationDocumentUri> getLatestValidationDocuments() {
        // With no validating documents this yields null rather than an empty list.
        return this.getValidationDocuments(this.getLatestValidationVersion());
    }

    /**
     * @return The validation document version number of the latest version
     */
    protected int getLatestValidationVersion() {
        // Returns 0 when there are no validating documents. Unlike
        // determineHighestValidationVersion, it never attaches an empty ValidatingDocument.
        int version = 0;
        if (this.hasValidatingDocument()) {
            for (final ValidationDocumentUri doc : this.m_collectionDescriptor.getValidatingDocuments().getValidationDocumentUri()) {
                if (version < doc.getVersion()) {
                    version = doc.getVersion();
                }
            }
        }
        return version;
    }

    /**
     * @return The validation documents associated with a given version
     */
    protected List<ValidationDocumentUri> getValidationDocuments(int version) {
        assert version >= 0;
        assert this.m_collectionDescriptor != null;
        List< ValidationDocumentUri> validationDocuments = null;
        if (this.hasValidatingDocument()) {
            validationDocuments = new ArrayList<ValidationDocumentUri>();
            for (final ValidationDocumentUri doc : this.m_collectionDescriptor.getValidatingDocuments().getValidationDocumentUri()) {
                if (version == doc.getVersion()) {
                    validationDocuments.add(doc);
                }
            }
        }
        return validationDocuments;
    }

    /**
     * @return The version number of this collection descriptor.
     */
    public int getVersion() {
        return this.m_collectionDescriptor.getVersion();
    }

    /**
     * Describes the security permissions of this object
     *
     * @return The GrantList of permissions for this object.
     */
    protected GrantList getPermissions() {
        // If there are no permissions currently, return an empty list
        if (null == this.m_collectionDescriptor || null == this.m_collectionDescriptor.getPermissions()) {
            return new GrantList();
        }
        return this.m_collectionDescriptor.getPermissions();
    }

    /**
     * Returns the collection storage data associated to this collection.
     *
     * @return collection storage data instance. Null if using default
     */
    protected CollectionStorageData getStorageData() {
        return this.m_collectionDescriptor.getStorageData();
    }

    /**
     * Sets the storage data instance on for the collection..
     *
     * @param runtime The query runtime
     * @param collection The collection being altered
     * @param datasource Datasource on which to associate the collection
     * @param storageData Input stream of Storage data xml representation
     * @throws CollectionUpdateStorageDataException On error
     */
    protected void setStorageData(QueryRuntime runtime, Collection collection, RulesDataSource datasource, InputStream storageData) throws CollectionException {
        assert (null != storageData);
        try {
            // Steps run in this order: unmarshal with the datasource's own storage class, check
            // the type still matches, let the datasource validate it, and apply it to the
            // associated collection. Only after all of that is the descriptor updated.
            CollectionStorageData sd = (CollectionStorageData) Unmarshaller.unmarshal(datasource.getCollectionStorageClass(), new InputStreamReader(storageData));
            this.verifyStorageData(sd);

            datasource.validateCollectionStorageData(sd);
            datasource.alterAssociatedCollection(runtime, new CharString(EntryId.swap(new InternalEntryId(collection.getCollectionId())).toString()), collection, sd);
            if (datasource.isNative()) {
                // New native storage data that carries no full-text section inherits the one from
                // the current storage data, so full-text state is not lost by an update that omits
                // it.
                if (((NativeStorageData) sd).getFullText() == null) {
                    final CollectionStorageData currentSD = this.getStorageData();
                    if (null != currentSD) {
                        final FullText ft = ((NativeStorageData) currentSD).getFullText();
                        ((NativeStorageData) sd).setFullText(ft);
                    }
                }
            }
            this.setStorageData(sd);
        } catch (Exception e) {
            throw new CollectionUpdateStorageDataException(e);
        }
    }

    /**
     * Update or create a new validation document request of a version that is
     * one higher then the currently existing version.
     *
     * @param validationUri The url/module to use when validating document
     *        instances.
     * @param type        Old or new parser
     * @param baseUri     The base uri to apply for the reference.
     * @return The version number the validation document was applied to
     * @throws CollectionException
     * @throws CollectionValidationDocumentException
     */
    protected int setValidation(List<ValidationDocumentUri> validationUri, ValidationDocumentUriTypeType type, CharArrayReference baseUri) throws CollectionException, CollectionValidationDocumentException {

        assert validationUri != null && !validationUri.isEmpty();
        verifyValidationDocumentUriPriorUpdate(validationUri);

        final int highestValidationVersion = this.determineHighestValidationVersion();
        // With no validating documents the highest is 0, so the first version is 1. With versions
        // 1 and 2 stored, the next one is 3.
        final int version = highestValidationVersion + 1;

        this.addValidationDocumentUri(version, type, validationUri, baseUri);
        return version;
    }

    /**
     * Updates or create a new validation document request of the explicit
     * version number supplied.
     *
     * @param validationUri The validation document entry id
     * @param type            Old or new parser
     * @param version         An explicit version number to add or update the
     *                      validation request.
     * @param baseUri        The base uri to apply for the reference.
     * @return Returns the version number that was updated.
     * @throws CollectionException
     * @throws CollectionValidationDocumentException
     */
    protected int setValidation(List<ValidationDocumentUri> validationUri, ValidationDocumentUriTypeType type, int version, CharArrayReference baseUri) throws CollectionException, CollectionValidationDocumentException {

        // Zero is rejected as well as negative numbers, so versions start at 1.
        verifyValidationDocumentVersionRequest(version);
        verifyValidationDocumentUriPriorUpdate(validationUri);

        // Allowed versions are the current highest, which is replaced, or one above it, which is
        // appended. For example, with highest 2, version 2 replaces, 3 appends, and 1 or 4 throws.
        final int highestValidationVersion = determineHighestValidationVersion();
        int updated = 0;

        // The validation request is to update the latest validation request.
        if (highestValidationVersion == version) {
            updated = updateTheValidationVersionRequest(validationUri, type, version, baseUri);
        } else if (version != highestValidationVersion + 1) {
            // The version request is invalid because it is not the same as existing
            // version or the version after the existing highest version.
            final CollectionValidationDocumentInvalidVersionRequestException e = new CollectionValidationDocumentInvalidVersionRequestException();
            e.setArguments(String.valueOf(version), String.valueOf(highestValidationVersion));
            throw e;
        } else {
            // This delegates to the overload that computes highest + 1 itself. That equals the
            // requested version here, and the URI list is checked for readability a second time
            // there.
            updated = this.setValidation(validationUri, type, baseUri);
        }
        return updated;
    }

    /**
     * This method verifies that the collection name does not already exist in the database
     * before allowing the collection to be created
     *
     * @throws com.drabenix.error.server.CollectionIdException;
     */
    protected void verifyIdPriorCollectionCreation() throws CollectionException {

        try {
            final Name databaseName = this.getParentDatabase().getAssociatedName();
            // The parent database must already have an id, and the collection name must not have
            // one yet.
            if (!databaseName.hasAssocatedId()) {
                final CollectionDatabaseNotFoundException dbnfe = new CollectionDatabaseNotFoundException();
                dbnfe.setArguments(databaseName.getName());
                throw dbnfe;
            }
            final Name colName = CollectionNameInstanceFactory.getName(databaseName, this.m_collectionDescriptor.getName());
            if (colName.hasAssocatedId()) {
                final CollectionAlreadyExistsException err = new CollectionAlreadyExistsException();
                err.setArguments(colName.getName(), databaseName.getName());
                throw err;
            }
        } catch (NameCreationException e) {
            throw new CollectionIdException(e);
        } catch (NameLookupException e) {
            throw new CollectionIdException(e);
        }
    }

    /**
     * Set the default security permissions for a new Collection write descriptor.
     */
    protected void setDefaultPermission() {
        // Defaults are applied only when the current list is empty, so explicit grants are never
        // replaced here.
        if (this.getPermissions().getGrantCount() == 0) {
            this.m_collectionDescriptor.setPermissions(DefaultGrantListPermissions.getCollectionPermissions());
        }
    }

    /**
     * Set the name of the Collection
     *
     * @param name the new Name of the Collection
     *
     * @return true if the name is valid;false otherwise
     */
    protected boolean setName(String name) {
        // This also returns true when the name equals the current one, in which case nothing
        // changes. Null or empty names return false and leave the descriptor untouched.
        boolean set = isNewNameValid(name);

        if (set && !name.equals(this.m_collectionDescriptor.getName())) {
            this.m_collectionDescriptor.setName(name);
            set = true;
        }
        return set;
    }

    /**
     * Set the semantics of the Collection.
     *
     * @param semanticModel The semantic model
     */
    protected void setSemantics(SemanticModel semanticModel) {
        // Null leaves the current semantic model in place. It cannot be used to clear it.
        if (semanticModel != null) {
            this.m_collectionDescriptor.setSemanticModel(semanticModel);
        }
    }

    /**
     * Set the parent database of the collection.
     *
     * @param id The parent database
     */
    protected void setParentDatabase(Id id) {
        this.m_collectionDescriptor.setParentDatabase(id);
    }

    /**
     * Set the datasource actually attached to the collection.
     * Does not do anything with the collection storage data of the previous datasource.
     * @param id the datasource entryid
     */
    protected void setDataSource(Id id) {
        final DataSourceDocument dsd = new DataSourceDocument();
        dsd.setName(id);
        this.m_collectionDescriptor.setDatasource(dsd);
    }

    /**
     * Set the description of the collection.
     *
     * @param description the new description
     */
    protected void setDescription(String description) {
        this.m_collectionDescriptor.setDescription(description);
    }

    /**
     * Set the disabled features set.
     *
     * @param disabledFeatures the disabled features set.
     */
    protected void setDisabledFeatures(DisabledFeatures disabledFeatures) {
        this.m_collectionDescriptor.setDisabledFeatures(disabledFeatures);
    }

    /**
     * Sets the storage data instance on for the collection.
     *
     * @param storageData Storage data to be set..
     * @see #setStorageData(QueryRuntime, Collection, RulesDataSource, InputStream)
     */
    protected void setStorageData(CollectionStorageData storageData) {
        this.m_collectionDescriptor.setStorageData(storageData);
        // Every storage data change passes through here, so the data model version is applied
        // after each one.
        this.setVersionOfDataModel();
    }

    /**
     * Sets the namespace table.
     *
     * @param data the namespace table data
     */
    protected void setNamespaceTable(NamespaceTableData data) {
        this.m_collectionDescriptor.setNamespaceTable(data);
    }

    /**
     * Replace the permissions currently on the collection with these permissions.
     * Performs no canonicalization.  Calls setDefaultPermission if the permissions are null or empty.
     *
     * @param permissions GrantList object defining the permissions for this collection.
     */
    protected void setPermissions(GrantList permissions) {
        // Null or empty input falls back to the defaults only when the collection has no grants
        // yet. Otherwise the existing grants stay as they are.
        if (permissions == null || permissions.getGrantCount() == 0) {
            this.setDefaultPermission();
        } else {
            this.m_collectionDescriptor.setPermissions(permissions);
        }
    }

    /**
     * Set the permissions of the CollectionDescricptor.
     *
     * @param permissions  The permissions to modify
     */
    protected void grantPermissions(GrantList permissions) {
        assert permissions != null;
        final Grant[] grants = permissions.getGrant();
        for (int i = 0; i < grants.length; ++i) {
            this.addGrantToGrantList(grants[i]);
        }
    }

    /**
     * Modify the permissions for the grant list on the CollectionDescriptorHandler.
     * To modify means going throught the perm list and finding it if its there
     * and adding it if it's not.
     *
     * @param grant The grant  to add
     */
    protected void addGrantToGrantList(Grant grant) {
        final int indexToUpdate = this.indexOfGrantInGrantList(grant);

        // A new permission is added as its own grant. An existing permission gets the new groups
        // merged into its grant.
        if (indexToUpdate == -1) {
            this.m_collectionDescriptor.getPermissions().addGrant(grant);
        } else {
            final Grant grantToUpdate = this.m_collectionDescriptor.getPermissions().getGrant(indexToUpdate);
            CollectionDescriptorHandler.addGroupsToGrant(grantToUpdate, grant.getGroup());
        }
    }

    /**
     * Adds groups to a grant object.
     *
     * @param grant  The grant to update
     * @param groups The list of groups to update
     */
    protected static void addGroupsToGrant(Grant grant, String[] groups) {
        final List< String> grantgroups = Arrays.asList(grant.getGroup());
        for (int i = 0; i < groups.length; i++) {
            // Groups already on the grant are skipped.
            if (!grantgroups.contains(groups[i])) {
                grant.addGroup(groups[i]);
            }
        }
    }

    /**
     * Revoke these permissions from the current permisssion on this collection.
     *
     * @param permissions The permissions to revoke
     */
    protected void revokePermissions(GrantList permissions) {
        assert permissions != null;
        final Grant[] grants = permissions.getGrant();
        for (int i = 0; i < grants.length; ++i) {
            this.removeGrantFromGrantList(grants[i]);
        }
    }

    /**
     * Removes a grant from a grant list.
     *
     * @param grantToRemove The grant to remove
     */
    protected void removeGrantFromGrantList(Grant grantToRemove) {
        final int indexToUpdate = this.indexOfGrantInGrantList(grantToRemove);

        // Revoking a permission that is not present does nothing. A grant is never removed, even
        // when all its groups are gone.
        if (indexToUpdate != -1) {
            final Grant grantToUpdate = this.m_collectionDescriptor.getPermissions().getGrant(indexToUpdate);
            CollectionDescriptorHandler.removeGroupsFromGrant(grantToUpdate, grantToRemove.getGroup());
        }
    }

    /**
     * Remove groups from grant objects
     *
     * @param grant  The grant object to update
     * @param groups The groups to remove
     */
    protected static void removeGroupsFromGrant(Grant grant, String[] groups) {
        final List< String> gList = Arrays.asList(grant.getGroup());
        for (int i = 0; i < groups.length; i++) {
            if (gList.contains(groups[i])) {
                grant.removeGroup(groups[i]);
            }
        }
    }

    /**
     * Set the validation documents
     *
     * @param validatingDoc The list of validating documents
     */
    protected void setValidatingDocument(ValidatingDocument validatingDoc) {
        this.m_collectionDescriptor.setValidatingDocuments(validatingDoc);
    }

    /**
     * @return The current validation documents
     */
    protected ValidatingDocument getValidatingDocument() {
        // This lazily attaches an empty ValidatingDocument, so reading it can change the
        // descriptor.
        if (this.m_collectionDescriptor.getValidatingDocuments() == null) {
            this.m_collectionDescriptor.setValidatingDocuments(new ValidatingDocument());
        }
        return this.m_collectionDescriptor.getValidatingDocuments();
    }

    /**
     * Get the datasource associated to the collection.
     *
     * @return The datasource Id
     */
    protected Id getDataSourceId() {
        return this.m_collectionDescriptor.getDatasource().getName();
    }

    /**
     * Enable or disable validation.
     *
     * @param enable Boolean to enable or disable validation
     * @throws CollectionValidationDocumentException
     */
    protected void setValidationEnabled(boolean enable) throws CollectionValidationDocumentException {
        // The flag can only be changed once at least one validation document exists.
        if (this.hasValidatingDocument()) {
            this.m_collectionDescriptor.getValidatingDocuments().setEnabled(enable);
        } else {
            throw new CollectionValidationDocumentNoValidatingDocumentException();
        }
    }

    /**
     * Sets the version of the data model in which the native storage data is
     * going to be used for adding documents in the collection. Version number
     * is set in the storage data document.
     */
    private void setVersionOfDataModel() {
        final CollectionStorageData storageData = this.m_collectionDescriptor.getStorageData();
        // The data model version is stamped only for native storage, only when the server creates
        // v3 collections, and only when no version is set yet. An existing version is never
        // overwritten.
        if (storageData instanceof NativeStorageData && "v3".equals(Server.getDataModelOnCollectionCreation()) && ((NativeStorageData) storageData).getVersion() == null) {
            ((NativeStorageData) storageData).setVersion("v3");
        }
    }

    /**
     * Reloads the descriptor.
     *
     * @param runtime The query runtime
     * @param loader  The class loader used to unmarshall
     * @param colId   The id of the collection
     * @param fromJar true to load the native descriptor from the jar
     * @param reload  flag passed to the unmarshaller when loading from disk
     * @throws CollectionException
     */
    protected void reload(QueryRuntime runtime, ClassLoader loader, Id colId, boolean fromJar, boolean reload) throws CollectionException {
        m_reloadForDNA = reload;
        this.loadDescriptor(runtime, loader, colId, fromJar);
    }

    /**
     * @return prefix data associated with the collection.
     */
    protected PrefixTable getPrefixTable() {
        return m_collectionDescriptor.getPrefixTable();
    }

    /**
     * @param prefixTable with the ones to set.
     */
    protected void setPrefixTable(PrefixTable prefixTable) {
        m_collectionDescriptor.setPrefixTable(prefixTable);
    }

    /**
     * Increment the internal version number on the collection descriptor.
     */
    private void incrementVersionNumber() {
        int version = m_collectionDescriptor.getVersion();
        m_collectionDescriptor.setVersion(++version);
    }

    /**
     * Explicitly update the validation version request with a parser type.
     *
     * @param validationUri The URI of the validation rules document.
     * @param version       The version of the validation document request.
     * @param type          The validation document type.
     * @param baseUri     The base uri for the document
     * @return The updated validation version request.
     * @throws CollectionValidationDocumentException
     */
    private int updateTheValidationVersionRequest(List<ValidationDocumentUri> validationUri, ValidationDocumentUriTypeType type, int version, CharArrayReference baseUri) throws CollectionValidationDocumentException {
        final List<ValidationDocumentUri> doc = this.getValidationDocuments(version);
        // A null list means the collection has no validating documents at all. An empty list means
        // documents exist but none carry this version.
        if (doc != null) {
            // Remove the previous document requests from the list of validation documents
            final int size = doc.size();
            for (int i = 0; i < size; i++) {
                m_collectionDescriptor.getValidatingDocuments().removeValidationDocumentUri(doc.get(i));
            }

            // Add the new document to the latest versioned requests.
            final int size2 = validationUri.size();
            for (int i = 0; i < size2; i++) {
                // The caller's objects are modified and stored directly: type, version, timestamp
                // and base URI are overwritten. By contrast, addValidationDocumentUri copies only
                // the content into new objects.
                final ValidationDocumentUri uri = validationUri.get(i);
                uri.setContent(uri.getContent());
                uri.setTimestamp(new Date());
                uri.setType(type);
                uri.setVersion(version);
                if (baseUri != null) {
                    uri.setBaseUri(baseUri.toString());
                }
                this.m_collectionDescriptor.getValidatingDocuments().addValidationDocumentUri(uri);
            }
        } else {
            final CollectionValidationDocumentURLException e = new CollectionValidationDocumentURLException();
            e.setArguments(String.valueOf(version));
            throw e;
        }
        return version;
    }

    /**
     * Checks to see whether validation is enabled.
     *
     * @return True if enabled, otherwise false.
     */
    protected boolean isValidationEnabled() {
        boolean enabled = false;
        // Returns false when there are no validation documents, even if the enabled flag is set.
        if (this.hasValidatingDocument()) {
            enabled = this.m_collectionDescriptor.getValidatingDocuments().getEnabled();
        }
        return enabled;
    }

    /**
     * New name is valid if and only if it is not null and the length is greater 
     * than zero.
     *
     * @param name Name of the collection
     * @return boolean true if the name is valid, false otherwise.
     */
    private static boolean isNewNameValid(String name) {
        return name != null && name.length() > 0;
    }

    /**
     * Verify updated validation documents are readable.
     *
     * @param validationUri A list of validation document uri
     * @throws CollectionException
     */
    private static void verifyValidationDocumentUriPriorUpdate(List<ValidationDocumentUri> validationUri) throws CollectionException {
        // The index is declared outside the loop so the catch can name the entry that failed.
        // Checking stops at the first unreadable document.
        int i = 0;
        try {
            final int size = validationUri.size();
            for (; i < size; i++) {
                final ValidationDocumentUri currentUri = validationUri.get(i);
                // The result is discarded. The call only proves the document can be obtained as a
                // queriable before the descriptor changes.
                ServerRuntime.getInstance().getQueriable(new CharString(currentUri.getContent()));
            }
        } catch (TLException e) {
            final CollectionInvalidValidationDocumentURIException e_mbe = new CollectionInvalidValidationDocumentURIException(e);
            e_mbe.setArguments(validationUri.get(i).toString());
            throw e_mbe;
        }
    }

    /**
     * Verify that the version request for a validation document is a positive integer value.
     *
     * @param version the version request
     * @throws CollectionValidationDocumentException
     */
    private static void verifyValidationDocumentVersionRequest(int version) throws CollectionValidationDocumentException {
        if (version <= 0) {
            final CollectionValidationDocumentVersionIsNegativeException exception = new CollectionValidationDocumentVersionIsNegativeException();
            exception.setArguments(String.valueOf(version));
            throw exception;
        }
    }

    /**
     * Update the new validation document URL.
     *
     * @param version     New version
     * @param validationType Old or new parser
     * @param validationDocUri New URLs of the validation documents
     * @param baseUri      The base uri for the document
     */
    private void addValidationDocumentUri(int version, ValidationDocumentUriTypeType validationType, List<ValidationDocumentUri> validationDocUri, CharArrayReference baseUri) {
        if (null == m_collectionDescriptor.getValidatingDocuments()) {
            this.setValidatingDocument(new ValidatingDocument());
        }

        for (int i = 0, size = validationDocUri.size(); i < size; i++) {
            // Each entry is rebuilt, taking only the content from the caller. Any version, type or
            // base URI set by the caller is replaced.
            final ValidationDocumentUri docUri = new ValidationDocumentUri();
            docUri.setVersion(version);
            docUri.setTimestamp(new Date());
            docUri.setType(validationType);
            docUri.setContent(validationDocUri.get(i).getContent());
            if (baseUri != null) {
                docUri.setBaseUri(baseUri.toString());
            }
            m_collectionDescriptor.getValidatingDocuments().addValidationDocumentUri(docUri);
        }
    }

    /**
     * Verify the changes in the name of the data source
     *
     * @param descriptor The updated descriptor.
     * @exception CollectionDescriptorValidationDatasourceNameException
     */
    private void verifyDataSourceName(CollectionDescriptor descriptor) throws CollectionDescriptorValidationException {
        if (!this.dataSourceNameMatches(descriptor)) {
            throw new CollectionDescriptorValidationDatasourceNameException();
        }
    }

    /**
     * Checks to see if the data source match
     *
     * @param descriptor The updated descriptor.
     */
    private boolean dataSourceNameMatches(CollectionDescriptor descriptor) {
        return m_collectionDescriptor.getDatasource().getName().equals(descriptor.getDatasource().getName());
    }

    /**
     * Checks to see whether enabled features in the current collection descriptor
     * match the disabled features in the new collection descriptor
     *
     * @param descriptor The updated descriptor.
     * @throws CollectionDescriptorValidationFeaturesEnableException
     */
    private void verifyDisabledFeatures(CollectionDescriptor descriptor) throws CollectionDescriptorValidationException {
        final DisableableGroupFeatureSet updatedFeatures = new DisableableGroupFeatureSet(Arrays.asList(descriptor.getDisabledFeatures().getGroup()), this);
        final DisableableGroupFeatureSet originalFeatures = new DisableableGroupFeatureSet(Arrays.asList(m_collectionDescriptor.getDisabledFeatures().getGroup()), this);
        // Every group already disabled must stay disabled in the update. A descriptor that drops a
        // disabled feature, and so re-enables it, is refused.
        if (!updatedFeatures.contains(originalFeatures)) {
            throw new CollectionDescriptorValidationFeaturesEnableException();
        }
    }

    /**
     * Ensure an updated name is valid and is not already in use.
     * In cases where the name on the collection descriptor
     * is unchanged during an update operation, the update can proceed
     * no naming violation will be raised.
     *
     * @param name the new name used by the update.
     * @throws CollectionException
     */
    private void verifyNameNotInUse(String name) throws CollectionException {
        // An unchanged name skips the lookup. Otherwise a descriptor would clash with its own
        // registered name.
        if (!this.m_collectionDescriptor.getName().equals(name)) {
            try {
                final Name colName = CollectionNameInstanceFactory.getName(this.getParentDatabase().getAssociatedName(), name);
                if (colName.hasAssocatedId()) {
                    final CollectionDescriptorValidationCollectionNameInUseException err = new CollectionDescriptorValidationCollectionNameInUseException();
                    err.setArguments(name);
                    throw err;
                }
            } catch (CollectionDescriptorValidationCollectionNameInUseException e) {
                throw e;
            } catch (Exception e) {
                throw new CollectionNameLookupException(e);
            }
        }
    }

    /**
     * We want to ensure that the updated collection descriptor
     * doesn't cause a change to nodes that would make these nodes
     * invalid.
     *
     * @throws CollectionDescriptorValidationException
     * @exception CollectionDescriptorValidationDeleteNodeDefinitionException
     */
    private void verifyNodeDefinitions(CollectionDescriptor descriptor) throws CollectionDescriptorValidationException {
        final int nodeCount = m_collectionDescriptor.getNodeDefinitions().getNodeCount();
        final int newNodeCount = descriptor.getNodeDefinitions().getNodeCount();
        // Node definitions can only be appended. Any update with fewer nodes than the stored
        // descriptor is refused before positions are compared.
        if (newNodeCount < nodeCount) {
            throw new CollectionDescriptorValidationDeleteNodeDefinitionException();
        }

        final NodeDefinitions original = m_collectionDescriptor.getNodeDefinitions();
        final NodeDefinitions updated  = descriptor.getNodeDefinitions();

        int i = 0;
        for (; i < nodeCount; ++i) {
            final NodeDefinitionData odd =  original.getNode(i);
            final NodeDefinitionData ddd = updated.getNode(i);
            CollectionDescriptorHandler.verifyNodeDefinitionDataSame(odd, ddd);
            // The first loop walks only the positions that existed before, pairing nodes by index.
            // Because of the count check above, every one of those positions also exists in the
            // updated list. Existing entries may name a parent up to newNodeCount. For example,
            // with 4 nodes a parent of 4 passes here.
            if (odd.getParentNode() > newNodeCount || ddd.getParentNode() > newNodeCount) {
                final CollectionDescriptorValidationInvalidParentNodeException err = new CollectionDescriptorValidationInvalidParentNodeException();
                err.setArguments(String.valueOf(updated.getNode(i).getNumber()));
                throw err;
            }
        }

        // This loop continues from where the first one stopped, so it sees only the appended
        // nodes. Their parent must be at most the node count minus one. With 4 nodes a parent of 3
        // passes and 4 fails. Nodes without a parent are not checked.
        for (; i < newNodeCount; ++i) {
            if (updated.getNode(i).hasParentNode()) {
                if (updated.getNode(i).getParentNode() > updated.getNodeCount() - 1) {
                    final CollectionDescriptorValidationInvalidParentNodeException err = new CollectionDescriptorValidationInvalidParentNodeException();
                    err.setArguments(String.valueOf(updated.getNode(i).getNumber()));
                    throw err;
                }
            }
        }
    }

    /**
     * Verify that the new node data matches the old node data if the
     * names are different don't allow the node data to be changed
     *
     * @param orig    The Original NodeDefinitionData
     * @param revised The Revised NodeDefinitionData
     * @throws CollectionDescriptorValidationException
     * @exception CollectionDescriptorValidationNodeDataChangeException
     */
    private static void verifyNodeDefinitionDataSame(NodeDefinitionData orig, NodeDefinitionData revised) throws CollectionDescriptorValidationException {
        // No error is raised when only the local name, type, number or parent differs. The change
        // is rejected only when, in addition, both schema types are present and differ, and both
        // namespace URIs are present and differ. A null schema type or namespace on either side
        // lets the change through.
        if (!orig.getLocalName().equals(revised.getLocalName())
            || orig.getNodeType().getType() != revised.getNodeType().getType()
            || orig.getNumber() != revised.getNumber()
            || orig.getParentNode() != revised.getParentNode()) {

            if (orig.getSchemaType() != null && revised.getSchemaType() != null) {
                if (!orig.getSchemaType().equals(revised.getSchemaType())) {
                    if (orig.getNamespaceUri() != null && revised.getNamespaceUri() != null) {
                        if (!orig.getNamespaceUri().equals(revised.getNamespaceUri())) {
                            final CollectionDescriptorValidationNodeDataChangeException err = new CollectionDescriptorValidationNodeDataChangeException();
                            err.setArguments(String.valueOf(orig.getNumber()));
                            throw err;
                        }
                    }
                }
            }
        }
    }

    /**
     * We don't allow the parent database name to be changed;
     *
     * @param descriptor the update descriptor used to ensure the parent id is the same.
     * @throws CollectionDescriptorValidationException
     * @exception CollectionDescriptorValidationParentDatabaseNameChangeException
     */
    private void verifyParentDatabase(CollectionDescriptor descriptor) throws CollectionDescriptorValidationException {
        if (!m_collectionDescriptor.getParentDatabase().equals(descriptor.getParentDatabase())) {
            throw new CollectionDescriptorValidationParentDatabaseNameChangeException();
        }
    }

    /**
     * Loads the collection descriptor from disk or from the server jar.
     *
     * @param runtime The query runtime
     * @param loader  The class loader used to unmarshall
     * @param colId   The id of the collection
     * @param facJar  true to load the native descriptor from the jar
     * @throws CollectionException
     */
    private void loadDescriptor(QueryRuntime runtime, ClassLoader loader, Id colId, boolean facJar) throws CollectionException {
        if (facJar) {
            this.loadDescriptorFromJar();
        } else {
            this.loadDescriptorFromDisk(runtime, loader, colId);
        }
    }

    /**
     * Loads the collection descriptor from within the server jar.
     *
     * @throws CollectionException
     */
    private void loadDescriptorFromJar() throws CollectionException {
        // The native descriptor is read from the classpath only on the first jar load. Later jar
        // loads reuse the cached object.
        if (CollectionDescriptorHandler.m_nativeCollectionDescriptorFromJar == null) {
            try {
                final Reader reader = new java.io.InputStreamReader(getClass().getResourceAsStream(CollectionDescriptorHandler.NATIVE_COLLECTION_DESCRIPTOR_LOCATION));
                CollectionDescriptorHandler.m_nativeCollectionDescriptorFromJar = CollectionDescriptor.unmarshalCollectionDescriptor(reader);
                reader.close();
            } catch (Exception e) {
                throw new CollectionLoadAdminCollectionException(e);
            }
        }
        // Every handler loaded from the jar holds this same shared instance. A change made through
        // one of them is visible to all the others and to later loads.
        m_collectionDescriptor = CollectionDescriptorHandler.m_nativeCollectionDescriptorFromJar;
    }

    /**
     * Loads the collection descriptor from disk.
     *
     * @param runtime The query runtime
     * @param loader  The class loader used to unmarshall
     * @param colId   The id of the collection
     * @throws CollectionException
     */
    private synchronized void loadDescriptorFromDisk(QueryRuntime runtime, ClassLoader loader, Id colId) throws CollectionException {
        // The descriptor is read from the collection collection of the admin database.
        try {
            final InternalEntryId entryId = new InternalEntryId(DatabaseId.ADMIN_DATABASE, CollectionId.COLLECTION_COLLECTION, colId.getId());
            try {
                RequestStateManager.getUserSession().enterSystemMode();
                final Collection colColl = CollectionInstanceFactory.getCollection(CollectionId.COLLECTION_COLLECTION);
                DataSourceFile file = null;
                try {
                    // The descriptor is read from the collection collection of the admin database,
                    // keyed by the collection's id. This requires system mode.
                    file = colColl.openFile(runtime, entryId.getDocumentId());
                    this.m_collectionDescriptor = file.unmarshall(runtime, CollectionDescriptor.class, loader, m_reloadForDNA);
                } finally {
                    if (file != null) {
                        file.close(runtime);
                    }
                }
            } finally {
                // The reload flag applies to a single disk load and is cleared even if the load
                // fails.
                m_reloadForDNA = false;
                RequestStateManager.getUserSession().returnToUserMode();
            }
        } catch (NativeQueryException e) {
            // A native query failure while reading is reported as a locked descriptor, naming the
            // collection id.
            final CollectionDescriptorLockedException cdle = new CollectionDescriptorLockedException(e);
            cdle.setArguments(colId.getId());
            throw cdle;
        } catch (TLException e) {
            // The same read failure is reported differently depending on whether the server has
            // finished starting.
            if (Server.getInstance().isServerReady()) {
                final CollectionLoadDescriptorException err = new CollectionLoadDescriptorException(e);
                err.setArguments(CollectionDescriptorHandler.getURI(colId));
                throw err;
            }
            throw new CollectionLoadDescriptorFailureOnServerStartupException(CollectionDescriptorHandler.getURI(colId));
        }

        // An unmarshall that yields no descriptor means the collection does not exist.
        if (this.m_collectionDescriptor == null) {
            throw new CollectionDoesNotExistException(colId.toString());
        }
    }

    /**
     * This method returns true if a validating document exists in this collection.
     *
     * @return boolean true if a validation document exists
     */
    private boolean hasValidatingDocument() {
        final ValidatingDocument validatingDoucment = m_collectionDescriptor.getValidatingDocuments();
        // An attached ValidatingDocument with no entries counts as having none.
        return validatingDoucment != null && validatingDoucment.getValidationDocumentUriCount() > 0;
    }

    /**
     * Finds the grant with the same permission in the current grant list.
     *
     * @param grant the grant to look for
     * @return the index of the matching grant, or -1 if there is none
     */
    private int indexOfGrantInGrantList(Grant grant) {
        assert grant != null;

        final Grant[] currGrants = m_collectionDescriptor.getPermissions().getGrant();
        int index = -1;
        for (int i = 0; i < currGrants.length && index == -1; ++i) {
            // Grants are matched by permission alone, and the first match wins. Their groups play
            // no part in the match.
            if (currGrants[i].getPermission() == grant.getPermission()) {
                index = i;
            }
        }
        return index;
    }

    /**
     * Verifies that the groups are readable.
     *
     * @param grant the grant whose groups are checked
     * @throws GroupReadException
     */
    protected static void verifyGroup(Grant grant) throws GroupReadException {
        final String[] groupList = grant.getGroup();
        final int listSize = groupList.length;

        for (int i = 0; i < listSize; i++) {
            // The returned group is not used. The call only fails when a group cannot be read.
            GroupInstanceFactory.getGroup(groupList[i]);
        }
    }

    /**
     * Handle onError and log the error and possible the exception if there
     * was a problem invoking the error on the handler.
     *
     * @param handler   the document handler to notify, may be null
     * @param throwable the error whose cause, or itself without one, is passed to the handler
     */
    private static void notifyOnError(PersistantDocumentHandler handler, Throwable throwable) {
        try {
            if (null != handler) {
                // The handler receives the cause of the wrapped exception, or the exception itself
                // when it has none.
                handler.notifyOnError(throwable.getCause() != null ? throwable.getCause() : throwable);
            }
        } catch (TLException e) {
            // A failed notification stops the process only when assertions are enabled. Otherwise
            // it is logged and the original error still propagates.
            assert false : "Failed to notify on error. Data potentially corrupted.";
            TraceLogMessage.error(e);
        }
    }

    /**
     * Determine the highest validation version for the validating document.
     *
     * @return The highest validation version found.
     */
    private int determineHighestValidationVersion() {
        int highest = 0;
        // This goes through getValidatingDocument, which attaches an empty ValidatingDocument to
        // the descriptor when none exists. Computing the highest version can therefore change the
        // descriptor.
        final ValidatingDocument validatingDocument = this.getValidatingDocument();
        final ValidationDocumentUri[] versions = validatingDocument.getValidationDocumentUri();
        for (int i = 0; i < versions.length; ++i) {
            final int version = versions[i].getVersion();
            if (version > highest) {
                highest = version;
            }
        }
        return highest;
    }

    /**
     * Add a new index pattern.
     *
     * @param patternType the pattern to add
     * @return the index assigned to the pattern
     */
    public int addIndexPattern(PatternType patternType) {
        if (m_collectionDescriptor.getIndexPatterns() != null) {
            final PatternType[] patternTypes = m_collectionDescriptor.getIndexPatterns().getPattern();
            int index = 0;
            for (int i = 0; i < patternTypes.length; i++) {
                // New patterns take one more than the highest index in use, and gaps are not
                // reused. For example, indices 0 and 3 give 4. The first pattern ever added gets
                // 0. The passed pattern itself is modified.
                if (patternTypes[i].getIndex() >= index) {
                    index = patternTypes[i].getIndex() + 1;
                }
            }
            patternType.setIndex(index);
            m_collectionDescriptor.getIndexPatterns().addPattern(patternType);
        } else {
            patternType.setIndex(0);
            final IndexPattern indexPattern = new IndexPattern();
            indexPattern.addPattern(patternType);
            m_collectionDescriptor.setIndexPatterns(indexPattern);
        }
        return patternType.getIndex();
    }

    /**
     * Remove an index pattern by index number.
     *
     * @param index the index of the pattern to remove
     * @return true if the object was removed.
     */
    public boolean removeIndexPattern(int index) {
        boolean removed = false;
        final PatternType[] patterns = this.getIndexPatterns();
        for (int i = 0; i < patterns.length; i++) {
            if (patterns[i].getIndex() == index) {
                // Only the first pattern with this index is removed. False means no pattern
                // carried it.
                removed = m_collectionDescriptor.getIndexPatterns().removePattern(patterns[i]);
                break;
            }
        }
        return removed;
    }

    /**
     * Get the index patterns.
     *
     * @return the index patterns, or an empty array if there are none
     */
    public PatternType[] getIndexPatterns() {
        final IndexPattern pattern = m_collectionDescriptor.getIndexPatterns();
        // An empty array is returned instead of null, so callers can loop without checking.
        return pattern != null ? pattern.getPattern() : new PatternType[] {};
    }

    /**
     * Get an index pattern by Id.
     *
     * @param id the index of the pattern
     * @return the matching pattern, or null if there is none
     */
    public PatternType getIndexPatternById(int id) {
        PatternType patternToReturn = null;
        final PatternType[] patterns = this.getIndexPatterns();
        for (int i = 0; i < patterns.length; i++) {
            if (patterns[i].getIndex() == id) {
                patternToReturn = patterns[i];
                break;
            }
        }
        return patternToReturn;
    }

    /**
     * Builds the URI of a collection for error messages.
     *
     * @param id the collection id
     * @return the URI of the collection
     */
    private static String getURI(Id id) {
        final InternalEntryId iEntry = new InternalEntryId(id);
        String returnValue;
        // Admin database ids have their internal scheme prefix replaced in the text. Other ids go
        // through EntryId.swap.
        if (DatabaseId.ADMIN_DATABASE.equals(id.getParentId())) {
            returnValue = iEntry.toString().replaceAll("tiginternal://", "tig:///");
        } else {
            returnValue = EntryId.swap(new InternalEntryId(id)).toString();
        }
        return returnValue;
    }

    /**
     * Loads a collection descriptor from the collection collection.
     *
     * @param runtime The query runtime
     * @param loader  The class loader used to unmarshall
     * @param colId   The id of the collection
     * @return the loaded collection descriptor
     * @throws CollectionException
     */
    public static CollectionDescriptor loadCollectionDescriptor(QueryRuntime runtime, ClassLoader loader, Id colId) throws CollectionException {
        // The descriptor is read from the collection collection of the admin database.
        try {
            final InternalEntryId entryId = new InternalEntryId(DatabaseId.ADMIN_DATABASE, CollectionId.COLLECTION_COLLECTION, colId.getId());
            RequestStateManager.getUserSession().enterSystemMode();
            DataSourceFile file = null;
            try {
                final Collection colColl = CollectionInstanceFactory.getCollection(CollectionId.COLLECTION_COLLECTION);
                file = colColl.openFile(runtime, entryId.getDocumentId());
                // A fresh runtime is used for unmarshalling, and the reload flag is always false
                // on this path.
                return file.unmarshall(ServerRuntime.newInstance(), CollectionDescriptor.class, loader, false);
            } finally {
                try {
                    if (file != null) {
                        file.close(runtime);
                    }
                } finally {
                    RequestStateManager.getUserSession().returnToUserMode();
                }
            }
        } catch (TLException e) {
            // Every read failure on this path is reported as a startup load failure, whatever the
            // server state.
            throw new CollectionLoadDescriptorFailureOnServerStartupException(CollectionDescriptorHandler.getURI(colId));
        }
    }
}
