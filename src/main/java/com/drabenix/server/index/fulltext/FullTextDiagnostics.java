package com.drabenix.server.index.fulltext;

import com.drabenix.error.TLException;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.Id;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.fulltext.FullTextListener;
import com.drabenix.xquery.fulltext.debug.TrackedWords;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.module.BuiltInModule;
import com.drabenix.xquery.module.InternalModule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This module provides functions to diagnose Full Text operations
 */
public class FullTextDiagnostics extends InternalModule {
    /**
     * <code>true</code> if diagnostics are enabled
     */
    private boolean m_areDiagnosticsEnabled;

    /**
     * Ids of collections for which diagnostics are enabled
     */
    private final Set<Id> m_enabled;

    /**
     * Map of tracked words per collection id
     */
    private final Map<Id, TrackedWords> m_tracked;

    /**
     * Singleton instance of this class
     */
    private static final FullTextDiagnostics INSTANCE = new FullTextDiagnostics();

    /**
     * Initialize the module
     */
    private FullTextDiagnostics() {
        // Singleton module that provides the enable-diagnostics and list-tracked-words functions.
        // All of its state is read and changed only while holding the m_enabled monitor.
        super("xdms:modules:diagnostic:fulltext",
                FullTextDiagnostics.class.getResourceAsStream("xdms_modules_diagnostic_fulltext.xml"));

        register("enable-diagnostics", BuiltInModule.QUERY_RUNTIME_FACTORY);
        register("list-tracked-words", BuiltInModule.QUERY_RUNTIME_FACTORY);

        m_enabled = new HashSet<Id>();
        m_tracked = new HashMap<Id, TrackedWords>();
    }

    /**
     * Get the singleton instance of this class
     */
    public static FullTextDiagnostics getInstance() {
        return INSTANCE;
    }

    /**
     * Implementation of the enable-diagnostics function
     *
     * @param context Runtime context
     * @return {@code true} if diagnostics were previously disabled
     * @throws TLException if an error occurs inside the database engine
     */
    public XSBoolean enableDiagnostics(Object context) throws TLException {
        return enableDiagnostics(context, null);
    }

    /**
     * Implementation of the enable-diagnostics function
     *
     * @param context Runtime context
     * @param input Input collections
     * @return {@code true} if diagnostics were previously disabled
     * @throws TLException if an error occurs inside the database engine
     */
    public XSBoolean enableDiagnostics(Object context, InputSequence input) throws TLException {
        QueryRuntime runtime = (QueryRuntime) context;

        synchronized (m_enabled) {
            // true only when diagnostics were off before this call.
            XSBoolean result = XSBoolean.getBoolean(!m_areDiagnosticsEnabled);

            m_areDiagnosticsEnabled = true;

            // With no input or an empty input, no collection is added. An empty set means every
            // collection is tracked. Collections added by earlier calls stay in the set.
            if (input != null && !input.isEmpty()) {
                do {
                    CharArrayReference collectionUri = new URI(runtime, input.getTypedValue()).getURI();
                    ExternalEntryId externalId = new ExternalEntryId(runtime, collectionUri);
                    Id collectionId = new InternalEntryId(externalId).getCollectionId();

                    m_enabled.add(collectionId);
                } while (input.next());
            }

            return result;
        }
    }

    /**
     * Implementation of the disable-diagnostics function
     *
     * @return {@code true} if diagnostics were enabled
     */
    public XSBoolean disableDiagnostics() {
        synchronized (m_enabled) {
            XSBoolean result = XSBoolean.getBoolean(m_areDiagnosticsEnabled);

            // Disabling also discards every word tracked so far.
            m_areDiagnosticsEnabled = false;
            m_enabled.clear();
            m_tracked.clear();

            return result;
        }
    }

    /**
     * Get the diagnostic trackedWords of the given collection
     *
     * @param collectionId Id of the collection to analyze
     * @return The diagnostic trackedWords of the given collection
     */
    public TrackedWords getTrackedWords(InternalEntryId collectionId) {
        synchronized (m_enabled) {
            TrackedWords words = null;
            Id id = collectionId.getCollectionId();

            if (m_areDiagnosticsEnabled) {
                words = m_tracked.get(id);

                // An empty set means every collection is tracked. TrackedWords are created lazily,
                // on the first request for a collection.
                if (words == null && (m_enabled.isEmpty() || m_enabled.contains(id))) {
                    words = new TrackedWords();
                    m_tracked.put(id, words);
                }
            }

            // null when diagnostics are off or the collection was not selected.
            return words;
        }
    }

    /**
     * Implementation of the list-tracked-words function
     *
     * @param context Runtime context
     * @param result  Output sequence
     * @param input   Uri of the collection whose tracked words are listed
     * @return The output sequence holding the tracked words
     * @throws TLException if an error occurs at the database level
     */
    public OutputSequence listTrackedWords(Object context, OutputSequence result, XSString input) throws TLException {
        // An empty URI leaves the result unchanged.
        if (!input.isEmpty()) {
            QueryRuntime runtime = (QueryRuntime) context;
            CharArrayReference collectionUri = new URI(runtime, input).getURI();
            ExternalEntryId externalId = new ExternalEntryId(runtime, collectionUri);
            InternalEntryId internalId = new InternalEntryId(externalId);

            synchronized (m_enabled) {
                if (m_areDiagnosticsEnabled) {
                    // Nothing is written when the collection has not tracked any words yet.
                    TrackedWords words = m_tracked.get(internalId.getCollectionId());

                    if (words != null) {
                        words.output(runtime, result);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Applies diagnostics, if any, on the given full text listener
     *
     * @param collectionId  The collection id on which to apply diagnostics
     * @param fullTextListener The full text listener on which to apply diagnostics
     * @return The result full text listener
     */
    public static FullTextListener applyDiagnostics(InternalEntryId collectionId, FullTextListener fullTextListener) {
        final TrackedWords trackedWords = INSTANCE.getTrackedWords(collectionId);

        // The listener is wrapped only when words are tracked for this collection; otherwise it is
        // returned unchanged.
        return trackedWords != null ? new FullTextTracker(trackedWords, fullTextListener) : fullTextListener;
    }
}
