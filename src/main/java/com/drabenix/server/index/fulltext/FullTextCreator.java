package com.drabenix.server.index.fulltext;

import com.drabenix.error.TLException;
import com.drabenix.error.server.IndexException;
import com.drabenix.server.Server;
import com.drabenix.server.castor.NativeStorageData;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.dataobjects.CollectionStorageData;
import com.drabenix.server.dataobjects.tlx.FullText;
import com.drabenix.server.dataobjects.tlx.FulltextType;
import com.drabenix.server.dataobjects.tlx.IndexPattern;
import com.drabenix.server.dataobjects.tlx.NamespaceType;
import com.drabenix.server.dataobjects.tlx.PatternType;
import com.drabenix.server.dataobjects.tlx.TLXNodeStorageAnnotation;
import com.drabenix.server.dataobjects.tlx.types.FulltextStatus;
import com.drabenix.server.dataobjects.tlx.types.FulltextStatusType;
import com.drabenix.server.dataobjects.types.NodeTypeType;
import com.drabenix.server.engine.FullTextIndexing;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.index.datatype.IndexPatternRestrictedXPathParser;
import com.drabenix.server.index.datatype.Selector;
import com.drabenix.server.lock.ExclusiveCollectionLock;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DocumentId;
import com.drabenix.server.names.Id;
import com.drabenix.server.nodedefinitions.NodeDefinition;
import com.drabenix.server.session.Session;
import com.drabenix.server.session.SessionFactory;
import com.drabenix.server.transaction.InternalTransactionHandler;
import com.drabenix.server.transaction.TLSynchronization;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.StringConstants;
import com.drabenix.util.ntask.Processor;
import com.drabenix.util.ntask.Worker;
import com.drabenix.util.scheduler.Semaphore;
import com.drabenix.xml.parser.PrefixMapping;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryFeatureSupport;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.io.LoadOptions;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Worker that creates a full text index on one collection once a transaction completes, and
 * populates it from the collection's documents unless population is disabled or not needed.
 */
public class FullTextCreator extends TLSynchronization implements Worker {

    private QueryRuntime m_queryRuntime;
    private Id m_collectionId;
    private final FullTextIndex m_fullTextIndex;
    private final CharArrayReference m_pattern;
    private boolean m_mustCreateSession;
    // If set, the index is created without being populated.
    private boolean m_populationDisabled;

    // Load options used to load documents
    private static final LoadOptions FULL_TEXT_OPTIONS = new LoadOptions();
    static {
        // Every creator shares these options. They are enhanced once, when the class loads, so
        // documents loaded in populate() carry the full text index feature.
        FULL_TEXT_OPTIONS.enhance(XQueryFeatures.FULL_TEXT_INDEX.getUniqueId());
    }



    /**
     * A null pattern means every node definition is selected. Population is enabled by default,
     * and work runs on the user's session unless mustCreateSession(true) is called.
     */
    public FullTextCreator(QueryRuntime queryRuntime, Id collectionId, FullTextIndex fullTextIndex, CharArrayReference pattern, boolean isSynchronous) {
        super();
        m_queryRuntime = queryRuntime;
        m_collectionId = collectionId;
        m_fullTextIndex = fullTextIndex;
        m_isSynchronous = isSynchronous;
        m_pattern = pattern;
        m_populationDisabled = false;
        m_mustCreateSession = false;
    }

    @Override
    public void beforeCompletion() {
        // do nothing
    }

    @Override
    public void afterCompletion(int status) {
        // Work starts only for completion status 3. Synchronous creators run on the completing
        // thread; the others are queued on the server processor.
        if (status == 3) {
            if (m_isSynchronous) {
                execute();
            }
            else {
                Server.getInstance().getProcessor().execute(this);
            }
        }
    }


