package com.drabenix.xquery.tlx;

import com.drabenix.error.TLException;
import com.drabenix.server.tlx.TLXInitializer;
import com.drabenix.server.xquery.io.NodeLocationModelFactory;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.ExecutionStack;
import com.drabenix.util.Home;
import com.drabenix.util.Strings;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.uniqueids.UniqueIdFactory;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.io.LoadOptions;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.io.cursor.UniqueIdSet;
import com.drabenix.xquery.streaming.LocationModel;
import com.drabenix.xquery.tlx.datamodel.DataModel;
import com.drabenix.xquery.tlx.datamodel.DataModelV2;
import com.drabenix.xquery.tlx.datamodel.DataModelV3;
import com.drabenix.xquery.tlx.filter.FilterSelector;
import com.drabenix.xquery.tlx.fulltext.FullTextIndex;
import com.drabenix.xquery.tlx.jni.JXQuery;
import com.drabenix.xquery.tlx.obfuscation.ObfuscationModel;
import com.drabenix.xquery.tlx.streaming.NativeStreamFactory;
import com.drabenix.xquery.tlx.uniqueids.TLXUniqueIdFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Wraps a pooled native query over one TLX file handle. The native query steps from document to
 * document, and the delegate sequence steps through the nodes inside the current document.
 */
public class TLXInputSequence extends TLXSequenceWrapper 
{    
    public static final int DEFAULT_LOCK_TIMEOUT = 60000;

	protected TLXQueryState m_tlxQueryState;
	protected TLXFileHandle m_tlxFileHandle;
	protected TLXPropertyHandler m_tlxPropertyHandler;
	protected JXQuery m_jxQuery;
	protected boolean m_isInitialized;
	protected boolean m_isDocumentURI;
	protected TranslatableURI m_translatableURI;
	protected final DocumentURI m_documentURI;

	// instruct reset whether or not to reset the document context. 
	protected boolean m_isResetRequired;
	// load options that were passed down from ResourceLoader.
	protected LoadOptions m_loadOptions;
	// journal to tell us what to do when we reinstate a context.
	private JournalOnCreateSequence m_journalOnCreateSequence;
	private JournalOnIncludeMetaNode m_journalOnIncludeMetaNode;
	private boolean m_isReInstate;
	
    // JNDI name for required XMLQuery pool.
	private static final String JNDI_QUERY_POOL_NAME = "native-query-pool";  
    // XMLQuery pool shared by all TLX input streams.
    protected  static final XMLQueryFactory XML_QUERY_FACTORY; 
		
	/**
	 * If any step throws, the stack trace is printed and class loading goes on. The factory is
	 * null only when the initializer or the lookup failed. A failed lookup also skips both
	 * registrations.
	 */
	static
	{
		XMLQueryFactory xmlQueryFactory = null;
		
		try
		{
			TLXInitializer.initialize();
			// obtain the XML query pool.
			xmlQueryFactory = (XMLQueryFactory)
				Home.getInitialContext().lookup(JNDI_QUERY_POOL_NAME);
			DataModel.register(DataModelV2.getInstance());
			DataModel.register(DataModelV3.getInstance());
			UniqueIdFactory.register(TLXUniqueIdFactory.getInstance());
		}
		catch (Exception e)
		{
			e.printStackTrace(System.out);
			// TODO: signal instantiation exception.
		}
			
		// The final field is assigned once, after the try, so the try block works on a local.
		XML_QUERY_FACTORY = xmlQueryFactory;
	}

	//=========================================================================
	// Constructors
	//=========================================================================
	
	public TLXInputSequence(QueryRuntime queryRuntime, int dataModelVersionNo, 
		TLXFileHandle tlxFileHandle, TLXPropertyHandler tlxPropertyHandler, 
    	TLXSchemaDefinition schemaDefinition, LoadOptions loadOptions,
		TranslatableURI translatableURI, boolean isDocumentURI, FullTextIndex fullTextIndex)
			throws TLException
	{
		// Acquires a pooled query for this data model version and native file handle. end()
		// returns it to the pool.
		this(queryRuntime, dataModelVersionNo, tlxFileHandle,  tlxPropertyHandler,
			XML_QUERY_FACTORY.acquireXMLQuery(dataModelVersionNo, tlxFileHandle.getHandle()),
			schemaDefinition, loadOptions, isDocumentURI, translatableURI, null, fullTextIndex);
	}

