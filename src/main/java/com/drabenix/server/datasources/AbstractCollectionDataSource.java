/*
 * Supplies default, mostly do-nothing behaviour for a collection data source, so subclasses
 * override only what they need. Node allocation hooks are forwarded to a dynamic allocation model,
 * which starts as the shared default and can be swapped by subclasses through associate. Event
 * listeners are created lazily on first registration, and fireEvent hands the event and listener
 * set to the server processor as a system action rather than calling listeners directly. Optional
 * capabilities report as absent: no statistics, no prefix handler, no discovery, and copying a
 * collection always throws.
 */
package com.drabenix.server.datasources;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CollectionDataSourceCloseException;
import com.drabenix.error.server.CollectionException;
import com.drabenix.error.server.CopyCollectionNotApplicableException;
import com.drabenix.error.server.DataSourceFileOpenException;
import com.drabenix.error.server.ListChildrenException;
import com.drabenix.error.tlx.CollectionDeleteException;
import com.drabenix.error.xa.RetrieveXAResourceFailureException;
import com.drabenix.server.Server;
import com.drabenix.server.action.SystemAction;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionPrefixHandler;
import com.drabenix.server.collections.ReloadUpdateCollectionHandler;
import com.drabenix.server.collections.Statistics;
import com.drabenix.server.customfunction.CustomFunctionFactory;
import com.drabenix.server.dataobjects.CollectionStorageData;
import com.drabenix.server.dataobjects.Triggers;
import com.drabenix.server.datasources.event.CollectionEvent;
import com.drabenix.server.datasources.event.CollectionEventListener;
import com.drabenix.server.datasources.event.EventAction;
import com.drabenix.server.datasources.event.EventListeners;
import com.drabenix.server.lock.Lockable;
import com.drabenix.server.module.metadataexport.AbstractExportable;
import com.drabenix.server.names.Id;
import com.drabenix.server.nodedefinitions.NodeDefinition;
import com.drabenix.server.nodedefinitions.dna.DefaultDynamicAllocationModel;
import com.drabenix.server.nodedefinitions.dna.DynamicAllocationModel;
import com.drabenix.server.replication.Replicable;
import com.drabenix.server.transaction.NonXAResource;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.xquery.QueryRuntime;

import java.net.URI;

import javax.transaction.xa.XAResource;

/**
 * <p>Default implementation of <code>CollectionDataSource</code>. Sub-classes can
 * override entire methods or a subset as needed.
 */
public abstract class AbstractCollectionDataSource extends AbstractExportable implements CollectionDataSource {

    /**
     * Starts as the shared default model; only associate replaces it, so both allocation hooks go
     * to whichever model was set last.
     */
    private DynamicAllocationModel m_dynamicAllocationModel =
            DefaultDynamicAllocationModel.getInstance();

    /**
     * Set only by registerReloadUpdateCollectionHandler and null until then, so subclasses reading
     * it must handle null.
     */
    protected ReloadUpdateCollectionHandler m_reloadHandler;
    /**
     * Left null until the first addEventListener, so a data source without listeners allocates no
     * listener set.
     */
    private EventListeners m_listeners;
    /**
     * Never assigned in this class, so isOpen reports false unless a subclass sets it.
     */
    protected boolean m_isOpen;

    // reusable shared instances (to minimize created objects)
    private static final Id[] DUMMY_CHILDREN = new Id[0];
    /**
     * Zero-length arrays cannot be changed, so one instance per type can be returned to every
     * caller without copying.
     */
    private static final CustomFunctionFactory[] NO_CUSTOM_FUNCTIONS = new CustomFunctionFactory[0];

    protected AbstractCollectionDataSource() {
    }

    /**
     * The query runtime is not consulted; the result is only the flag.
     */
    public boolean isOpen(QueryRuntime qr) throws CollectionException {
        return m_isOpen;
    }

    public void beforeNodeAllocation(QueryRuntime qr, NodeDefinition nodeDefinition) throws TLException {
        // If associate runs between this call and afterNodeAllocation, the before and after hooks
        // reach different models.
        m_dynamicAllocationModel.beforeNodeAllocation(qr, nodeDefinition);
    }

    public void afterNodeAllocation(QueryRuntime qr, NodeDefinition nodeDefinition) throws TLException {
        m_dynamicAllocationModel.afterNodeAllocation(qr, nodeDefinition);
    }

    /**
     * Not supported by default.
     *
     * @return false always
     */
    public boolean isSupported(Class<?> cls) {
        return false;
    }

