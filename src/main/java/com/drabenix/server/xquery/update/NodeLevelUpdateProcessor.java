/*
 * Turns XQuery update primitives on single stored nodes into add, delete and lock instructions on
 * an UpdateOutputSequence. These primitives are insert, insert-child, delete, replace,
 * replace-value, rename and lock. Most of them first go through notifyUpdateReceived, which
 * resolves the target's NodeIndex and meta node into one shared NodeUpdateParameters object. When
 * the target lies in a different document from the previous one, that method first commits the
 * output's pending work. Content is streamed into the output with storeAll at a computed base
 * depth, and replacements are written as an add of the new content followed by a delete of the old
 * node. The lifecycle methods run as initialize, start, the updates, then end, after which
 * countFailedUpdates reports the accumulated failures.
 */
package com.drabenix.server.xquery.update;

import com.drabenix.error.TLException;
import com.drabenix.error.XQueryUpdateException;
import com.drabenix.server.query.metanodes.TLSMetaNode;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArrayReferenceTokenizer;
import com.drabenix.util.nlog.component.PartialUpdateComponentLog;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.io.InputItem;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.TLXQueryEnvironment;
import com.drabenix.xquery.tlx.TLXSavedAllSequence;
import com.drabenix.xquery.tlx.streaming.NodeCursorStream;
import com.drabenix.xquery.update.AbstractUpdateProcessor;
import com.drabenix.xquery.update.LockModel;

/**
 * This class is the processor for node level updates.
 *
 */
public class NodeLevelUpdateProcessor extends AbstractUpdateProcessor 
{
   
    /**
     * Receives every add, delete and lock instruction and also supplies the cursor, the temporary
     * sequence and the per-document failure count used below.
     */
    protected final UpdateOutputSequence m_updateOutputSequence;
    /**
     * Taken from the output sequence; used to build the scratch Node and to look up meta nodes by
     * field number.
     */
    protected final TLXQueryEnvironment m_tlxQueryEnvironment; 
    /**
     * A single parameter object reused for every update: assign refills it in
     * notifyUpdateReceived, and the update methods may then change it (setTargetAsParentNode,
     * setMetaNode, setNodeIndex) before handing it to the begin* calls.
     */
    protected final NodeUpdateParameters m_updateParams;
    /**
     * Scratch node that cursor reads overwrite in place; anything that must survive a later read
     * is copied first, as rename does.
     */
    protected final Node m_node;      
    /**
     * Index of the current target, reassigned from the target's UniqueId on each
     * notifyUpdateReceived; its depth drives the base depths used when storing content.
     */
    protected final NodeIndex m_targetIndex;
    /**
     * Holds the target's name during attribute, namespace and atomic value replaces; released when
     * a new document starts and in end.
     */
    protected final XSQName m_targetName;
    /**
     * Caches the names of the attributes already present on the current insert-child target, so
     * consecutive attribute inserts into the same target do not re-read the stored node.
     */
    protected InsertAttributeParameters m_insertAttributeParameters;
    /**
     * False until the first update arrives, so that first update does not trigger a flush of an
     * empty output.
     */
    protected boolean m_isStarted;
    /**
     * Running total of failures taken from the output at each flush and at end; the output's own
     * count is added only at those points.
     */
    protected int m_countFailedUpdates;
    /**
     * Becomes true once a delete in the current document hits a node whose meta node has depth 0,
     * and stays true until the next document starts; it suppresses the element-positioning walk in
     * adjustTargetOnDocumentNodeTarget.
     */
    protected boolean m_rootNodeDeleted;
    
    /**
     * Builds all helper objects against the output's environment; nothing is written until
     * initialize and start have run.
     */
    public NodeLevelUpdateProcessor(UpdateOutputSequence updateOutputSequence)
    { 
        m_updateOutputSequence = updateOutputSequence;
        m_tlxQueryEnvironment = m_updateOutputSequence.getNativeEnvironment();  
        m_updateParams = new NodeUpdateParameters();        
        m_isStarted = false;
        m_targetIndex = new NodeIndex();
        m_targetName = new XSQName();
        m_node = new Node(m_tlxQueryEnvironment);
        m_insertAttributeParameters = new InsertAttributeParameters(m_tlxQueryEnvironment);
        m_countFailedUpdates = 0;
        m_rootNodeDeleted = false;
    }
    
    /**
     * @see com.drabenix.xquery.update.AbstractUpdateProcessor#initialize(
     *                                  com.drabenix.xquery.QueryRuntime, 
     *                                  com.drabenix.xquery.update.LockModel)
     */
    @Override
    public void initialize(QueryRuntime queryRuntime, LockModel lockModel) 
                throws TLException
    {
        // The assertion only fires with assertions enabled; otherwise a null lock model reaches
        // the base class and the output unchecked.
        assert (lockModel != null) : "NodeLevelUpdateProcessor::initialize(): lockModel is null";
        // The base class must be initialized first; m_queryRuntime, read later by rename, error
        // and updateDocumentNode, is not declared here and is set through this call.
        super.initialize(queryRuntime, lockModel);
        // tell the output which lock model to use
        m_updateOutputSequence.setLockModel(lockModel);
        
        // The enabled check keeps the log strings and the array from being built when
        // partial-update logging is off.
        if (PartialUpdateComponentLog.getInstance().isEnabled())
        {
            PartialUpdateComponentLog.getInstance().log(
                        new String[]{ "NodeLevelUpdateProcessor::initialize(): " 
                                      + this, "lockModel: " + lockModel });
        }
    }
    
