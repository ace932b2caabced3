/*
 * Tracks the newest last-update time across a list of validation documents and whether that list
 * can be cached. In eager mode, the constructor loads every document through the server runtime
 * and reads its LAST_UPDATE_TIME property. It keeps the maximum, and marks the list not cacheable
 * if any document gives no time. In cacheable mode it only checks that the list is not empty,
 * leaving the time at -1. Callers compare a stored time with isDirty to see whether any document
 * changed since then.
 */
package com.drabenix.server.database.storage.validation;

import com.drabenix.error.TLException;
import com.drabenix.server.dataobjects.ValidationDocumentUri;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.io.LoadOptions;

import java.util.Iterator;
import java.util.List;

public class ValidationDocumentCachingHandler {
    private final List m_validationDocumentUris;
    private boolean m_isCacheable;
    private long m_lastModifed;

    public ValidationDocumentCachingHandler(List validationDocumentUris, boolean isCacheable) throws TLException {
        assert(validationDocumentUris != null) : "Invalid list of validation document uris given.";
        m_validationDocumentUris = validationDocumentUris;
        m_lastModifed = -1;

        if (isCacheable) {
            // In this mode no document is read, so m_lastModifed stays at -1 and isDirty returns
            // false for any non-negative time.
            m_isCacheable =  m_validationDocumentUris.size() > 0;
        } else {
            initialize();
        }
    }

    public ValidationDocumentCachingHandler(List validationDocumentUris) throws TLException {
        this(validationDocumentUris, false);
    }

    public boolean isCacheable() {
        return m_isCacheable;
    }

    public long getLastModified() {
        return m_lastModifed;
    }

    public boolean isDirty(long lastModified) {
        // True only when the newest document time is later than the given one; an equal time is
        // not dirty.
        return m_lastModifed > lastModified;
    }

    private void initialize() throws TLException {
        if (m_validationDocumentUris.size() == 0) {
            m_isCacheable = false;
        }
        else {
            m_isCacheable = true;

            final XSDateTime dateTime = new XSDateTime();
            for (Iterator iter = m_validationDocumentUris.iterator(); iter.hasNext();) {
                ValidationDocumentUri validationDocumentUri = (ValidationDocumentUri) iter.next();
                // Cleared on every pass so that a time read from an earlier document cannot stand
                // in for a document that gives none.
                dateTime.makeEmpty();
                final CharString content = new CharString(validationDocumentUri.getContent());
                InputSequence inputSequence = getInputSequence(content);
                if (inputSequence != null) {
                    inputSequence.getProperty(dateTime, InputSequenceProperties.LAST_UPDATE_TIME);
                    endInputSequence(inputSequence);
                }

                // A document that cannot be read as a document, or that has no update time, makes
                // the whole list uncacheable and discards the times gathered so far.
                if (dateTime.isEmpty()) {
                    m_isCacheable = false;
                    m_lastModifed = -1;
                    break;
                }

                long lastModified = dateTime.getDateTime();
                // Keeps the maximum: documents with times 100, 250 and 180 leave m_lastModifed at
                // 250.
                m_lastModifed = m_lastModifed < lastModified ? lastModified : m_lastModifed;
            }
        }
    }

    private QueryRuntime getRuntime() {
        return ServerRuntime.getInstance();
    }

    private InputSequence getInputSequence(CharArrayReference documentName) throws TLException {
        InputSequence returnedInputSequence;
        returnedInputSequence = InputUtility.setupForRead(getRuntime().getQueriable(documentName).loadDocument(getRuntime(), LoadOptions.DEFAULT));
        // Advances to the first item. When there is none, the sequence is ended here and null is
        // returned; otherwise the caller must end it.
        boolean isDocument = returnedInputSequence.next();

        if (!isDocument) {
            returnedInputSequence.end();
        }
        return isDocument ? returnedInputSequence : null;
    }

    private void endInputSequence(InputSequence inputSequence) throws TLException {
        // Allows a null sequence, which is what getInputSequence returns when no document was
        // found.
        if (inputSequence != null) {
            inputSequence.end();
        }
    }

}