    /**
     * Not supported by default.
     *
     * @return null always
     */
    public Object discover(Class<?> cls) {
        return null;
    }

    /**
     * No functionality needed. Subclasses can override if necessary.
     */
    public void close()
            throws CollectionDataSourceCloseException {
    }

    /**
     * No functionality needed. Subclasses can override if necessary.
     */
    public void delete(QueryRuntime qr) throws CollectionDeleteException {

    }

    /**
     * Returns an empty array.
     *
     * @return an empty array.
     */
    public Id[] getChildren()
            throws ListChildrenException {
        // Returns the same shared empty array on every call rather than allocating a new one.
        return DUMMY_CHILDREN;
    }

    /**
     * Returns an empty list of functions.
     *
     * @return an empty list of functions.
     */
    public CustomFunctionFactory[] getCustomFunctions()
            throws CollectionException {
        return NO_CUSTOM_FUNCTIONS;
    }

    public DataSourceFile openFile(QueryRuntime qr, Id id)
            throws DataSourceFileOpenException {

        // Forwards to the three-argument overload with the default parameters, so implementing
        // that overload serves both entry points.
        return openFile(qr, id, CollectionDataSourceParameters.DEFAULT_COLLECTION_DATASOURCE_PARAMS);
    }

    public XAResource getXAResource()
            throws RetrieveXAResourceFailureException {
        // Builds a new NonXAResource on each call, so unlike AbstractDataSource.getXAResource this
        // never returns null.
        return new NonXAResource();
    }

    /**
     * Returns the data source statistics.
     * It could be null if there is no statistics available.
     *
     * @return data source statistics
     */
    public Statistics getStatistics() {
        return null;
    }

    public Collection copyCollection(QueryRuntime qr, Collection src, URI collectionId,
            boolean move, Id resolveType)
            throws TLException {
        // Copying or moving is refused unconditionally; a subclass must override to support
        // either.
        throw new CopyCollectionNotApplicableException();
    }

    public void canAlterCollection()
            throws TLException {
    }

    public void indexSynchronization(QueryRuntime qr, Collection collection, boolean positiveSync) throws TLException {
    }

    public void onCollectionRestore() throws TLException {

    }

    public void onReplication(Replicable replicable) throws TLException {
    }

    public CollectionPrefixHandler getCollectionPrefixHandler() {
        return null;
    }

    public void onAlterCollection(QueryRuntime qr, CollectionStorageData cd)
            throws TLException {

    }

    public void onAlterCollection(QueryRuntime qr, Class<?> clsTypeRep,
            Object newCollectionInfo)
            throws TLException {
        // Any collection info reaching this default is reported as an unknown element, using its
        // toString as the name.
        throw ValidationConstraint.unknownElement(newCollectionInfo.toString());
    }

    public void onAlterNode(NodeDefinition nd)
            throws TLException {
    }

    public void onAlterTriggers(Triggers triggers, String triggerId)
            throws TLException {
    }

    public void addEventListener(CollectionEventListener listener)
            throws TLException {
        // Lazy creation; a removeEventListener before any add does nothing because of its null
        // check.
        if (m_listeners == null) {
            m_listeners = new EventListeners();
        }
        m_listeners.add(listener);
    }

    public void removeEventListener(CollectionEventListener listener)
            throws TLException {
        if (m_listeners != null) {
            m_listeners.remove(listener);
        }
    }

    public void rebuildNodeDefinitionList(QueryRuntime qr)
            throws TLException {
    }

    public Lockable acquireLockableOnCollectionModification(QueryRuntime qr)
            throws TLException {
        // The shared ALLOWED lockable means collection modifications are not held back by default.
        return Lockable.ALLOWED;
    }

    protected boolean hasListeners() {
        // False both when no listener was ever added and when every added listener was removed.
        return m_listeners != null && m_listeners.hasListeners();
    }

    protected void fireEvent(CollectionEvent event) {
        // Dispatch runs through the server processor as a system action; the current m_listeners
        // reference is passed, which is null if no listener was ever added, and hasListeners lets
        // callers test that first.
        Server.getInstance().getProcessor().execute(
                new SystemAction(new EventAction(event, m_listeners)));
    }

    public void registerReloadUpdateCollectionHandler(ReloadUpdateCollectionHandler
            reloadHandler) {
        // Replaces any earlier handler; only the most recent registration is kept.
        m_reloadHandler = reloadHandler;
    }

    protected final void associate(DynamicAllocationModel model) {
        // Final so subclasses cannot change how the model is swapped; allocation hooks after this
        // call use the new model.
        m_dynamicAllocationModel = model;
    }
}