	public TLXInputSequence(QueryRuntime queryRuntime, int dataModelVersionNo, 
		TLXFileHandle tlxFileHandle, TLXPropertyHandler tlxPropertyHandler, 
		JXQuery jxQuery, TLXSchemaDefinition schemaDefinition, LoadOptions loadOptions,
		TranslatableURI translatableURI, boolean isDocumentURI, FullTextIndex fullTextIndex)
			throws TLException
	{
		this(queryRuntime, dataModelVersionNo, tlxFileHandle,  tlxPropertyHandler,
			jxQuery, schemaDefinition, loadOptions, isDocumentURI, translatableURI, null, fullTextIndex);
	}

	/**
	 * Constructor for use with filter streams
	 */
	public TLXInputSequence(QueryRuntime queryRuntime, int dataModelVersionNo,
		FilterSelector filterSelector, TLXFileHandle tlxFileHandle,
		TLXPropertyHandler tlxPropertyHandler, TLXSchemaDefinition schemaDefinition,
		LoadOptions loadOptions, TranslatableURI translatableURI, boolean isDocumentURI, FullTextIndex fullTextIndex)
			throws TLException
	{
		this(queryRuntime, dataModelVersionNo, tlxFileHandle,  tlxPropertyHandler,
			XML_QUERY_FACTORY.acquireXMLQuery(dataModelVersionNo, tlxFileHandle.getHandle()),
			schemaDefinition, loadOptions, isDocumentURI, translatableURI, filterSelector, fullTextIndex);
	}
	
	/**
	 * Constructor for a test document given by its content reference.
	 */
	public TLXInputSequence(QueryRuntime queryRuntime, int dataModelVersionNo, 
		JXQuery jxQuery, TLXFileHandle tlxFileHandle, 
		TLXPropertyHandler tlxPropertyHandler, TLXSchemaDefinition schemaDefinition, LoadOptions loadOptions,
		CharArrayReference testDocument, boolean isDocumentURI,  FullTextIndex fullTextIndex)
			throws TLException
	{
		this(queryRuntime, dataModelVersionNo, tlxFileHandle,  tlxPropertyHandler,
			jxQuery,schemaDefinition, loadOptions, isDocumentURI, new TestURI(testDocument),null,fullTextIndex);
	}
	
	//=========================================================================
	// Base Constructor
	//=========================================================================
	
	protected TLXInputSequence(QueryRuntime queryRuntime, int dataModelVersionNo, 
	 	TLXFileHandle tlxFileHandle,
		TLXPropertyHandler tlxPropertyHandler, JXQuery jxQuery,	 
		TLXSchemaDefinition schemaDefinition, LoadOptions loadOptions,
		boolean isDocumentURI, TranslatableURI translatableURI, 
		FilterSelector filterSelector,
		FullTextIndex fullTextIndex)
			throws TLException
	{
		assert queryRuntime != null;
		assert tlxFileHandle != null;
		assert tlxPropertyHandler != null;
		assert schemaDefinition != null;
		assert loadOptions != null;
		assert jxQuery != null;

		// document URI is only kept when not in document mode.
		m_documentURI = (isDocumentURI ? 
			null : new DocumentURI(translatableURI.getExternalURI())); 

		// setup tlx property handler.
		m_tlxPropertyHandler = tlxPropertyHandler;
		// The handler is bound to this query. reinstate() rebinds it to the replacement query.
		m_tlxPropertyHandler.setNativeQuery(jxQuery);
		
		// setup the tlx query state.
		m_tlxQueryState = new TLXQueryState(queryRuntime, 
			DataModel.lookup(dataModelVersionNo), tlxFileHandle, m_tlxPropertyHandler, 
			jxQuery, schemaDefinition, loadOptions, filterSelector, 
			NativeStreamFactory.getInstance(), isDocumentURI, (isDocumentURI ?
    		translatableURI.getExternalURI() : m_documentURI), fullTextIndex);
		m_tlxFileHandle = tlxFileHandle;
		m_jxQuery = jxQuery;
		// instruct sequence not to initialize.
		m_isInitialized = false;
		// save this information.
		m_isDocumentURI = isDocumentURI;
		m_translatableURI = translatableURI;
		// save load options for re-creating the query state on reinstate.
		m_loadOptions = loadOptions;
		// All end streams have access to the native TLXQueryState.
		m_jxQuery.setQueryState(m_tlxQueryState);
	}
	
	
	//=========================================================================
	// Implementation of interface Lockable
	//=========================================================================
	
