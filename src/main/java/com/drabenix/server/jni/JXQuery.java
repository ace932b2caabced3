/*
 * Wraps a handle to a native query object (m_object) and forwards each Java call to a native
 * method, passing that handle first. Constructors and attach bind m_object through useObject,
 * using the data model version and the current session's read lock level. detach,
 * releaseServerHandle and clearFile give back the native object and any server handle that must be
 * released. Many wrappers check isValid and throw one shared exception when the handle is 0, while
 * the rest call native code directly. Offset-based reads and writes send native failures through
 * checkCancelled, and notifyQueryEngineOnError turns native error codes into mapped Java
 * exceptions, filling their arguments from the entry id or by parsing the native error message.
 */
package com.drabenix.server.jni;

import com.drabenix.error.TLException;
import com.drabenix.error.tlx.EmptyUniqueIndexConstraintNotAllowedException;
import com.drabenix.error.tlx.NativeQueryException;
import com.drabenix.error.tlx.NodeLockedException;
import com.drabenix.error.tlx.QueryDocumentLockException;
import com.drabenix.error.tlx.QueryUniqueIndexConstraintFailException;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.database.storage.xds.TLXQueryConstants;
import com.drabenix.server.dsa.tlx.TLXConstants;
import com.drabenix.server.dsa.tlx.jni.TLXNativeErrorMap;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.tlx.TLXInitializer;
import com.drabenix.server.transaction.config.UpdateTimeoutConfiguration;
import com.drabenix.util.CancellationRequest;
import com.drabenix.util.exception.ChainableException;
import com.drabenix.util.nio.NativeByteBuffer;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.TLXAnalysisTools;
import com.drabenix.xquery.tlx.TLXQueryEnvironment;
import com.drabenix.xquery.tlx.jni.JXNodeCursor;
import com.drabenix.xquery.tlx.streaming.NodeCursorStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.Buffer;

