/*
 * Queriable for a document or collection entry that delegates to the target returned by the
 * collection's queryDocuments, and adds read-permission checks, optional filtering and plugin
 * decoration. The constructor resolves the collection from the entry id and builds a filter
 * selector only when filtering is applied. It then sets that target. refresh changes the target
 * only when filtering is applied. loadDocument and loadCollection check the document read
 * permission under strict security, then let plugin features decorate the delegate's result.
 * targetDocument reuses a cached permission result once any check has run. Feature queries ask the
 * plugin first.
 */
package com.drabenix.server.datasources.file;

import com.drabenix.error.TLException;
import com.drabenix.error.server.TLSAccessDeniedException;
import com.drabenix.server.Server;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.engine.EngineContextFactory;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.plugin.PluginExtendedFeatures;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.server.security.TLSPermissionConstant;
import com.drabenix.server.semantic.DynamicSemanticModel;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryFeatureSupport;
import com.drabenix.xquery.common.DelegatingQueriable;
import com.drabenix.xquery.common.QueryTargetOptions;
import com.drabenix.xquery.fulltext.model.FullTextModelFactory;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;
import com.drabenix.xquery.tlx.filter.FilterSelector;

public class FileSystemQueriable extends DelegatingQueriable {

    /**
     * Defaults to strict security, so loads check the document read permission.
     */
    public FileSystemQueriable(QueryRuntime queryRuntime, InternalEntryId internalEntryId) throws
                                                                                           TLException {
        this(queryRuntime, internalEntryId, true);
    }

    /**
     * Defaults to applying the filter selector.
     */
    public FileSystemQueriable(QueryRuntime queryRuntime, InternalEntryId internalEntryId,
                               boolean isStrictSecurity) throws TLException {
        this(queryRuntime, internalEntryId, isStrictSecurity, true);
    }

    /**
     * Load the data for the given <code>InternalEntryId</code>.
     */

    public FileSystemQueriable(QueryRuntime queryRuntime, InternalEntryId internalEntryId,
                               boolean isStrictSecurity, boolean isAppliedFilter) throws
                                                                                  TLException {
        // Starts with no delegate; the target call below sets it once the collection and the
        // filter selector are known.
        super(null);

        // Assigned before the filter decision below, which reads this field.
        m_isAppliedFilter = isAppliedFilter;
        m_collection = CollectionInstanceFactory.getCollection(internalEntryId.getCollectionId());

        final FilterSelector filterSelector;

        EngineContextFactory factory = Server.getInstance().getContextFactory();

        // Without filtering, the collection is queried with a null selector.
        if (m_isAppliedFilter) {
            filterSelector =
                factory.getFilterSelectorFactory().getFilterSelector(queryRuntime, internalEntryId);
        } else {
            filterSelector = null;
        }

        target(m_collection.queryDocuments(queryRuntime, internalEntryId, filterSelector));

        m_strictSecurity = isStrictSecurity;
        // Starts false; the up-to-date flag is also false at this point, so the first
        // targetDocument call runs the real check.
        m_hasDocumentReadPermission = false;
        m_pluginExtendedFeatures = m_collection.getPluginExtendedFeatures();
    }

    @Override
    public Object discover(QName feature) throws TLException {
        // standard query model dynamic feature
        if (feature == DynamicSemanticModel.FEATURE &&
            (m_collection.getSemanticID() != null)) {
            return FullTextModelFactory.getInstance(new CharString(
                                m_collection.getSemanticID()));
        }

        return super.discover(feature);
    }

    @Override
    public Queriable refresh(QueryRuntime queryRuntime,
                             ExecutionContext executionContext) throws TLException {
        // With filtering, the result of the superclass refresh becomes the new target; without it,
        // the current target stays. Either way this object is returned, so callers keep the same
        // reference.
        if (m_isAppliedFilter) {
            target(super.refresh(queryRuntime, executionContext));
        }

        return this;
    }

    /** @see Queriable#targetDocument(QueryRuntime, InputSequence, CharArrayReference, QueryTargetOptions) */