	/**
	 * Indicates whether to throw an Exception if the document lock attempt fails. The
	 * default is not to throw.  
	 * @param shouldThrow <code>true</code> if an exception should be thrown if the 
	 * document lock attempt failed; <code>false</code> if no exception should be
	 * thrown and the failure simply results in a "no next" state. 
	 */
	@Override
	public void shouldThrow(boolean shouldThrow)
	{
		m_jxQuery.shouldThrowOnLockException(shouldThrow);
	}
	
	/**
	 * Requests an update lock for this sequence's context, using the update lock
	 * timeout configured at the XML query factory. Specifying an
	 * update lock for this context will force this sequence to lock the 
	 * associated document in the repository. Since the update lock
	 * is maintained at the document level, different sequences that are derived from
	 * XMLQueryCursor (i.e. looping over the same document) will automatically inherit the
	 * last document-level lock options requested through this method.
	 * @param type Must be one of:<br>
	 * XMLQuery.UPDATE_LOCK_READ<br>
	 * XMLQuery.UPDATE_LOCK_WRITE<br>
	 * XMLQuery.UPDATE_LOCK_NONE<br>
	 * @param autoAdvance <code>true</code> if the sequence should automatically advance to
	 * next document if locks cannot be acquired; <code>false</code> if no document
	 * advance should be allowed.
	 * @exception com.drabenix.error.TLException if an unrecoverable error occurs.
	 */	
	public void setLockOption(int type, boolean autoAdvance)
		throws TLException 
	{
		// Timeout and client id come from the shared factory, not from DEFAULT_LOCK_TIMEOUT.
		assert m_jxQuery != null : "TLXInputSequence::setLockOption() m_jxQuery is null.";
		m_jxQuery.setLockOption(type, 
			XML_QUERY_FACTORY.getUpdateLockTimeout(), 
			XML_QUERY_FACTORY.getTLXClientId(), 
			autoAdvance);
	}
	
	/**
	 * Instructs the context whether to keep locks upon exhausting new state.
	 * @param keep <code>true</code> to keep locks after exhausting; 
	 * 	 <code>false</code> to release locks.
	 * @exception com.drabenix.error.TLException if an unrecoverable error occurs.
	 */	
	@Override
	public void keepLock(boolean keep)
		throws TLException
	{
		assert m_jxQuery != null : "TLXInputSequence::keepLock() m_jxQuery is null.";
		m_jxQuery.setKeepLock(keep);
	}
	
	
	//=========================================================================
	// Public Methods
	//=========================================================================
	
	/**
	 * This method is used by the engine to explicitly specify the set 
	 * of target documents that will participate in the query.
	 */
	public void targetDocuments(UniqueIdSet uniqueIdSet)
		throws TLException
	{
		// URIs are passed on in the set's iteration order. An empty set is caught only when
		// assertions are enabled.
		assert uniqueIdSet != null : 
			"TLXRandomInputSequence(): uniqueIdSet is null.";
		
		List documentSet = new ArrayList();
		Iterator iter = uniqueIdSet.iterator();
		// extract the IDs.
		while (iter.hasNext())
		{
			UniqueIdSet.Entry uniqueIdEntry = (UniqueIdSet.Entry)iter.next();
			String documentURI = uniqueIdEntry.getDocumentURI().toString();
			documentSet.add(documentURI);
		}
		
		// document set must not be empty.
		assert !documentSet.isEmpty() : 
			"TLXInputSequence::target(): no documents targeted.";
		
		// Passes the whole array, from offset 0 for size() entries.
		m_jxQuery.restrictDocumentSet(documentSet.toArray(), 0, documentSet.size());
	}
	
	
	//=========================================================================
	// Public Methods overriding methods in QueryInputSequenceWrapper
	//=========================================================================

	public final void getProperty(TypedValue value, QName name) 
		throws TLException
	{
		// This is an identity comparison. A QName that is equal to the constant but a different
		// instance falls through to the delegate.
		if (name == InputSequenceProperties.SEQUENCE_LOCKABLE)
			value.attach(XSBoolean.TRUE);
		else
			getInputSequence().getProperty(value,name);
	}

