/*
 * Wraps a native query object, referred to by the long handle in m_object, and forwards each Java
 * call to a matching native method with that handle. Most wrappers first call assertValidObject,
 * then run the native call. If the native call throws a TLException, they set m_isInvalid and
 * rethrow, so isValid turns false for good. The calling code supplies a TLXQueryState through
 * setQueryState. That state normalizes condition sides, decides whether results are traced, and
 * refreshes the schema. Afterwards the query is built with steps, conditions and selections, then
 * prepared and executed, and its results are walked with next or reset. Cancellation flows in
 * through cancel, and next turns the native cancellation error code into a call on the stored
 * request. release closes the native object and then deletes it.
 */
package com.drabenix.xquery.tlx.jni;

import com.drabenix.error.TLException;
import com.drabenix.server.tlx.TLXInitializer;
import com.drabenix.util.CancellationRequest;
import com.drabenix.util.ExecutionUnit;
import com.drabenix.util.nlog.component.NativeReaderComponentLog;
import com.drabenix.xquery.tlx.NativeQueryException;
import com.drabenix.xquery.tlx.TLXQueryState;
import com.drabenix.xquery.tlx.streaming.JNodeLocationStream;
import com.drabenix.xquery.tlx.streaming.JXMLResultStream;
import com.drabenix.xquery.tlx.streaming.JXMLResultStreamTracer;
import com.drabenix.xquery.tlx.streaming.NodeCursorStream;

import java.io.IOException;
import java.io.Writer;

/**
 * As an ExecutionUnit, instances expose cancel, describe, isInteractive and getStackTraceElement.
 * Of these, only cancel reaches the native layer.
 */
public class JXQuery implements ExecutionUnit {
    public static final int DOCUMENT_UNIQUE_ID = 0;
	
    /**
     * Set only by setQueryState. getResult, reloadDepthTable, issueDocumentLockedWarning and every
     * condition method that normalizes a side dereference it, so it must be set before any of them
     * runs.
     */
    protected TLXQueryState m_queryState;
    /**
     * Zero means no native object. assertValidObject throws on zero, and deleteNativeObject writes
     * zero back, so later guarded calls fail with NativeQueryException instead of passing a
     * deleted handle to native code.
     */
    protected long m_object; // Native handle
    protected final int m_dataModelVersion;
    /**
     * Created lazily by getResult and cached there. setFile drops it when called with descriptor
     * 0, so the next getResult builds a fresh stream.
     */
    protected JXMLResultStream m_resultStream;
	/**
	 * Set by shouldThrowOnLockException and cleared by close whenever a native object exists, so
	 * each reuse after close has to set it again.
	 */
	protected boolean m_shouldThrow;
	/**
	 * Sticky failure flag. Any wrapped native call that throws sets it, and nothing in this class
	 * clears it.
	 */
	protected boolean m_isInvalid;

