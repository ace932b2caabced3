/*
 * Translates an integer error code into a new exception object, which the caller can then throw or
 * inspect. Each known code is a private constant, and getQueryException switches over these
 * constants to pick one exception type. Any other code, including 0 and every positive value
 * except the two listed, produces QueryUnknownErrorException with the code as text. The class has
 * no instance fields, so calls through the shared instance from getInstance do not affect one
 * another.
 */
package com.drabenix.server.dsa.tlx.jni;

import com.drabenix.error.tlx.DocumentAlreadyExistsException;
import com.drabenix.error.tlx.EmptyUniqueIndexConstraintNotAllowedException;
import com.drabenix.error.tlx.NativeQueryException;
import com.drabenix.error.tlx.NativeQueryNotCancellableException;
import com.drabenix.error.tlx.NativeQueryTerminatedException;
import com.drabenix.error.tlx.NativeStorageOutOfDiskSpaceException;
import com.drabenix.error.tlx.NodeEndOfDocumentException;
import com.drabenix.error.tlx.NodeFractionOverflowException;
import com.drabenix.error.tlx.NodeInvalidNextfieldException;
import com.drabenix.error.tlx.NodeIoerrorException;
import com.drabenix.error.tlx.NodeLockedException;
import com.drabenix.error.tlx.NodeNotFoundException;
import com.drabenix.error.tlx.NodeRootDeleteErrException;
import com.drabenix.error.tlx.ParentCollectionLockedForClearDocumentsException;
import com.drabenix.error.tlx.QueryConstraintFailException;
import com.drabenix.error.tlx.QueryDeleteException;
import com.drabenix.error.tlx.QueryDocumentLockException;
import com.drabenix.error.tlx.QueryDocumentLongtermLockException;
import com.drabenix.error.tlx.QueryEndException;
import com.drabenix.error.tlx.QueryFileClearingLockException;
import com.drabenix.error.tlx.QueryFileResizedException;
import com.drabenix.error.tlx.QueryIndexDeleteException;
import com.drabenix.error.tlx.QueryIndexNotAvailableException;
import com.drabenix.error.tlx.QueryInvalidConditionException;
import com.drabenix.error.tlx.QueryInvalidConditionSetException;
import com.drabenix.error.tlx.QueryInvalidControllingConditionException;
import com.drabenix.error.tlx.QueryInvalidDataException;
import com.drabenix.error.tlx.QueryInvalidDocumentException;
import com.drabenix.error.tlx.QueryInvalidIndexException;
import com.drabenix.error.tlx.QueryInvalidOffsetException;
import com.drabenix.error.tlx.QueryInvalidOperationException;
import com.drabenix.error.tlx.QueryInvalidOrdinalException;
import com.drabenix.error.tlx.QueryInvalidRowException;
import com.drabenix.error.tlx.QueryInvalidStateException;
import com.drabenix.error.tlx.QueryInvalidUpdateException;
import com.drabenix.error.tlx.QueryMathException;
import com.drabenix.error.tlx.QueryMissingDictException;
import com.drabenix.error.tlx.QueryMissingFieldException;
import com.drabenix.error.tlx.QueryMissingIndexException;
import com.drabenix.error.tlx.QueryMissingNodeException;
import com.drabenix.error.tlx.QueryMissingRecordException;
import com.drabenix.error.tlx.QueryMissingResultException;
import com.drabenix.error.tlx.QueryNoListFoundException;
import com.drabenix.error.tlx.QueryNoSelectListException;
import com.drabenix.error.tlx.QueryNotSupportedException;
import com.drabenix.error.tlx.QueryNullFieldException;
import com.drabenix.error.tlx.QueryOutOfDiskSpaceException;
import com.drabenix.error.tlx.QueryReadException;
import com.drabenix.error.tlx.QueryReadOnlyException;
import com.drabenix.error.tlx.QueryRecordChangedException;
import com.drabenix.error.tlx.QueryRedistributionLockErrorException;
import com.drabenix.error.tlx.QueryRowAddException;
import com.drabenix.error.tlx.QueryRowDeleteException;
import com.drabenix.error.tlx.QueryTruncatedException;
import com.drabenix.error.tlx.QueryUniqueIndexConstraintFailException;
import com.drabenix.error.tlx.QueryUnknownErrorException;
import com.drabenix.error.tlx.QueryWriteException;