	public DecoratorSequence getDelegate()
	{
		return (DecoratorSequence) getInputSequence();
	}
	

	//=========================================================================
	// Public Methods - InputSequence
	//=========================================================================
	
	public void create(String lexicalExpression, int axis, int inputMode, boolean isResetRequired)
		throws TLException
	{
		// Only the latest arguments are journaled, because reinstate() replays just those. The new
		// sequence is the root, so it has no parent.
		if (null == m_journalOnCreateSequence)
			m_journalOnCreateSequence = new JournalOnCreateSequence(lexicalExpression, axis, inputMode, isResetRequired);
		else
			m_journalOnCreateSequence.renew(lexicalExpression, axis, inputMode, isResetRequired);
		// save this infomration for later reset.
		m_isResetRequired = isResetRequired;
		// create the input sequence.
		m_inputSequence = createSubSequence(
				m_tlxQueryState, null, inputMode, axis, lexicalExpression);
		
	}

	/**
	 * As with create(), only the last request is journaled for reinstate() to replay.
	 */
	@Override
	public void includeMetaNode(int nodeType, int fieldNumber) throws TLException
	{
		if (null == m_journalOnIncludeMetaNode)
			m_journalOnIncludeMetaNode = new JournalOnIncludeMetaNode(nodeType, fieldNumber);
		else
			m_journalOnIncludeMetaNode.renew(nodeType, fieldNumber);
		// invoke super's default implementation.
		super.includeMetaNode(nodeType, fieldNumber);
	}

	/**
	 * The child sequence gets the current delegate as parent, which marks that parent as having
	 * child sequences. It is returned but not stored as the delegate.
	 */
	public InputSequence load(String lexicalExpression, int axis, 
		int inputMode, boolean loadNamespaces, boolean followIdRefs)
		throws TLException
	{
		return createSubSequence(
					m_tlxQueryState, 
					(DecoratorSequence) getInputSequence(),
					inputMode, 
					axis, 
					lexicalExpression);
	}
	
	public void startNative() throws TLException
	{
		// Full pushdown is used only with more than one document. A single document never uses it,
		// even when pushdown is enabled.
		boolean fullPushdown = 
		 (m_tlxQueryState.getDocumentCount() > 1) && 
		 m_tlxQueryState.isFullPushdownEnabled();
		m_jxQuery.prepare(m_isResetRequired, fullPushdown);
		m_jxQuery.execute();
	}

	/**
	 * The document URI must be set before the query state is initialized and selected.
	 */
	public void start() throws TLException
	{
		// check to see if we know the document URI.
		if (m_isDocumentURI)
			m_jxQuery.setDocumentURI(m_translatableURI.getInternalURI().toString());
		m_tlxQueryState.initialize();		
		m_tlxQueryState.select(); 
		// Only startNative() failures can trigger a reinstate. Errors from initialize() or
		// select() go straight to the caller.
		try	{ startNative(); } catch (TLException e) { handleReInstate(e); }
	}

	/**
	 * Order matters: the query state is released first, then the subclass hook, and the query
	 * last. Nulling the query keeps a repeated end() from releasing it to the pool twice.
	 */
	public void end() throws TLException
	{
		m_tlxQueryState.release();
		releaseNative();
    	if (m_jxQuery != null)
    	{
    		XML_QUERY_FACTORY.releaseXMLQuery(m_jxQuery);
    		m_jxQuery = null;
    	}
		m_tlxFileHandle.release();
	}

	/**
	 * This is not free of side effects. It can make the first native advance, and when the
	 * delegate is exhausted it moves the native query one document ahead.
	 */
	public boolean hasNext() throws TLException
	{
		assert getInputSequence() != null :
			"TLXInputSequence::hasNext(): m_delegate is null.";
		boolean result = false;

		// next() shares this flag, so whichever method runs first consumes the first native
		// advance.
		if (!m_isInitialized)
		{
			m_isInitialized = nextNative();
			if (!m_isInitialized)
			{
				if (m_isDocumentURI)
				{
					// make sure that we have the URI.
					assert m_translatableURI != null : 
						"TLXInputSequence::next(): m_originalURI is null.";
					if (!documentExists())
						m_tlxQueryState.error(QueryIOException.uriNotLoaded(null,
							m_translatableURI.getExternalURI().toString()));
				}
				// An existing document that yields nothing gives false without an error.
				return false;
			}
		}
		
		// if our delegate has no next, move on
		if (!getInputSequence().hasNext())
		{
			// Only one further document is tried here.
			result = nextNative();
			// if we have node try to get next from delegate
			if (result)
				result = getInputSequence().hasNext();
		}
		// we have a next let caller get it 
		else
			result = true;	
			
		return result;
	}