    /**
     * Get the identifier for this worker.
     *
     * @return The collection id, or <code>null</code> if it cannot be determined.
     * @see com.drabenix.util.ntask.Worker#getId()
     */
    @Override
    public String getId() {
        // Returns null instead of throwing when the collection cannot be looked up, so callers of
        // getId() never see an exception.
        String id = null;
        try {
            id = getCollection().getCollectionId().toString();
        }
        catch (TLException e) {
            // ignore.
        }
        return id;
    }

    /**
     * Sets whether a {@link com.drabenix.server.session.SystemSession} must be created to execute
     * the actions of the worker inside the execute() method. By default
     * this is not set, and the worker resumes the user session and executes
     * with the credentials of the user who started the transaction.
     *
     * @param must Set to true to execute the actions with SystemSession credentials
     *             and authorization.
     */
    public void mustCreateSession (boolean must) {
        this.m_mustCreateSession = must;
    }

    /**
     * Create a fulltext index. If an exception occurs rollback the changes.
     *
     * @see com.drabenix.util.ntask.Worker#execute()
     */
    @Override
    public void execute() {

        // The lock is optional. When present it is held for the whole of execute() and released in
        // the finally block, even after a failure.
        if (m_lock != null) {
            m_lock.lock(this);
        }

        Session systemSession = null;

        try {
            // The system session is installed before the collection is looked up, so the lookup
            // and the permission check run with its credentials. It is released in the finally
            // block.
            if (m_mustCreateSession) {
                // create a system session for this worker
                systemSession = SessionFactory.createSystemSession();
                RequestStateManager.setSession(systemSession);
            }

            // If modification is not allowed, nothing is created and no error is reported.
            Collection collection = getCollection();
            // do not allow this thread to procede if not allowed to
            if (collection.acquireLockableOnCollectionModification(
                    m_queryRuntime).isAlowed()) {

                Session originalSession = RequestStateManager.getUserSession();
                // The background system session gets a local session taken from the user's current
                // one. Index work then runs with system credentials but keeps the user's local
                // state.
                Session backgroundSession = SessionFactory.createSystemSession();

                if (originalSession != null) {
                    backgroundSession.registerLocalSession(originalSession.
                            getCurrentLocalSession().copy());
                }

                RequestStateManager.setSession(backgroundSession);

                // When populating, the user session is restored only after doCreateAndPopulate()
                // returns, so population runs on the background session. In the other branch the
                // session is restored first, so doCreateOnly() runs on the original session.
                if (!m_populationDisabled && shouldPopulate(m_queryRuntime, collection)) {
                    //  Initial index population will happen.
                    try {
                        doCreateAndPopulate (m_queryRuntime, collection);
                    } finally {
                        if (backgroundSession != null) {
                            backgroundSession.flagForTermination();
                            backgroundSession.release();
                        }
                        if (originalSession != null) {
                            RequestStateManager.setSession(originalSession);
                        }
                    }
                }
                else {
                    // No population needed. Only create index.
                    if (backgroundSession != null) {
                        backgroundSession.flagForTermination();
                        backgroundSession.release();
                    }
                    if (originalSession != null) {
                        RequestStateManager.setSession(originalSession);
                    }
                    doCreateOnly(collection);
                }
            }

        } catch (Exception e) {
            // Failures are reported to the query runtime, not rethrown. A failure while reporting
            // is swallowed so that the finally block still runs.
            try {
                m_queryRuntime.error(new TLException(e));
            } catch (TLException tlx) {
                // ignore.
            }

        } finally {
            try {
                if (systemSession != null) {
                    systemSession.flagForTermination();
                    systemSession.release();
                }
            } catch (TLException ignore) {
             // nothing to do.
          }
            if (m_lock != null) {
                m_lock.unlock(this);
            }
        }
    }

    /**
     * Disable the population of the index; the index is then only created.
     */
    public void disablePopulate() {
        // Takes effect only if called before execute().
        m_populationDisabled = true;
    }

