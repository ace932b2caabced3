/*
 * Manages index patterns on collections, exposed as built-in query functions: create a pattern and
 * optionally index existing node definitions with it, re-apply all stored patterns, drop a pattern
 * by position, drop matching indexes, and list the stored patterns. begin supplies a
 * SessionContext, and every function casts its context argument back to that type to reach the
 * query runtime. Each write follows one order: begin an internal transaction if none is active,
 * resolve the collection and check its data source, change it, save it, then commit. Any failure
 * first rolls back and is then rethrown as a TLException or one of its mapped forms.
 */
package com.drabenix.server.module;

import com.drabenix.error.TLException;
import com.drabenix.error.ValidationException;
import com.drabenix.error.server.NodeNotNativeException;
import com.drabenix.error.server.TLSAccessDeniedException;
import com.drabenix.error.transaction.TransactionSystemException;
import com.drabenix.server.Server;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionImpl;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.dataobjects.NamespaceType;
import com.drabenix.server.dataobjects.PatternType;
import com.drabenix.server.datasources.DataSource;
import com.drabenix.server.dsa.tlx.TLXNodeDefinition;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.index.TLXIndex;
import com.drabenix.server.index.datatype.IndexPatternRestrictedXPathParser;
import com.drabenix.server.index.datatype.Selector;
import com.drabenix.server.names.DataSourceId;
import com.drabenix.server.nodedefinitions.NodeDefinitionList;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.server.security.TLSPermissionConstant;
import com.drabenix.server.transaction.TLTransactionManager;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.StringConstants;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.util.xml.SchemaType;
import com.drabenix.util.xml.SchemaTypeFactory;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceDocumentHandler;
import com.drabenix.xml.parser.PrefixMapping;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSNonNegativeInteger;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.module.BuiltInModule;

import java.security.AccessControlException;
import java.util.Iterator;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;

import org.exolab.castor.xml.Marshaller;
import org.xml.sax.ContentHandler;

public class NativeFunctions extends BuiltInModule {
    /**
     * Loaded relative to this class's package through getResourceAsStream, and handed to
     * BuiltInModule as the stream of function descriptions.
     */
    private static final String FUNCTION_DESCRIPTOR_FILE_NAME = "xdms_modules_native.xml";

    /**
     * Default schema type name; doApplyIndex treats an empty name as a request to use each node
     * definition's own schema type.
     */
    private static final XSString EMPTY_STRING = new XSString();

    /**
     * resolveCollection uses this descriptor's id to find the server's data source and check that
     * the collection is associated with it.
     */
    private DataSource m_dataSource;

    public NativeFunctions(CharArrayReference namespace, DataSource source) {
        super(namespace, NativeFunctions.class.getResourceAsStream(FUNCTION_DESCRIPTOR_FILE_NAME));
        m_dataSource = source;
    }

    /**
     * The returned SessionContext is the context object that every function below casts, so
     * contexts must come from this method.
     */
    public Object begin(QueryRuntime runtime, String expression, QName functionName) throws TLException {
        return new SessionContext(runtime, expression);
    }

    /**
     * The overloads each add one default and delegate to the next: apply TRUE, then an empty
     * schema type, then hidden FALSE, then async FALSE; a call with only a collection and a
     * pattern therefore applies a visible index typed by each node's own schema type.
     */
    public XSNonNegativeInteger createIndexPattern(Object context, XSNonNegativeInteger patternIndex, XSString collection, XSString nodePattern)
    throws TLException {
        return createIndexPattern(context, patternIndex, collection, nodePattern, XSBoolean.TRUE);
    }

    public XSNonNegativeInteger createIndexPattern(Object context, XSNonNegativeInteger patternIndex, XSString collection, XSString nodePattern, XSBoolean apply)
    throws TLException {
        return createIndexPattern(context, patternIndex, collection, nodePattern, apply, EMPTY_STRING);
    }

    public XSNonNegativeInteger createIndexPattern(Object context, XSNonNegativeInteger patternIndex, XSString collection, XSString nodePattern, XSBoolean apply, XSString schemaTypeName)
    throws TLException {
        return createIndexPattern(context, patternIndex, collection, nodePattern, apply, schemaTypeName, XSBoolean.FALSE);
    }

