package com.drabenix.server.datasources;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CollectionCreationFeatureNotSupportedException;
import com.drabenix.error.server.CollectionException;
import com.drabenix.error.server.CollectionStorageDataMissingException;
import com.drabenix.error.server.DataSourceDeleteException;
import com.drabenix.error.server.DataSourceDeletionException;
import com.drabenix.error.server.DataSourceException;
import com.drabenix.error.server.DataSourceInstanceDataException;
import com.drabenix.error.server.DataSourceOpenException;
import com.drabenix.error.tlx.CollectionCreateException;
import com.drabenix.error.tlx.CollectionDeleteException;
import com.drabenix.error.xa.RetrieveXAResourceFailureException;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.customfunction.CustomFunctionFactory;
import com.drabenix.server.dataobjects.CollectionDocument;
import com.drabenix.server.dataobjects.CollectionStorageData;
import com.drabenix.server.dataobjects.DataSourceInstanceData;
import com.drabenix.server.dataobjects.Triggers;
import com.drabenix.server.names.Id;
import com.drabenix.server.security.TLSPermissionConstant;
import com.drabenix.server.session.LocalSessionFactory;
import com.drabenix.server.trigger.Trigger;
import com.drabenix.server.trigger.TriggerSet;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.NullIterator;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryModule;

import java.util.Iterator;

import javax.transaction.xa.XAResource;

/**
 * <p>AbstractDataSource is a simple default implementation of <code>DataSource</code>.
 */
public abstract class AbstractDataSource implements DataSource {

    /**
     * Protected and mutable by subclasses. The trigger methods below read its Triggers and may
     * replace them.
     */
    protected DatasourceDescriptorDecorator m_datasourceDescriptor;
    private DataSourceServices m_dataSourceServices;
    protected CustomFunctionFactory[] m_customFunctions;
    /**
     * Null until onAlterTriggers or addTrigger first runs. getTrigger and removeTrigger treat null
     * as having no triggers.
     */
    private TriggerSet m_triggers;

    private static final CustomFunctionFactory[] NO_CUSTOM_FUNCTIONS =
            new CustomFunctionFactory[0];

    /**
     * Sole constructor. Creates a concrete data source binding.
     * @param descriptor the data source configuration.
     * @param dataSourceServices the data source services
     */
    protected AbstractDataSource(DatasourceDescriptorDecorator descriptor,
            DataSourceServices dataSourceServices) {
        m_datasourceDescriptor = descriptor;
        m_dataSourceServices = dataSourceServices;
    }

    /**
     * Returns null as the default. Data sources supporting named collections
     * will incorporate their native implementation of CollectionDataSource.
     */
    public CollectionDataSource associateDatasourceToCollection(QueryRuntime qr, Collection collection,
            boolean isNewCollection) throws TLException {
        // Null means this data source supplies no collection data source of its own.
        return null;
    }

    /**
     * Delegates to the given <code>Collection</code>'s collection data source.
     */
    public void alterAssociatedCollection(QueryRuntime qr, CharArrayReference collectionName, Collection collection,
            CollectionStorageData storageData) throws TLException {
        // The change is applied by the collection's own data source, not by this one.
        collection.getCollectionDataSource().onAlterCollection(qr, storageData);
    }

    /**
     * No functionality. Sub-classes can override.
     */
    public void close(boolean moduleTerminating)
            throws DataSourceException {
    }

    /**
     * Default processing will close the data source.
     */
    public void delete(QueryRuntime qr) throws DataSourceDeleteException {
        try {
            // true marks this as a terminating close. Any exception, unchecked ones included, is
            // wrapped in DataSourceDeletionException, so callers see a single type.
            close(true);
        } catch (Exception e) {
            throw new DataSourceDeletionException(e);
        }
    }

    /**
     * Default implementation provides an empty list.
     *
     * @return an empty list of functions.
     */
    public CustomFunctionFactory[] getCustomFunctions()
            throws DataSourceException {
        return NO_CUSTOM_FUNCTIONS;
    }

