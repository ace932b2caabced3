/*
 * Turns XA error codes into readable exceptions. A static table maps each listed XAException code
 * to a symbolic name and a message, and the constructors build the exception message from that
 * table plus the branch Xid. The instance methods then turn the stored code into a BaseStatus or a
 * retry flag. Wrapping another XAException copies its code and keeps it as the cause. The table is
 * filled once in the static initializer and only read afterwards, and codes missing from it fall
 * back to generic text rather than failing.
 */
package com.drabenix.server.transaction.exceptions;

import com.drabenix.server.transaction.status.BaseStatus;
import com.drabenix.util.IntObjectMap;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

public class TLXAException extends XAException
{
    /**
     * Keyed by the int XA code; each value is cast to ErrorCodeInfo on lookup, so only
     * ErrorCodeInfo objects may be stored here.
     */
    private static final IntObjectMap ERROR_CODE_ERROR_MESSAGES 
                                                            = new IntObjectMap();
    /**
     * Returned by getErrorName for a code that has no table entry.
     */
    private static final String UNKNOWN_ERROR_CODE_NAME = "UNKNOWN";
    /**
     * Added after the table message, followed by the Xid's toString, only when an Xid is supplied.
     */
    private static final String XID_MESSAGE = " This occured on transaction "
                                                           + "branch: ";
    /**
     * Used in place of a table message for unmapped codes; the code itself is appended in decimal.
     */
    private static final String 
                        NO_ERROR_MESSAGES_FOR_ERROR_CODE = "There is no error "
                                            + "message associated with the " 
                                            + "error code: ";
    