    /**
     * @see com.drabenix.xquery.update.AbstractUpdateProcessor#start()
     */
    @Override
    public void start() throws TLException
    {
        // Starting only delegates to the output sequence; the per-update state is filled lazily by
        // notifyUpdateReceived.
        m_updateOutputSequence.start();        
        
        if (PartialUpdateComponentLog.getInstance().isEnabled())
        {
            PartialUpdateComponentLog.getInstance().log(
                        "NodeLevelUpdateProcessor::start()ed:" + this);
        }
    }

    /**
     * @see com.drabenix.xquery.update.AbstractUpdateProcessor#end()
     */
    @Override
    public void end() throws TLException{
        // The scratch node and the cached target name are released before the output is ended,
        // since no further cursor reads happen after this point.
        m_node.release();
        m_targetName.release();
        m_updateOutputSequence.end();
        // The output's failure count is read after end so that failures on the last document,
        // which never saw a flush from a document change, are included in the total.
        m_countFailedUpdates += m_updateOutputSequence.countFailedUpdates();
        // Drops the cached attribute names for the last insert-child target.
        m_insertAttributeParameters.release();
        
        if (PartialUpdateComponentLog.getInstance().isEnabled())
        {
            PartialUpdateComponentLog.getInstance().log(
                        "NodeLevelUpdateProcessor::end()ed:" + this);
        }
    }

    /**
     * @see com.drabenix.xquery.update.AbstractUpdateProcessor#insert(
     *             com.drabenix.xquery.io.InputItem, 
     *             com.drabenix.xquery.io.InputSequence, boolean)
     */
    @Override
    public void insert(InputItem target, 
                       InputSequence before,
                       boolean afterTarget)
        throws TLException
    {
        // Empty content returns before notifyUpdateReceived, so it neither flushes a pending
        // document nor changes the current target.
        if (before.isEmpty())
        {
            return;
        }

        int nodeType = target.getItemType().getNodeType();
        // The update type passed is 0 for an insert after the target and 1 for an insert before
        // it.
        notifyUpdateReceived(target, afterTarget ? 0 : 1);

        if (PartialUpdateComponentLog.getInstance().isEnabled())
        {
            PartialUpdateComponentLog.getInstance().log( 
                    new String[] { "NodeLevelUpdateProcessor::insert():" + 
                                    this, "target-depth? " + m_targetIndex.getDepth(), 
                                        "is-after? " + afterTarget});
        }

        // a document node cannot be the target of an insert
        if (nodeType == 9)
        {
            // The error is raised through the query runtime rather than being thrown here; nothing
            // is added to the output for this target.
            error(XQueryUpdateException.updateTargetInvalid(
                            target.getItemType().toString()));
        }
        else
        {
            // The flag passed to beginAdd is 2048 when inserting after the target and 0 when
            // inserting before it.
            m_updateOutputSequence.beginAdd(m_updateParams, before, 
                                            afterTarget ?
                                              2048 : 0);
            // A do-while is used because the sequence is already positioned on its first item (it
            // was just found non-empty); each pass stores the current item and then advances until
            // next returns false.
            do
            {
                before.storeAll(m_updateOutputSequence, m_updateParams.getBaseDepth());
            }
            while (before.next());
        }
    }