    static {
        try {
            TLXInitializer.initialize();
            initStatic();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts with handle 0, so every method guarded by assertValidObject throws
     * NativeQueryException until a handle is present.
     */
    public JXQuery(int dataModelVersion) {
        m_dataModelVersion = dataModelVersion;
        m_object = 0;
        m_shouldThrow = false;
        m_isInvalid = false;
    }

    // Used to load compiled query from pick file
    public JXQuery(int dataModelVersion, long fileDescriptor) throws TLException {
        m_dataModelVersion = dataModelVersion;
        m_object = createObjectFromPickFile(m_dataModelVersion, fileDescriptor);
        m_shouldThrow = false;
        m_isInvalid = false;
    }

    /* (non-Javadoc)
     * @see com.drabenix.util.ExecutionUnit#getStackTraceElement()
     */
    public com.drabenix.util.StackTraceElement getStackTraceElement() {
        // No Java-level stack frame is reported for a native query.
        return null;
    }

    /* (non-Javadoc)
     * @see com.drabenix.util.ExecutionUnit#describe(java.io.Writer)
     */
    public void describe(Writer writer) throws IOException {
    }


    /* (non-Javadoc)
     * @see com.drabenix.util.ExecutionUnit#cancel(com.drabenix.util.CancellationRequest)
     */
    protected CancellationRequest m_cancellationRequest;
    /**
     * The request is stored before the handle is checked, so next can act on a cancellation even
     * if it arrives while the handle is 0. With a handle the request is also forwarded to the
     * native object; without one it is only logged.
     */
    public void cancel(CancellationRequest cancellationRequest) {
    	m_cancellationRequest = cancellationRequest;
        if (m_object != 0) {
            cancel(m_object);
        } else {
            	NativeReaderComponentLog.getInstance().log("The native query object underline is invalid." + this);
        }
    }
    private native void cancel(long nativeObject);

    /* (non-Javadoc)
     * @see com.drabenix.util.ExecutionUnit#isInteractive()
     */
    public boolean isInteractive() {
        return true;
    }

    public final int getDataModelVersion() {
        return m_dataModelVersion;
    }

    public void shouldThrowOnLockException(boolean shouldThrow) {
        m_shouldThrow = shouldThrow;
    }

    /**
     * Pushes the data model version of the given state into the native object. m_dataModelVersion
     * is final and keeps its constructor value, so getDataModelVersion can differ from what the
     * native side now uses.
     */
    public void setQueryState(TLXQueryState queryState) throws TLException {
		assert queryState != null: "JXQuery::setQueryState(): queryState is null.";
        m_queryState = queryState;
        setDataModelVersion(m_object, queryState.getDataModel().getVersionNumber());
    }

    public void setDataModelVersion(int dataModelVersion) throws TLException {
        setDataModelVersion(m_object, dataModelVersion);
    }

    /**
     * The native side creates a cursor handle. It is wrapped in a JXNodeCursor and paired with the
     * query environment from the current state.
     */
    public NodeCursorStream createNodeCursorStream() throws TLException {
    	assertValidObject();
    	
    	try {
	    	return new NodeCursorStream(m_queryState.getQueryEnvironment(),
	    			new JXNodeCursor(createNodeCursor(m_object)));
    	}
    	catch (TLException exception) {
    		// Marking the object invalid before rethrowing lets callers that catch the exception
    		// still see through isValid that this query must not be reused. The same pattern
    		// repeats in the wrappers below.
    		m_isInvalid = true;
    		throw exception;
    	}
    }

    /**
     * Returns the cached stream on repeat calls. With handle 0 nothing is created, a message is
     * logged if logging is on, and null is returned.
     */
    public JXMLResultStream getResult() {
        if (m_resultStream == null) {
            if (m_object != 0) {
                // The plain or tracing stream is chosen from the logging setting at the moment of
                // first creation. Later changes to logging do not affect a stream that is already
                // cached.
                if (!m_queryState.isLoggingEnabled()) {
                    m_resultStream = new JXMLResultStream(m_object);
                } else {
                    m_resultStream = new JXMLResultStreamTracer(m_object);
                }
            } else {
               	if (NativeReaderComponentLog.getInstance().isEnabled()) {
                	NativeReaderComponentLog.getInstance().log("The native query object underline is invalid. Query: " + this);
                }
            }
        }
        return m_resultStream;
    }

    /**
     * Builds a new stream on every call, without caching and without checking the handle.
     */
    public JNodeLocationStream getLocation() {
        return new JNodeLocationStream(m_object);
    }

    public long getHandle() {
        return m_object;
    }
    public final long getCreationTime() throws TLException {
    	assertValidObject();

    	try {
    		return getCreationTime(m_object);
    	}
    	catch (TLException exception) { 
    		m_isInvalid = true;
    		throw exception;
    	}    		
    }
    
    public final long getLastUpdateTime() throws TLException {
    	assertValidObject();
    	
    	try {
    		return getLastUpdateTime(m_object);
    	}
    	catch (TLException exception) {
    		m_isInvalid = true;
    		throw exception;
    	}
    }

    public final int getDocumentSize() throws TLException {
    	assertValidObject();
    	
    	try {
    		return getDocumentSize(m_object);
    	}
    	catch (TLException exception) {
    		m_isInvalid = true;
    		throw exception;
    	}
    }

    /**
     * Unlike the other wrappers, a failure here is also reported to the query runtime before it is
     * rethrown.
     */
    public void issueDocumentLockedWarning(String documentUniqueId) throws TLException {
		assert documentUniqueId != null: "JXQuery::issueDocumentLockedWarning(): documentUniqueId is null.";
    	assert m_queryState != null: "JXQuery::issueDocumentLockedWarning(): m_queryState is null.";
    	assertValidObject();
    	
    	try {
    		m_queryState.warnDocumentLocked(documentUniqueId);
    	}
    	catch (TLException exception) {
    		m_isInvalid = true;
    		m_queryState.getQueryRuntime().error(exception);
    		throw exception;
    	}
    }

    /**
     * Refreshes the schema definition first, so the depth table it then reads reflects the current
     * schema. A null table is turned into an empty array, so the caller always gets an array. For
     * example, a state with no table returns length 0.
     */
    public int[] reloadDepthTable() throws TLException {
    	assertValidObject();
    	
    	try {
	    	m_queryState.getSchemaDefinition().refresh(m_queryState.getQueryRuntime(), false);
	    	
	    	int[] depthTable = m_queryState.getDepthTable(); 
	    	
	    	if (depthTable == null) {
	    		depthTable = new int[0];
	    	}
			
	        return depthTable;
    	}
    	catch (TLException exception) {
    		m_isInvalid = true;
    		throw exception;
    	}
    }
    
    public void setLockOwner(long fileDescriptor) throws TLException {
    	assertValidObject();
    	
    	try {
    		setLockOwner(m_object, fileDescriptor);
    	}
    	catch (TLException exception) {
    		m_isInvalid = true;
    		throw exception;
    	}
    }

    public void setLockOption(int lockType, long start, long len, boolean retainFcbLockOnSuccess) throws TLException {
    	assertValidObject();
    	
    	try {
    		setLockOption(m_object, lockType, start, len, retainFcbLockOnSuccess);
    	}
    	catch (TLException exception) {
    		m_isInvalid = true;
    		throw exception;
    	}    	
    }

    public void setKeepLock(boolean keepLock) throws TLException {
    	assertValidObject();
    	
    	try {
    		setKeepLock(m_object, keepLock);
    	}
    	catch (TLException exception) {
    		m_isInvalid = true;
    		throw exception;
    	}    	
    }

    /**
     * The finally block runs whether or not the native call throws. With descriptor 0 it always
     * discards the cached result stream, so getResult cannot hand out a stream tied to the
     * previous file.
     */
    public void setFile(long fileDescriptor, int blockSize, int lcidAlternate, long userId) throws TLException {
    	assertValidObject();
    	
    	try {
    		setFile(m_object, fileDescriptor, blockSize, lcidAlternate, userId);
    	}
    	catch (TLException exception) {
    		m_isInvalid = true;
    		throw exception;
    	}
    	finally {
    		if (fileDescriptor == 0) {
    			m_resultStream = null;
    		}
    	}
    }

    /**
     * Guarded only by an assert. When assertions are disabled, the handle is passed to native code
     * unchecked.
     */
    public void releaseDocumentLock() throws TLException {
		assert m_object != 0: "JXQuery::releaseDocumentLock(): m_object is not initialized.";
        releaseCurrentItemLock(m_object);
    }

    /**
     * Closes before deleting, so the native object is shut down while its handle is still valid.
     * Both steps check for a zero handle themselves, so with assertions off a repeated call does
     * nothing.
     */
    public void release() {
		assert m_object != 0: "JXQuery::release(): m_object is not initialized.";
        close();
        deleteNativeObject();
    }

    /**
     * leftSide is mapped through normalizeGlobalSet before it reaches the native layer. Every
     * other argument is passed through unchanged.
     */
    public final void addCondition(int stepNumber, int leftSide, int leftFieldNumber, int rightFieldNumber, int leftFile, int rightFile, int cmpMode, short leftFlags, short rightFlags, boolean like, int rightLangId, byte[] image, String qualifiedLeftName, int remoteFlags, byte[] rightBindName, String qualifiedRightName, String indexName, boolean indexExists) throws TLException {
		assert m_object != 0: "JXQuery::addCondition(): m_object is not initialized.";
    	assertValidObject();
    	
    	try {
    		addCondition(m_object, stepNumber, m_queryState.normalizeGlobalSet(leftSide), leftFieldNumber, rightFieldNumber, leftFile, rightFile, cmpMode, leftFlags, 
				rightFlags, like, rightLangId, image, qualifiedLeftName, remoteFlags, rightBindName, qualifiedRightName, indexName, indexExists);
    	}
    	catch (TLException exception) {
    		m_isInvalid = true;
    		throw exception;
    	}
    }

    /**
     * Delegates to the full overload with no index name and indexExists false. An exception from
     * that overload has already set m_isInvalid before it reaches this catch.
     */
    public final void addCondition(int stepNumber, int leftSide, int leftFieldNumber, int rightFieldNumber, int leftFile, int rightFile, int cmpMode, short leftFlags, short rightFlags, boolean like, int rightLangId, byte[] image, String qualifiedLeftName, int remoteFlags, byte[] rightBindName, String qualifiedRightName) throws TLException {
    	assertValidObject();
    	
    	try {
    		addCondition(stepNumber, m_queryState.normalizeGlobalSet(leftSide), leftFieldNumber, rightFieldNumber, leftFile, rightFile, cmpMode, leftFlags, 
				rightFlags, like, rightLangId, image, qualifiedLeftName, remoteFlags, rightBindName, qualifiedRightName, null, false);
    	}
    	catch (TLException exception) {
    		m_isInvalid = true;
    		throw exception;
    	}
    }
    
    /**
     * The short form without files, language or image goes to addBinaryCondition.
     */
    public final void addCondition(int stepNumber, int leftSide, int leftFieldNumber, int rightFieldNumber, int cmpMode, short leftFlags, short rightFlags, boolean like) throws TLException {
		assert m_object != 0: "JXQuery::addCondition(): m_object is not initialized.";
    	assertValidObject();
    	
    	try {
    		addBinaryCondition(m_object, stepNumber, m_queryState.normalizeGlobalSet(leftSide), leftFieldNumber, rightFieldNumber, cmpMode, leftFlags, 
				rightFlags, like);
    	}
    	catch (TLException exception) {
    		m_isInvalid = true;
    		throw exception;
    	}
    }

    /**
     * Returns the int that the native layer produces for the new dynamic condition. Its sides can
     * be supplied later with defineDynamicCondition and cleared with resetDynamicCondition.
     */
    public final int addDynamicCondition(int stepNumber, int leftSide, int leftFieldNumber, int rightFieldNumber, int leftFile, int rightFile, int cmpMode, short leftFlags, short rightFlags, boolean like, int rightLangId, byte[] image, String qualifiedLeftName, String qualifiedRightName) throws TLException {
    	assertValidObject();
    	
    	try {
    		return addDynamicCondition(m_object, stepNumber, m_queryState.normalizeGlobalSet(leftSide), leftFieldNumber, rightFieldNumber, leftFile, rightFile, cmpMode, leftFlags, 
					rightFlags, like, rightLangId, image, qualifiedLeftName, qualifiedRightName);
    	}
    	catch (TLException exception) {
    		m_isInvalid = true;
    		throw exception;
    	}
    }

    public final void defineDynamicCondition(int condition, int whichSide, byte[] image, String name) throws TLException {
		assert m_object != 0: "JXQuery::defineDynamicCondition(): m_object is not initialized.";
    	assertValidObject();
    	
    	try {
    		defineDynamicCondition(m_object, condition, whichSide, image, name);
    	}
    	catch (TLException exception) {
    		m_isInvalid = true;
    		throw exception;
    	}
    }

    public final void resetDynamicCondition(int condition) throws TLException {
    	assertValidObject();
    	
    	try {
    		resetDynamicCondition(m_object, condition);
    	}
    	catch (TLException exception) {
    		m_isInvalid = true;
    		throw exception;
    	}
    }
    
    /**
     * Has no handle check and no catch, so a native failure here does not mark the object invalid.
     * This overload is chosen by a boolean last argument.
     */
    public int addStep(int axis, int step, int predicate, boolean isFirstStepAttributeStep) {
        return addStep(m_object, axis, step, predicate, isFirstStepAttributeStep);
    }
    
    /**
     * Chosen over the other addStep by its int last argument, which is passed to
     * addStepUnderParent as the parent to attach under.
     */
    public int addStep(int axis, int step, int predicate, int under) {
        return addStepUnderParent(m_object, axis, step, predicate, under);
    }
    
    /**
     * Takes an array of right field numbers and forwards to addCondition2.
     */
    public final void addCondition(int stepNumber, int leftSide, int leftFieldNumber, int[] rightFieldNumber, short leftFlags, short rightFlags, boolean like, int rightLangId, String qualifiedLeftName, int remoteFlags, String qualifiedRightName) throws TLException {
		assert m_object != 0: "JXQuery::addCondition(): m_object is not initialized.";
    	assertValidObject();
    	
    	try {
    		addCondition2(m_object, stepNumber, m_queryState.normalizeGlobalSet(leftSide), leftFieldNumber, rightFieldNumber, leftFlags, rightFlags, like, rightLangId, qualifiedLeftName, remoteFlags, qualifiedRightName);
    	}
    	catch (TLException exception) {
    		m_isInvalid = true;
    		throw exception;
    	}
    }
    
    /**
     * Besides the handle, the index name must be non-null and non-empty, which is checked only
     * when assertions are enabled.
     */
    public final void addIndexedCondition(int stepNumber, int leftSide, int leftFieldNumber, short leftFlags, short rightFlags, boolean like, int rightLangId, byte[] image, String qualifiedLeftName, int remoteFlags, byte[] rightBindName, String qualifiedRightName, String indexName) throws TLException {
		assert m_object != 0: "JXQuery::addIndexedCondition(): m_object is not initialized.";
		assert indexName != null && indexName.length() > 0: "JXQuery::addIndexedCondition(): index is not valid.";
    	assertValidObject();
    	
    	try {
    		addIndexedCondition(m_object, m_queryState.normalizeGlobalSet(stepNumber), leftSide, leftFieldNumber, leftFlags, rightFlags, like, rightLangId, image, qualifiedLeftName, remoteFlags, rightBindName, qualifiedRightName, indexName);
    	}
    	catch (TLException exception) {
    		m_isInvalid = true;
    		throw exception;
    	}
    }

    public void resetRestriction(int condition) throws TLException {
		assert m_object != 0: "JXQuery::resetRestriction(): m_object is not initialized.";
    	assertValidObject();
    	
    	try {
    		resetRestriction(m_object, condition);
    	}
    	catch (TLException exception) {
    		m_isInvalid = true;
    		throw exception;
    	}
    }

    /**
     * Forwards to the native defCondLeft with the condition, side, left name and remote flags.
     */
    public void defineRestriction(int condition, int whichSide, String leftQname, int remoteFlags) throws TLException {
		assert m_object != 0: "JXQuery::defineRestriction(): m_object is not initialized.";
    	assertValidObject();
    	
    	try {
    		defCondLeft(m_object, condition, whichSide, leftQname, remoteFlags);
    	}
    	catch (TLException exception) {
    		m_isInvalid = true;
    		throw exception;
    	}
    }

    /**
     * The left and right predicate field numbers are passed as arrays to addBinaryCondition2.
     */
    public final void addCondition(int stepNumber, int leftSide, int leftFieldNumber, int[] leftPredFieldNumbers, int[] rightPredFieldNumbers, short leftFlags, short rightFlags, boolean like) throws TLException {
		assert m_object != 0: "JXQuery::addCondition(): m_object is not initialized.";
    	assertValidObject();
    	
    	try {
    		addBinaryCondition2(m_object, stepNumber, m_queryState.normalizeGlobalSet(leftSide), leftFieldNumber, leftPredFieldNumbers, rightPredFieldNumbers, leftFlags, rightFlags, like);
    	}
    	catch (TLException exception) {
    		m_isInvalid = true;
    		throw exception;
    	}
    }

    /**
     * Closes this XQuery instance.
     */
    public void close() {
        if (m_object != 0) {
            close(m_object);
            m_shouldThrow = false;
        }
    }

    /**
     * Zeroing the handle after deleting makes repeated calls no-ops and turns later guarded calls
     * into NativeQueryException.
     */
    public void deleteNativeObject() {
        if (m_object != 0) {
            deleteNativeObject(m_object);
            m_object = 0;
        }
    }

    /**
     * Executes this query. The {@link #next()},
     * {@link #reset()} calls can be made to get at the results.
     */
    public void execute() throws TLException {
		assert m_object != 0: "JXQuery::execute(): m_object is not initialized.";
    	assertValidObject();
    	
    	try {
    		execute(m_object);
    	}
    	catch (TLException exception) {
    		m_isInvalid = true;
    		throw exception;
    	}
    }

    /**
     * Moves to the next result of the executed query.
     */
    public final boolean next() throws TLException {
		assert m_object != 0: "JXQuery::next(): m_object is not initialized.";
    	assertValidObject();
    	
    	try {
    		return next(m_object);
    	}
    	catch (TLException exception) {
    		m_isInvalid = true;
    		if ((m_cancellationRequest != null) && (exception.getCode().equals(QUERY_CANCELLED_EXCEPTION))){
        		m_cancellationRequest.doCancelRequest();
    		}
    		throw exception;
    	}
    }
    /**
     * Compared with equals against TLException.getCode in next.
     */
    private static String QUERY_CANCELLED_EXCEPTION = "xq-native-00010";
    
    /**
     * Resets the result position of the executed query.
     */
    public final void reset() throws TLException {
		assert m_object != 0: "JXQuery::next(): m_object is not initialized.";
    	assertValidObject();
    	
    	try {
    		reset(m_object);
    	}
    	catch (TLException exception) {
    		m_isInvalid = true;
    		throw exception;
    	}
    }

    /**
     * Prepares this XQuery instance with the given compilation options.
     */
    public void prepare(boolean doOptimization, boolean typeChecking) throws TLException {
		assert m_object != 0: "JXQuery::prepare(): m_object is not initialized.";
    	assertValidObject();
    	
    	try {
    		prepare(m_object, doOptimization, typeChecking);
    	}
    	catch (TLException exception) {
    		m_isInvalid = true;
    		throw exception;
    	}
    }

    /**
     * The name array and the part and count values go to the native layer unchanged.
     */
    public final void restrictDocumentSet(Object[] mstrName, int part, int numberOfDocs) throws TLException {
		assert m_object != 0: "JXQuery::restrictDocumentSet(): m_object is not initialized.";
    	assertValidObject();
    	
    	try {
    		restrictDocumentSet(m_object, mstrName, part, numberOfDocs);
    	}
    	catch (TLException exception) {
    		m_isInvalid = true;
    		throw exception;
    	}
    }

    public final void resetCursor() throws TLException {
		assert m_object != 0: "JXQuery::resetCursor()(): m_object is not initialized.";
    	assertValidObject();

    	try {
    		resetCursor(m_object);
    	}
    	catch (TLException exception) {
    		m_isInvalid = true;
    		throw exception;
    	}
    }

    public final void setDocumentURI(String documentURI) throws TLException {
		assert m_object != 0: "JXQuery::setDocumentURI(): m_object is not initialized.";
    	assertValidObject();
    	
    	try {
    		setDocumentURI(m_object, documentURI);
    	}
    	catch (TLException exception) {
    		m_isInvalid = true;
    		throw exception;
    	}
    }

    /**
     * Returns the long that the native layer produces for the added selection.
     */
    public final long addSelection(int selection) throws TLException {
		assert m_object != 0: "JXQuery::addSelection(): m_object is not initialized.";
    	assertValidObject();
    	
    	try {
    		return addSelection(m_object, selection);
    	}
    	catch (TLException exception) {
    		m_isInvalid = true;
    		throw exception; 
    	}
    }

    public final void addSelections(int[] selections) throws TLException {
		assert m_object != 0: "JXQuery::addSelections(): m_object is not initialized.";
    	assertValidObject();

    	try {
    		addSelections(m_object, selections);
    	}
    	catch (TLException exception) {
    		m_isInvalid = true;
    		throw exception;
    	}
    }

    /**
     * The flags value is handed to the native selectAll unchanged.
     */
    public final void selectAll(int flags) throws TLException {
		assert m_object != 0: "JXQuery::selectAll(): m_object is not initialized.";
    	assertValidObject();
    	
    	try {
    		selectAll(m_object, flags);
    	}
    	catch (TLException exception) {
    		m_isInvalid = true;
    		throw exception;
    	}
    }

    /**
     * These static natives take a handle argument instead of using m_object, so they can be called
     * without an instance.
     */
    public static native boolean documentExists(long nativeObject, String uri) throws TLException;

    public static native boolean hasIndex(long nativeObject, String indexName) throws TLException;

    /**
     * The char[] and byte[] overloads differ only in buffer type. Neither checks the handle or
     * marks the object invalid on failure.
     */
    public final long readDataByFieldNumber(int index, int position, int line, int added, char[] data) throws TLException {
		return readDataByFieldNumber(m_object, index, position, line, added, data);
    }

    public final long readDataByFieldNumber(int index, int position, int line, int added, byte[] data) throws TLException {
		return readDataByFieldNumber(m_object, index, position, line, added, data);
    }

    /**
     * Fills the caller's buffer starting at charIndex and returns the native int result. No handle
     * check or invalidation is done here.
     */
    public final int readUniqueId(int modifiers, char[] buffer, int charIndex, int format) throws TLException {
		return readUniqueId(m_object, modifiers, buffer, charIndex, format);
	}

	/**
	 * Reflects only past native failures, not the handle. A freshly constructed instance with
	 * handle 0 still reports true.
	 */
	public boolean isValid() {
		return !m_isInvalid;
	}
	
	/**
	 * Unlike the assert statements, which run only when assertions are enabled, this check always
	 * runs. The log message is written only when the native reader log is enabled.
	 */
	private void assertValidObject() throws TLException {
		if (m_object == 0) {
			if (NativeReaderComponentLog.getInstance().isEnabled()) {
				NativeReaderComponentLog.getInstance().log("assertValidObject():The native query object underline is invalid. Query: " + this);
			}
			throw NativeQueryException.invalidState();
		}
	}
	
    /**
     * Every instance native below takes the handle as its first argument, and the Java wrappers
     * above always pass m_object.
     */
    private native void releaseCurrentItemLock(long object) throws TLException;
    private native void close(long nativeObject);
    public native void deleteNativeObject(long nativeObject);
    private native long createObjectFromPickFile(int xpathVersion, long file) throws TLException;
    private native void setDataModelVersion(long object, int xpathVersion) throws TLException;
    private native long createNodeCursor(long object) throws TLException;
    private native void setLockOwner(long nativeObject, long file) throws TLException;
    private native void setLockOption(long nativeObject, int lockType, long position, long range, boolean doLeaveLock) throws TLException;
    private native void setKeepLock(long nativeObject, boolean doKeepLock) throws TLException;
    private native void setFile(long object, long file, int lcidfileSpec, int textSearchFileIndex, long workSpace) throws TLException;
    private native int addStep(long nativeObject, int mode, int parmQname, int flags, boolean idAttributeStart);
    private native int addStepUnderParent(long nativeObject, int mode, int parmQname, int flags, int nodeKind_2);
    private native void execute(long nativeObject) throws TLException;
	private native boolean next(long nativeObject) throws TLException;
    private native void reset(long nativeObject) throws TLException;
    private native void prepare(long object, boolean doOptimization, boolean typeChecking) throws TLException;
    private native void restrictDocumentSet(long object, Object[] mstrName, int part, int numberOfDocs) throws TLException; 
    private native void resetCursor(long object) throws TLException; 
    private native void setDocumentURI(long object, String documentURI) throws TLException; 
    private native long addSelection(long object, int selection) throws TLException; 
    private native void addSelections(long object, int[] selections) throws TLException; 
    private native void selectAll(long object, int flags) throws TLException; 

    private native long readDataByFieldNumber(long object, int index, int position, int line, int added, char[] data) throws TLException;
    private native long readDataByFieldNumber(long object, int index, int position, int line, int added, byte[] data) throws TLException;
    private native void addCondition(long object, int stepNumber, int leftSide, int leftFieldNumber, int rightFieldNumber, int leftFile, int rightFile, int cmpMode, short leftFlags, short rightFlags, 
			boolean like, int rightLangId, byte[] image, String qualifiedLeftName, int remoteFlags, byte[] rightBindName, String qualifiedRightName, String indexName, boolean indexExists) throws TLException;
    private native int addDynamicCondition(long object, int stepNumber, int leftSide, int leftFieldNumber, int rightFieldNumber, int leftFile, int rightFile, int cmpMode, short leftFlags, short rightFlags, 
			boolean like, int rightLangId, byte[] image, String qualifiedLeftName, String qualifiedRightName) throws TLException;
    private native void defineDynamicCondition(long object, int condition, int whichSide, byte[] image, String name) throws TLException;
    private native void resetDynamicCondition(long object, int condition) throws TLException; 
    private native void addBinaryCondition(long object, int stepNumber, int leftSide, int leftFieldNumber, int rightFieldNumber, int cmpMode, short leftFlags, short rightFlags, boolean like) throws TLException; 
    private native void addCondition2(long object, int stepNumber, int leftSide, int leftFieldNumber, int rightFieldNumber[], short leftFlags, short rightFlags, boolean like, int rightLangId, String qualifiedLeftName, int remoteFlags, String qualifiedRightName) throws TLException; 
    private native void addBinaryCondition2(long object, int stepNumber, int leftSide, int leftFieldNumber, int leftPredFieldNumbers[], int[] rightPredFieldNumbers, short leftFlags, short rightFlags, boolean like) throws TLException; 
    private native int readUniqueId(long object, int modifiers, char[] buffer, int charIndex, int format) throws TLException;
    /**
     * Called once from the static initializer, after TLXInitializer.initialize.
     */
    private static native void initStatic() throws TLException;
    
	public static native long lastModified(long nativeObject, String uri) throws TLException;
	private native long getCreationTime(long nativeObject) throws TLException;
	private native long getLastUpdateTime(long nativeObject) throws TLException;
	private native int getDocumentSize(long nativeObject) throws TLException;
    private native void addIndexedCondition(long object, int stepNumber, int leftSide, int leftFieldNumber, short leftFlags, short rightFlags, boolean like, int rightLangId, byte[] image, String qualifiedLeftName, int remoteFlags, byte[] rightBindName, String qualifiedRightName, String indexName) throws TLException; 
    private native void resetRestriction(long object, int condition) throws TLException; 
    private native void defCondLeft(long object, int condition, int whichSide, String leftQname, int remoteFlags) throws TLException; 
    
}