    /**
     * Create the index but not populate.
     *
     * @throws TLException If metadata update fails
     */
    private void doCreateOnly(Collection collection) throws TLException {

        InternalEntryId collectionIdHolder = null;

        // create exclusive lock while reading metadata
        ExclusiveCollectionLock lock =
            new ExclusiveCollectionLock((CollectionId)collection.getCollectionId());
        try {
            // The exclusive lock covers everything from the reload to the save, and the finally
            // block releases it on every path.
            lock.acquire();

            // Refresh collection meta data.
            collection.reload(m_queryRuntime);
            CollectionStorageData sd = collection.getStorageData();
            collectionIdHolder = new InternalEntryId(collection.getCollectionId());

            FullTextIndexing fti =
                Server.getInstance().getDatabaseEngine().getFullTextIndexing();

            // Existing index data is deleted from the store that matches the definition, in memory
            // or persistent, so the created index starts out empty.
            if (m_fullTextIndex.isInMemory()) {
                fti.delete(collectionIdHolder, FullTextIndexing.Option.IN_MEMORY);
            }
            else {
                fti.delete(collectionIdHolder);
            }

            // With no pattern, every node definition is selected.
            Selector selector = Selector.SELECT_ALL_SELECTOR;

            if (m_pattern != null) {
                // perform index parsing
                IndexPatternRestrictedXPathParser indexParser =
                    new IndexPatternRestrictedXPathParser(m_queryRuntime);
                    selector = indexParser.parse(m_pattern);
            }

            // Iterate through all entries in the collection
            Iterator it = collection.getNodeDefinitionList().iterator();
            // A definition is marked when it is selected or when its parent is already marked.
            // matchByContext records that the mark came only through the parent. As in
            // markupMatchingNodeDefs(), attributes are not marked through their parent only, but
            // this loop does not clear unmatched definitions.
            while (it.hasNext()) {

                NodeDefinition nodeDef = (NodeDefinition) it.next();
                NodeDefinition parentDef = nodeDef.getParentNodeDefinition();

                boolean parentIsIndexed = false;
                if (parentDef != null) {
                    TLXNodeStorageAnnotation parentAnnotation =
                        (TLXNodeStorageAnnotation) parentDef.getStorageAnnotation().getRawData();
                    parentIsIndexed = parentAnnotation.getFullText() != null;
                }
                boolean defIsSelected = selector.match(nodeDef);

                if (defIsSelected || (parentIsIndexed && nodeDef.getNodeType() != NodeTypeType.ATTRIBUTE)) {
                    TLXNodeStorageAnnotation annotation =
                        (TLXNodeStorageAnnotation) nodeDef.getStorageAnnotation().getRawData();
                    FulltextType fulltext = new FulltextType();
                    fulltext.setMatchByContext(!defIsSelected);
                    fulltext.setStatus(FulltextStatus.INDEXED);
                    annotation.setFullText(fulltext);
                }
            }

            FullText ft = m_fullTextIndex.getDefinition();
            // Nothing will be populated, so the index is made available at once.
            ft.setFulltextStatus(FulltextStatusType.AVAILABLE);
            if (m_pattern != null) {
                PatternType pattern = new PatternType();
                pattern.setXPath(m_pattern.toString());

                // add namespace prefixes
                handleNamespacePrefixes (m_queryRuntime.getPrefixMapping(), m_pattern, pattern);

                IndexPattern ip = new IndexPattern();
                // The definition stores exactly one pattern, at index 0.
                pattern.setIndex(0);
                ip.addPattern(pattern);
                ft.setIndexPatterns(ip);
            }

            NativeStorageData nsd = (NativeStorageData)sd;
            nsd.setFullText(ft);
            collection.save(m_queryRuntime);
        }
        catch (Throwable t) {
            // On any failure the index data is deleted again and the cause is wrapped in an
            // IndexException.
            FullTextIndexing fullTextIndexing =
                Server.getInstance().getDatabaseEngine().getFullTextIndexing();

            if (m_fullTextIndex.isInMemory()) {
                fullTextIndexing.delete(collectionIdHolder, FullTextIndexing.Option.IN_MEMORY);
            }
            else {
                fullTextIndexing.delete(collectionIdHolder);
            }

            throw new IndexException (null, null, t);
        } finally {

            // Release lock
            lock.release();
        }
    }

