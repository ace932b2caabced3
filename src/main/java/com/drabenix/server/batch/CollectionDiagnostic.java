package com.drabenix.server.batch;

import com.drabenix.error.TLException;
import com.drabenix.server.Server;
import com.drabenix.server.caches.CacheManager;
import com.drabenix.server.caches.CacheType;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.database.storage.xds.TLXFile;
import com.drabenix.server.database.storage.xds.TLXResourceManager;
import com.drabenix.server.datasources.DataSourceFile;
import com.drabenix.server.datasources.RulesDataSource;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DataSourceId;
import com.drabenix.server.names.DocumentId;
import com.drabenix.server.query.resultsets.CollectionDiagnosticResultSet;
import com.drabenix.server.query.resultsets.ResultSet;
import com.drabenix.server.query.storedprocedures.DiagnosticProcedure;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.semtex.NullOutputSequence;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Check the collection data and delete the broken parts.
 * <p/>
 * Collection-descriptors are stored in
 * <i>tiginternal:///admin/collection</i>. A descriptor whose
 * underlying collection is missing is removed as an error, and
 * the references to it held by its datasource are removed as well.
 */
public class CollectionDiagnostic implements Diagnosticable {

    /**
     * Builds one element per descriptor: the datasource name becomes an attribute, and the content
     * is an internal URI joined from the parent database and the descriptor's document-unique-id
     * property. diagnose() reads the results as alternating datasource id and URI strings,
     * matching this attribute-then-content order.
     */
    private final static String QUERY =
        "for $i in collection('tiginternal:///admin/collection')\n" +
        "return\n" + "   <collection-uri datasource-unique-id='{$i/tig:collection-descriptor/tig:datasource/@name}'>\n"
         +
        "   {\n" +
        // make the internal-uri from database and
        // document_unique_id properties
        "       concat('tiginternal:///', $i/tig:collection-descriptor/@parent-database,'/', tig:get-property('tig:document-unique-id', $i) )\n"
         + "   }\n" + "   </collection-uri>";

    private final ResultSet m_resultSet = new CollectionDiagnosticResultSet();

    /**
     * URIs of descriptors whose collection is missing. Each diagnose() call starts from an empty
     * list, and repair() consumes and clears the list.
     */
    private final List<InternalEntryId> m_candidates = new ArrayList<InternalEntryId>();

    /**
     * Holds the same broken URIs as m_candidates, keyed by datasource id. Being a HashMap, it
     * gives no fixed order of datasources in the serialized output or in removeDependency().
     */
    private final Map<String, List<InternalEntryId>> m_datasourceReferenceCandidates =
        new HashMap<String, List<InternalEntryId>>();

    public CollectionDiagnostic() throws TLException {
        // The query runs here, so a query failure makes construction itself throw TLException.
        initialize();
    }

    public void diagnose(OutputSequence os) throws TLException {
        // Both collections are cleared so that a repeated diagnose() doesn't append duplicates of
        // URIs found by an earlier call.
        m_candidates.clear();
        m_datasourceReferenceCandidates.clear();

        List results = m_resultSet.getResults();
        if (!results.isEmpty()) {
            // An odd count means the id/URI pairs can't be aligned. With assertions disabled, this
            // branch records nothing, and an empty diagnostic element is still serialized.
            if ((results.size() & 1) != 0) {
                assert false : "result size must be an even number. But found: "
                    + results.size();
            } else {
                try {
                    // Results arrive as [ds1, uriA, ds1, uriB, ds2, uriC], which gives three
                    // pairs. If uriA and uriC are missing, m_candidates = [uriA, uriC] and the map
                    // = {ds1:[uriA], ds2:[uriC]}.
                    for (int i = 0; i < results.size(); i += 2) {
                        String dataSourceId = results.get(i).toString();
                        // A string that doesn't parse raises MalformedURLException. Because the
                        // catch surrounds the whole loop, one bad URI ends the scan, keeps the
                        // candidates found so far, and skips serialization.
                        InternalEntryId collectionUri =
                            new InternalEntryId(results.get(i + 1).toString());

                        if (!exists(collectionUri)) {
                            m_candidates.add(collectionUri);

                            // The group list is created on the first broken URI for that
                            // datasource, so the map only ever contains non-empty lists.
                            if (!m_datasourceReferenceCandidates.containsKey(dataSourceId)) {
                                m_datasourceReferenceCandidates.put(dataSourceId,
                                                                    new ArrayList<InternalEntryId>());
                            }
                            m_datasourceReferenceCandidates.get(dataSourceId).add(collectionUri);
                        }
                    }
                } catch (MalformedURLException ex) {
                    throw new TLException(ex);
                }
            }
        }

        // Output is written even when nothing was found, giving a lone diagnostic element.
        serialize(os);
    }