    /**
     * @see com.drabenix.xquery.update.AbstractUpdateProcessor#insertChild(
     *         com.drabenix.xquery.io.InputItem, 
     *         com.drabenix.xquery.io.InputSequence, boolean)
     */
    @Override
    public void insertChild(InputItem target, 
                            InputSequence content, boolean asLast)
        throws TLException
    {
        // Null or empty content returns before notifyUpdateReceived, leaving the current document
        // and target unchanged.
        if (content == null || 
            content.isEmpty())
        {
            return;
        }

        final ItemType targetType = target.getItemType();
        // The update type passed is 3 for an insert as last child and 2 for an insert as first
        // child.
        notifyUpdateReceived(target, asLast ? 3 : 2);
        
        // The content's item type, not the target's, decides whether the attribute path or the
        // general child path is taken.
        int contentType = content.getItemType().getNodeType();
        UniqueId targetId = target.getUniqueId();
        if (PartialUpdateComponentLog.getInstance().isEnabled())
        {
            PartialUpdateComponentLog.getInstance().log( 
                    new String[] { "NodeLevelUpdateProcessor::insertChild():"+ this, 
                                   "target-depth? " + m_targetIndex.getDepth(), 
                                   "as-last? " + asLast});
        }

        if (NodeTypes.isAttributeType(contentType))
        {
            // The cached attribute names are rebuilt only when the target differs from the last
            // attribute-insert target; repeated inserts into one element reuse them.
            if (!m_insertAttributeParameters.isTargetEqual(targetId))
            {
                // The old cache is released before the stored target is re-read, so names from a
                // previous element cannot leak into the new one.
                m_insertAttributeParameters.release();
                final NodeCursorStream cursor = m_updateOutputSequence.getCursor();
                // A false result means the target can no longer be opened; the update is counted
                // as failed and nothing is written.
                if (!cursor.openNode(m_targetIndex, m_node))
                {
                    // oops the current node has been deleted
                    m_updateOutputSequence.bumpFailedUpdateCount();
                    return;
                }

                // collect the names of the attributes already on the target
                m_insertAttributeParameters.retarget(m_node);
                // Walks the nodes that directly follow the target and records each attribute name,
                // stopping at the first non-attribute node or at the end of the cursor.
                while (cursor.nextNode(m_node)
                       && NodeTypes.ATTRIBUTE == m_node.getNodeType())
                {
                    m_insertAttributeParameters.addAttributeName(m_node.getName());
                }    
            }
            // The try/finally guarantees that the attribute parameters are detached from the
            // output even if storing fails, so later non-attribute stores never see them.
            try
            {
                // The flag is 2048 for an insert as last and 4096 for an insert as first.
                int flags = asLast ? 2048 : 4096;
                m_updateOutputSequence.setInsertAttributeParameters(m_insertAttributeParameters);
                m_updateParams.setTargetAsParentNode(true);
                // Unlike beginAdd, the attribute variant also takes the target index, so the new
                // attributes are tied to the element being updated.
                m_updateOutputSequence.beginAddAttribute(m_targetIndex, m_updateParams, content, flags);
                
                do
                {
                    content.storeAll(m_updateOutputSequence, m_updateParams.getBaseDepth());
                }
                while (content.next());   
            }
            finally
            {
                m_updateOutputSequence.setInsertAttributeParameters(null);
            }                
        }
        else
        {
            // A target whose node type is 9 is a document node; its children are stored from depth
            // 0 instead of one level below the target.
            final boolean insertIntoDocument = (targetType.getNodeType() == 9);
            // For a non-document target at depth 3, for example, the inserted children are stored
            // starting at depth 4.
            final int base = ( insertIntoDocument  ?
                               0 : m_targetIndex.getDepth() + 1 );
            // The flag is 6144 for an insert as last and 4096 for an insert as first.
            int flags = asLast ? 6144 : 4096;
            // Only an insert at the start of a document node repositions the target, and whether
            // the content is an element is passed on to decide how far to move.
            if (insertIntoDocument && !asLast)
            { 
                adjustTargetOnDocumentNodeTarget( NodeTypes.ELEMENT == contentType );
            }
            
            m_updateParams.setTargetAsParentNode(true);
            m_updateOutputSequence.beginAdd(m_updateParams, content, flags);
            
            // Same do-while pattern as above: the current item is stored first, then the sequence
            // advances.
            do
            {
                content.storeAll(m_updateOutputSequence, base);
            }
            while (content.next());
        }
    }
    
    /**
     * @see com.drabenix.xquery.update.AbstractUpdateProcessor#delete(
     *     com.drabenix.xquery.io.InputItem)
     */
    @Override
    public void delete(InputItem target) 
           throws TLException
    {
        final int nodeType = target.getItemType().getNodeType();
        // Update type 4 marks a delete, which also lets notifyUpdateReceived record whether the
        // deleted node is at the root.
        notifyUpdateReceived(target, 4);
        if (PartialUpdateComponentLog.getInstance().isEnabled())
        {
            PartialUpdateComponentLog.getInstance().log( 
                                    new String[] { 
                                        "NodeLevelUpdateProcessor::delete():" 
                                        + this,
                                        "target-depth? " + m_targetIndex.getDepth()
                                    });
        }
        // a document node cannot be deleted
        if (nodeType == 9)
        {
            // The failure is counted before the error is raised, so it shows up in the total even
            // when the runtime carries on.
            m_updateOutputSequence.bumpFailedUpdateCount();
            // The node kind is written into a fresh XSString to build the error message.
            XSString targetDesc = new XSString();
            target.getNodeKind(targetDesc);
            error(XQueryUpdateException.updateTargetInvalid(
                                            targetDesc.toString()));
        }
        else
        {
            // The final false argument here differs from the replace paths, which pass true when
            // deleting the old node after writing its replacement.
            m_updateOutputSequence.beginDelete(m_updateParams, 
                            NodeLevelBitFieldHandler.DelOpcodeEnum.INCLUDE_CONTEXT,
                            false);       
        }
    }
    
    /**
     * @see com.drabenix.xquery.update.AbstractUpdateProcessor#replace(
     *     com.drabenix.xquery.io.InputItem, 
     *     com.drabenix.xquery.io.InputSequence)
     */
    @Override
    public void replace(InputItem target, InputSequence replacement) 
           throws TLException
    {
        int nodeType = target.getItemType().getNodeType();
        // A document-node target bypasses notifyUpdateReceived and the update parameters entirely;
        // the whole document is rewritten through updateDocumentNode.
        if (9 == nodeType) 
        {
            updateDocumentNode(target, replacement);            
        }
        else 
        {
            // Update type 5 is used for a replace of a non-document node.
            notifyUpdateReceived(target, 5);
            
            if (PartialUpdateComponentLog.getInstance().isEnabled())
            {
                PartialUpdateComponentLog.getInstance().log( 
                                new String[] 
                                { 
                                    "NodeLevelUpdateProcessor::replace():" 
                                    + this,
                                    "target-depth? " + m_targetIndex.getDepth()
                                });
                
            }

            //-- This is a replace.  Any target modifiers, need to known when applying the replacement.
            final boolean attributeTarget = NodeTypes.isAttributeType(nodeType);
            // Text, comment and processing-instruction targets make the parameters point at their
            // parent node; element and attribute targets keep the target itself.
            if (nodeType != NodeTypes.ELEMENT && !attributeTarget)
            {                
                // if the node is not an element or an attribute type,
                // then we need to advance to the parent node
                m_updateParams.setTargetAsParentNode(true);
            }
            // The replacement is written before the old node is deleted, so it is placed relative
            // to a node that still exists.
            m_updateOutputSequence.beginAdd(m_updateParams, 
                                                 replacement, 
                                                 0);
            do
            {
                // Attribute replacements are stored at the depth of the target's meta node; all
                // others are stored at the target index's depth, so they take the old node's
                // level.
                replacement.storeAll(m_updateOutputSequence, 
                                                    attributeTarget ? 
                                                      m_updateParams.getMetaNode().getDepth() 
                                                      : m_targetIndex.getDepth());
            }
            while (replacement.next());

            // The old node is removed only after every replacement item has been stored.
            m_updateOutputSequence.beginDelete(m_updateParams, 
                                       NodeLevelBitFieldHandler.DelOpcodeEnum.INCLUDE_CONTEXT, 
                                       true);
        }
    }