    /**
     * Create and populate the fulltext index.
     *
     * @throws TLException If metadata update fails or creation fails.
     */
    private void doCreateAndPopulate(QueryRuntime queryRuntime, Collection collection) throws TLException {
        // Always assigned once the first block finishes, because its catch rethrows.
        InternalEntryId collectionIdHolder;

        // Holds every definition marked in the first phase. The last phase sets them to INDEXED.
        LinkedList<NodeDefinition> missedNodeDefs = new LinkedList<NodeDefinition>();
        IndexPattern ip = null;

        try {
            // Runs in three phases. (1) Register the definition as PENDING and mark node
            // definitions, then commit. (2) Populate outside any transaction of this method. (3)
            // Make the index AVAILABLE, then commit. Each phase reloads the collection metadata
            // under its own exclusive lock.
            InternalTransactionHandler.getInstance().begin();

            ExclusiveCollectionLock lock =
                new ExclusiveCollectionLock((CollectionId)collection.getCollectionId());
            lock.acquire();

            // Refresh meta data.
            collection.reload(m_queryRuntime);
            CollectionStorageData sd = collection.getStorageData();

            // Obtain internal collection id pointer needed for indexing.
            collectionIdHolder = new InternalEntryId(collection.getCollectionId());

            Server.getInstance().getContextFactory().getFullTextIndexOperationsInstance().
                createFullTextIndex(collectionIdHolder, m_fullTextIndex.isInMemory());

            FullText ft = m_fullTextIndex.getDefinition();

            // Stays PENDING until population has finished and the last phase has committed.
            ft.setFulltextStatus(FulltextStatusType.PENDING);

            Selector selector = Selector.SELECT_ALL_SELECTOR;

            if (m_pattern != null) {
                // perform index parsing
                IndexPatternRestrictedXPathParser indexParser = new IndexPatternRestrictedXPathParser(queryRuntime);
                selector = indexParser.parse(m_pattern);
            }

            // Unmatched definitions are cleared, so marks left by an earlier index definition do
            // not survive.
            missedNodeDefs.addAll(markupMatchingNodeDefs(collection, selector, true /* clear unmatched */));

            NativeStorageData nsd = (NativeStorageData)sd;
            nsd.setFullText (ft);
            collection.save (m_queryRuntime);

            InternalTransactionHandler.getInstance().commit();
        }
        catch (Throwable t) {

            InternalTransactionHandler.getInstance().rollback();
            throw new TLException (t);
        }

        try {

            // If population fails, the index and its definition are dropped in a fresh
            // transaction, and the population error is rethrown.
            populate(queryRuntime, collection, collectionIdHolder);
        }
        catch (Throwable t) {

            try {
                InternalTransactionHandler.getInstance().begin();

                ExclusiveCollectionLock lock = new ExclusiveCollectionLock((CollectionId)collection.getCollectionId());
                lock.acquire();

                // Refresh meta data.
                collection.reload(m_queryRuntime);
                CollectionStorageData sd = collection.getStorageData();

                Server.getInstance().getContextFactory().getFullTextIndexOperationsInstance().
                    deleteFullTextIndex(collectionIdHolder, m_fullTextIndex.isInMemory());


                NativeStorageData nsd = (NativeStorageData)sd;
                nsd.setFullText(null);
                collection.save (m_queryRuntime);

                InternalTransactionHandler.getInstance().commit();
            } catch (Throwable inner) {
                InternalTransactionHandler.getInstance().rollback();
                // A failure while dropping is only logged. The caller still receives the
                // population error.
                TraceLogMessage.error("Manually drop fulltext index failure.", inner);
            }
            throw new TLException(t);
        }

        try {
            InternalTransactionHandler.getInstance().begin();

            ExclusiveCollectionLock lock =
                new ExclusiveCollectionLock((CollectionId)collection.getCollectionId());

            lock.acquire();

            // Refresh meta data.
            collection.reload(m_queryRuntime);
            CollectionStorageData sd = collection.getStorageData();

            NativeStorageData nsd = (NativeStorageData)sd;

            FullText ft = m_fullTextIndex.getDefinition();
            // Same pattern handling as in doCreateOnly(): one pattern at index 0, with its
            // namespace prefixes.
            ft.setFulltextStatus(FulltextStatusType.AVAILABLE);

            if (m_pattern != null) {
                ft.setIndexPatterns(ip);
                PatternType pattern = new PatternType();
                pattern.setXPath(m_pattern.toString());

                // add namespace prefixes
                handleNamespacePrefixes (queryRuntime.getPrefixMapping(), m_pattern, pattern);

                IndexPattern newIp = new IndexPattern();
                pattern.setIndex(0);
                newIp.addPattern(pattern);
                ft.setIndexPatterns(newIp);
            }

            // Definitions marked in the first phase become INDEXED only now, after population
            // has succeeded; each is taken by its number from the list the reload read.
            while (!missedNodeDefs.isEmpty()) {
                NodeDefinition definition = collection.getNodeDefinitionList()
                    .get(missedNodeDefs.removeLast().getNodeNumber());
                TLXNodeStorageAnnotation annotation = (TLXNodeStorageAnnotation) definition.getStorageAnnotation()
                    .getRawData();
                annotation.getFullText().setStatus(FulltextStatus.INDEXED);
            }

            nsd.setFullText(ft);
            collection.save (m_queryRuntime);

            InternalTransactionHandler.getInstance().commit();

        } catch (Throwable t) {

            InternalTransactionHandler.getInstance().rollback();
            throw new TLException (t);
        }
    }