    public XSNonNegativeInteger createIndexPattern(Object context, XSNonNegativeInteger patternIndex, XSString collection, XSString nodePattern, XSBoolean apply, XSString schemaTypeName, XSBoolean hidden)
    throws TLException {
        return createIndexPattern(context, patternIndex, collection, nodePattern, apply, schemaTypeName, hidden, XSBoolean.FALSE);
    }

    public XSNonNegativeInteger createIndexPattern(Object context, XSNonNegativeInteger patternIndex, XSString collection, XSString nodePattern, XSBoolean apply, XSString schemaTypeName, XSBoolean hidden, XSBoolean async)
    throws TLException {
        // The cast fails for any context not produced by begin.
        QueryRuntime runtime = ((SessionContext)context).getQueryRuntime();

        // An empty collection or pattern empties patternIndex and returns it before any parsing or
        // transaction.
        if (collection.isEmpty()) {
            patternIndex.makeEmpty();
            return patternIndex;
        } else if (nodePattern.isEmpty()) {
            patternIndex.makeEmpty();
            return patternIndex;              
        }
        
        // Parsing happens outside the try, so a malformed pattern throws before a transaction is
        // begun and needs no rollback.
        IndexPatternRestrictedXPathParser parser = new IndexPatternRestrictedXPathParser(runtime);
        Selector selector = parser.parse(nodePattern);
        PatternType indexPatternObj = new PatternType();
        indexPatternObj.setType(schemaTypeName.asString());
        indexPatternObj.setXPath(nodePattern.asString());
        // Binds each prefix in the pattern text to its namespace from this query's prefix mapping
        // and stores those bindings with the pattern; listIndexPatterns later emits them as
        // namespace nodes.
        NativeFunctions.handleNamespacePrefixes(runtime.getPrefixMapping(), nodePattern, indexPatternObj);
        
        int index;
        try {
            beginInternalTransaction();
            Collection coll = resolveCollection(runtime, collection);
            
            // Passes a null result with writeResult false, which is the pairing doApplyIndex's
            // assertion requires when nothing is written.
            if (apply.getBooleanValue() == true) {
                doApplyIndex(runtime, null, coll, selector, schemaTypeName.asString(), hidden.getBooleanValue(), false);
            }

            replicateCreateIndexPattern(nodePattern, collection, coll.getCollectionId().getId(), schemaTypeName, apply, hidden, async);

            // The position returned by setIndexPattern becomes the function result; save runs
            // before commit so the stored pattern is part of the transaction.
            index = coll.setIndexPattern(indexPatternObj);
            coll.save(((SessionContext)context).getQueryRuntime());
            commitInternalTransaction();
        } catch (TLException e) {
            rollbackInternalTransactionIfNotSuccessfullyCommitted();
            throw e;
        } catch (AccessControlException e) {
            rollbackInternalTransactionIfNotSuccessfullyCommitted();
            throw new TLSAccessDeniedException();
        } catch (Throwable t) {
            rollbackInternalTransactionIfNotSuccessfullyCommitted();
            throw new TLException(t);
        }
        
        // The caller's patternIndex object is filled and returned rather than a new value.
        patternIndex.attachInteger(index);
        return patternIndex;
    }     

