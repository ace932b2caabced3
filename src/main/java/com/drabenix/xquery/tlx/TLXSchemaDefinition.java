package com.drabenix.xquery.tlx;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.common.SchemaIterator;
import com.drabenix.xquery.tlx.prefixes.PrefixHandler;

/**
 * Schema definition for TLX queries. On top of SchemaDefinition it adds metanode creation,
 * persistence to disk, prefix handling, and per-field depth and name tables. TLXQueryState treats
 * positions in the name table as field numbers and never selects field zero. addNewMetaNode with a
 * null runtime means the schema stays frozen for the query, in which case the call throws. lookup
 * reports an absent node by returning null rather than throwing. refresh is meant to follow
 * changes to the schema data, such as an added metanode, and throwOnError decides whether a failed
 * open raises an exception.
 */
public interface TLXSchemaDefinition
    extends SchemaDefinition
    {
    /**
     * addNewMetaNode       - adds a new metanode to the list.
     *
     * @param runtime         - current query runtime or null if the schema is to
     *                          remain frozen for the current query.
     * @param attributeName   - attribute name.
     * @param namespace       - namespace URI.
     * @param kind            - kind of node.
     * @param depth           - node depth.
     * @param parentHandle    - parent handle.
     * @param fixedLiteral    - fixed-value literal (size-dependent, not null).
     * @return                - metanode corresponding to the new attribute.
     *
     * @exception TLException - thrown if the schema is frozen.
     */
    TLXMetaNode addNewMetaNode(
        QueryRuntime           runtime,
        QName                  attributeName,
        String                 namespace,
        int                    kind,
        int                    depth,
        int                    parentHandle,
        CharArrayReference     fixedLiteral)
        throws TLException;



    /**
     * persist        - stores state information in the current schema
     *                  to disk.
     *
     * @param truncate - indicates that the file is to be truncated after
     *                   the information has been written to it.
     *
     * @exception TLException - I/O exception.
     */
    void persist(
        boolean truncate)
        throws TLException;



    /**
     * getPrefixHandler    - retrieves the prefix handler for the current
     *                       query state.
     *
     * @return - prefix handler.
     *
     * @throws TLException - thrown if an error occurs.
     */
    PrefixHandler getPrefixHandler()
        throws TLException;



    /**
     * getDepthTable - retrieves an array of current depth values.
     *
     * @return - current depth of each field.
     *
     * @throws TLException - depth array cannot be constructed.
     */
    int[] getDepthTable()
        throws TLException;



    /**
     * getNameTable - retrieves an array of current QName objects.
     *
     * @return - current QName of each field.
     *
     * @throws TLException - QName array cannot be constructed.
     */
    QName[] getNameTable()
        throws TLException;



    /**
     * getDescendentAttributeAndBinaryNodes - retrieves the descendent attribute and optionally
     *                              binary nodes of the current node.
     *
     * @param iterator        - initialized node iterator.
     * @param nodeType        - node type.
     * @param attributeName   - attribute name.
     * @param context         - parent context (may be NO_CONTEXT).
     * @param attributeNode   - node whose descendents are retrieved.
     */
    void getDescendentAttributeAndBinaryNodes(
        SchemaIterator iterator,
        int            nodeType,
        QName          attributeName,
        SchemaComponent context,
        MetaNode attributeNode);



    /**
     * refresh          - refreshes the data handle.  This is called
     *                    when schema data is changed (e.g., a metanode
     *                    is added).
     *
     * @param runtime - runtime used when opening the definition file.
     * @param throwOnError - throw an exception if the opening the def fails
     *
     * @exception TLException - thrown if the definitions load fails..
     */
    void refresh(
        QueryRuntime runtime,
        boolean throwOnError)
        throws TLException;

    /**
     * lookup        - finds the metadata node corresponding to the specified
     *                 pattern.
     *
     * @param pattern   - metadata name.
     * @param parent    - parent metadata node.
     * @param namespace - namespace URI of the node type.
     * @return          - metadata node corresponding to the pattern, or null
     *                    if no such node exists.
     *
     * @exception TLException - thrown if an error occurs during lookup.
     */
    TLXMetaNode lookup(
        QName          pattern,
        TLXMetaNode parent,
        String         namespace)
        throws TLException;


    /**
     * getFieldName  - retrieves a QName given its index.
     *
     * @param runtime      - current query runtime.
     * @param metaNumber - index whose corresponding QName is to be retrieved.
     * @return             - QName corresponding to the given index.
     *
     * @exception TLException - exception thrown if an error occurs.
     */
    QName getFieldName(
        QueryRuntime runtime,
        int          metaNumber)
        throws TLException;

    }
