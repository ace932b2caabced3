package com.drabenix.server.jni;

import com.drabenix.util.exception.ChainableException;

/** This class represents a query object for matching XDS nodes.
 */
public final class JXNodeQuery extends JXQuery
{
    /** Creates a <CODE>JXNodeQuery</CODE> object.
     * @param  p_transaction  The current transaction handle.
     */
    public JXNodeQuery(long p_transaction) throws ChainableException
    {
        // Defaults to the document level, JConstants.JDOCUMENT (3), and passes false for the
        // unused flag.
        this(JConstants.JDOCUMENT, p_transaction, false);
    }

    /** Creates a <CODE>JXNodeQuery</CODE> object. A node query object associated
     *  with a level, such as documentNode and collectionNode.
     * @param  p_level  A level in the XDS hierarchy.
     * @param  p_transaction  The current transaction handle.
     */
    public JXNodeQuery(int p_level, long p_transaction, boolean no_use) throws ChainableException
    {
        // The level and flag are passed to JXQuery unchanged.
        super(p_level, p_transaction, no_use);
    }

    /** This method will set the target document for this query object.
     *  <CODE>JXNodeQuery</CODE> objects must target a specifc document.
     * @param  p_docName  The document to target.
    */
    public final void targetDocument(String p_docName, boolean p_lockOnRead, boolean p_lockOnWrite)
      throws JXQueryException
    {
        // The native call is made only when isValid() is true. Otherwise the
        // INVALID_NATIVE_QUERY_EXCEPTION instance is thrown.
        if (isValid() == true) {
            targetDocument(m_object, p_docName, p_lockOnRead, p_lockOnWrite);
        } else {
            throw INVALID_NATIVE_QUERY_EXCEPTION;
        }
    }

    /** Sets the lock model for the XDS query.
     *
     * @param p_lockMode If true, the lock model is STRICT, otherwise, the lock model is LAX.
     *      In a document-level query, if the lock model is in STRICT mode, the associated document and all its attached collections will be locked.
     *      If the lock model is in LAX mode, only the associated document will be locked.
     *      This parameter is valid for document-level query only.
     *      For any other level, such as node-level or collection-level query, users should use the default lock mode which is LAX .
     * @throws JXQueryException if this is not a valid query object
     */
    @Override
    public final void setLockModel(boolean p_lockMode)
        throws JXQueryException
    {
        if (isValid() == true) {
            setLockModel(m_object, p_lockMode);
        } else {
            throw INVALID_NATIVE_QUERY_EXCEPTION;
        }
    }

    /**
     * Parse all the buffer characters and submit node event for the XML document node network.
     *
     * @param buffer A character array
     * @throws JXQueryException on a query error
     */
    public final void processStreamEvents(char[] buffer, int length)
        throws JXQueryException
    {
        // No isValid() check is made here. m_object is passed to native as is, and only length
        // characters are meant to be read from buffer.
        processStreamEvents(m_object, buffer, length);
    }

    /**
     * Parse the buffer object and submit node event for the XML document node network.
     *
     * @param buffer The buffer object
     * @throws JXQueryException on a query error
     */

    public final void processStreamEvents(Object buffer, int length)
        throws JXQueryException
    {
        // An argument whose static type is char[] resolves to the char[] overload above. Only
        // other static types land here.
        processStreamEvents(m_object, buffer, length);
    }

    /**
     * Return the number of query update failures that occurrred during query processing.
     *
     * @return int The number of query update failures.
     * @throws JXQueryException on a query error
     */
    @Override
    public final int countFailedUpdates()
        throws JXQueryException
    {
        // No isValid() check is made before the native count.
        return countFailedUpdates(m_object);
    }

    /**
     * The native methods take the handle explicitly as p_this, so callers pass m_object.
     */
    private native void targetDocument(long p_this, String p_docName, boolean p_lockOnRead, boolean p_lockOnWritem) throws JXQueryException;

    private native void setLockModel(long p_this, boolean p_lockModel) throws JXQueryException;

    private native void processStreamEvents(long p_this, char[] buffer, int length) throws JXQueryException;

    private native void processStreamEvents(long p_this, Object buffer, int length) throws JXQueryException;

    private native int countFailedUpdates(long p_this) throws JXQueryException;
}