    /**
     * @see com.drabenix.xquery.update.AbstractUpdateProcessor#replaceValue(
     *         com.drabenix.xquery.io.InputItem, com.drabenix.xml.types.TypedValue)
     */
    @Override
    public void replaceValue(InputItem target, 
                             TypedValue replacementValue)
                throws TLException
    {
        // Update type 6 is notified for every node type, including document nodes, before the
        // dispatch below.
        int nodeType = target.getItemType().getNodeType();
        //-- If we need to scan to the end of the node, a replaceValue(node)
        // update is needed to ensure transaction isolation
        notifyUpdateReceived(target, 6);
        if (PartialUpdateComponentLog.getInstance().isEnabled())
        {
            PartialUpdateComponentLog.getInstance().log( 
                    new String[] 
                    { 
                        "NodeLevelUpdateProcessor::replaceValue(): type-value" 
                            + this,
                        "target-depth? " + m_targetIndex.getDepth(),
                        "node-type? " + nodeType
                    });
            
        }
        // Elements get a single text child, attributes and namespace attributes a new attribute
        // node, and text, PI and comment nodes a new node of the same kind; all three paths pass
        // insert type 0 or use their own flag.
        switch(nodeType)
        {
            case NodeTypes.ELEMENT:
                replaceElementValue(target, replacementValue);
            break;
            case NodeTypes.ATTRIBUTE:
            case NodeTypes.NAMESPACE_ATTRIBUTE:
                replaceAttributeOrNamespaceAttributeValueImpl(
                        target, replacementValue, 0);
            break;
            case NodeTypes.TEXT:
            case NodeTypes.PROCESSING_INSTRUCTION:
            case NodeTypes.COMMENT:
                replaceAtomicValue(
                        target, replacementValue, 0);
            break;
            //-- TODO: Should this be a runtime error?  On a document node replace.
            case 9:
            break;
            default:
                assert (false) : 
                    "unsupported target node type: "
                    + nodeType;
            break;   
        }
    }
    
    /**
     * @see com.drabenix.xquery.update.AbstractUpdateProcessor#replaceValue(
     *         com.drabenix.xquery.io.InputItem,
     *          com.drabenix.xquery.io.InputSequence)
     */
    @Override
    public void replaceValue(InputItem target, InputSequence replacement) 
             throws TLException
    {
        // Here the notification is limited to elements and attribute types, and a document target
        // is handed straight to updateDocumentNode.
        int nodeType = target.getItemType().getNodeType();
        if (nodeType == NodeTypes.ELEMENT ||
            NodeTypes.isAttributeType(nodeType))
        {
            //-- If we need to scan to the end of the node, a replaceValue(node)
            // update is needed to ensure transaction isolation
            notifyUpdateReceived(target, 6);
        }
        
        if (PartialUpdateComponentLog.getInstance().isEnabled())
        {
            PartialUpdateComponentLog.getInstance().log( 
                    new String[] 
                              { 
                                  "NodeLevelUpdateProcessor::replaceValue(): sequence-value" 
                                     + this,
                                  "target-depth? " + m_targetIndex.getDepth(),
                                  "node-type? " + nodeType
                               });
        }
        // Element content is inserted with flag 4096 below the element; attribute-type targets are
        // replaced in place with flag 0.
        switch(nodeType)
        {
            case NodeTypes.ELEMENT:     
                replaceImpl(target, replacement, 4096);
            break;
            case NodeTypes.NAMESPACE_ATTRIBUTE:
            case NodeTypes.ATTRIBUTE:
                replaceImpl(target, replacement, 0);
            break;
            case 9:
                updateDocumentNode(target, replacement);
            break;
            default:
                assert (false) : 
                    "unsupported target node type: "
                    + nodeType;
            break;   
        }   
        
    }    
   