    /**
     * Default implementation returns an empty iterator.
     *
     * @return an empty iterator.
     */
    public Iterator<XQueryModule> getXQueryModules() {
        return NullIterator.getInstance();
    }

    /**
     * Returns the data source configuration data.
     *
     * @return the data source configuration data.
     */
    public final DatasourceDescriptorDecorator getDataSourceDescriptor() {
        return m_datasourceDescriptor;
    }

    /**
     * Default implementation returns null, indicating no local session support.
     */
    public LocalSessionFactory getLocalSessionFactory() {
        return null;
    }

    /**
     * Default implementation does nothing.
     */
    public void open()
            throws DataSourceOpenException {
    }

    /**
     * This implementation rejects the collection creation request by throwing an
     * exception.
     */
    public void createCollection(QueryRuntime qr, Collection collection)
            throws CollectionCreateException,
            CollectionCreationFeatureNotSupportedException {
        throw new CollectionCreationFeatureNotSupportedException();
    }

    /**
     * This implementation denies the deletion request by throwing an exception.
     */
    public void deleteCollection(QueryRuntime qr, Collection collection)
            throws CollectionDeleteException,
            CollectionCreationFeatureNotSupportedException {
        // Deletion reports the same exception type as creation.
        throw new CollectionCreationFeatureNotSupportedException();
    }

    /**
     * Default implementation does nothing. Sub-classes can override to process
     * data source specific connection properties.
     */
    public void setInstanceData(DataSourceInstanceData instanceData)
            throws DataSourceException {
    }

    /**
     * Returns null. Sub-classes can override to return a resource.
     */
    public XAResource getXAResource()
            throws RetrieveXAResourceFailureException {
        return null;
    }

    /**
     * Returns the data source services facade.
     * @return the data source services facade.
     */
    public final DataSourceServices getDataSourceServices() {
        return m_dataSourceServices;
    }

    /**
     * Returns false. Sub-classes can override.
     */
    public boolean isRelevant(TLSPermissionConstant tlsPermission) {
        return false;
    }

    /**
     * Returns true. If replication is not supported in a particular instance,
     * sub-classes can override.
     */
    public boolean supportsReplication() {
        return true;
    }

    /**
     * Throws an exception.
     */
    public CollectionStorageData getDefaultStorageData()
            throws TLException {
        throw new CollectionStorageDataMissingException();
    }

    public boolean removeCollection(CollectionDocument document) {
        // delegate to the descriptor
        return getDataSourceDescriptor().getDependentCollections().removeCollection(document);
    }

    /**
     * Default implementation ignores the event.
     */
    public void onAlterDataSource(QueryRuntime qr, DataSourceInstanceData secondaryProperties)
            throws DataSourceException {
    }

    /**
     * Default implementation updates the trigger namespace from the supplied triggers data hierarchy.
     * <p>
     * Sub-classes can override this method to extract data source specific data.</p>
     *
     * @param triggers the supplied triggers data hierarchy.
     * @param triggerId the id of the trigger being altered.
     * @param eventName the event associated with the trigger.
     * @throws TLException if a processing error occurs.
     */
    public void onAlterTriggers(Triggers triggers, String triggerId, String eventName)
            throws TLException {
        if (m_triggers != null) {
            // If the bulk update reports no change and an id is given, only that trigger is
            // refreshed. A null eventName falls back to the id, so ("t1", null) updates ("t1",
            // "t1").
            if (!m_triggers.update(triggers) && triggerId != null) {
                m_triggers.update(triggerId, eventName == null ? triggerId : eventName);
            }
        } else {
            // The first call builds the set from the whole hierarchy, and triggerId and eventName
            // are not used.
            m_triggers = new TriggerSet(triggers);
        }
    }