    public void initialize() throws TLException {
        DiagnosticProcedure procedure = new DiagnosticProcedure(QUERY);
        procedure.execute(ServerRuntime.getInstance(), m_resultSet);
    }

    /**
     * Returns true whenever candidates existed, even if individual deletions failed, because fix()
     * logs its errors instead of throwing. If removeDependency() throws, both lists stay filled.
     */
    public boolean repair(QueryRuntime runtime) throws TLException {
        if (!m_candidates.isEmpty()) {
            // fix the problem
            for (InternalEntryId iter: m_candidates) {
                fix(runtime, iter);
            }

            // clear the dependency
            removeDependency();
            m_candidates.clear();
            m_datasourceReferenceCandidates.clear();

            return true;
        }
        return false;
    }

    public void report(OutputSequence oc) throws TLException {

    }

    /**
     * Existence is tested by acquiring the TLXFile for the collection part of the URI: success
     * means present, and a TLException means missing. The file is released in finally. A failure
     * during release still propagates, unlike a failure to acquire.
     */
    private static boolean exists(InternalEntryId emptyCollectionUri) throws TLException {
        boolean result = false;

        TLXFile collection = null;
        try {
            collection =
                TLXResourceManager.getInstance()
                .acquireTLXFile(emptyCollectionUri.getEntryIdOfCollection());
            result = true;
        } catch (TLException tle) {
            // implicit existence check: if the underlying collection
            // doesn't exist, acquiring it throws an exception
            result = false;
        } finally {
            if (collection != null) {
                TLXResourceManager.getInstance().releaseTLXFile(collection);
            }
        }

        return result;
    }

    /**
     * The descriptor document lives in COLLECTION_COLLECTION under the same id as the broken
     * collection. It is deleted only if it exists, so a descriptor already removed is skipped
     * silently.
     */
    private static void fix(QueryRuntime runtime, InternalEntryId collectionUri) {
        DataSourceFile dsFile = null;

        try {
            // System mode is entered before touching the admin collection. The nested finally
            // below restores user mode even if close() throws.
            RequestStateManager.getUserSession().enterSystemMode();
            Collection collection =
                CollectionInstanceFactory.getCollection(CollectionId.COLLECTION_COLLECTION);
            DocumentId documentId =
                new DocumentId(CollectionId.COLLECTION_COLLECTION,
                               collectionUri.getCollectionId().getId());
            if (collection.documentExists(runtime, documentId)) {
                dsFile = collection.openFile(ServerRuntime.getInstance(), documentId);
                dsFile.delete(runtime);
                TraceLogMessage.info("Remove collection-descriptor whose internal-uri is ["
                    + collectionUri.toString() + "]");
            }
        } catch (TLException tle) {
            // such exception is ignored, only show the warning
            TraceLogMessage.warn(tle.getMessage(), tle);
        } finally {
            try {
                if (dsFile != null) {
                    dsFile.close(runtime);
                }
            } finally {
                RequestStateManager.getUserSession().returnToUserMode();
            }
        }
    }

    private void removeDependency() throws TLException {
        if (!m_datasourceReferenceCandidates.isEmpty()) {
            for (Map.Entry<String, List<InternalEntryId>> iter:
                     m_datasourceReferenceCandidates.entrySet()) {
                // All broken URIs of one datasource are removed in a single call, and then each
                // affected collection id is evicted from the collection cache.
                RulesDataSource ds = Server.getDatasource(new DataSourceId(iter.getKey()));
                List<InternalEntryId> collectionUris = iter.getValue();
                ds.removeDependentCollectionUri(collectionUris);

                // clear cache
                clearCache(collectionUris);
            }
        }
    }