    /**
     * Re-parses each stored pattern's XPath with the current runtime and applies it hidden,
     * marshalling every newly indexed node definition into result; nodes that already have an
     * index are left out by doApplyIndex. An empty collection returns result unchanged.
     */
    public OutputSequence applyIndexPattern(Object context, OutputSequence result, XSString collection) throws TLException {
        if (collection.isEmpty()) {
            return result;            
        }
        
        QueryRuntime runtime = ((SessionContext)context).getQueryRuntime();
        try {
            beginInternalTransaction();
            Collection coll = resolveCollection(runtime, collection);
            Iterator patterns = coll.getIndexPatterns().iterator();
            while (patterns.hasNext()) {
                PatternType indexPattern = (PatternType) patterns.next();
                try {
                    IndexPatternRestrictedXPathParser parser = new IndexPatternRestrictedXPathParser(runtime);
                    Selector selector = parser.parse(new CharString(indexPattern.getXPath()));
                    // doApplyIndex returns the same sequence it was given, so this reassignment
                    // keeps appending to one result.
                    result = doApplyIndex(runtime, result, coll, selector, indexPattern.getType(), true, true);
                } catch (ValidationException e) {
                    throw e;
                }
            }

            replicateApplyIndexPatterns(collection, coll.getCollectionId().getId());
            coll.save(((SessionContext)context).getQueryRuntime());
            commitInternalTransaction();

        } catch (TLException e) {
            rollbackInternalTransactionIfNotSuccessfullyCommitted();
            throw e;
        } catch (Throwable t) {
            rollbackInternalTransactionIfNotSuccessfullyCommitted();
            throw new TLException(t);
        }

        return result;
    }

    /**
     * Removes the pattern at the given position and reports whether one was removed; an empty
     * collection or index yields an empty boolean without a transaction.
     */
    public XSBoolean dropIndexPattern(Object context, XSString collection, XSInteger index)
    throws TLException {
        if ((collection.isEmpty()) || (index.isEmpty())) {
            return XSBoolean.EMPTY;
        }

        QueryRuntime runtime = ((SessionContext)context).getQueryRuntime();

        boolean removed;
        try {
            beginInternalTransaction();
            Collection coll = resolveCollection(runtime, collection);
            removed = coll.removeIndexPattern(index.getInteger().intValue());
            replicateDropIndexPatternByIndex(collection, coll.getCollectionId().getId(), index);
            coll.save(runtime);
            commitInternalTransaction();
        } catch (TLException e) {
            rollbackInternalTransactionIfNotSuccessfullyCommitted();
            throw e;
        } catch (Throwable t) {
            rollbackInternalTransactionIfNotSuccessfullyCommitted();
            throw new TLException(t);
        }
        
        return new XSBoolean(removed);
    }

    /**
     * Drops the index of every node definition that matches the pattern and is indexed, writing
     * each affected definition's raw data into result; empty arguments return result untouched.
     */
    public OutputSequence dropIndexes(Object context, OutputSequence result, XSString collection, XSString nodePattern)
    throws TLException {
        if ((collection.isEmpty()) || (nodePattern.isEmpty())) {
            return result;
        }

        QueryRuntime runtime = ((SessionContext)context).getQueryRuntime();

        try {
            beginInternalTransaction();
            Collection coll = resolveCollection(runtime, collection);
            NodeDefinitionList nodeDefs = coll.getNodeDefinitionList();
            IndexPatternRestrictedXPathParser parser = new IndexPatternRestrictedXPathParser(runtime);
            Selector selector = parser.parse(nodePattern);
            Iterator iter = nodeDefs.iterator();
            OutputSequenceDocumentHandler osdh = new OutputSequenceDocumentHandler(result);
            // The marshaller feeds SAX events into result through the handler; document mode makes
            // each marshalled definition arrive as a document.
            Marshaller marshaller = new Marshaller((ContentHandler)osdh);
            marshaller.setMarshalAsDocument(true);
            while (iter.hasNext()) {
                TLXNodeDefinition nodeDef = (TLXNodeDefinition)iter.next();
                // Unindexed matches are skipped, so result holds only the definitions whose index
                // was actually dropped.
                if (selector.match(nodeDef) && nodeDef.getIndex().isIndexed()) {
                    nodeDef.dropIndex();
                    marshaller.marshal(nodeDef.getRawData());
                }
            }
            replicateDropIndexes(collection, coll.getCollectionId().getId(), nodePattern);
            coll.save(((SessionContext)context).getQueryRuntime());
            commitInternalTransaction();
        } catch (TLException e) {
            rollbackInternalTransactionIfNotSuccessfullyCommitted();
            throw e;
        } catch (Throwable t) {
            rollbackInternalTransactionIfNotSuccessfullyCommitted();
            throw new TLException(t);
        }

        return result;
    }