	public int getPosition() 
	{
		return(((DecoratorSequence)getInputSequence()).getPosition());
	}
	
	/* (non-Javadoc)
	 * @see com.drabenix.xquery.io.InputSequence#next()
	 */
	public boolean next() throws TLException
	{
		assert getInputSequence() != null :
			"TLXInputSequence::next(): m_delegate is null.";
		boolean result = false;

		// On the first call, no document in document mode becomes an error if the document is
		// missing, or a warning if it exists but is locked.
		if (!m_isInitialized)
		{
			m_isInitialized = nextNative();
			if (!m_isInitialized)
			{
				if (m_isDocumentURI)
				{
					// make sure that we have the URI.
					assert m_translatableURI != null : 
						"TLXInputSequence::next(): m_originalURI is null.";
					String uri = m_translatableURI.getExternalURI().toString();
					if (!documentExists())
						m_tlxQueryState.error(QueryIOException.uriNotLoaded(null, uri));
					else if (m_tlxQueryState.isLocked())
						m_tlxQueryState.warning(com.drabenix.xquery.error.NativeQueryException.documentLocked(uri));
				}
				return false;
			}
			// The query state is told of every newly entered document before any of its nodes are
			// read.
			m_tlxQueryState.nextDocument();
		}
		
		// Documents whose delegate yields no node are skipped. The loop ends when the native query
		// is exhausted.
		result = nextLocal();
		// while our deletegate has no next, go to the next document
		while (!result)
		{
			result = nextNative();
			if (!result)
				break;
			else
			{
				m_tlxQueryState.nextDocument();
				result = nextLocal();
			}	
		}
		return result;
	}

	/**
	 * Clearing the flag makes the next call advance the native query to its first document again.
	 * The delegate is left as it is.
	 */
	public void reset() throws TLException
    {
		m_jxQuery.reset();
		m_isInitialized = false;
    }

    public final void obfuscate(ObfuscationModel obfuscationModel)
	{
		m_tlxQueryState.obfuscate(obfuscationModel);
    }
	
	public final void applyFilter(FilterSelector filterSelector)
	{
		m_tlxQueryState.applyFilter(filterSelector);
	}
	
	public final CharArrayReference getDocumentURI() throws TLException
	{
		return m_tlxQueryState.getDocumentURI(true);
	}

	public final CharArrayReference getInternalDocumentURI() throws TLException
	{
		return m_tlxQueryState.getDocumentURI(false);
	}

	/**
	 * Valid only in document mode, which the assertion enforces.
	 */
	public final boolean documentExists() throws TLException
	{
		assert m_isDocumentURI : 
			"TLXInputSequence::documentExists(): not a document.";
		assert m_translatableURI != null :
			"TLXInputSequence::documentExists(): m_translatableURI is null.";
		assert m_tlxFileHandle != null : 
			"TLXInputSequence::documentExists(): m_tlxFileHandle is null.";
		String uri = m_translatableURI.getInternalURI().toString();
		// Keeps the text after the last '/'. For example, "a/b/doc.xml" gives "doc.xml". A URI
		// with no '/' is used whole, since lastIndexOf returns -1.
		String documentName = uri.substring(uri.lastIndexOf('/') + 1, uri.length());
		return JXQuery.documentExists(m_tlxFileHandle.getHandle(), documentName);
	}
	
	public final CharArrayReference getResourceURI()
	{
		return m_translatableURI.getInternalURI();
	}
	
	@Override
	public final void releaseCurrentContextLock() throws TLException 
	{	
		m_jxQuery.releaseDocumentLock();
	}

	public LocationModel getLocationModel() throws TLException
	{
		return NodeLocationModelFactory.getLocationModel(m_jxQuery.getLocation());
	}
	
	
	
	//=========================================================================
	// Protected Methods
	//=========================================================================
	