    /**
     * @see com.drabenix.xquery.update.AbstractUpdateProcessor#rename(
     *     com.drabenix.xquery.io.InputItem, com.drabenix.xml.types.XSQName)
     */
    @Override
    public void rename(InputItem target, 
                       XSQName nameString)  
            throws TLException
    {
        // The target's item type supplies both the node type for the dispatch and, for elements,
        // the old name used to pick which following nodes are renamed.
        ItemType targetType = target.getItemType();
        int nodeType = targetType.getNodeType();
            
        // Update type 7 is used for a rename.
        notifyUpdateReceived(target, 7);
        if (PartialUpdateComponentLog.getInstance().isEnabled())
        {
            PartialUpdateComponentLog.getInstance().log( 
                    new String[] 
                     { 
                        "NodeLevelUpdateProcessor::rename():" + this,
                        "new-name: " + nameString,
                        "target-depth? " + m_targetIndex.getDepth(),
                        "node-type? " + nodeType,
                        "node-index: " + m_targetIndex
                     });
        }
        
        final NodeCursorStream cursor = m_updateOutputSequence.getCursor();
        // The stored node is read back through the cursor; if it can no longer be opened, the
        // rename is counted as failed and nothing is written.
        if (cursor.openNode(m_targetIndex, m_node))
        {
            // The new name is resolved against the runtime's name table, so setName receives an
            // interned QName together with its prefix.
            final CharArrayReference prefix = nameString.getPrefix();
            final QName name = nameString.getName(m_queryRuntime.getNameTable());
            switch (nodeType)
            {
                case NodeTypes.ELEMENT:
                {
                    //-- Create an element node
                    final TLXSavedAllSequence tempSequence = m_updateOutputSequence.getTempInputSequence();      
                    m_node.setName(prefix, name);
                    // Copied because the loop below reads each following node into m_node, which
                    // would otherwise overwrite the saved element.
                    final Node savedNode = m_node.copy();
                    // this node will be saved on an update
                    savedNode.setName(prefix, name);
                    tempSequence.add(savedNode);
                    
                    // The old element name, taken from the target's item type, decides which
                    // following nodes receive the new name.
                    final QName childSelector = targetType.getNodeName();
                    Node nextNode;
                    while(cursor.nextNode(m_node))
                    {
                        // Only a node that is neither an element nor an attribute, sits exactly
                        // one level below the target and carries the old name is renamed; every
                        // other node is added unchanged.
                        if (m_node.getNodeType() == NodeTypes.ELEMENT
                            || m_node.getNodeType() == NodeTypes.ATTRIBUTE
                            || m_node.getDepth()-1 != target.getDepth()
                            || !childSelector.equals(m_node.getName()))
                        {               
                            nextNode = m_node;
                        }
                        else
                        {
                            // Copied before renaming so that the stored node the cursor read stays
                            // unmodified.
                            nextNode = m_node.copy();       
                            nextNode.setName(prefix, name);
                        }
                        tempSequence.add(nextNode);   
                    }
                    
                    // Add-then-delete again: the rebuilt element is stored at the target's depth,
                    // the temporary sequence is released, and then the original is deleted.
                    m_updateOutputSequence.beginAdd(m_updateParams, tempSequence, 0);
                    tempSequence.storeAll(m_updateOutputSequence, target.getDepth());
                    tempSequence.release();

                    m_updateOutputSequence.beginDelete(m_updateParams, 
                                    NodeLevelBitFieldHandler.DelOpcodeEnum.INCLUDE_CONTEXT, 
                                    true);
                }
                break;
                case NodeTypes.ATTRIBUTE:
                {
                    // Attributes are written directly as nodes, so no content sequence is passed
                    // to beginAdd.
                    m_updateOutputSequence.beginAdd(m_updateParams, null, 0);
                    m_node.setName(prefix, name);
                    // Stores the renamed attribute node itself.
                    m_node.store(0, m_updateOutputSequence, 0);
                    
                    // For a chunked attribute, the loop walks forward while the current node is
                    // still chunked, renaming each; the first non-chunked node reached is stored,
                    // and if the cursor runs out first nothing more is stored.
                    if (m_node.isChunked())
                    {
                        // only look to byte handlers is this is a chunked node
                        boolean found = true;
                        do
                        {
                            if (!cursor.nextNode(m_node))
                            {
                                found = false;
                                break;
                            }
                            // move to the next node and set the local name 
                            m_node.setName(prefix, name);  
                        }
                        while (m_node.isChunked());
                        if (found)
                        {
                            // must be done!!
                            m_node.store(0, m_updateOutputSequence, 0);
                        }
                    }

                    m_updateOutputSequence.beginDelete(m_updateParams, 
                                            NodeLevelBitFieldHandler.DelOpcodeEnum.INCLUDE_CONTEXT, 
                                            true);
                }
                break;
                case NodeTypes.PROCESSING_INSTRUCTION:
                {
                    // PI is the same a an attribute - so pass on the local name only.
                    m_updateOutputSequence.beginAdd(m_updateParams, null, 0);
                    // Processing instructions are renamed through storeRenamedPINode, which takes
                    // the full XSQName instead of the split prefix and name used for attributes.
                    m_node.storeRenamedPINode(nameString, m_updateOutputSequence);

                    if (m_node.isChunked())
                    {
                        // only look to byte handlers is this is a chunked node
                        boolean found = true;
                        // Chunked continuation nodes are skipped without renaming; only the first
                        // non-chunked node after them is stored, and nothing is stored if the
                        // cursor ends first.
                        do
                        {
                            // forward past the byte token handler nodes, 
                            // since they have already been stored
                            if (!cursor.nextNode(m_node))
                            {
                                found = false;
                                break;
                            }
                        }
                        while (m_node.isChunked());
                        if (found)
                        {
                            // must be done!!
                            m_node.store(0, m_updateOutputSequence, 0);
                        }
                    }

                    m_updateOutputSequence.beginDelete(m_updateParams, 
                                            NodeLevelBitFieldHandler.DelOpcodeEnum.INCLUDE_CONTEXT, 
                                            true);
                }
                break;
                default:
                    // Other node types write nothing; the assertion only fires with assertions
                    // enabled.
                    assert (false) : 
                        "unsupported target node type: "
                        + NodeTypes.getNameById(nodeType);
                break;
            }    
        }
        else
        {
            // oops the current node has been deleted
            m_updateOutputSequence.bumpFailedUpdateCount();
        }
    }
    
