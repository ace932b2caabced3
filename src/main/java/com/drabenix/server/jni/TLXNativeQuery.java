/*
 * Declares the contract for a query execution unit that callers configure with conditions,
 * selections, lists and lock settings, then prepare, run and read back through integer field, list
 * and cursor ids. Results come back as typed arrays, FieldData, strings, Readers, or bytes copied
 * into caller-supplied arrays. Most methods report failure with JXQueryException. Several
 * accessors and setters, such as getHandle, shouldNotPool, detach and setEntryIdOnErrorReport,
 * declare no checked exception.
 */
package com.drabenix.server.jni;

import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.util.ExecutionUnit;
import com.drabenix.util.exception.ChainableException;
import com.drabenix.xquery.tlx.TLXQueryEnvironment;
import com.drabenix.xquery.tlx.streaming.NodeCursorStream;

import java.io.EOFException;
import java.io.Reader;
import java.nio.Buffer;

public interface TLXNativeQuery extends ExecutionUnit {
    void setApplyDataToGlobalIndex() throws JXQueryException;

    int getDataModelVersion();

    /**
     * The shorter overload below omits useJdbc and bellAckTimeout; both return an int.
     */
    int beginWrite(String docName, int writeType, int schemaVersion, int useJdbc, long bellAckTimeout)
            throws JXQueryException;

    int beginWrite(String docName, int writeType, int schemaVersion) throws JXQueryException;

    void targetDocument(String docName) throws JXQueryException;

    void setLockModel(boolean docModel) throws JXQueryException;

    /**
     * Three overloads accept the stream data as a byte array, a char array or an NIO Buffer, and
     * the Buffer form takes one extra boolean.
     */
    void processStreamEvents(byte[] bytes, int streamDataSize, int[] eventRecords, boolean flag) throws JXQueryException;

    void processStreamEvents(char[] chars, int streamDataSize, int[] eventRecords, boolean flag) throws JXQueryException;

    void processStreamEvents(Buffer buffer, int streamDataSize, int[] eventRecords, boolean flag, boolean flag1)
            throws JXQueryException;

    int countFailedUpdates() throws JXQueryException;

    NodeCursorStream createNodeCursorStream(TLXQueryEnvironment environment)
            throws JXQueryException;

    /**
     * Takes a list id and a constraint type id string, and returns an int.
     */
    int createConstraint(int listId, String constraintTypeId) throws JXQueryException;

    /**
     * Declares no checked exception, so it can be called without handling JXQueryException.
     */
    boolean shouldNotPool();

    void setKeepLock(boolean keepLock) throws JXQueryException;

    void setOwner() throws JXQueryException;

    void setCreateIndexOption(boolean createIndex) throws JXQueryException;

    void setDefaultOwner(long ownerID) throws JXQueryException;

    /**
     * Returns the handle as a long and, unlike most members, declares no checked exception.
     */
    long getHandle();

    void setFlagToReleaseFileHandle(boolean flag);

    /**
     * setFile and clearFile both return a long, and setFile also takes an int dialect.
     */
    long setFile(long fileHandle, int dialect) throws JXQueryException;

    long clearFile() throws JXQueryException;

    void abort() throws JXQueryException;

    void setLockOption(int lockOption) throws JXQueryException;

    /**
     * Owner-specific form of setLockOption; the owner id is a long, as in setDefaultOwner.
     */
    void setLockOptionForOwner(int lockOption, long ownerID) throws JXQueryException;

    /**
     * An int setter and getter pair; neither declares a checked exception.
     */
    void setDynamicResultId(int id);

    int getDynamicResultId();

    /**
     * Declares ChainableException rather than JXQueryException, while its counterpart detach
     * declares none, so callers handle the two differently.
     */
    void attach(long handle, boolean predicateValue) throws ChainableException;

    void detach();