public class JXQuery extends JNativeObject
	implements TLXQueryConstants, TLXNativeQuery, TLXConstants, QueryLockType  {
	static {
		try {
			TLXInitializer.initialize();
		} catch (TLException e) {
			e.printStackTrace();
		}
	}
	public static final int NODE_INDEX_ARRAY_SIZE = 4; 
    /**
     * A single instance shared by every guarded wrapper and thrown whenever isValid reports a zero
     * m_object. Callers cannot tell from this exception which operation was attempted.
     */
    protected static final JXQueryException INVALID_NATIVE_QUERY_EXCEPTION = 
        new JXQueryException(-271, "Attempting to peform an operation on an invalid native query object.");
	/**
	 * Zero marks "no server handle held". isValid applies the same zero test to m_object.
	 */
	protected static final long NONINITIALIZED_HANDLE = 0;
	/**
	 * Native error code that checkCancelled treats as a cancellation. Only this code fires a
	 * pending CancellationRequest.
	 */
	protected static final int CANCELLATION_ERROR_CODE=-380;
	/**
	 * Used only by notifyQueryEngineOnError to fill the arguments of document and node lock
	 * exceptions. When it is null, the native error message is used instead. releaseServerHandle
	 * resets it to null.
	 */
	protected InternalEntryId m_internalEntry;
	/**
	 * When true, releaseServerHandle returns m_attachHandle to TLXServer.releaseMdsHandle. When
	 * false, that handle is only forgotten.
	 */
	protected boolean m_needToRelease;
	/**
	 * The constructor stores the handle here only when it must be released, otherwise it stores
	 * NONINITIALIZED_HANDLE. attach and setFile always store the handle they are given.
	 */
	protected long m_attachHandle;
	/**
	 * -1 means not set. getDynamicResultId asserts it was set, detach resets it to -1, and
	 * createWriter passes its current value to native code.
	 */
	protected int m_dynamicFieldSelection;
	/**
	 * Set by abort and read through shouldNotPool. attach and the constructor clear it again.
	 */
	protected boolean m_shouldNotPool;
	/**
	 * Stored by cancel and consumed at most once by checkCancelled, which resets it to null before
	 * running it.
	 */
	protected CancellationRequest m_cancellationRequest;
	/**
	 * The default constructors use 2. A value of 3 selects the angle-bracket format when
	 * notifyQueryEngineOnError parses unique-constraint messages.
	 */
	protected int m_dataModelVersion;
    /**
     * Native buffer reused for every node index conversion.
     */
    private NativeByteBuffer m_nodeIndexBuffer;
    
	
	
	
	/**
	 * Uses data model 2 and handle 0, with nothing to release. m_attachHandle therefore stays at
	 * NONINITIALIZED_HANDLE.
	 */
	public JXQuery() throws ChainableException {
		this(2, NONINITIALIZED_HANDLE, false);
	}
	public JXQuery(long handle) throws ChainableException {
		this(2, handle, false);
	}
	/**
	 * Every constructor ends up here. It needs a current user session from RequestStateManager,
	 * because the read lock level is taken from it.
	 */
	public JXQuery(int dataModelVersion, long handle, boolean needToRelease) throws ChainableException {
		m_dataModelVersion = dataModelVersion;
		// useObject returns the native query handle that every later call passes as its first
		// argument.
		m_object = useObject(m_dataModelVersion, handle, RequestStateManager.getUserSession().getReadLockLevel());
		m_needToRelease = needToRelease;
		// Remembers the handle only when it must be released later. For example, handle 42 with
		// needToRelease false leaves m_attachHandle at 0, so releaseServerHandle has nothing to
		// hand back.
		m_attachHandle = m_needToRelease? handle : NONINITIALIZED_HANDLE;
		m_internalEntry = null;
		m_dynamicFieldSelection = -1;
		m_shouldNotPool = false;
	}
	/**
	 * Sets the entry whose string form becomes the argument of lock exceptions raised later by
	 * notifyQueryEngineOnError.
	 */
	public void setEntryIdOnErrorReport(InternalEntryId theInternalEntry) {
		m_internalEntry = theInternalEntry;
	}
	/**
	 * Rebinds m_object to a native query for the new handle, using the current session's read lock
	 * level. Unlike the constructor, it keeps the handle in m_attachHandle even when needToRelease
	 * is false. It also clears m_shouldNotPool so the object can be pooled again.
	 */
	public void attach(long handle, boolean needToRelease) throws ChainableException {
		m_object = useObject(m_dataModelVersion, handle, RequestStateManager.getUserSession().getReadLockLevel());
		m_needToRelease = needToRelease;
		m_attachHandle = handle;
		m_shouldNotPool = false;
	}
	/**
	 * Changes only the flag. It takes effect at the next releaseServerHandle, through detach or
	 * clearFile.
	 */
	public void setFlagToReleaseFileHandle(boolean doReleaseFileHandle) {
		m_needToRelease = doReleaseFileHandle;
	}
	/**
	 * Deletes the native query object through the base class first, then releases the server
	 * handle, then resets the dynamic result id to -1 so a stale selection is not reused after the
	 * next attach.
	 */
	public void detach() {
		deleteObject();
		releaseServerHandle();
		m_dynamicFieldSelection = -1;
	}
	/**
	 * Releases the server handle only when the flag is set. The handle, flag and entry id are then
	 * reset in every case, so a second call does not reach TLXServer again.
	 */
	protected void releaseServerHandle() {
		if (m_needToRelease) TLXServer.releaseMdsHandle(m_attachHandle);
		m_attachHandle = NONINITIALIZED_HANDLE;
		m_needToRelease = false;
		m_internalEntry = null;		
	}
	public void setDynamicResultId(int dynamicFieldSelection) {
		m_dynamicFieldSelection = dynamicFieldSelection;
	}
	/**
	 * The assertion only runs when assertions are enabled. Otherwise -1 is returned unchanged when
	 * no id was set.
	 */
	public int getDynamicResultId() {
		assert(m_dynamicFieldSelection!=-1): "must set before used.";
		return m_dynamicFieldSelection;
	}
    public com.drabenix.util.StackTraceElement getStackTraceElement() {
        return new com.drabenix.util.StackTraceElement("XDMS Query");
    }
	public void describe(Writer w) throws IOException {
		w.write("XDMS Query");
	}

	/**
	 * Stores the request before the native cancel so that a later native failure with
	 * CANCELLATION_ERROR_CODE can run it through checkCancelled. When m_object is 0, the request
	 * is dropped and nothing is cancelled.
	 */
	public void cancel(CancellationRequest cancellationRequest) {
		if (isValid()) {
			m_cancellationRequest = cancellationRequest;
        	cancel(m_object);
		}
	}

	public boolean isInteractive() {
		return true; 
	} 
    private native void cancel(long handle);
	/**
	 * Passes level, mkDirLevel and clientId straight to native code. The asserts only check type
	 * when assertions are enabled.
	 */
	public int beginWrite(String name, int type, int level, int mkDirLevel, long clientId) throws JXQueryException {
		assert TLXAnalysisTools.isValidQueryOperationType(type);
		assert TLXAnalysisTools.isValidQueryLockType(type);
		if (isValid()) {
			return beginWrite(m_object, name, type, level, mkDirLevel, clientId);
		}
		throw INVALID_NATIVE_QUERY_EXCEPTION;
	}
   
    /**
     * Fills the remaining native arguments with the configured update timeout and the client id
     * from getClientId. The same six-argument native beginWrite is reached as in the other
     * overload.
     */
    public int beginWrite(String documentName, int operationType, int lockType) throws JXQueryException {
    	assert TLXAnalysisTools.isValidQueryOperationType(operationType);
    	assert TLXAnalysisTools.isValidQueryLockType(lockType);
    	if (isValid()) {
    		return beginWrite(m_object, documentName, operationType, lockType, UpdateTimeoutConfiguration.getInstance().getUpdateTimeout(), getClientId());
    	}
    	throw INVALID_NATIVE_QUERY_EXCEPTION;
	}
	
	/**
	 * Same guard pattern as the other checked wrappers: the native call runs only with a non-zero
	 * handle, otherwise the shared invalid-query exception is thrown.
	 */
	public void targetDocument(String name) throws JXQueryException {
		if (isValid()) {
			targetDocument(m_object, name);
		} else {
			throw INVALID_NATIVE_QUERY_EXCEPTION;
		}		
	}

	public void setLockModel(boolean model) throws JXQueryException {
		if (isValid()) {
			setLockModel(m_object, model);
		} else {
			throw INVALID_NATIVE_QUERY_EXCEPTION;
		}		
	}


	/**
	 * The three processStreamEvents overloads differ in source type: an NIO Buffer with a count of
	 * bytes used and a docStream flag, a char array, or a byte array. lookaheadInfo is handed to
	 * native code as given.
	 */
	public void processStreamEvents(Buffer buffer, int bytesUsed, int[] lookaheadInfo, boolean errMsgs, boolean docStream) throws JXQueryException {
		if (isValid()) {
			processStreamEvents(m_object, buffer, bytesUsed, lookaheadInfo, errMsgs, docStream);
		} else {
			throw INVALID_NATIVE_QUERY_EXCEPTION;
		}		
	}

	public void processStreamEvents(char[] buffer, int charCount, int[] lookaheadInfo, boolean errMsgs) throws JXQueryException {
		if (isValid()) {
			processStreamEvents(m_object, buffer, charCount, lookaheadInfo, errMsgs);
		} else {
			throw INVALID_NATIVE_QUERY_EXCEPTION;
		}		
	}
	
	
	public void processStreamEvents(byte[] buffer, int byteCount, int[] lookaheadInfo, boolean errMsgs) throws JXQueryException {
		if (isValid()) {
			processStreamEvents(m_object, buffer, byteCount, lookaheadInfo, errMsgs);
		} else {
			throw INVALID_NATIVE_QUERY_EXCEPTION;
		}		
	}

	public int countFailedUpdates() throws JXQueryException {
		if (isValid()) {
			return countFailedUpdates(m_object);
		}
		throw INVALID_NATIVE_QUERY_EXCEPTION;
	}

	/**
	 * Asks native code for a cursor handle, wraps it in JXNodeCursor, and binds that cursor to the
	 * given environment in a NodeCursorStream.
	 */
	public NodeCursorStream createNodeCursorStream(TLXQueryEnvironment environment) throws JXQueryException {
		if (isValid()) {
			return new NodeCursorStream(environment, new JXNodeCursor(createNodeCursor(m_object)));
		}
		throw INVALID_NATIVE_QUERY_EXCEPTION;
	}

	@Override
	protected long createNativeObject() throws JXQueryException {
		throw new UnsupportedOperationException( "JXQuery.createNativeObject(): is no longer supported.");
	}
    @Override
    protected native void deleteNativeObject(long handle);
	/**
	 * Called with the handle, the data model version and the session's read lock level. The
	 * returned value becomes m_object.
	 */
	protected native long useObject(int dataModelVersion, long handle, int lockLevel);
	public static native void debug();
	/**
	 * The type of the bounds picks the native variant: String bounds go to addCondition, int
	 * bounds to addConditionInteger and double bounds to addConditionDouble. field is dereferenced
	 * without a null check in all three.
	 */
	public final void addCondition(int operator, Field field, String value, int dataType, int dataSize, String lowerBound, String upperBound) throws JXQueryException { addCondition(m_object, operator, field.getCoordinates(), value, dataType, dataSize, lowerBound, upperBound); }
	public final void addCondition(int operator, Field field, String value, int dataType, int dataSize, int lowerPrecisionBound, int upperPrecisionBound) throws JXQueryException { addConditionInteger(m_object, operator, field.getCoordinates(), value, dataType, dataSize, lowerPrecisionBound, upperPrecisionBound); }
	public final void addCondition(int operator, Field field, String value, int dataType, int attributeValue, double lowerPrecisionBound, double upperPrecisionBound) throws JXQueryException { addConditionDouble(m_object, operator, field.getCoordinates(), value, dataType, attributeValue, lowerPrecisionBound, upperPrecisionBound); }
	/**
	 * Unlike the plain addCondition overloads, each Field argument here may be null and is then
	 * passed to native code as null coordinates.
	 */
	public final void addConditionSelf(int operator, Field field, String value, int dataType, int attributeValue, Field dynamicCoordinates, Field dynamicAction) throws JXQueryException { 
		addConditionSelf(m_object, operator, field!=null?field.getCoordinates():null, value, dataType, attributeValue, 
			dynamicCoordinates!=null?dynamicCoordinates.getCoordinates():null, dynamicAction!=null?dynamicAction.getCoordinates():null); 
	}
	/**
	 * Indexed conditions also carry a collation. The bound type again picks the native variant:
	 * String, int or float. A null field becomes null coordinates.
	 */
	public final void addIndexedCondition(int operator, Field field, String value, int dataType, int attributeValue, String lowerBound, String upperBound, String collation) throws JXQueryException { addIndexedCondition(m_object, operator, field!=null?field.getCoordinates():null, value, dataType, attributeValue, lowerBound, upperBound, collation); }
	public final void addIndexedCondition(int operator, Field field, String value, int dataType, int attributeValue, int lowerPrecisionBound, int upperPrecisionBound, String collation) throws JXQueryException { addIndexedConditionInteger(m_object, operator, field!=null?field.getCoordinates():null, value, dataType, attributeValue, lowerPrecisionBound, upperPrecisionBound, collation); }
	public final void addIndexedCondition(int operator, Field field, String value, int dataType, int attributeValue, float lowerPrecisionBound, float upperPrecisionBound, String collation) throws JXQueryException { addIndexedConditionFloat(m_object, operator, field!=null?field.getCoordinates():null, value, dataType, attributeValue, lowerPrecisionBound, upperPrecisionBound, collation); }
	/**
	 * The one-argument overload below reaches the same native call with a null selection name and
	 * the fixed data type code 12.
	 */
	public final int addSelection(Field field, String name, int dataType) throws JXQueryException { return addSelection1(m_object, field!=null? field.getCoordinates():null, name, dataType); }
	public final int addSelection(Field field) throws JXQueryException { return addSelection1(m_object, field!=null? field.getCoordinates():null, null, 12); }
	/**
	 * The three-argument overload below passes its launch argument in the listId slot, null for
	 * dynListId and 12 as the last native argument.
	 */
	public final int addSelection(Field field, int format, int listId, String dynListId, int launch) throws JXQueryException { return addSelection2(m_object, field!=null? field.getCoordinates():null, format, listId, dynListId, launch); }
	public final int addSelection(Field field, int format, int launch) throws JXQueryException { return addSelection2(m_object, field!=null? field.getCoordinates():null, format, launch, null, 12); }
	/**
	 * From here to getCount the wrappers do not check isValid. They pass m_object to native code
	 * even when it is 0.
	 */
	public final void clear() throws JXQueryException { clear(m_object); }
	public void clearList(int index) throws JXQueryException { clearList(m_object, index); }
	public void clearLists() throws JXQueryException { clearLists(m_object); }
	public void closeCursor(int cursorId) throws JXQueryException { closeCursor(m_object, cursorId); }
	public boolean fetchAll() throws JXQueryException { return fetchAll(m_object); }
	public void execute() throws JXQueryException{ execute(m_object); }
	public int getCount() throws JXQueryException { return getCount(m_object); }
	/**
	 * Creates a FieldData constructed with 1, which getFieldData1 then fills. The integer and
	 * float variants below differ only by constructing it with 2 and 3.
	 */
	public FieldData getFieldDataAsString(int schemaId, int flags) throws JXQueryException {
		FieldData fd = new FieldData(1);
		getFieldData1(m_object, schemaId, fd);
		return fd;
	}
	/**
	 * Returns the count reported by native code. A JXQueryException first runs checkCancelled and
	 * is then rethrown unchanged, while an EOFException passes straight through.
	 */
	public int getFieldDataFromOffset(int selectionId, byte[] data, int length, int flag, int offset) throws JXQueryException, EOFException {
		if (isValid()) {
			try {
				return getFieldDataFromOffset(m_object, selectionId, data, length, flag, offset);
			} catch (JXQueryException e ) {
				checkCancelled(e);
				throw e;
			}
		}
		throw INVALID_NATIVE_QUERY_EXCEPTION;
	}
	/**
	 * Same as the five-argument form, but reads the dynamic field identified by
	 * dynamicFieldSchemaId.
	 */
	public int getFieldDataFromOffset(int selectionId, byte[] data, int length, int flag, int offset, int dynamicFieldSchemaId ) throws JXQueryException, EOFException {
		if (isValid()) {
			try {
				return getDynamicFieldDataFromOffset(m_object, selectionId, data, length, flag, offset, dynamicFieldSchemaId);
			} catch (JXQueryException e ) {
				checkCancelled(e);
				throw e;
			}
		}
		throw INVALID_NATIVE_QUERY_EXCEPTION;
	}
    /**
     * Dynamic read that also hands fieldValue to native code. Error handling matches the other
     * offset reads.
     */
    public int getFieldDataFromOffset(int selectionId, byte[] data, int length, int flag, int offset, int dynamicFieldSchemaId, String fieldValue) throws JXQueryException, EOFException {
        if (isValid()) {
            try {
                return getDynamicFieldDataFromOffsetIntrinsic(m_object, selectionId, data, length, flag, offset, dynamicFieldSchemaId, fieldValue);
            } catch (JXQueryException e ) {
                checkCancelled(e);
                throw e;
            }
        }
        throw INVALID_NATIVE_QUERY_EXCEPTION;
    }

	public final String[] getString(int schemaId) throws JXQueryException { return getString(m_object, schemaId); }
	public final String[] getStringExt(int schemaId) throws JXQueryException { return getStringExt(m_object, schemaId); }
	public final String getCompleteString(int schemaId) throws JXQueryException { return getCompleteString(m_object, schemaId); }
	public final char[] getField(int index, boolean limit) throws JXQueryException { return getField(m_object, index, limit); }
	public final Reader getReader(int index) throws JXQueryException { return getReader(m_object, index); } 
	public FieldData getFieldDataAsInteger(int schemaId, int flags) throws JXQueryException {
		FieldData fd = new FieldData(2);
		getFieldData1(m_object, schemaId, fd);
		return fd;
	}
	public final int[] getInt(int schemaId) throws JXQueryException { return getInt(m_object, schemaId); }
	public final int[] getIntExt(int schemaId) throws JXQueryException { return getIntExt(m_object, schemaId); }
	public FieldData getFieldDataAsFloat(int schemaId, int flags) throws JXQueryException {
		FieldData fd = new FieldData(3);
		getFieldData1(m_object, schemaId, fd);
		return fd;
	}
	public final float[] getFloat(int schemaId) throws JXQueryException { return getFloat(m_object, schemaId); }
	public final float[]getFloatExt(int schemaId) throws JXQueryException { return getFloatExt(m_object, schemaId); }
	public final int[][] getPath(int schemaId, int flags) throws JXQueryException { return getPath(m_object, schemaId, flags); }
	public final int[][] getPaths(int[] schemaId, int[] flags, int[] mapping) throws JXQueryException { return getPaths(m_object, schemaId, flags, mapping); }
	public final int[][] getPathsExt(int[] schemaId, int[] flags, int[] mapping) throws JXQueryException { return getPathsExt(m_object, schemaId, flags, mapping); }
	/**
	 * Sums the lengths of the inner selection arrays and passes the total to native code. For
	 * example, {{1,2},{3}} gives 3. No row of selectionId may be null.
	 */
	public final int[][] getMergedPaths(int[][] selectionId, int[][] flags, int[][] mapping, boolean reverseOrdering) throws JXQueryException {
		int arraySize = 0;
		for (int i = 0; i < selectionId.length; i++) {
			arraySize += selectionId[i].length;
		}
		return getMergedPaths(m_object, selectionId, flags, mapping, reverseOrdering, arraySize);
	}
	public final void init() throws JXQueryException{ init(m_object); }
	public final boolean next() throws JXQueryException{ return next(m_object); }
	public final int openCursor() throws JXQueryException { return openCursor(m_object); }
	/**
	 * prepare(-1,-1) resolves to the two-int overload, so this calls native prepare with queryId
	 * -1 and paging size -1.
	 */
	public final void prepare() throws JXQueryException { prepare(-1,-1); }
	/**
	 * A single query id goes to prepare1 with reduction -1 and sample size -1.
	 */
	public final void prepare(int queryId) throws JXQueryException { prepare1( m_object, queryId, -1, -1); }
	public final void prepare(int queryId, int reduction, int sampleSize) throws JXQueryException { prepare1( m_object, queryId, reduction, sampleSize); }
	public final void prepare(int queryId, int queryResultPagingSize) throws JXQueryException { prepare( m_object, queryId, queryResultPagingSize); }
	public final void rewindList(int index) throws JXQueryException { rewindList(m_object, index); }
	public final void rewindLists() throws JXQueryException { rewindLists(m_object); }
	public final void sample(int sampleSize) throws JXQueryException { sample(m_object, sampleSize); }
	public final void saveList(int index, int mode) throws JXQueryException { saveList1(m_object, index, mode); }
	public final void saveList(int index, long tagId, String nodeName) throws JXQueryException { saveList2(m_object, index, tagId, nodeName); }
	public final boolean setAtCursor(int cursorId) throws JXQueryException { return setAtCursor(m_object, cursorId); }
	public final int setIntFieldData(int schemaId, int intValue, int dataSize) throws JXQueryException {	return setIntFieldData(m_object, schemaId, intValue, dataSize); }	
	/**
	 * Writes length bytes at the given offset. A JXQueryException first runs checkCancelled and is
	 * then rethrown.
	 */
	public final int setFieldDataAtOffset( int fieldIndex, byte[] data, int length, int offset, int modifyOption) throws JXQueryException {
		if(isValid()){
			try{
				return setFieldDataAtOffset(m_object, fieldIndex, data, length, offset, modifyOption);
			}catch (JXQueryException e ) {
				checkCancelled(e);
				throw e;
			}
		}
		throw INVALID_NATIVE_QUERY_EXCEPTION;
	}
	/**
	 * Dynamic-field write. It also takes an offset into data and one into the stored value, with
	 * the same cancellation handling as the other offset calls.
	 */
	public int setFieldDataAtOffset(int selectionId, byte[] data, int offsetIntoData, int length, int offsetIntoBlob, int schemaId, int opt) throws JXQueryException {
		if (isValid()) {
			try {
				return setDynamicFieldDataAtOffset(m_object, selectionId, data, offsetIntoData, length, offsetIntoBlob, schemaId, opt);
			} catch (JXQueryException e ) {
				checkCancelled(e);
				throw e;
			}
		}
		throw INVALID_NATIVE_QUERY_EXCEPTION;
	}
	public final void addDynamicFieldData( long internalHandle, Object field, boolean includeHeader) throws JXQueryException  {
		if( isValid())	{
			addDynamicFieldData( m_object, internalHandle, field, includeHeader);
		} else {
			throw INVALID_NATIVE_QUERY_EXCEPTION;
		}
	}
	/**
	 * m_dynamicFieldSelection is widened to long for the native call and is -1 when no dynamic
	 * result id was set.
	 */
	public long createWriter(boolean readOnly) throws JXQueryException {
		if (isValid()) {
			return createWriter(m_object, readOnly, m_dynamicFieldSelection);
		} else {
			throw INVALID_NATIVE_QUERY_EXCEPTION;
		}
	}
	public void deleteWriter( long writer) throws JXQueryException {
		if( isValid() ) {
			deleteWriter( m_object, writer);
		}
		else 
			throw INVALID_NATIVE_QUERY_EXCEPTION;
	}
	/**
	 * Not guarded by isValid, unlike the offset reads and writes above.
	 */
	public int deleteFieldDataFromOffset( int selectionId, int selectionFlags, int bytesPerChar) throws JXQueryException {
		return deleteFieldDataFromOffset( m_object, selectionId, selectionFlags, bytesPerChar);
	}
	public final void addIntersection(int attributeId, int field, int id, int level, int indexId) throws JXQueryException { addIntersection(m_object, attributeId, field, id, level, indexId); }
	public final String getDate(int schemaId) throws JXQueryException { return getDate( m_object, schemaId); }

	public final long addSelections(byte[] data, int offset, int limit) throws JXQueryException { return addSelections(m_object, data, offset, limit); }
	public final long getDocumentStream(byte[] queryData, int dataUsed, int flags) throws JXQueryException { return getDocumentStream(m_object, queryData, dataUsed, flags); }
	public final Reader getPartialDocument( long access) throws JXQueryException { return getPartialDocument(m_object, access);}
	public final void addRepeatCondition( int field, int id, int length) throws JXQueryException { addRepeatCondition( m_object, field, id, length); }
	/**
	 * @return the unique node id
	 */
	public final String getUniqueId() throws JXQueryException{
		// Reads selection 0 into a 128-byte array and decodes the number of bytes returned with
		// UTF16_OS_BASE_ENCODING. It calls the native read directly, so there is no isValid check
		// and no cancellation handling.
		String id = null;
		
		int bufferSize = 128;
		byte[] data = new byte[bufferSize];
		
		try {
			int size = getFieldDataFromOffset(m_object, 0, data, 0, 0, 128);
			id = new String(data, 0, size, UTF16_OS_BASE_ENCODING);
		} catch (EOFException e) {
			TraceLogMessage.error(e);			
			throw new JXQueryException(0, "Could not read the data requested."+e.getMessage());
		} catch (UnsupportedEncodingException e) {
			// When assertions are disabled, this path falls through and the method returns null.
			assert(false):e.getMessage();
		}
		
		return id;
	}

	/**
	 * prepare(requestId) goes to prepare1 with -1 reduction and sample size, then the query runs.
	 * The result of next reports whether a first result is available.
	 */
	public final boolean run(int requestId) throws JXQueryException {
		prepare( requestId );
		execute();
        return next();		
	}
	public long getHandle(){
	    return m_object;
	}
	/**
	 * Packs the node index as int index, int fraction, short field and short position, which is
	 * 4+4+2+2 = 12 bytes. That is the capacity of the buffer created on first use. The same buffer
	 * is cleared and refilled on each call.
	 */
	final public byte[] toNative(NodeIndex nodeIndex) {
        if (m_nodeIndexBuffer == null) {
            m_nodeIndexBuffer = new NativeByteBuffer(12);
        }
        m_nodeIndexBuffer.clear();
        m_nodeIndexBuffer.appendInt( nodeIndex.getIndex() );
        m_nodeIndexBuffer.appendInt( nodeIndex.getFraction() );
        m_nodeIndexBuffer.appendShort( nodeIndex.getField() );
        m_nodeIndexBuffer.appendShort( nodeIndex.getPosition() );
        return m_nodeIndexBuffer.getArray();
	}
	
	/**
	 * Native entry points. Each takes the native query handle as its first argument.
	 */
	private native int beginWrite(long queryHandle, String name, int type, int level, int mkDirLevel, long clientId) throws JXQueryException;
	private native void targetDocument(long handle, String name) throws JXQueryException;
	private native void setLockModel(long handle, boolean model) throws JXQueryException;
	private native void processStreamEvents(long queryHandle, byte[] buffer, int byteCount, int[] lookaheadInfo, boolean errMsgs) throws JXQueryException;
	private native void processStreamEvents(long queryHandle, char[] buffer, int charCount, int[] lookaheadInfo, boolean errMsgs) throws JXQueryException;
	private native void processStreamEvents(long handle, Buffer buffer, int bytesUsed, int[] lookaheadInfo, boolean errMsgs, boolean docStream) throws JXQueryException;
	private native int countFailedUpdates(long handle) throws JXQueryException;
    private native long createNodeCursor(long queryHandle) throws JXQueryException;
	private native void clear(long handle) throws JXQueryException;
	private native void clearList(long handle, int listId) throws JXQueryException;
	private native void clearLists(long handle) throws JXQueryException;
	private native void closeCursor(long handle, int cursorId) throws JXQueryException;
	private native boolean fetchAll( long handle) throws JXQueryException;
	private native void execute( long handle) throws JXQueryException;
    private native void addCondition( long handle, int operator, int[] field, String value, int dataType, int dataSize, String blobLowerPrecisionBound, String blobUpperPrecisionBound) throws JXQueryException;
    private native void addConditionInteger( long handle, int operator, int[] field, String value, int dataType, int dataSize, int lowerPrecisionBound, int upperPrecisionBound) throws JXQueryException;
    private native void addConditionDouble( long handle, int operator, int[] field, String value, int dataType, int dataSize, double lowerPrecisionBound, double upperPrecisionBound) throws JXQueryException;
    private native void addConditionSelf( long handle, int operator, int[] field, String value, int dataType, int dataSize, int[] dynamicCoordinates, int[] dynamicAction) throws JXQueryException;
    private native void addIndexedCondition( long handle, int operator, int[] field, String value, int dataType, int dataSize, String lowerPrecisionBound, String upperPrecisionBound, String collation) throws JXQueryException;
    private native void addIndexedConditionInteger( long handle, int operator, int[] field, String value, int dataType, int dataSize, int lowerPrecisionBound, int upperPrecisionBound, String collation) throws JXQueryException;
    private native void addIndexedConditionFloat( long handle, int operator, int[] field, String value, int dataType, int dataSize, float lowerPrecisionBound, float upperPrecisionBound, String collation) throws JXQueryException;
    private native void getFieldData1( long handle, int schemaId, FieldData fd) throws JXQueryException;
    private native int addSelection1( long handle, int[] field, String selectionName, int dataType) throws JXQueryException;
    private native int addSelection2( long handle, int[] field, int selectionFormat, int listId, String dynListId, int dataType) throws JXQueryException;
    private native int getCount( long handle) throws JXQueryException;
    private native String[] getString( long handle, int schemaId) throws JXQueryException;
    private native Reader getPartialDocument( long handle, long access) throws JXQueryException;
    private native String[] getStringExt( long handle, int schemaId) throws JXQueryException;
    private native String getCompleteString( long handle, int schemaId) throws JXQueryException;
    private native char[] getField( long handle, int index, boolean limit) throws JXQueryException;
    private native Reader getReader( long handle, int index) throws JXQueryException;
    private native int[] getInt( long handle, int schemaId) throws JXQueryException;
    private native int[] getIntExt( long handle, int schemaId) throws JXQueryException;
    private native float[] getFloat( long handle, int schemaId) throws JXQueryException;
    private native float[] getFloatExt( long handle, int schemaId) throws JXQueryException;
    private native int[][] getPath( long handle, int schemaId, int flags) throws JXQueryException;
    private native int[][] getPaths(long handle, int[] schemaId, int[] flags, int[] mapping) throws JXQueryException;
    private native int[][] getPathsExt(long handle, int[] schemaId, int[] flags, int[] mapping) throws JXQueryException;
    private native int[][] getMergedPaths(long handle, int[][] selectionIds, int[][] flags, int[][] mapping, boolean reverseOrdering, int arraySize) throws JXQueryException;
    private native void init( long handle) throws JXQueryException;
    private native boolean next( long handle) throws JXQueryException; 
    private native int openCursor( long handle) throws JXQueryException;
    private native void prepare( long handle, int queryId, int queryResultPagingSize) throws JXQueryException;
	/**
	 * Not guarded and declares no checked exception.
	 */
	public void addToList( int listId, String theName, boolean preserveDocumentOrder) {
		addToList(m_object, listId, theName, preserveDocumentOrder);
	}
	/**
	 * Returns 0 when TLXClientIdHandle throws a TLException and assertions are disabled.
	 */
	protected long getClientId() {
		long clientId = 0;
		try {
			clientId = TLXClientIdHandle.getInstance().getHandle();
		} catch (TLException e) {
			assert(false):"Impossible to be here.";
		}
		return clientId;
	}

	/**
	 * Records handle in m_attachHandle before the native call, so it is kept even if the call
	 * fails. Native code receives 0 in its clientId slot and this object's client id as ownerId.
	 */
	public long setFile(long handle, int fileUpdatable) throws JXQueryException { 
		m_attachHandle = handle;
		return setFile(m_object, handle, 0, fileUpdatable, UpdateTimeoutConfiguration.getInstance().getUpdateTimeout(), getClientId()); 
	}
	/**
	 * Native setFile runs with handle 0 and updatable 0. The finally block releases the server
	 * handle and resets the related fields even when the native call throws.
	 */
	public long clearFile() throws JXQueryException { 
		try {
			return setFile(m_object, 0, 0, 0, UpdateTimeoutConfiguration.getInstance().getUpdateTimeout(), getClientId());
		} finally {
			releaseServerHandle();
		}
	}
	/**
	 * Uses this object's client id as owner. setLockOptionForOwner below takes the owner id from
	 * the caller instead.
	 */
	public void setLockOption(int lockOption) throws JXQueryException { 
		setLockOption(m_object, lockOption, UpdateTimeoutConfiguration.getInstance().getUpdateTimeout(), getClientId()); 
	}
	public void setLockOptionForOwner(int lockOption, long ownerId) throws JXQueryException { 
		setLockOption(m_object, lockOption, UpdateTimeoutConfiguration.getInstance().getUpdateTimeout(), ownerId); 
	}
	/**
	 * setOwner uses the client id from getClientId. setDefaultOwner below reaches the same native
	 * call with a caller-supplied id.
	 */
	public void setOwner() throws JXQueryException { setOwner(m_object, getClientId()); }
	public void setCreateIndexOption( boolean isEnabled ) throws JXQueryException { setCreateIndexOpt(m_object, isEnabled); }
	public void setKeepLock(boolean isEnabled ) throws JXQueryException { setKeepLock(m_object, isEnabled); }
	public void setDefaultOwner(long ownerId) throws JXQueryException { setOwner(m_object, ownerId); }
	/**
	 * Sets the no-pool flag before abandoning the native query, so it stays set even when abandon
	 * throws. When m_object is 0, nothing happens.
	 */
	public void abort() throws JXQueryException{ 
		if (isValid()) {
			m_shouldNotPool = true;
			abandon(m_object);
		}
	}
	public int getDataModelVersion() { return m_dataModelVersion; }
	private native void setLockOption( long queryHandle, int lockOption, int timeout, long clientId) throws JXQueryException; 
	private native void setOwner( long handle, long clientId) throws JXQueryException; 
	private native void addIntersection(long handle, int attributeId, int field, int id, int level, int indexId) throws JXQueryException;
	private native String getDate( long handle, int schemaId) throws JXQueryException;	
	private native long addSelections(long handle, byte[] data, int offset, int limit) throws JXQueryException;
	public native long getDocumentStream(long handle, byte[] field, int coordinates, int length) throws JXQueryException;
	private native void addRepeatCondition( long handle, int field, int id, int length) throws JXQueryException;
	private native void prepare1( long handle, int queryId, int reduction, int sampleSize) throws JXQueryException;
	private native int getFieldDataFromOffset(long handle, int selectionId, byte[] data, int length, int flag, int offset) throws JXQueryException, EOFException;
	private native int getDynamicFieldDataFromOffset(long handle, int selectionId, byte[] data, int length, int flag, int offset, int dynamicFieldSchemaId) throws JXQueryException, EOFException;
    private native int getDynamicFieldDataFromOffsetIntrinsic(long handle, int selectionId, byte[] data, int length, int flag, int offset, int dynamicFieldSchemaId, String fieldValue) throws JXQueryException, EOFException;
    private native int setIntFieldData(long handle, int schemaId, int intValue, int dataSize) throws JXQueryException;
	private native int setFieldDataAtOffset(long handle, int selectionId, byte[] data, int length, int offset, int modifyOption) throws JXQueryException;
	private native int setDynamicFieldDataAtOffset(long handle, int selectionId, byte[] data, int offsetIntoData, int length, int offsetIntoBlob, int schemaId, int opt) throws JXQueryException;
	public native long createWriter( long handle, boolean read_only, long dynamicFieldSelection) throws JXQueryException;
	public native void deleteWriter( long handle, long writer) throws JXQueryException;
	private native void addDynamicFieldData( long handle, long internalHandle, Object field, boolean includeHeader) throws JXQueryException;
	private native int deleteFieldDataFromOffset( long handle, int selectionId, int selectionFlags, int bytesPerChar) throws JXQueryException;
	private native void addToList( long handle, int listId, String theName, boolean preserveDocumentOrder);
	private native long setFile( long queryHandle, long handle, long clientId, int fileUpdatable, int timeout, long ownerId) throws JXQueryException;
	private native void abandon( long handle) throws JXQueryException;
	private native void setCreateIndexOpt( long handle, boolean isEnabled) throws JXQueryException;
	private native void setKeepLock( long handle, boolean isEnabled) throws JXQueryException;
	private native int createConstraint( long handle, int constraintType, String fieldId) throws JXQueryException; 
	private native void rewindList( long handle, int listId) throws JXQueryException;
	private native void rewindLists( long handle) throws JXQueryException;
	private native void sample( long handle, int sampleSize) throws JXQueryException;
	private native void saveList1( long handle, int listId, int mode) throws JXQueryException;
	private native void saveList2( long handle, int listId, long tagId, String nodeName) throws JXQueryException;
	private native boolean setAtCursor( long handle, int cursorId) throws JXQueryException;	
    public boolean shouldNotPool() { return m_shouldNotPool; }		
    /**
     * Neither createConstraint nor setApplyDataToGlobalIndex checks isValid before calling native
     * code.
     */
    public int createConstraint(int constraintType, String fieldId) throws JXQueryException {
        return createConstraint( m_object, constraintType, fieldId);
    }
    public void setApplyDataToGlobalIndex() throws JXQueryException {
        setApplyDataToGlobalIndex(m_object);
    };
    private native void setApplyDataToGlobalIndex( long handle) throws JXQueryException; 
	protected boolean isValid() {
		return (m_object != 0L);
	}
	/**
	 * Writes both codes and the message to the trace log, then hands nativeCode and the message to
	 * notifyQueryEngineOnError. That call ends in a throw, so this method does not return
	 * normally.
	 */
	protected void logNativeQueryTrace(String errorMessage, int nativeCode, int exceptionCode) throws NativeQueryException {
		TraceLogMessage.error("\nERROR-MESSAGE: "+errorMessage +
					"\nEXCEPTION-CODE: "+nativeCode+
					"\nNATIVE-CODE: "+exceptionCode);
		notifyQueryEngineOnError(nativeCode, errorMessage);
	}	
/**
 * 
 * @param errorMessage a description of the exception
 * @param exceptionCode the xserver exception code
 * forwards the error to the specific java exception.
 */	
	protected void notifyQueryEngineOnError(int exceptionCode, String errorMessage) throws NativeQueryException{
        // TLXNativeErrorMap picks the Java exception for the native code. The branches below only
        // add arguments to it before it is thrown.
        NativeQueryException nativeQueryException = TLXNativeErrorMap.getInstance().getQueryException(exceptionCode);
		// Document and node lock exceptions get the entry id string when one was set, and the raw
		// error message otherwise.
		if (nativeQueryException  instanceof QueryDocumentLockException ) {
			((QueryDocumentLockException) nativeQueryException).setArguments((m_internalEntry != null)?m_internalEntry.toString(): errorMessage);
		} else if (nativeQueryException  instanceof NodeLockedException ) {
		  	((NodeLockedException) nativeQueryException).setArguments((m_internalEntry != null)?m_internalEntry.toString():errorMessage);
		} else if (nativeQueryException instanceof QueryUniqueIndexConstraintFailException) {
            // With a null message, the unique-constraint exception is thrown without arguments.
            if (errorMessage != null) {
                int constraintId;
                String fieldValue;
                
                // Model 3 messages: take the text between the first '<' and the first '>', read
                // the number after its last colon, and subtract 5. The field value is everything
                // after '>'. For example, "<k:9>abc" gives constraint id 4 and value "abc".
                if(m_dataModelVersion == 3) {
                    //put a boundary to error message
                    int begin  = errorMessage.indexOf('<');
                    int end    = errorMessage.indexOf('>');

                    //parse out number of constraint Id
                    String constraintSection = errorMessage.substring(begin + 1, end);
                    int colon = constraintSection.lastIndexOf(':');
                    String constraintArg = constraintSection.substring(colon + 1);
                    constraintId = Integer.parseInt(constraintArg) - 5;
                    
                    //get the value field
                    fieldValue   = errorMessage.substring(end + 1); 
                } else {
                    //parse out the constraint id from the exception message
                    int i = errorMessage.indexOf(':');
                    assert i != -1: "should found the colon deliminator as contracted.";
                    String constraintId_ = errorMessage.substring(0, i);
                    constraintId = Integer.parseInt(constraintId_) - 5;
                    
                    //parse out the field value from the exception message
                    fieldValue = errorMessage.substring(i + 1);
                }
                 ((QueryUniqueIndexConstraintFailException) nativeQueryException).setArguments(
                         String.valueOf(constraintId), fieldValue);
            }
        } else if (nativeQueryException instanceof EmptyUniqueIndexConstraintNotAllowedException ) {
            // Arguments are filled only for model 3 with a non-null message, parsed as in the
            // unique-constraint case. Otherwise the exception is thrown as mapped.
            if (errorMessage != null && m_dataModelVersion == 3) {
                //put a boundary to error message
                int begin  = errorMessage.indexOf('<');
                int end    = errorMessage.indexOf('>');

                //parse out number of constraint Id
                String constraintSection = errorMessage.substring(begin + 1, end);
                int colon = constraintSection.lastIndexOf(':');
                String constraintArg = constraintSection.substring(colon + 1);
                int constraintId = Integer.parseInt(constraintArg) - 5;
             ( (EmptyUniqueIndexConstraintNotAllowedException)nativeQueryException).setArguments(String.valueOf(constraintId));
            }
        }
        // Reached on every path, so this method never returns normally.
        throw nativeQueryException;
    }
    /**
     * Acts only on CANCELLATION_ERROR_CODE with a pending request. It clears the field before
     * running the request, so the request fires only once even if doCancelRequest calls back into
     * this object. Callers still rethrow the original exception.
     */
    protected void checkCancelled(JXQueryException e) {
        if (e.getErrorCode() == CANCELLATION_ERROR_CODE && m_cancellationRequest != null) {
            CancellationRequest theCancellationRequest = m_cancellationRequest;
            m_cancellationRequest = null;
            theCancellationRequest.doCancelRequest();						
        }   
    }

}