    /**
     * Read-only, so it runs without a transaction. For each stored pattern it writes a pattern
     * element followed by its namespace nodes and its XPath and index attributes.
     */
    public OutputSequence listIndexPatterns(Object context, OutputSequence result, XSString collection)
    throws TLException {
        if (collection.isEmpty()) {
            return result;            
        }
        
        QueryRuntime runtime = ((SessionContext)context).getQueryRuntime();
        Collection coll = resolveCollection(runtime, collection);
        QNameTable nameTable = runtime.getNameTable();
        QName pattern = nameTable.get(null, "pattern");
        QName xpath = nameTable.get(null, "XPath");
        QName index = nameTable.get(null, "index");
        // Running node number shared by elements, namespaces and attributes: a pattern with one
        // namespace takes 1 for the element, 2 for the namespace, 3 for XPath and 4 for index, so
        // the next pattern's element is 5.
        int resultElement = 0;
        Iterator iter = coll.getIndexPatterns().iterator();
        while (iter.hasNext()) {
            PatternType indexPattern = (PatternType)iter.next();
            resultElement++;
            // The element is stored with 0 in the argument where its namespaces and attributes
            // pass 1.
            result.storeElement(resultElement, null, pattern, 0, null, false);
            for (int l = 0; l < indexPattern.getNameSpaceElementCount(); l++) {
                NamespaceType ns = indexPattern.getNameSpaceElement(l);
                resultElement++;
                result.storeNamespace(resultElement, new CharString(ns.getPrefix()), new CharString(ns.getUri()), 1, null, true);
            }
            resultElement++;
            result.storeAttribute(resultElement, null, xpath, new CharString(indexPattern.getXPath()), 1, null, null, true);
            resultElement++;
            result.storeAttribute(resultElement, null, index, new CharString(String.valueOf(indexPattern.getIndex())), 1, null, null, true);
        }

        return result;
    }

    /**
     * Every function here reaches its collection through this method, so name resolution and the
     * data-source check apply alike to create, apply, drop and list.
     */
    private Collection resolveCollection(QueryRuntime runtime, CharArrayReference name)
    throws TLException {
        assert(name != null);

        // Resolve the collection for the passed
        // fully-qualified collection name.
        Collection coll = NativeFunctions.getCollection(runtime, new URI(runtime, name));

        // Verify that this datasource is the one associated with the
        // collection.
        Server.getDatasource((DataSourceId)m_dataSource.getDataSourceDescriptor().getId()).verifyAssociation(runtime, coll);

        return coll;
    }

    /**
     * Turns the URI text into an external entry id, then an internal one, and asks the factory for
     * the collection with that id.
     */
    private static Collection getCollection(QueryRuntime runtime, URI uri)
    throws TLException {
        assert(uri != null);

        return CollectionInstanceFactory.getCollection((new InternalEntryId(new ExternalEntryId(runtime, uri.toString())).getCollectionId()));
    }