    /**
     * @see com.drabenix.xquery.update.AbstractUpdateProcessor#isDocumentOrderRequired()
     */
    public boolean isDocumentOrderRequired() 
    {
        // Targets may arrive in any order; document changes are detected per update through
        // isNewUpdate rather than by sorting.
        return false;
    }   
   
    /**
     * @see com.drabenix.xquery.update.AbstractUpdateProcessor#countFailedUpdates()
     */
    public int countFailedUpdates() throws TLException
    {
        // Includes the output's failures only up to the last flush or end; failures in the
        // document still being processed are not counted yet.
        return m_countFailedUpdates;
    }   

    /**
     * The expression text is only logged; the lock itself is driven by the update parameters that
     * notifyUpdateReceived fills with update type 8.
     */
    public void lock(String expression, InputSequence target) throws TLException
    {
        notifyUpdateReceived(target, 8);
        if (PartialUpdateComponentLog.getInstance().isEnabled())
        {
            PartialUpdateComponentLog.getInstance().log( 
                    new String[] 
                       { 
                            "NodeLevelUpdateProcessor::lock():" + this,
                            "expression: " + expression,
                            "node-type: " + target.getItemType().getNodeType(),
                            "node-index: " + m_targetIndex
                       });
        }
        
        m_updateOutputSequence.beginLock(m_updateParams);
    }

    /**
     * The first call only marks processing as started and returns false. After that, it returns
     * true whenever the target's document differs from the one in the parameters. For example,
     * targets in documents A, A, B give false, false, true.
     */
    protected boolean isNewUpdate(InputItem target)
    {
        if (m_isStarted)
        {
            return !m_updateParams.isDocumentEqual(target);
        }
        else
        {
            m_isStarted = true;
            return false;
        }
    }

    /**
     * Commits the pending output for the previous document, then adds that document's failures to
     * the running total.
     */
    protected void flush() throws TLException
    {
        m_updateOutputSequence.commitCurrent();
        m_countFailedUpdates += m_updateOutputSequence.countFailedUpdates();
    }

    /**
     * Errors are reported through the query runtime, which decides whether processing stops.
     */
    protected void error(TLException error) throws TLException
    {
        m_queryRuntime.error(error);
    }

    /**
     * Prepares the update parameters for an update of the given type on the target.
     * 
     * @param target
     * @param updateType
     * @throws TLException
     */
    protected boolean notifyUpdateReceived(InputItem target, int updateType)
            throws TLException
    {
        // The assertion message names another class; the check still guards this method's target.
        assert target != null : "DefaultUpdateProcessor::notifyUpdateReceived(): target is null.";
        // On a document change, the per-document caches are cleared and the old work is flushed
        // before the parameters are reassigned, so the commit covers only the previous document's
        // updates.
        if (isNewUpdate(target))
        {
            m_insertAttributeParameters.release();
            // a new document has been processed
            // so do not hold the references any longer
            m_targetName.release();
            m_rootNodeDeleted = false;
            flush();
        }

        // The target index takes the target's UniqueId, and the index's field number selects the
        // meta node, which may be null.
        m_targetIndex.assume(target.getUniqueId());
        TLSMetaNode metaNode = (TLSMetaNode) m_tlxQueryEnvironment.getMetaNodeByField(m_targetIndex.getField());
        // remember whether a delete hit the root node
        if (updateType == 4
            && !m_rootNodeDeleted)
        {
            // A null meta node never counts as a root delete.
            m_rootNodeDeleted = (metaNode != null) && (metaNode.getDepth() == 0);
        }
    
        // The parameters are refilled and then handed to the output, so each begin* call that
        // follows works on this target.
        m_updateParams.assign(updateType, target, metaNode);
        m_updateOutputSequence.assumeUpdate(m_updateParams);
        // Always returns true; the callers in this class ignore the result.
        return true;
    }

    private void replaceImpl(
            InputItem target, 
            InputSequence replacement,
            int insertType)
        throws TLException
    {
        // An element keeps its own node. Its old content is locked with LOCK_CONTEXT, and the
        // replacement is added as children one level below it. For an element at depth 2, for
        // example, the new content starts at depth 3.
        if ( target.getItemType().getNodeType() == NodeTypes.ELEMENT)
        {
            m_updateOutputSequence.beginDelete(m_updateParams, 
                    NodeLevelBitFieldHandler.DelOpcodeEnum.LOCK_CONTEXT, 
                    false);
            m_updateParams.setTargetAsParentNode(true);
            m_updateOutputSequence.beginAdd(m_updateParams, replacement, insertType);
            
            do
            {
                replacement.storeAll(m_updateOutputSequence, m_targetIndex.getDepth() + 1);
            }
            while (replacement.next());
        }
        else
        {
            // A non-element target is replaced by its sibling content at its own depth, and the
            // old node is then deleted, including its context.
            m_updateParams.setTargetAsParentNode(true);
            m_updateOutputSequence.beginAdd(m_updateParams, replacement, insertType);
            
            do
            {
                replacement.storeAll(m_updateOutputSequence, m_targetIndex.getDepth());
            }
            while(replacement.next());

            m_updateOutputSequence.beginDelete(m_updateParams, 
                    NodeLevelBitFieldHandler.DelOpcodeEnum.INCLUDE_CONTEXT, 
                    true);                
        }    
    }