    /**
     * The addCondition overloads differ only in the type of the two comparison values, String, int
     * or double, and each takes opcode before dataType.
     */
    void addCondition(int counterNumber, Field field, String sqlOperator, int opcode, int dataType, String value, String compare2NdValue)
            throws JXQueryException;

    void addCondition(int counterNumber, Field field, String sqlOperator, int opcode, int dataType, int value, int second2NdValue)
            throws JXQueryException;

    void addCondition(int counterNumber, Field field, String sqlOperator, int opcode, int dataType, double value, double compare2NdValue)
            throws JXQueryException;

    /**
     * Compares against Field objects rather than literal values, and takes the SQL operator as an
     * int, not a String as in addCondition.
     */
    void addConditionSelf(int listId, Field field, String InclusiveUpperBound, int dataType, int sqlOperator, Field value, Field compare2ndValue)
            throws JXQueryException;

    /**
     * Unlike addCondition, these overloads take a list id first, pass dataType before opcode, use
     * float rather than double, and add a constraintTypeId string.
     */
    void addIndexedCondition(int listId, Field field, String sqlOperator, int dataType, int opcode, String value, String compare2NdValue, String constraintTypeId)
            throws JXQueryException;

    void addIndexedCondition(int listId, Field field, String sqlOperator, int dataType, int opcode, int value, int second2NdValue, String constraintTypeId)
            throws JXQueryException;

    void addIndexedCondition(int listId, Field field, String sqlOperator, int dataType, int opcode, float value, float compare2NdValue, String constraintTypeId)
            throws JXQueryException;

    /**
     * Each addSelection overload returns an int; they range from the Field alone to forms with a
     * function name or an index.
     */
    int addSelection(Field field, String constraintTypeId, int dataType)
            throws JXQueryException;

    int addSelection(Field field) throws JXQueryException;

    int addSelection(Field field, int dataType, int opcode, String function_name, int LeftValue)
            throws JXQueryException;

    int addSelection(Field field, int index, int jniConst)
            throws JXQueryException;

    /**
     * Three reset methods: clear takes no id, clearList takes one list id, and clearLists takes
     * none.
     */
    void clear() throws JXQueryException;

    void clearList(int listId) throws JXQueryException;

    void clearLists() throws JXQueryException;

    void closeCursor(int cursorId) throws JXQueryException;

    /**
     * fetchAll and next return booleans, while execute returns nothing.
     */
    boolean fetchAll() throws JXQueryException;

    void execute() throws JXQueryException;

    int getCount() throws JXQueryException ;

    /**
     * The getFieldDataAs methods return FieldData in string, integer or float form; the array
     * getters below each have an Ext variant.
     */
    FieldData getFieldDataAsString(int fieldId, int value)
            throws JXQueryException;

    /**
     * These overloads fill a caller byte array and return an int, and they may throw EOFException
     * as well as JXQueryException.
     */
    int getFieldDataFromOffset(int fieldId, byte[] bytes, int streamDataSize, int eventRecords, int flag)
            throws JXQueryException, EOFException;

    int getFieldDataFromOffset(int fieldId, byte[] bytes, int streamDataSize, int eventRecords, int offset, int keyCount)
            throws JXQueryException, EOFException;

    int getFieldDataFromOffset(int fieldId, byte[] bytes, int streamDataSize, int eventRecords, int offset,
                               int keyCount, String keyCode) throws JXQueryException, EOFException;

    String[] getString(int fieldId) throws JXQueryException;

    String[] getStringExt(int fieldId) throws JXQueryException;

    String getCompleteString(int fieldId) throws JXQueryException;

    /**
     * Returns the field as a char array, and takes an isSettingPrefix flag.
     */
    char[] getField(int fieldId, boolean isSettingPrefix) throws JXQueryException;

    Reader getReader(int fieldId) throws JXQueryException;

    FieldData getFieldDataAsInteger(int fieldId, int value)
            throws JXQueryException;

    int[] getInt(int fieldId) throws JXQueryException;

    int[] getIntExt(int fieldId) throws JXQueryException;