    @Override
    public InputSequence targetDocument(QueryRuntime queryRuntime, InputSequence document,
                                        CharArrayReference defaultNamespace,
                                        QueryTargetOptions targetOptions) throws TLException {
        // Once any check has run, the cached result is used; before that, the check runs now and
        // caches its answer. This path checks the permission whether or not strict security is on.
        if (m_isDocumentReadPermissionUpToDate
            ? m_hasDocumentReadPermission
            : doesUserHavePermission()) {
            return super.targetDocument(queryRuntime, document, defaultNamespace,
                                        targetOptions);
        } else {
            throw new TLSAccessDeniedException();
        }
    }

    @Override
    public InputSequence loadCollection(QueryRuntime queryRuntime,
                                        LoadOptions loadOptions) throws
                                                                 TLException {
        // Unlike targetDocument, this re-evaluates the permission on every call rather than
        // reading the cache, and only under strict security.
        if (m_strictSecurity && !doesUserHavePermission()) {
            throw new TLSAccessDeniedException();
        }

        InputSequence inputSequence =
            super.loadCollection(queryRuntime, loadOptions);

        // Without plugin features the delegate's sequence is returned unchanged.
        if (m_pluginExtendedFeatures != null) {
            inputSequence =
                    m_pluginExtendedFeatures.decorate(queryRuntime, m_collection, this,
                                                      inputSequence, loadOptions,
                                                      true);
        }

        return inputSequence;
    }

    /** @see com.drabenix.xquery.common.DelegatingQueriable#loadDocument(com.drabenix.xquery.QueryRuntime, com.drabenix.xquery.io.LoadOptions) */

    @Override
    public InputSequence loadDocument(QueryRuntime queryRuntime,
                                      LoadOptions loadOptions) throws
                                                               TLException {
        if (m_strictSecurity && !doesUserHavePermission()) {
            throw new TLSAccessDeniedException();
        }

        InputSequence inputSequence =
            super.loadDocument(queryRuntime, loadOptions);

        if (m_pluginExtendedFeatures != null) {
            inputSequence =
                    m_pluginExtendedFeatures.decorate(queryRuntime, m_collection , this,
                                                      inputSequence, loadOptions,
                                                      true);
        }

        return inputSequence;
    }

    @Override
    public XQueryFeatureSupport isFeatureSupported(QName feature, QName service,
                                                   Object options) {
        // Support starts at NO_SUPPORT. A plugin answer other than NO_SUPPORT is used as is.
        // Otherwise, including when there are no plugin features, the delegate's answer is
        // returned.
        XQueryFeatureSupport supported = XQueryFeatureSupport.NO_SUPPORT;

        if (m_pluginExtendedFeatures != null) {
            supported =
                    m_pluginExtendedFeatures.isSupported(m_collection , feature, service,
                                                         options);
        }

        if (supported == XQueryFeatureSupport.NO_SUPPORT) {
            supported = super.isFeatureSupported(feature, service, options);
        }

        return supported;
    }


    /**
     * Retrieves true, if the user has permission to have read access on all
     * documents.
     */

    protected boolean doesUserHavePermission() {
        // Marks the cached value current and stores the result, so later targetDocument calls
        // reuse it without asking the collection descriptor's permissions again.
        m_isDocumentReadPermissionUpToDate = true;
        m_hasDocumentReadPermission =
                TLSPermission.hasPermission(m_collection.getCollectionDescriptor().getPermissions(),
                                            TLSPermissionConstant.DOCUMENT_READ_PERMISSION);
        return m_hasDocumentReadPermission;
    }

    /** The collection. */

    protected Collection m_collection;

    /**
     * Stores if loading requires the document read permission (strict security).
     */

    protected boolean m_strictSecurity;

    /**
     * Stores if the user has read permission on all documents on the targeted collection set.
     */

    protected boolean m_hasDocumentReadPermission;

    /**
     * Used for lazy initialization of the document read permission.
     */

    protected boolean m_isDocumentReadPermissionUpToDate;
    /**
     * Null when the collection supplies no plugin features; loads and feature queries then rely on
     * the delegate alone.
     */
    protected final PluginExtendedFeatures m_pluginExtendedFeatures;

    /**
     * Fixed at construction; it decides both whether a filter selector is built and whether
     * refresh changes the target.
     */
    protected final boolean m_isAppliedFilter;
}