    /**
     * Perform the actual indexing. Returns after the workers report that all
     * documents have been indexed.
     *
     * @param queryRuntime Current {@link com.drabenix.xquery.QueryRuntime} used to create documents
     * @param collection The {@link com.drabenix.server.collections.Collection} to be indexed
     * @param collectionId The collection's {@link com.drabenix.server.entryid.InternalEntryId}
     *
     * @throws TLException if loading the collection fails
     */
    private static void populate(QueryRuntime queryRuntime, Collection collection, InternalEntryId collectionId) throws TLException {
        InputSequence is = null;

        Processor processor = Server.getInstance().getProcessor();
        boolean allIndexed = false;

        try {
            is = Server.getInstance().getDatabaseEngine().getQueriable(queryRuntime,
                collectionId, true).loadCollection(queryRuntime, FULL_TEXT_OPTIONS);
            InputUtility.setupForRead(is, false);
            // A single permit. acquire() blocks until the permit is free, and it is returned at
            // once so that the next round can wait the same way.
            Semaphore semaphore = new Semaphore(1);

            // Each round hands the same input sequence to a new worker. The loop repeats until a
            // worker reports that all documents are indexed. An interrupt while waiting stops it.
            while (!allIndexed) {
                FullTextPopulatorWorker ftlw = new FullTextPopulatorWorker(queryRuntime, is,
                    collection, collectionId, semaphore);

                processor.execute(ftlw);
                try {
                    semaphore.acquire();
                    semaphore.release();
                    allIndexed = ftlw.areAllDocumentsIndexed();

                } catch (InterruptedException e) {
                    // wait for the running worker before the finally ends its input sequence
                    semaphore.acquireUninterruptibly();
                    Thread.currentThread().interrupt();
                    throw new TLException(e);
                }
            }
        }
        finally {
            // The input sequence is ended even when loading or indexing fails.
            if (is != null) {
                is.end();
            }
        }
    }

