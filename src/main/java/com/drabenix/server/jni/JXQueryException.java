package com.drabenix.server.jni;

/** An exception object used for indicating XDS query errors.
 */
public class JXQueryException extends Exception
{
    /** The constructor of the Exception object.
     * @param p_errorCode  The XDS query error code.
     * @param p_message  The message associated with the error.
     */
    public JXQueryException(int p_errorCode, String p_message)
    {
        super(p_message);
        // The code is stored as given, with no range check. The message is returned by
        // getMessage().
        m_errorCode = p_errorCode;
    }

    /** Returns the error code associated with this exception.
     */
    public final int getErrorCode()
    {
        return m_errorCode;
    }

    /** The error code for the exception.
     */
    private int m_errorCode;
}