/**
 * Holds only constants and one switch, so instances cannot differ, and one shared instance is
 * enough.
 */
public final class TLXNativeErrorMap {
    
    /**
     * The constants are ordered by value, not by meaning. Every value must be distinct, because
     * all of them are case labels in getQueryException, and a repeated value is a compile error.
     * From -256 to -288 the run has no gaps.
     */
    private static final int CXQ_MISSING_RESULT                =   -256;
    private static final int CXQ_NO_SELECT_LIST                =   -257;
    private static final int CXQ_MISSING_DICT                  =   -258;
    private static final int CXQ_FILE_RESIZED                  =   -259;
    private static final int CXQ_TRUNCATED                     =   -260;
    private static final int CXQ_DELETED_ROW                   =   -261;
    private static final int CXQ_CONSTRAINT_FAIL               =   -262;
    private static final int CXQ_WRITE_ERROR                   =   -263;
    private static final int CXQ_MISSING_RECORD                =   -264;
    private static final int CXQ_NULL_FIELD                    =   -265;
    private static final int CXQ_RECORD_CHANGED                =   -266;
    private static final int CXQ_READ_ONLY                     =   -267;
    private static final int CXQ_INVALID_ORDINAL               =   -268;
    private static final int CXQ_NOT_ENOUGH_SPACE              =   -269;
    private static final int CXQ_INVALID_OPERATOR              =   -270;
    private static final int CXQ_INVALID_STATE                 =   -271;
    private static final int CXQ_END_OF_QUERY                  =   -272;
    private static final int CXQ_NO_LIST                       =   -273;
    private static final int CXQ_INVALID_ITEM                  =   -274;
    private static final int CXQ_READ_ERROR                    =   -275;
    private static final int CXQ_DELETE_ERROR                  =   -276;
    private static final int CXQ_ADD_ROW_ERROR                 =   -277;
    private static final int CXQ_INVALID_ROW                   =   -278;
    private static final int CXQ_INVALID_CNTRLING_CONDITION    =   -279;
    private static final int CXQ_MISSING_INDEX                 =   -280;
    private static final int CXQ_INVALID_COND_SET              =   -281;
    private static final int CXQ_INVALID_CONDITION             =   -282;
    private static final int CXQ_INDEX_UNAVAILABLE             =   -283;
    private static final int CXQ_INDEX_DELETED                 =   -284;
    private static final int CXQ_INVALID_INDEX                 =   -285;
    private static final int CXQ_MISSING_FIELD                 =   -286;
    private static final int CXQ_INVALID_DATA                  =   -287;
    private static final int CXQ_MATH_EXCEPTION                =   -288;
    /**
     * Values skipped in this table, such as -289 through -293, have no case and end in
     * QueryUnknownErrorException.
     */
    private static final int CXQ_INVALID_OFFSET                =   -294;
    private static final int CXQ_DOC_ALREADY_EXIST             =   -297;
    private static final int CXQ_RECORD_LOCK                   =   -298;
    private static final int CXQ_LONGTERM_LOCKED               =   -299;
    private static final int CXQ_FILE_CLEARING                 =   -308;
    private static final int CXQ_EMPTY_UNIQUE_CONSTRAINT       =   -309;
    private static final int CXQ_UNIQUE_CONSTRAINT_FAILURE     =   -310;
    private static final int CXQ_INVALID_UPDATE                =   -315;
    private static final int CXQ_MISSING_NODE         		   =   -316;
    private static final int CXQ_REDISTRIBUTION_LOCK_ERROR     =   -319;
    private static final int CXQ_QUERY_CANCELLED			   =   -380;
    private static final int CXQ_QUERY_NOT_CANCELLABLE		   =   -381;
    private static final int COLLECTION_LOCKED_FOR_CLEAR	   =   -408;
    /**
     * The node codes from -453 to -462 skip -455, -456 and -459, so those three map to the
     * unknown-error exception.
     */
    private static final int CXQ_NODE_INVALID_NEXTFIELD		   =   -453;
    private static final int CXQ_NODE_END_OF_DOCUMENT		   =   -454;
    private static final int CXQ_NODE_IOERROR				   =   -457;
    private static final int CXQ_NODE_ROOT_DELETE_ERR		   =   -458;
    private static final int CXQ_NODE_NOT_FOUND				   =   -460;
    private static final int CXQ_NODE_LOCKED				   =   -461;
    private static final int CXQ_NODE_FRACTION_OVERFLOW		   =   -462;
    /**
     * This is one of only two positive codes. It maps to the same exception type as
     * CXQ_RECORD_LOCK, so callers cannot tell the two apart by the type returned.
     */
    private static final int CXQ_RECORD_RAWLOCK                =   33797;    