    private void replaceAttributeOrNamespaceAttributeValueImpl(
            InputItem target, 
            TypedValue replacementValue,
            int insertType)
    throws TLException
    {
        //-- This is a replace.  Any target modifiers, need to known when applying the replacement.
        final int nodeType = target.getItemType().getNodeType(); 
        assert 
            (nodeType == NodeTypes.NAMESPACE_ATTRIBUTE || 
                    nodeType == NodeTypes.ATTRIBUTE) :
                        "Invalid node type. NodeTypes.NAMESPACE_ATTRIBUTE or NodeTypes.ATTRIBUTE is expected. " +
                            "But found: " + nodeType;
        
        // The cached name is released before being refilled, so the prefix comes from this target
        // only.
        m_targetName.release();
        target.getNodeName(m_targetName);
        // No content sequence is passed; the new node is written directly with storeAttribute or
        // storeNamespace.
        m_updateOutputSequence.beginAdd(m_updateParams, null, insertType);
        
        if (nodeType == NodeTypes.ATTRIBUTE)
        {
            // The attribute is stored at its meta node's depth with its name taken from the
            // parameters, its prefix from the target and its type annotation built from the
            // target's schema component; the new value is a copy of the replacement value.
            m_updateOutputSequence.storeAttribute(
                m_targetIndex.getIndex(), 
                m_targetName.getPrefix(),
                m_updateParams.getName(), 
                replacementValue.copy(true), 
                m_updateParams.getMetaNode().getDepth(),
                new TypeAnnotation(target.getItemType().getSchemaComponent()), 
                null, 
                true);
        }
        else
        {
            // A namespace attribute needs only its prefix and value and is stored at the target
            // index's depth.
            m_updateOutputSequence.storeNamespace( 
                m_targetIndex.getIndex(), 
                m_targetName.getPrefix(),
                replacementValue.copy(true), 
                m_targetIndex.getDepth(),
                null, true);        
        }    

        // As in the other replace paths, the old node is deleted only after its replacement has
        // been written.
        m_updateOutputSequence.beginDelete(m_updateParams, 
                NodeLevelBitFieldHandler.DelOpcodeEnum.INCLUDE_CONTEXT, true);                
    }

    private void replaceAtomicValue(
            InputItem target, 
            TypedValue replacementValue,
            int insertType)
    throws TLException
    {
        final int nodeType = target.getItemType().getNodeType();
        // validate the node type
        assert 
        (nodeType == NodeTypes.TEXT || 
                nodeType == NodeTypes.COMMENT ||
                    nodeType == NodeTypes.PROCESSING_INSTRUCTION) :
            "Invalid node type. NodeTypes.TEXT, NodeTypes.COMMENT, or " +
                "NodeTypes.PROCESSING_INSTRUCTION is expected. " +
                    "But found: " + nodeType;
        
        //-- This is a replace.  Any target modifiers, need to known when applying the replacement.
        target.getNodeName(m_targetName);
        // The replacement node is written directly, so no content sequence is passed.
        m_updateOutputSequence.beginAdd(m_updateParams, null, insertType);
        
        if (nodeType == NodeTypes.COMMENT)
        {
            // A comment keeps its position and depth; only its value changes.
            m_updateOutputSequence.storeComment( 
                m_targetIndex.getIndex(), 
                replacementValue.copy(true), 
                m_targetIndex.getDepth(), 
                true);
        }
        else if (nodeType == NodeTypes.PROCESSING_INSTRUCTION)
        {
            // Both parts default to the null reference, so storePI still receives a value when the
            // stored node cannot be read or has fewer than two tokens.
            CharArrayReference piName = CharArrayReference.NULL_REFERENCE;
            CharArrayReference piValue = CharArrayReference.NULL_REFERENCE;

            final NodeCursorStream cursor = m_updateOutputSequence.getCursor();
            // For a stored PI, the stored value is split with the tokenizer: the first token
            // becomes piName and the second, if present, becomes piValue.
            if (cursor.openNode(m_targetIndex, m_node))
            {
                final CharArrayReference valRef = m_node.getValue();
                CharArrayReferenceTokenizer tokenizer = 
                    new CharArrayReferenceTokenizer(valRef, true);
                final CharArrayReference next = tokenizer.nextToken();
                if (next != null)
                {
                    piName = next;
                    final CharArrayReference reference = tokenizer.nextToken();
                    if (reference != null)
                    {
                        piValue = reference;
                    }
                }
            }
            else
            {
                // this case is for an in memory node
                piName = target.getItemType().getNodeName().getLocalName();   
            }

            // The replacement value and both references are passed together, and the references
            // are released right after the store.
            m_updateOutputSequence.storePI( 
                m_targetIndex.getIndex(), 
                piName,
                replacementValue.copy(true), 
                m_targetIndex.getDepth(), 
                piValue, true);  
                        
            piName.release();
            piValue.release();
        }
        else
        {
            // we have to set the target to the current node because of changes from 
            // inserting attributes
            m_updateOutputSequence.setTargetNodeAsCurrent(m_updateParams.getMetaNode());
            // Text is stored one level below the target index's depth, after the output's target
            // has been reset to the meta node.
            m_updateOutputSequence.storeText( 
                m_targetIndex.getIndex(), 
                replacementValue.copy(true), 
                m_targetIndex.getDepth() + 1, 
                true);                      
        }
        
        // The old node is deleted after the new one has been written.
        m_updateOutputSequence.beginDelete(m_updateParams, 
                NodeLevelBitFieldHandler.DelOpcodeEnum.INCLUDE_CONTEXT, true);                
    }