    private static OutputSequence doApplyIndex(QueryRuntime runtime, OutputSequence result, Collection coll, Selector selector, String schemaTypeName, boolean hidden, boolean writeResult)
    throws TLException {
        // The result sequence and writeResult must agree: both null and false, or both non-null
        // and true.
        assert(((result == null) && (writeResult == false)) || ((result != null) && (writeResult == true))) : "NativeFunctions::doApplyIndex(): OutputSequence can't be null if we are going to write to it.";
        assert(coll != null);
        assert(selector != null);

        QNameTable nameTable = runtime.getNameTable();
        
        try {
            // Update permission is checked first, then the collection is reloaded before its node
            // definitions are walked.
            TLSPermission.checkPermission(coll.getPermissions(), TLSPermissionConstant.COLLECTION_UPDATE_PERMISSION);
            coll.reload(runtime);

            // -1 means no type was named, so each node keeps its own schema type further down.
            int schemaType = -1;
            if (schemaTypeName != null && schemaTypeName.length() > 0) {
                // Only the text after the first colon is used and always looked up in the XML
                // Schema namespace: "xs:decimal" becomes "decimal", and a name without a colon has
                // indexOf -1, so it starts at 0 and is used whole.
                String schemaPrefixedType = schemaTypeName.substring(schemaTypeName.indexOf(':')+1);
                SchemaType st = SchemaTypeFactory.getInstance().getSchemaTypeFromQName(nameTable.get(SchemaType.SCHEMA_URI, new CharString(schemaPrefixedType)));
                if (st == null) {
                    throw TypeException.unknownType(schemaTypeName);
                }
                schemaType = st.getIntValue();
            }
            Iterator iter = coll.getNodeDefinitionList().iterator();

            Marshaller marshaller = null;
            if (writeResult) {
                OutputSequenceDocumentHandler osdh = new OutputSequenceDocumentHandler(result);
                marshaller = new Marshaller((ContentHandler)osdh);
                marshaller.setMarshalAsDocument(true);
            }

            while (iter.hasNext()) {
                TLXNodeDefinition nodeDef = (TLXNodeDefinition)iter.next();
                // Only matching nodes without an index are touched; existing indexes are never
                // replaced here.
                if (selector.match(nodeDef) && (nodeDef.getIndex().isIndexed() == false)) {
                    int nodeSchemaType = schemaType;
                    if (nodeSchemaType == -1) {
                        nodeSchemaType = nodeDef.getSchemaType().getIntValue();
                    }
                    // The index is hidden when the caller asks for it or when the collection is
                    // not visible to this runtime.
                    nodeDef.createIndex(new TLXIndex(coll.getCollectionId(), nodeDef, false, nodeSchemaType, (hidden || !CollectionImpl.isVisible(runtime, coll.getCollectionId())), false));
                    if (writeResult) {
                        marshaller.marshal(nodeDef.getRawData());
                    }
                }
            }
        } catch (ClassCastException cce) {
             throw new NodeNotNativeException();
        } catch (AccessControlException e) {
            throw new TLSAccessDeniedException();
        } catch(Throwable t) {
            throw new TLException(t);
        }

        return result;
    }

    /**
     * Starts an internal transaction only when none is active; otherwise the current one is
     * joined. Any failure is wrapped in TransactionSystemException.
     */
    private static void beginInternalTransaction() throws TransactionSystemException {
        try {
            if (TLTransactionManager.NO_TRANSACTION.equals(getTransactionManager().getTransaction())) {
                getTransactionManager().beginInternal();
            }
        } catch (Exception e) {
            throw new TransactionSystemException(e);
        }
    }
        
    /**
     * Only SystemException is wrapped; rollback and heuristic exceptions reach the callers, whose
     * Throwable handlers roll back and wrap them.
     */
    private static void commitInternalTransaction() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, TransactionSystemException {
        try {
            getTransactionManager().commitInternal();
        } catch (SystemException e) {
            throw new TransactionSystemException(e);
        }        
    }
    
    /**
     * Acts only while a transaction is still present, so after a successful commit it does
     * nothing; when rollbackInternal returns false the transaction is marked rollback-only
     * instead. Every failure becomes a TransactionSystemException.
     */
    private static void rollbackInternalTransactionIfNotSuccessfullyCommitted() throws TransactionSystemException {
        try {
            if (!TLTransactionManager.NO_TRANSACTION.equals(getTransactionManager().getTransaction())) {
                if (!getTransactionManager().rollbackInternal()) {
                    getTransactionManager().setRollbackOnly();
                }
            }
        } catch (SystemException e) {
            throw new TransactionSystemException(e);
        } catch (Throwable t) {
            throw new TransactionSystemException(t);
        }        
    }

    private static TLTransactionManager getTransactionManager() {
        return (TLTransactionManager)Server.getInstance().getTransactionManager();        
    }