    /**
     * This is the second positive code. It yields NativeStorageOutOfDiskSpaceException, a
     * different type from the QueryOutOfDiskSpaceException returned for CXQ_NOT_ENOUGH_SPACE.
     */
    private static final int CXQ_OUT_OF_DISKSPACE              =   50746;
    
    /**
     * This code is matched exactly, like the others, so a nearby value such as -99998 falls to the
     * default.
     */
    private static final int CXQ_NOT_SUPPORTED                 =  -99999;

    /**
     * Created eagerly when the class is initialized, so getInstance never returns null and needs
     * no locking.
     */
    private static final TLXNativeErrorMap m_thisInstance =
           new TLXNativeErrorMap();

    /**
     * Returns the same object on every call; because the map keeps no state, sharing it has no
     * side effects.
     */
    public static TLXNativeErrorMap getInstance() {
        return m_thisInstance;
    }

    /**
     * Builds a new exception on every call and returns it without throwing, so the caller owns the
     * object and must throw it itself; no code maps to null. For example, -272 yields a new
     * QueryEndException, while 0 or -289 yields QueryUnknownErrorException built with the string
     * "0" or "-289".
     */
    public NativeQueryException getQueryException(int code) {
        // Every case returns directly, so no label falls through to the next. A new code needs
        // both a distinct constant and its own case here; otherwise it becomes an unknown error
        // with no warning.
        switch (code) {
            case CXQ_MISSING_RESULT:
                return new QueryMissingResultException();
            case CXQ_NO_SELECT_LIST:
                return new QueryNoSelectListException();
            case CXQ_MISSING_DICT:
                return new QueryMissingDictException();
            case CXQ_FILE_RESIZED:
                return new QueryFileResizedException();
            case CXQ_TRUNCATED:
                return new QueryTruncatedException();
            case CXQ_DELETED_ROW:
                return new QueryRowDeleteException();
            case CXQ_CONSTRAINT_FAIL:
                return new QueryConstraintFailException();
            case CXQ_WRITE_ERROR:
                return new QueryWriteException();
            case CXQ_MISSING_RECORD:
                return new QueryMissingRecordException();
            case CXQ_NULL_FIELD:
            	return new QueryNullFieldException();
            case CXQ_RECORD_CHANGED:
                return new QueryRecordChangedException();
            case CXQ_READ_ONLY:
                return new QueryReadOnlyException();
            case CXQ_INVALID_ORDINAL:
                return new QueryInvalidOrdinalException();
            // CXQ_NOT_ENOUGH_SPACE is reported as a query-level out-of-space exception, unlike
            // CXQ_OUT_OF_DISKSPACE further below.
            case CXQ_NOT_ENOUGH_SPACE:
                return new QueryOutOfDiskSpaceException();
            case CXQ_INVALID_OPERATOR:
                return new QueryInvalidOperationException();
            case CXQ_INVALID_STATE:
                return new QueryInvalidStateException();
            case CXQ_END_OF_QUERY:
                return new QueryEndException();
            case CXQ_NO_LIST:
                return new QueryNoListFoundException();
            // CXQ_INVALID_ITEM is reported as an invalid document, not as an invalid item.
            case CXQ_INVALID_ITEM:
                return new QueryInvalidDocumentException();
            case CXQ_READ_ERROR:
                return new QueryReadException();
            case CXQ_DELETE_ERROR:
                return new QueryDeleteException();
            case CXQ_ADD_ROW_ERROR:
                return new QueryRowAddException();
            case CXQ_INVALID_ROW:
                return new QueryInvalidRowException();
            case CXQ_INVALID_CNTRLING_CONDITION:
                return new QueryInvalidControllingConditionException();
            case CXQ_MISSING_INDEX:
                return new QueryMissingIndexException();
            case CXQ_INVALID_COND_SET:
                return new QueryInvalidConditionSetException();
            case CXQ_INVALID_CONDITION:
                return new QueryInvalidConditionException();
            case CXQ_INDEX_UNAVAILABLE:
                return new QueryIndexNotAvailableException();
            case CXQ_INDEX_DELETED:
                return new QueryIndexDeleteException();
            case CXQ_INVALID_INDEX:
                return new QueryInvalidIndexException();
            case CXQ_MISSING_FIELD:
                return new QueryMissingFieldException();
            case CXQ_INVALID_DATA:
                return new QueryInvalidDataException();
            case CXQ_MATH_EXCEPTION:
                return new QueryMathException();
            case CXQ_INVALID_OFFSET:
            	return new QueryInvalidOffsetException();
            // Two codes, 33797 and -298, produce the same QueryDocumentLockException. Only
            // CXQ_LONGTERM_LOCKED has a separate lock type.
            case CXQ_RECORD_RAWLOCK:
            	return new QueryDocumentLockException();
            case CXQ_RECORD_LOCK:
            	return new QueryDocumentLockException();
            case CXQ_LONGTERM_LOCKED:
            	return new QueryDocumentLongtermLockException();
            case CXQ_DOC_ALREADY_EXIST:
            	return new DocumentAlreadyExistsException();
            case CXQ_FILE_CLEARING:
            	return new QueryFileClearingLockException();
            case CXQ_REDISTRIBUTION_LOCK_ERROR:
            	return new QueryRedistributionLockErrorException();
            case CXQ_OUT_OF_DISKSPACE:
            	return new NativeStorageOutOfDiskSpaceException();
            case CXQ_EMPTY_UNIQUE_CONSTRAINT:
                return new EmptyUniqueIndexConstraintNotAllowedException();
            case CXQ_UNIQUE_CONSTRAINT_FAILURE:
            	return new QueryUniqueIndexConstraintFailException();
            case CXQ_INVALID_UPDATE:
            	return new QueryInvalidUpdateException();
            case CXQ_MISSING_NODE:
            	return new QueryMissingNodeException();
            case CXQ_QUERY_CANCELLED:
            	return new NativeQueryTerminatedException();
            case CXQ_QUERY_NOT_CANCELLABLE:
            	return new NativeQueryNotCancellableException();
            case COLLECTION_LOCKED_FOR_CLEAR:
            	return new ParentCollectionLockedForClearDocumentsException();
            case CXQ_NODE_INVALID_NEXTFIELD:
            	return new NodeInvalidNextfieldException();
            case CXQ_NODE_END_OF_DOCUMENT:
            	return new NodeEndOfDocumentException();
            case CXQ_NODE_IOERROR:
            	return new NodeIoerrorException();
            case CXQ_NODE_ROOT_DELETE_ERR:
            	return new NodeRootDeleteErrException();
            case CXQ_NODE_NOT_FOUND:
            	return new NodeNotFoundException();
            case CXQ_NODE_LOCKED:
            	return new NodeLockedException();
            case CXQ_NODE_FRACTION_OVERFLOW:
            	return new NodeFractionOverflowException();
            // Only an exact match counts: -99999 maps to QueryNotSupportedException, but no range
            // of codes does.
            case CXQ_NOT_SUPPORTED:
                return new QueryNotSupportedException();
        }
        // Reached only when no case matched. The numeric code is passed as the constructor's
        // string argument, which is the only place any returned exception keeps the raw code.
        return new QueryUnknownErrorException(String.valueOf(code));
    }
}
