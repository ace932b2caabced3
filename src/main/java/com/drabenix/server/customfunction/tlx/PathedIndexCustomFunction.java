package com.drabenix.server.customfunction.tlx;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CustomFunctionException;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.customfunction.AbstractCustomFunctionAdapter;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.nodedefinitions.NodeFullPathResolver;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xquery.QueryRuntime;

/**
 *  Superclass for functions like <code>tlx:pathed-metamatcb</code> which add
 *  attributes such as the namespaces in scope and the nodes full path in
 *  a style of node index
 */
public abstract class PathedIndexCustomFunction extends
    AbstractCustomFunctionAdapter {

    /**
     * Delegates to NodeFullPathResolver so that every pathed index function normalizes full paths
     * the same way.
     */
    protected static String normalizeFullPath(QueryRuntime runtime, String fullPath) throws TLException {
        return NodeFullPathResolver.normalizeFullPath(runtime, fullPath);
    }

    /**
     * Resolves a prefix to namespace mapping in the
     * current prefix mapping of a query.
     * If no mapping is found then a custom function exception is thrown.
     * @param runtime the QueryRuntime used in the query that the
     * prefix mappings are taken from.
     * @param prefix the prefix to find the namespace for.
     * @return the namespace associated with the prefix.
     * @throws CustomFunctionException thrown if no namespace is associated
     * with the given prefix.
     */
    protected static CharArrayReference resolvePrefix(QueryRuntime runtime, String prefix) throws CustomFunctionException {
        CharArrayReference namespaceName;
        // The prefix mapping is keyed by CharString, so the prefix is wrapped before lookup. A
        // null result means the prefix has no namespace and is reported as an error.
        namespaceName = runtime.getPrefixMapping().get(new CharString(prefix));
        if (namespaceName == null) {
            CustomFunctionException e = new CustomFunctionException();
            e.setArguments("prefix does not resolve to namespace: " + prefix);
            throw e;
        }
        return namespaceName;
    }

    /**
     *  Checks to see if the given node path represents an attribute node.
     * @param nodePath the node path to be checked.
     * @return <code>true</code> if the path is for an att node, 
     *  <code>false</code> otherwise.
     */
    protected static boolean pathIsAttributeNode(String nodePath) {
        // An '@' anywhere in the path marks it as an attribute path. For example "/order/@id"
        // gives true and "/order/id" gives false.
        return nodePath.indexOf('@') >= 0;
    }

    /**
     * Only the collection ids are compared. The URL may name any entry in the collection, and the
     * check fails when it resolves to a different collection from the one the function runs in.
     */
    protected static void validationCollectionMatched(QueryRuntime runtime,
        Collection collection, String supposedCollectionUrl) throws TLException {
        ExternalEntryId externalEntryId = new ExternalEntryId(runtime,
            supposedCollectionUrl);
        InternalEntryId internalEntryId = new InternalEntryId(externalEntryId);
        if (!collection.getCollectionId().equals(
            internalEntryId.getCollectionId())) {
            CustomFunctionException cfe =
                new CustomFunctionException();
            cfe.setArguments(
                "The collection url given [" + supposedCollectionUrl
                + "] does not match the "
                + "collection to run the custom function.");
            throw cfe;
        }
    }

}