    // Records the namespace of each prefix used in the pattern; colons
    // inside braces are skipped.
    private static void handleNamespacePrefixes(PrefixMapping pm, CharArrayReference xpath, PatternType indexPattern) {
        // pos is where the next search starts: one past a colon that was handled, or one past the
        // closing brace when the colon sat inside braces. For "/a:b/{urn:x}c" the colon at 2
        // records "a", and the colon at 9 lies between the braces at 5 and 11, so the scan resumes
        // at 12 and ends.
        int pos = 0;
        int posColon = xpath.indexOf(':', pos);
        
        while (posColon != -1) {
            int posEndBrace = xpath.indexOf('}', pos);
            int posStartBrace = xpath.indexOf('{', pos);
            if ((posColon > posStartBrace) && (posColon < posEndBrace)) {
                pos = posEndBrace + 1;
            } else {
                CharArrayReference prefix = NativeFunctions.captureFirstPrefix(xpath, posColon);
                // A null prefix (colon at position 0) and the wildcard prefix are not recorded.
                if ((prefix != null) && !prefix.equals(StringConstants.ASTERISK)) {
                    CharArrayReference uri = pm.get(prefix);
                    // A prefix already stored is skipped, so each prefix appears once however
                    // often the pattern uses it.
                    if (!NativeFunctions.containsPrefixAlready(prefix, indexPattern)) {
                        NamespaceType nt = new NamespaceType();
                        nt.setPrefix(prefix.toString());
                        nt.setUri(uri.toString());
                        indexPattern.addNameSpaceElement(nt);
                    }
                }
                pos = posColon + 1;              
            }
            
            posColon = xpath.indexOf(':', pos);
        }
    }

    /**
     * Scans backwards from the character before the colon over name characters. For example,
     * "/x:y" with the colon at 2 yields "x". Returns null when the colon is at position 0,
     * and returns ASTERISK when '*' precedes the colon.
     */
    private static CharArrayReference captureFirstPrefix(CharArrayReference value, int posColon) {
        CharArrayReference prefix = null;
        
        int prefixEndPos = posColon - 1;
        if (prefixEndPos >= 0) {
            if ('*' == value.charAt(prefixEndPos)) {
                prefix = StringConstants.ASTERISK;
            } else {
                int prefixStartPos = prefixEndPos;
                while ((prefixStartPos >= 0) && CharacterClasses.isNameCharacter(value.charAt(prefixStartPos))) {
                    --prefixStartPos;
                }
                // The loop stops on the first non-name character or at -1, so the increment steps
                // back onto the first name character; if none precedes the colon, the start equals
                // posColon and the prefix is empty.
                prefixStartPos++;
                prefix = value.getSubSequence(prefixStartPos, posColon);
            }
        }

        return prefix;
    }

    /**
     * Scans the stored namespaces in order and stops at the first one whose prefix equals the
     * given one.
     */
    private static boolean containsPrefixAlready(CharArrayReference prefix, PatternType indexPattern) {
        boolean alreadyThere = false;
        int nsCount = indexPattern.getNameSpaceElementCount();
        for (int i = 0; (i < nsCount) && !alreadyThere; i++) {
            NamespaceType ns = indexPattern.getNameSpaceElement(i);
            alreadyThere = prefix.equals(ns.getPrefix());
        }
        
        return alreadyThere;
    }

    /**
     * Immutable per-call holder of the query runtime and the expression text, created by begin.
     */
    private static final class SessionContext {
        private final QueryRuntime m_queryRuntime;
        private final String m_lexicalValueOfExpression;

        private SessionContext(QueryRuntime runtime, String expression) {
            m_queryRuntime = runtime;
            m_lexicalValueOfExpression = expression;
        }
        
        public QueryRuntime getQueryRuntime() {
            return m_queryRuntime;
        }
        
        public String getLexicalValueOfExpression() {
            return m_lexicalValueOfExpression;
        }
    }

    private void replicateCreateIndexPattern(XSString patternString, XSString collection, String collectionId,
        XSString pattern, XSBoolean applyExisting, XSBoolean hiddenIndex, XSBoolean preCommitted)
        throws TLException {}

    private void replicateDropIndexPatternByIndex(XSString collection, String collectionId, XSInteger index)
    throws TLException {}

    private void replicateDropIndexes(XSString collection, String collectionId, XSString patternString)
    throws TLException {}

    private void replicateApplyIndexPatterns(XSString collection, String collectionId)
    throws TLException {}    
}