	protected boolean nextNative() throws TLException
	{
        // While it advances, the native query is on the runtime's execution stack. When the
        // runtime has no stack, the DUMMY stack is used.
        ExecutionStack execStack = 
        	m_tlxQueryState.getQueryRuntime().getExecutionStack();
        if (execStack == null)
        	execStack = ExecutionStack.DUMMY;
    	execStack.push(m_jxQuery);
		try
		{
			return m_jxQuery.next();
		}
		finally
		{
			execStack.pop();
		}
    }
	
	protected boolean nextLocal() throws TLException 
	{
		return getInputSequence().next();
	}
	
	/**
	 * Hook called by end() after the query state is released. It does nothing here.
	 */
	protected void releaseNative() throws TLException 
	{}
	
	
	
	//=========================================================================
	// Protected Static Methods
	//=========================================================================
	
	/**
	 * Creates a sub input sequence for a given input mode.
	 */
	protected static DecoratorSequence createSubSequence(
		TLXQueryState queryState,
		DecoratorSequence parent,
		int inputMode,
		int axis,
		String lexicalExpression) 
	{
		// Modes 0 and 7 share one class, and only that class and the children sequence receive the
		// mode. Any mode not listed, such as 2, throws UnsupportedOperationException.
		AbstractDecoratorSequence sequence = null;
		
		switch (inputMode)
		{
			case 0 :
			case 7 :
				sequence = new TLXNavigateAllSequence
					(queryState, parent, inputMode, axis, lexicalExpression);
				break;
				
			case 8 :
				sequence = new TLXNavigateAtomizeSequence
					(queryState, parent, axis, lexicalExpression);
				break;
	
			case 10 :
				sequence = new TLXNavigateCDATASequence
					(queryState, parent, axis, lexicalExpression);
				break;

			case 11 :
				sequence = new TLXNavigateChildrenSequence
					(queryState, parent, inputMode, axis, lexicalExpression);
				break;

			case 1 :
				sequence = new TLXNavigateContentSequence
					(queryState, parent, axis, lexicalExpression);
				break;
				
			case 4 :
				sequence = new TLXNavigateContextSequence
					(queryState, parent, axis, lexicalExpression);
				break;

			case 3 :
				sequence = new TLXNavigateCommentSequence
					(queryState, parent, axis, lexicalExpression);
				break;
				
			case 9 :
				sequence = new TLXNavigateNamespaceSequence
					(queryState, parent, axis, lexicalExpression);
				break;

			case 5 :
				sequence = new TLXNavigatePISequence
					(queryState, parent, axis, lexicalExpression);
				break;
				
			case 6 :
				sequence = new TLXNavigateTextSequence
					(queryState, parent, axis, lexicalExpression);
				break;
				
			default:
				throw new UnsupportedOperationException(
					"InputMode" + inputMode + " is not supported");
		}
		
		if (parent != null)
			parent.getSequenceProfile().markHasChildSequences();

		// return a wrapped instance if tracing is enabled.
        if (!queryState.isLoggingEnabled())
			return sequence;
		else
			return new DecoratorSequenceTracer(sequence);
	}
	

	
	//=========================================================================
	// Protected Methods
	//=========================================================================
	
	/**
	 * Handles the case when we have to reinstate.
	 * @param e will be thrown again if we cannot handle the exception.
	 */
	protected void handleReInstate(TLException e) throws TLException
	{
		// Only the collection-missing code triggers a reinstate. Any other code, or a reinstate
		// that does not happen, rethrows the original exception.
		boolean reinstated = false;
		if (com.drabenix.xquery.error.NativeQueryException.collectionMissing().getCode().equals(e.getCode()))
		{
			// The flag keeps a reinstate from starting another one. It is cleared after an attempt
			// that returns.
			if (!m_isReInstate)
			{
				m_isReInstate = true;
				reinstated = reinstate();
			}
			// clear the flag after the attempt.
			m_isReInstate = false; 
		}
		
		if (!reinstated)
			throw e;
	}