    /**
     * Marks the matching node definitions. If clearUnmatched is true, will also clear nodes
     * that are not matched. Returns the list of marked node definitions.
     *
     * @param collection The collection whose node definitions are marked
     * @param selector The selector the node definitions are matched against
     * @param clearUnmatched Whether to clear the fulltext setting of unmatched node definitions
     * @return The marked node definitions
     */
    private static List<NodeDefinition> markupMatchingNodeDefs(Collection collection, Selector selector, boolean clearUnmatched) {
        // The returned list holds every definition that was marked, whether it was selected
        // directly or through its parent.
        List<NodeDefinition> missedNodeDefs = new LinkedList<NodeDefinition>();

        Iterator it = collection.getNodeDefinitionList().iterator();
        while (it.hasNext()) {
            NodeDefinition nodeDef = (NodeDefinition) it.next();

            boolean parentIsIndexed = false;
            NodeDefinition parentDef = nodeDef.getParentNodeDefinition();
            if (parentDef != null) {
                TLXNodeStorageAnnotation parentAnnotation =
                    (TLXNodeStorageAnnotation) parentDef.getStorageAnnotation().getRawData();
                parentIsIndexed = parentAnnotation.getFullText() != null;
            }

            boolean defIsSelected = selector.match(nodeDef);

            // attributes are not marked through their parent only
            if (!defIsSelected && (!parentIsIndexed || nodeDef.getNodeType() == NodeTypeType.ATTRIBUTE)) {
                if (clearUnmatched) {
                    TLXNodeStorageAnnotation annotation = (TLXNodeStorageAnnotation) nodeDef
                    .getStorageAnnotation().getRawData();
                    annotation.setFullText(null);
                }
            }
            else {
                TLXNodeStorageAnnotation annotation = (TLXNodeStorageAnnotation) nodeDef
                    .getStorageAnnotation().getRawData();
                FulltextType fulltext = new FulltextType();
                // true when the definition was marked only because its parent is indexed.
                fulltext.setMatchByContext(!defIsSelected);
                annotation.setFullText(fulltext);

                missedNodeDefs.add(nodeDef);
            }
        }
        return missedNodeDefs;
    }

    /**
     * Check whether the index must be populated.
     *
     * @param queryRuntime The current query runtime.
     * @param collection The collection to be indexed.
     * @return True if the collection is visible and has documents or supports index only queries.
     * @throws TLException If the checks fail.
     */
    private static boolean shouldPopulate(QueryRuntime queryRuntime, Collection collection) throws TLException {

        assert queryRuntime != null : "FullTextIndexFunctions::shouldPopulate(): queryRuntime is null.";
        assert collection != null : "FullTextIndexFunctions::shouldPopulate(): collection is null.";

        Id collectionId = collection.getCollectionId();
        // A collection that is not registered in the collection of collections is never populated.
        if(!isVisible(queryRuntime, collectionId)) {
            return false;
        }

        boolean hasDocuments = hasDocuments(queryRuntime, collection);

        // An empty collection is still populated when its queriable fully supports index-only
        // queries.
        if(!hasDocuments) {
            InternalEntryId internalEntryId = new InternalEntryId (collectionId);
            Queriable r = queryRuntime.getQueriable(new CharString(internalEntryId.toUrl().toString()));
            if(r != null) {
                hasDocuments = XQueryFeatureSupport.isFullySupported(r, XQueryFeatures.INDEX_ONLY);
            }
        }

        return hasDocuments;
    }

    /**
     * Check whether the collection is registered in the collection of collections.
     *
     * @param queryRuntime The current query runtime.
     * @param collectionId The id of the collection.
     * @return True if the collection is visible.
     * @throws TLException If the check fails.
     */
    private static boolean isVisible(QueryRuntime queryRuntime, Id collectionId) throws TLException {
        try {
            InternalTransactionHandler.getInstance().begin();
            // Visible means the collection's id exists as a document in COLLECTION_COLLECTION. The
            // check runs in its own internal transaction, which is rolled back and wrapped on
            // failure.
            DocumentId localId = new DocumentId(CollectionId.COLLECTION_COLLECTION,
                collectionId.getId());
            Collection collectionsCol =
                CollectionInstanceFactory.getCollection(CollectionId.COLLECTION_COLLECTION);
            boolean isVisible = collectionsCol.documentExists(queryRuntime, localId);
            InternalTransactionHandler.getInstance().commit();
            return isVisible;
        } catch (Throwable t) {
            InternalTransactionHandler.getInstance().rollback();
            throw new TLException (t);
        }
    }