    static {
        // The XA_ codes carry an [INFO} prefix and the XAER_ codes an [ERROR] prefix; this prefix
        // is the only severity hint in the resulting message.
        ERROR_CODE_ERROR_MESSAGES.put(XAException.XA_HEURCOM, 
                new ErrorCodeInfo("XA_HEURCOM", "[INFO}: The transaction "
                        + "branch has been heuristically committed.")); 
        ERROR_CODE_ERROR_MESSAGES.put(XAException.XA_HEURHAZ, 
                new ErrorCodeInfo("XA_HEURHAZ", "[INFO}: The transaction "
                        + "branch may have been heuristically completed."));
        ERROR_CODE_ERROR_MESSAGES.put(XAException.XA_HEURMIX, 
                new ErrorCodeInfo("XA_HEURMIX", "[INFO}: The transaction "
                        + "branch has been heuristically committed and "
                        + "rolled back"));
        ERROR_CODE_ERROR_MESSAGES.put(XAException.XA_HEURRB, 
                new ErrorCodeInfo("XA_HEURRB", "[INFO}: The transactino "
                        + "branch has been heuristically rolled back."));
        ERROR_CODE_ERROR_MESSAGES.put(XAException.XA_NOMIGRATE, 
                new ErrorCodeInfo("XA_NOMIGRATE", "[INFO}: Resumption must "
                        + "occur where the suspension occurred."));
        ERROR_CODE_ERROR_MESSAGES.put(XAException.XA_RBCOMMFAIL, 
                new ErrorCodeInfo("XA_RBCOMMFAIL", "[INFO}: The transaction "
                        + "branch has been rolled back due to communication "
                        + "failure"));
        ERROR_CODE_ERROR_MESSAGES.put(XAException.XA_RBDEADLOCK, 
                new ErrorCodeInfo("XA_RBDEADLOCK", "[INFO}: The transaction "
                        + "branch has detected to be in a deadlock state"));
        ERROR_CODE_ERROR_MESSAGES.put(XAException.XA_RBINTEGRITY, 
                new ErrorCodeInfo("XA_RBINTEGRITY", "[INFO}: A condition that "
                        + "violates the integrity of the resource has been "
                        + "detected."));
        ERROR_CODE_ERROR_MESSAGES.put(XAException.XA_RBOTHER, 
                new ErrorCodeInfo("XA_RBOTHER", "[INFO}: The resource managre "
                        +"rolled back the transaction branch for an unknown "
                        + "reason."));
        ERROR_CODE_ERROR_MESSAGES.put(XAException.XA_RBPROTO, 
                new ErrorCodeInfo("XA_RBPROTO", "[INFO}: The transaction "
                        + "branch has caused a protocol error in the resource "
                        + "manager"));
        ERROR_CODE_ERROR_MESSAGES.put(XAException.XA_RBROLLBACK, 
                new ErrorCodeInfo("XA_RBROLLBACK", "[INFO}: The transaction "
                        + "branch has been rolled back for an unspecified "
                        + "reason"));
        ERROR_CODE_ERROR_MESSAGES.put(XAException.XA_RBTIMEOUT, 
                new ErrorCodeInfo("XA_RBTIMEOUT", "[INFO}: The transaction "
                        + "branch has been rolled back because it took to "
                        + "long"));
        ERROR_CODE_ERROR_MESSAGES.put(XAException.XA_RDONLY, 
                new ErrorCodeInfo("XA_RDONLY", "[INFO}: The transaction "
                        + "branch was heuristically marked as read only and "
                        + "committed"));
        ERROR_CODE_ERROR_MESSAGES.put(XAException.XA_RETRY, 
                new ErrorCodeInfo("XA_RETRY", "[INFO}: The routine returned "
                        + "with no effect and may be reissued."));
        ERROR_CODE_ERROR_MESSAGES.put(XAException.XAER_ASYNC, 
                new ErrorCodeInfo("XAER_ASYNC", "[ERROR]: There is an "
                        + "asyynchronous operation already outstanding."));
        ERROR_CODE_ERROR_MESSAGES.put(XAException.XAER_DUPID, 
                new ErrorCodeInfo("XAER_DUPID", "[ERROR]: The xid already "
                        + "exist"));
        ERROR_CODE_ERROR_MESSAGES.put(XAException.XAER_INVAL, 
                new ErrorCodeInfo("XAER_INVAL", "[ERROR]: Invalid arguments "
                        + "arg given."));
        ERROR_CODE_ERROR_MESSAGES.put(XAException.XAER_NOTA, 
                new ErrorCodeInfo("XAER_NOTA", "[ERROR]: The xid is not "
                        + "valid"));
        ERROR_CODE_ERROR_MESSAGES.put(XAException.XAER_OUTSIDE, 
                new ErrorCodeInfo("XAER_OUTSIDE", "[ERROR]: The resource "
                        + "mananger is doing work outside a global "
                        + "transactien;"));
        ERROR_CODE_ERROR_MESSAGES.put(XAException.XAER_PROTO, 
                new ErrorCodeInfo("XAER_PROTO", "[ERROR]: Routine was "
                        + "invoked in the improper context."));
        ERROR_CODE_ERROR_MESSAGES.put(XAException.XAER_RMERR, 
                new ErrorCodeInfo("XAER_RMERR", "[ERROR]: A resource "
                        + "mananger error has occcurrend in the transaction "
                        + "branch."));
        ERROR_CODE_ERROR_MESSAGES.put(XAException.XAER_RMFAIL, 
                new ErrorCodeInfo("XAER_RMFAIL", "[ERROR]: Resource manager "
                        + "is unavailable."));
    }
    
    /**
     * Nothing is assigned here, so the message stays null and errorCode keeps the default it gets
     * from XAException.
     */
    public TLXAException() {
        
    }
    
    public TLXAException(int errorCode, Xid xid) {
        super(getErrorCodeMessage(errorCode, xid));
        // The message-only superclass constructor does not record the code, so it is set here;
        // getStatus and isRetryException read it.
        this.errorCode = errorCode;
    }
    
    /**
     * Copies the wrapped exception's code and keeps the original as the cause, so its stack trace
     * survives; a null xaException fails with NullPointerException when its code is read.
     */
    public TLXAException(XAException xaException, Xid xid) {
        this(xaException.errorCode, xid);
        // initCause succeeds because the string constructor leaves the cause unset; a second call
        // would throw IllegalStateException.
        this.initCause(xaException);
    }

    /**
     * There are three outcomes: an unmapped code gives the generic text plus the code; a mapped
     * code with an Xid gives its message, the branch text and the Xid; a mapped code without an
     * Xid gives the message alone. For example, XA_RETRY with a null Xid returns just the reissue
     * message.
     */
    private static String getErrorCodeMessage(int errorCode, Xid xid) {
        String errorMessage;
        
        ErrorCodeInfo errorCodeMessageObject = 
            (ErrorCodeInfo)ERROR_CODE_ERROR_MESSAGES.get(errorCode);

        if (errorCodeMessageObject == null) {
            errorMessage = NO_ERROR_MESSAGES_FOR_ERROR_CODE + errorCode;
        }
        else if (xid != null) {
            errorMessage =   errorCodeMessageObject.getErrorCodeMessage() 
                         + XID_MESSAGE 
                         + xid;
        }
        else {
            errorMessage = errorCodeMessageObject.getErrorCodeMessage();
        }
        
        return errorMessage;

    }
    