    private void replaceElementValue(
            InputItem target, 
            TypedValue replacementValue)
    throws TLException
    {
        final int nodeType = target.getItemType().getNodeType();
        // validate the node type
        assert (nodeType == NodeTypes.ELEMENT) :
            "Invalid node type. NodeTypes.ELEMENT is expected. Found " + nodeType;
        
        // Old content is locked for deletion only when the element has any; an empty element skips
        // straight to adding the text.
        if (!target.isEmpty())
        {
            m_updateOutputSequence.beginDelete(m_updateParams, 
                    NodeLevelBitFieldHandler.DelOpcodeEnum.LOCK_CONTEXT, 
                    false);
        }
        
        // The text goes under the element itself, written with flag 2048 at one level below the
        // element's depth, so it becomes the element's only new child.
        m_updateParams.setTargetAsParentNode(true);
        m_updateOutputSequence.beginAdd(m_updateParams, null, 2048);
        m_updateOutputSequence.storeText( 
            m_targetIndex.getIndex(), 
            replacementValue.copy(true), 
            m_targetIndex.getDepth() + 1, 
            true);                      
    }

    /**
     * This method updates the root document by replacing the whole
     * document with a new one.
     * 
     * @param target
     * @param replacement
     * @throws TLException
     */
    private void updateDocumentNode(
            InputItem target, 
            InputSequence replacement)            
    throws TLException
    {
        //-- Document has no name.. however it does have a URI.  we should determine how to handle this.
        final UniqueId targetId = target.getUniqueId();
        // A writable output for the whole document is obtained by its document id, so the
        // replacement overwrites the document rather than going through the node-level output.
        OutputSequence replacementDoc = m_queryRuntime.getWriteable(targetId.getDocumentId())
                .getOutputSequence(m_queryRuntime, 1, null);
        
        // The try/finally makes sure setComplete runs even when storing the replacement fails.
        try
        {
            do
            {
                // Each replacement item is stored from depth 0, which makes it top-level content
                // of the new document.
                replacement.storeAll(replacementDoc, 0);
            }
            while (replacement.next());
        }
        finally
        {
            replacementDoc.setComplete();                
        }
    }

    /**
     * This adjusts the target on a document node target.
     * @param isElementInsert
     * @throws TLException
     */
    private void adjustTargetOnDocumentNodeTarget(boolean isElementInsert)
        throws TLException
    {
        // Only acts when the target index's field number equals 3; any other target is left as
        // notifyUpdateReceived resolved it.
        if ( m_targetIndex.getField() == 3 ) 
        {
            // need to position to the first overflow node.  then find the first child with a child pointer
            // if we are inserting an element then we need to increment to the next child with a child pointer
            m_node.getNodeIndex().setPosition(2); 
            // The scratch node's index and the target index are both set to position 2 before the
            // target is opened.
            m_targetIndex.setPosition(2);
                
            final NodeCursorStream cursor = m_updateOutputSequence.getCursor();
            if (cursor.openNode(m_targetIndex, m_node))
            {
                boolean documentValid = false;
                // The forward walk happens only for element content and only when no delete in
                // this document has hit the root node.
                final boolean increment = ( 
                        isElementInsert && !m_rootNodeDeleted );
                if (increment)
                {
                    // move to children with children nodes until there are no more
                    m_node.getNodeIndex().setPosition(2);
                    // The cursor is marked at position 2 and re-marked on every following node
                    // whose field number is 3, so the last such node becomes the insertion point.
                    cursor.mark(m_node.getNodeIndex());

                    while ( cursor.nextNode(m_node) && (m_node.getFieldNumber() == 3))
                    {
                        m_node.getNodeIndex().setPosition(2);
                        cursor.mark(m_node.getNodeIndex());
                    }
                    // After the walk, the position is always accepted, even if no node followed.
                    documentValid = true;                    
                }
                else
                {
                    // only check for the doc being at the root
                    documentValid = (m_node.getNodeType() == 0);
                }
                
                if (documentValid)
                {
                    if (increment)
                    {
                        // After the walk, the meta node is taken from the field of the node where
                        // the walk stopped.
                        final TLSMetaNode meta = (TLSMetaNode) m_tlxQueryEnvironment
                            .getMetaNodeByField( m_node.getNodeIndex().getField());
                        m_updateParams.setMetaNode(meta);
                    }    
                    // The parameters and the target index both take the node's index, so the
                    // following beginAdd inserts at the adjusted position.
                    m_updateParams.setNodeIndex(m_node.getNodeIndex()); 
                    m_targetIndex.assume(m_node.getNodeIndex());
                }    
            }   
        }    
    }
    
}