    /**
     * Get the collection to be indexed.
     *
     * @return The collection.
     * @throws TLException If the collection cannot be obtained.
     */
    private Collection getCollection() throws TLException {
        return CollectionInstanceFactory.getCollection(m_collectionId);
    }

    /**
     * Check if the collection has documents.
     *
     * @param queryRuntime The current query runtime.
     * @param collection The collection whose documents are checked.
     * @return True if the collection has documents.
     * @throws TLException
     *             If checking for the documents fails.
     */
    private static boolean hasDocuments(QueryRuntime queryRuntime, Collection collection) throws TLException {

        try {
            InternalTransactionHandler.getInstance().begin();
            // Counts documents in its own internal transaction; any count above zero means the
            // collection has documents.
            boolean hasDocuments = collection.documentCount(queryRuntime, false) > 0L;
            InternalTransactionHandler.getInstance().commit();
            return hasDocuments;
        }
        catch (Throwable t) {
            InternalTransactionHandler.getInstance().rollback();
            throw new TLException (t);
        }
    }

    /**
     * Records a prefix-to-URI entry for every prefix used in the pattern. For "/p:x", the colon is
     * at 2 and the prefix is "p".
     */
    private static void handleNamespacePrefixes (PrefixMapping prefixMapping, CharArrayReference index, PatternType pattern) {
        int pos = 0;
        int indexOfColon = index.indexOf(':', pos);
        while (indexOfColon != -1) {
            int indexOfSubsequentBracket = index.indexOf('}', pos);
            // A colon after a '{' and before the next '}' belongs to a namespace URI. Scanning
            // resumes just past that '}'.
            if (indexOfColon > index.indexOf('{', pos) &&
                indexOfColon < indexOfSubsequentBracket) {
                // do nothing; this colon is in the middle of a namespace URI
                pos = indexOfSubsequentBracket + 1;
            }
            else {
                CharArrayReference prefix = captureFirstPrefix(index, indexOfColon);
                // The wildcard prefix "*" has no namespace and is skipped.
                if (prefix != null && !prefix.equals(StringConstants.ASTERISK)) {
                    CharArrayReference namespace = prefixMapping.get(prefix);
                    // Each prefix is recorded once, on its first occurrence.
                    if (!containsPrefixAlready(prefix, pattern)) {
                        NamespaceType nst = new NamespaceType();
                        nst.setPrefix(prefix.toString());
                        nst.setUri(namespace.toString());
                        pattern.addNameSpaceElement(nst);
                    }
                }
                pos = indexOfColon + 1;
            }
            indexOfColon = index.indexOf(':', pos);
        }
    }

    private static boolean containsPrefixAlready(CharArrayReference prefix, PatternType pattern) {
        boolean foundIt = false;
        for (int i = 0, len = pattern.getNameSpaceElementCount(); i < len && !foundIt; i++) {
            foundIt = prefix.equals(pattern.getNameSpaceElement(i).getPrefix());
        }
        return foundIt;
    }

    /**
     * Returns null when the colon is at position 0 or 1.
     */
    private static CharArrayReference captureFirstPrefix (CharArrayReference index, int pos) {
        CharArrayReference prefix = null;
        int startOfPrefix = pos - 1;
        // Returns "*" when the character just before the colon is '*'. Otherwise it walks back
        // over name characters and returns the run that ends at the colon.
        if (startOfPrefix > 0) {
            if ('*' == index.charAt(startOfPrefix)) {
                prefix = StringConstants.ASTERISK;
            }
            else {
                 while (startOfPrefix > 0 && CharacterClasses.isNameCharacter(index.charAt(startOfPrefix))) {
                    startOfPrefix--;
                 }
                 startOfPrefix++;

                 prefix = index.getSubSequence(startOfPrefix, pos);
            }
        }
        return prefix;
    }
}