    /**
     * Default implementation.
     * @param storageData the collection type configuration data.
     * @exception CollectionException if a configuration error occurs.
     */
    public void validateCollectionStorageData(CollectionStorageData storageData)
            throws CollectionException {
    }

    /**
     * Default implementation validation of the data source configuration.
     * <p>
     * Sub-classes can override to perform configuration data inspection or additional
     * processing, such as storing state, etc.</p>
     * @param instanceData the newly created data source configuration.
     * @return the instance data.
     */
    public DataSourceInstanceData validateDataSourceConfiguration(DataSourceInstanceData instanceData)
            throws DataSourceException {
        // Null configuration is rejected. Non-null data is returned as given, without inspection.
        if (instanceData == null) {
            throw new DataSourceInstanceDataException("{empty}");
        }

        return instanceData;
    }

    /**
     * Throws an UnsupportedOperationException.
     */
    public CollectionDataSource getCollectionDataSourceOnDeletingCollection(Id id) {
        throw new UnsupportedOperationException("method needs to be implemented!");
    }

    /**
     * Default implementation - no functionality. Sub-classes can override to perform additional
     * processing.
     */
    public void initialize(QueryRuntime qr) throws TLException {

    }

    /**
     * Default implementation - no functionality. Sub-classes can override to perform additional
     * processing.
     */
    public void restrict(QueryRuntime qr, String eventName, Id triggerId) throws TLException {

    }

    /**
     * Returns false. Sub-classes can override.
     *
     * @return false always.
     */
    public boolean isNative() {
        return false;
    }

    public Trigger getTrigger(String eventName, String triggerId) {
        // Null when no trigger set has been built yet.
        return m_triggers != null ? m_triggers.get(eventName, triggerId) : null;
    }

    /**
     * Removes a trigger by event name and id from both the runtime set and the descriptor.
     */
    public com.drabenix.server.dataobjects.Trigger removeTrigger(String eventName,
            String triggerId) {
        com.drabenix.server.dataobjects.Trigger trigger = null;

        if (m_triggers != null) {
            // The runtime set is changed first, and the descriptor scan below then rebuilds it
            // from the remaining triggers.
            m_triggers.remove(eventName, triggerId);

            Triggers triggers = m_datasourceDescriptor.getTriggers();

            // the descriptor may hold no trigger content
            if (triggers != null) {
                // Reading max once is safe only because the loop breaks right after a removal, so
                // it never indexes past the shortened list.
                int max = triggers.getTriggerCount();

                for (int i = 0; i < max; i++) {
                    trigger = triggers.getTrigger(i);

                    // Events are matched by their string form. Ids match when both are null or
                    // when they are equal. Only the first match is removed.
                    if (trigger.getEvent().toString().equals(eventName)) {
                        if (trigger.getId() == null ? triggerId == null
                                : trigger.getId().equals(triggerId)) {
                            triggers.removeTrigger(trigger);
                            break;
                        }
                    }
                    trigger = null;
                }

                // Brings the runtime set back in step with the descriptor after the removal.
                m_triggers.update(triggers);
            }
        }

        // Null when no trigger set exists or when the descriptor holds no matching trigger.
        return trigger;
    }

    /**
     * Registers a trigger in the runtime set and, if asked, also stores it in the descriptor.
     */
    public void addTrigger(com.drabenix.server.dataobjects.Trigger trigger,
            boolean addToDescriptor) {
        Triggers triggers = m_datasourceDescriptor.getTriggers();

        // The descriptor and m_triggers must share one Triggers object. An empty one is therefore
        // created and stored even when addToDescriptor is false.
        if (triggers == null) {
            triggers = new Triggers();
            m_datasourceDescriptor.setTriggers(triggers);
        }

        if (m_triggers == null) {
            m_triggers = new TriggerSet(triggers);
        }

        // When false, the trigger argument is ignored and only the runtime set is refreshed from
        // the descriptor.
        if (addToDescriptor) {
            triggers.addTrigger(trigger);
        }

        m_triggers.update(triggers);
    }
}