    /**
     * Returns the constant's name, for example XAER_NOTA, or UNKNOWN when the table holds no entry
     * for the code.
     */
    public static String getErrorName(int errorCode) {
        ErrorCodeInfo errorCodeInfo = 
            ((ErrorCodeInfo)ERROR_CODE_ERROR_MESSAGES.get(errorCode));
        String errorName;

        if (errorCodeInfo == null) {
            errorName = UNKNOWN_ERROR_CODE_NAME;
        }
        else {
            errorName = errorCodeInfo.getErrorCodeName();
        }
        
        return errorName;
    }
    
    public int getErrorCode() {
        return errorCode;
    }
    
    /**
     * Maps the stored code to the status it implies. Heuristic codes go to the matching heuristic
     * status, rollback codes to STATUS_ROLLEDBACK and XAER_ codes to STATUS_UNKNOWN. XA_NOMIGRATE
     * and XA_RETRY return null, so callers must handle a null result.
     */
    public BaseStatus getStatus() {
        
        BaseStatus baseStatus;
        
        switch(errorCode) {
            case XA_HEURCOM: {
                baseStatus = BaseStatus.STATUS_HEURISTICALLY_COMMITTED;
                break;
            }
            // XA_HEURHAZ is reported the same way as XA_HEURMIX, as mixed.
            case XA_HEURHAZ: {
                baseStatus = BaseStatus.STATUS_HEURISTICALLY_MIXED;
                break;
            }
            case XA_HEURMIX: {
                baseStatus = BaseStatus.STATUS_HEURISTICALLY_MIXED;
                break;
            }
            case XA_HEURRB: {
                baseStatus = BaseStatus.STATUS_HEURISTICALLY_ROLLEDBACK;
                break;
            }
            case XA_NOMIGRATE: {
                baseStatus = null;
                break;
            }
            case XA_RBCOMMFAIL:
            case XA_RBDEADLOCK:
            case XA_RBINTEGRITY:
            case XA_RBOTHER:
            case XA_RBPROTO:
            case XA_RBROLLBACK:
            case XA_RBTIMEOUT :
            // XA_RBEND has no entry in the message table, so its exceptions carry the generic
            // message and getErrorName returns UNKNOWN, yet it still maps to rolled back here.
            case XA_RBEND: {
                baseStatus = BaseStatus.STATUS_ROLLEDBACK;
                break;
            }
            // Read-only is reported as heuristically committed, not as a status of its own.
            case XA_RDONLY: {
                baseStatus = BaseStatus.STATUS_HEURISTICALLY_COMMITTED;
                break;
            }
            case XA_RETRY: {
                baseStatus = null;
                break;
            }
                        
            case XAER_RMFAIL:
            case XAER_RMERR: 
            case XAER_OUTSIDE: 
            case XAER_INVAL: 
            case XAER_DUPID: 
            case XAER_PROTO: 
            case XAER_ASYNC: 
            case XAER_NOTA: {
                baseStatus = BaseStatus.STATUS_UNKNOWN;
                break;
            }
            
            // An unlisted code throws AssertionError when assertions are enabled; otherwise it
            // falls through to STATUS_UNKNOWN.
            default: assert(false);
                     baseStatus = BaseStatus.STATUS_UNKNOWN;
        }
        return baseStatus;
    }

    /**
     * True only for XA_RETRY, the code whose message says the call had no effect and may be
     * reissued.
     */
    public boolean isRetryException() {
        return errorCode == XA_RETRY;
    }

    /**
     * Immutable pair of a symbolic code name and a readable message, used as the table's values.
     */
    protected static class ErrorCodeInfo {
        private final String m_errorCodeName;
        private final String m_errorCodeMessage;
        
        public ErrorCodeInfo(String errorCodeName, String errorCodeMessage) {
            m_errorCodeName = errorCodeName;
            m_errorCodeMessage = errorCodeMessage;
        }
        
        public String getErrorCodeMessage() {
            return m_errorCodeMessage;
        }
        
        public String getErrorCodeName() {
            return m_errorCodeName;
        }
    }
}
