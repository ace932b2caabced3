/*
 * Sends queries to a collection's document query and adds collection-level read permission checks,
 * optional filtering, plugin decoration and feature answers. The constructor resolves the
 * collection, asks the filter selector factory for a selector when filtering is on, and points the
 * delegate at the collection's query. Under strict security, each collection or document load
 * checks document read permission again. targetDocument reuses a cached permission result once any
 * check has run. When the collection has plugin features, they decorate loaded sequences and are
 * asked first about feature support.
 */
package com.drabenix.server;

import com.drabenix.error.TLException;
import com.drabenix.error.server.TLSAccessDeniedException;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.plugin.PluginExtendedFeatures;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.server.security.TLSPermissionConstant;
import com.drabenix.server.semantic.DynamicSemanticModel;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryFeatureSupport;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.common.DelegatingQueriable;
import com.drabenix.xquery.common.QueryTargetOptions;
import com.drabenix.xquery.fulltext.model.FullTextModelFactory;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;
import com.drabenix.xquery.tlx.filter.FilterSelector;

public class TLSQueriable extends DelegatingQueriable
{
	/**
	 * Supplies the documents, permissions, semantic id and plugin features used throughout this
	 * class.
	 */
	protected Collection m_collection;

	/**
	 * When false, loadCollection and loadDocument skip the permission check; targetDocument checks
	 * regardless of this flag.
	 */
	protected boolean m_strictSecurity;
	/**
	 * Result of the last doesUserHavePermission call; it is read only while the up-to-date flag is
	 * true.
	 */
	protected boolean m_hasDocumentReadPermission;
	/**
	 * Starts false as a field default, so the first targetDocument call computes the permission
	 * instead of using the cache.
	 */
	protected boolean m_isDocumentReadPermissionUpToDate;
	
	protected final PluginExtendedFeatures m_pluginExtendedFeatures;
	
	protected final boolean m_isAppliedFilter;

	public TLSQueriable(QueryRuntime runtime, InternalEntryId entryId)
		throws TLException
	{
		this( runtime, entryId, true );
	}

	public TLSQueriable(QueryRuntime runtime, InternalEntryId entryId, boolean strictSecurity)
		throws TLException
	{
		this( runtime, entryId, strictSecurity, true );
	}
	
	public TLSQueriable(QueryRuntime runtime, InternalEntryId entryId, boolean strictSecurity, boolean isAppliedFilter)
		throws TLException
	{
		// The delegate starts as null and is set by target below, once the collection's document
		// query exists.
		super(null);

		m_isAppliedFilter = isAppliedFilter;
		
		//	Get collection that will supply documents to this input sequence:
		CollectionId collectionId = (CollectionId) entryId.getCollectionId();
		
		m_collection = CollectionInstanceFactory.getCollection( collectionId );		
		
		FilterSelector filterSelector = null;
		
		// Without filtering, the selector stays null and queryDocuments receives null.
		if( m_isAppliedFilter )
		{
			filterSelector = Server.getInstance().getContextFactory().getFilterSelectorFactory().getFilterSelector( runtime, entryId );
		}
		
		target( m_collection.queryDocuments( runtime, entryId, filterSelector ) );

		//	Determine the security definitions that apply to this sequence:
		m_strictSecurity = strictSecurity;
		
		m_hasDocumentReadPermission = false;
		
		m_pluginExtendedFeatures = m_collection.getPluginExtendedFeatures();
	}

	/**
	 * Return full text model specified for database collection
	 */
	public Object discover(QName feature) throws TLException
	{
	    // The feature is compared by reference; a collection with no semantic id falls through to
	    // super.discover.
	    if (feature == DynamicSemanticModel.FEATURE) 
	    {
		String semantic = m_collection.getSemanticID();
		if (semantic != null)
		{
		    return FullTextModelFactory.getInstance(new CharString(semantic));
		}
	    }
	    return super.discover(feature);
	}

	public Queriable refresh(QueryRuntime runtime, ExecutionContext context) throws TLException 
	{
		// Only a filtered queriable is pointed at the refreshed delegate; otherwise the current
		// target is kept, and this object is returned either way.
		if( m_isAppliedFilter )
		{
			target( super.refresh( runtime, context ) );
		}
		
		return this;
	}

	public InputSequence targetDocument(QueryRuntime runtime, InputSequence source, CharArrayReference location, QueryTargetOptions options) throws TLException 
	{
		// Uses the cached result once any check has run; otherwise doesUserHavePermission computes
		// it and fills the cache for later calls.
		if ((m_isDocumentReadPermissionUpToDate) ? m_hasDocumentReadPermission : doesUserHavePermission() )
		{
			return super.targetDocument(runtime, source, location, options);
		}
		else 
		{
			throw new TLSAccessDeniedException();
		}
	}	

	public InputSequence loadCollection(QueryRuntime runtime, LoadOptions options) throws TLException
	{
	    // Under strict security the permission is computed again on every load, which also
	    // refreshes the cache targetDocument reads.
	    if( m_strictSecurity && !doesUserHavePermission() ) 
	    {
		throw new TLSAccessDeniedException();
	    }
		
	    InputSequence inputSequence = super.loadCollection(runtime, options);
		
	    // Without plugin features, the delegate's sequence is returned as it is.
	    if( m_pluginExtendedFeatures != null )
	    {
		inputSequence = 
		    m_pluginExtendedFeatures.decorate( runtime, m_collection, this, inputSequence, options, true );
	    }
		
	    return inputSequence;
	}

	public InputSequence loadDocument(QueryRuntime runtime, LoadOptions options) throws TLException 
	{
		if( m_strictSecurity && !doesUserHavePermission() ) {
			throw new TLSAccessDeniedException();
		}
		
		InputSequence inputSequence = super.loadDocument(runtime, options);
		
		if( m_pluginExtendedFeatures != null )
		{
			inputSequence = m_pluginExtendedFeatures.decorate( runtime, m_collection, this, inputSequence, options, true );
		}
		
		return inputSequence;
	}

	public XQueryFeatureSupport isFeatureSupported(QName category, QName feature, Object value) 
	{
		XQueryFeatureSupport support = XQueryFeatureSupport.NO_SUPPORT;

		// The plugin's answer comes first, AUTO content-type streaming is then forced to full
		// support, and super is asked only if the result is still NO_SUPPORT. For example, a
		// plugin answering NO_SUPPORT for STREAMING_CONTENT_TYPE with AUTO ends as FULL_SUPPORT
		// without asking super.
		if( m_pluginExtendedFeatures != null )
		{
			support = m_pluginExtendedFeatures.isSupported( m_collection, category, feature, value );
		}
		
		//automatic content type streaming is always fully supported
		if (category == XQueryFeatures.STREAMING_CONTENT_TYPE
				&& value != null && value.equals(ContentType.AUTO)) {
			support = XQueryFeatureSupport.FULL_SUPPORT;
		}
				
		if( support == XQueryFeatureSupport.NO_SUPPORT )
		{
			support = super.isFeatureSupported(category, feature, value);
		}

		return support;
	}

	protected boolean doesUserHavePermission() 
	{
		// Marks the cache as up to date and stores whether the collection descriptor's permissions
		// grant document read.
		m_isDocumentReadPermissionUpToDate = true; 
		m_hasDocumentReadPermission = TLSPermission.hasPermission (m_collection.getCollectionDescriptor().getPermissions(), 
								TLSPermissionConstant.DOCUMENT_READ_PERMISSION);
		return m_hasDocumentReadPermission;
	}
}