	/**
	 * Reinstates the context after its collection went missing.
	 */
	protected boolean reinstate() throws TLException
	{
		// Re-resolves the external URI and rebuilds everything only when the internal URI changed.
		// Otherwise it returns false and the caller rethrows.
		QueryRuntime queryRuntime = m_tlxQueryState.getQueryRuntime();
		boolean reinstated = false;

		// The old internal URI must be read before resetURI() replaces it.
		CharArrayReference lastInternalUri = m_translatableURI.getInternalURI();
		m_translatableURI.resetURI(queryRuntime, m_translatableURI.getExternalURI(), null);
		// proceed only if our uri has changed.
		if (!Strings.equals(lastInternalUri, m_translatableURI.getInternalURI()))
		{
			// save data model version.
			int dataModelVersionNo = m_tlxQueryState.getDataModel().getVersionNumber();
			// save the schema definition.
			TLXSchemaDefinition schemaDefinition = m_tlxQueryState.getSchemaDefinition();
			// save filter selector.
			FilterSelector filterSelector = m_tlxQueryState.getFilterSelector();
			// save the full-text index 
			FullTextIndex fullTextIndex = m_tlxQueryState.getFullTextIndex();
			
			
			// close current state.
			end();
			
			// setup tlx file handle.
			m_tlxFileHandle = XML_QUERY_FACTORY.acquireFileHandle(queryRuntime, 
				m_translatableURI.getExternalURI());
			// setup jx query.
			m_jxQuery = XML_QUERY_FACTORY.acquireXMLQuery(dataModelVersionNo, 
				m_tlxFileHandle.getHandle());
			// The handler must point at the new query before the new query state is built around
			// it.
			m_tlxPropertyHandler.setNativeQuery(m_jxQuery);
			// setup tlx query state.
	        m_tlxQueryState = new TLXQueryState(queryRuntime, 
	        	DataModel.lookup(dataModelVersionNo), m_tlxFileHandle, 
	        	m_tlxPropertyHandler, m_jxQuery, schemaDefinition, 
	        	m_loadOptions, filterSelector, 
	        	NativeStreamFactory.getInstance(), m_isDocumentURI, (m_isDocumentURI ?
	        	m_translatableURI.getExternalURI() : m_documentURI), 
	        	fullTextIndex);
	        // Native end streams reach the query state through the query, as in the constructor.
	        m_jxQuery.setQueryState(m_tlxQueryState);
	        // re-initialize.
	        m_isInitialized = false;
			// re-create input sequence.
			create(m_journalOnCreateSequence.m_lexical, 
				m_journalOnCreateSequence.m_axis,
				m_journalOnCreateSequence.m_inputMode, 
				m_journalOnCreateSequence.m_isResetRequired);
			// Replays the last journaled meta-node request against the new delegate.
			includeMetaNode(
				m_journalOnIncludeMetaNode.m_nodeType, 
				m_journalOnIncludeMetaNode.m_fieldNumber);
	
			// start context.
	        m_tlxQueryState.initialize();
			m_tlxQueryState.select(); 
			// A second failure here reaches the caller instead of starting another reinstate.
			startNative(); // not in try/catch
		
			reinstated = true;
		}

		return reinstated;
	}
	
	
	
	//=========================================================================
	// Inner Classes
	//=========================================================================

	/**
	 * Contains journal information for re-creating a sequence.
	 */
	private final static class JournalOnCreateSequence
	{
		/**
		 * reinstate() reads these fields directly to replay create().
		 */
		String m_lexical;
		int m_axis;
		int m_inputMode;
		boolean m_isResetRequired;
		
		JournalOnCreateSequence(String lexical, int axis, int inputMode, boolean isResetRequired)
		{
			m_lexical = lexical;
			m_axis = axis;
			m_inputMode = inputMode;
			m_isResetRequired = isResetRequired;
		}
		
		void renew(String lexical, int axis, int inputMode, boolean isResetRequired)
		{
			m_lexical = lexical;
			m_axis = axis;
			m_inputMode = inputMode;
			m_isResetRequired = isResetRequired;
		}
	}

	private final static class JournalOnIncludeMetaNode
	{
		int m_nodeType;
		int m_fieldNumber;
		
		JournalOnIncludeMetaNode(int nodeType, int fieldNumber)
		{
			m_nodeType = nodeType;
			m_fieldNumber = fieldNumber;
		}
		
		void renew(int nodeType, int fieldNumber)
		{
			m_nodeType = nodeType;
			m_fieldNumber = fieldNumber;
		}
	}

	/**
	 * TLXLockingSequence reads the client id through this. It is null if the static initializer
	 * failed.
	 */
	public static XMLQueryFactory getXMLQueryFactory(){
		return XML_QUERY_FACTORY;
	}
}