    FieldData getFieldDataAsFloat(int fieldId, int value)
            throws JXQueryException;

    float[] getFloat(int fieldId) throws JXQueryException;

    float[] getFloatExt(int fieldId) throws JXQueryException;

    /**
     * getPath handles one field and type id; getPaths and getPathsExt take three int arrays
     * instead and return an int matrix.
     */
    int[][] getPath(int fieldId, int typeId) throws JXQueryException;

    int[][] getPaths(int[] fieldList, int[] LeftValueTypeId, int[] constraintTypeId)
            throws JXQueryException;

    int[][] getPathsExt(int[] fieldList, int[] LeftValueTypeId, int[] constraintTypeId)
            throws JXQueryException;

    /**
     * Takes two path matrices, a preferences matrix and an isLeft flag, and returns a single int
     * matrix.
     */
    int[][] getMergedPaths(int[][] paths1, int[][] paths2, int[][] preferences, boolean isLeft) throws JXQueryException;

    void init() throws JXQueryException;

    boolean next() throws JXQueryException;

    int openCursor() throws JXQueryException;

    /**
     * The prepare overloads take nothing, a schema version, a lock type and duration, or a lock
     * mode plus type and duration.
     */
    void prepare() throws JXQueryException;

    void prepare(int schemaVersion) throws JXQueryException;

    void prepare(int lockMode, int LockType, int lockDuration)
            throws JXQueryException;

    void prepare(int LockType, int lockDuration) throws JXQueryException;

    void rewindList(int listId) throws JXQueryException;

    void rewindLists() throws JXQueryException;

    void sample(int valueCount) throws JXQueryException;

    /**
     * One saveList overload takes an int index, and the other takes a long index plus a document
     * name.
     */
    void saveList(int listId, int listIndex) throws JXQueryException;

    void saveList(int listId, long index, String docName)
            throws JXQueryException;

    boolean setAtCursor(int cursorId) throws JXQueryException;

    int setIntFieldData(int fieldId, int offset, int newLength)
            throws JXQueryException;

    /**
     * Mirrors getFieldDataFromOffset but declares no EOFException, and the longer overload ends
     * with TraceType instead of keyCode.
     */
    int setFieldDataAtOffset(int fieldId, byte[] bytes, int streamDataSize, int eventRecords, int flag)
            throws JXQueryException;

    int setFieldDataAtOffset(int fieldId, byte[] bytes, int streamDataSize, int eventRecords,
                             int offset, int keyCount, int TraceType)
            throws JXQueryException;

    /**
     * Takes an offset and a length within the field and returns an int.
     */
    int deleteFieldDataFromOffset(int fieldId, int offset, int length)
            throws JXQueryException;

    void addIntersection(int listId, int sourceListId, int constraintTypeId, int dataType, int index) throws JXQueryException;

    String getDate(int fieldId) throws JXQueryException;

    long addSelections(byte[] bytes, int propertyId, int streamDataSize)
            throws JXQueryException;

    /**
     * The two getDocumentStream overloads order their arguments differently: byte array first
     * here, long size first in the other.
     */
    long getDocumentStream(byte[] bytes, int streamDataSize, int flag)
            throws JXQueryException;

    /**
     * Takes a long size and returns a Reader instead of filling a byte array.
     */
    Reader getPartialDocument(long streamDataSize) throws JXQueryException;

    void addRepeatCondition(int listId, int offset, int length) throws JXQueryException;

    void addToList(int listId, String attributeValue, boolean containsWhitespace) throws JXQueryException;

    long getDocumentStream(long streamDataSize, byte[] bytes, int indexid,
                           int keyCount) throws JXQueryException;

    String getUniqueId() throws JXQueryException;

    /**
     * Unlike execute, returns a boolean and takes a schema version.
     */
    boolean run(int schemaVersion) throws JXQueryException;

    void setEntryIdOnErrorReport(InternalEntryId id);

}