    /**
     * A null or empty list evicts nothing.
     */
    private static void clearCache(List<InternalEntryId> collectionUris) throws TLException {
        if (collectionUris != null && !collectionUris.isEmpty()) {
            for (InternalEntryId collectionUri: collectionUris) {
                CacheManager.remove(collectionUri.getCollectionId(), CacheType.COLLECTION_CACHETYPE);
            }
        }
    }

    private void serialize(OutputSequence os) throws TLException {
        // A NullOutputSequence discards output, so the serializer isn't even built.
        if (!(os instanceof NullOutputSequence)) {
            SerializeOutput so = new SerializeOutput(os, m_datasourceReferenceCandidates);
            so.serialize();
        }
    }

    /**
     * This class is to serialize the result of
     * CollectionDiagnostic.
     */
    private static class SerializeOutput {

        private final OutputSequence m_outputSequence;

        private int m_currentDepth;

        private Map<String, List<InternalEntryId>> m_candidateMap;

        private int m_nodeId;

        SerializeOutput(OutputSequence os,
                        Map<String, List<InternalEntryId>> datasourceReferenceCandidates) {
            m_outputSequence = os;
            m_currentDepth = 0;

            m_candidateMap = datasourceReferenceCandidates;

            m_nodeId = 1;
        }

        void serialize() throws TLException {
            storeElement(DIAGNOTIC_ELEM);
            // The root element's depth is never decreased, so the depth ends at 1 after the loop.
            if (!m_candidateMap.isEmpty()) {
                for (Map.Entry<String, List<InternalEntryId>> iter: m_candidateMap.entrySet()) {
                    storeElement(DATASOURCE_ELEM);
                    storeAttribute(DATASOURCE_ID_ATTR,
                                   new CharString(iter.getKey()));
                    Iterator<InternalEntryId> eids = iter.getValue().iterator();
                    while (eids.hasNext()) {
                        storeElement(COLLECTION_ELEM);
                        storeAttribute(COLLECTION_URI_ATTR, new CharString(eids.next().toString()));
                        storeAttribute(STATUS_ATTR, new CharString("broken"));
                        // Each decrease closes the collection element just opened. The one after
                        // the loop closes the datasource.
                        decreasement();
                    }
                    decreasement();
                }
            }
        }

        private void storeElement(CharArrayReference value) throws TLException {
            m_outputSequence.storeElement(m_nodeId++,
                                          Namespaces.TIG_PREFIX,
                                          getElement(value),
                                          m_currentDepth,
                                          null,
                                          false);
            increasement();
        }

        private void storeAttribute(CharArrayReference key,
                                    CharArrayReference value) throws TLException {
            AttributeMarkup am = new AttributeMarkup();
            // The attribute markup puts one space before the name and none around the equals sign.
            am.setWhiteSpaceBeforeName(new CharString(" "));
            am.setWhiteSpaceBeforeEquals(CharString.NULL_REFERENCE);
            am.setWhiteSpaceAfterEquals(CharString.NULL_REFERENCE);
            m_outputSequence.storeAttribute(m_nodeId++,
                                            null,
                                            getAttribute(key),
                                            value,
                                            m_currentDepth,
                                            null,
                                            am,
                                            true);
        }

        /**
         * Element names are in the TIG namespace. The output's name table is used when it exists
         * so that QNames come from it; otherwise a fresh QName is created.
         */
        private QName getElement(CharArrayReference name) {
            QNameTable qnameTable = m_outputSequence.getNameTable();

            QName localName;
            if (qnameTable != null) {
                localName = qnameTable.get(Namespaces.TIG_URI, name);
            } else {
                localName = new QName(Namespaces.TIG_URI, name);
            }

            return localName;
        }

        // used for attribute name
        private QName getAttribute(CharArrayReference name) {
            QNameTable qnameTable = m_outputSequence.getNameTable();

            QName localName;
            if (qnameTable != null) {
                localName = qnameTable.get(null, name);
            } else {
                localName = new QName(null, name);
            }

            return localName;
        }

        private void increasement() {
            ++m_currentDepth;
        }

        private void decreasement() {
            --m_currentDepth;
        }
    }
}
