/*
 * Writes the nodes of an XQuery update into the native output file of one document, and frames
 * each change as an operation record. The caller sets the lock model and calls assumeUpdate to
 * point the output file at the document. It then calls beginAdd, beginAddAttribute, beginDelete or
 * beginLock to write a record header, followed by store calls, each of which writes a node header
 * and data through the shared DataWriter. Node names are resolved to meta nodes through the schema
 * definitions; an unknown name first triggers one collection reload, then a new meta node
 * allocation, which publishers log for replication. A stack of parent meta nodes, together with
 * the last depth, lets each event find its parent, and a streaming flag lets a value arrive in
 * several chunks under one header. commitCurrent or end finishes the work by saving a reloaded
 * collection, writing the document metadata and ending the writer.
 */
package com.drabenix.server.xquery.update;

import com.drabenix.error.TLException;
import com.drabenix.error.XQueryUpdateException;
import com.drabenix.server.Server;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.collections.CollectionPrefixHandler;
import com.drabenix.server.collections.ReloadUpdateCollectionHandler;
import com.drabenix.server.dataobjects.types.NodeTypeType;
import com.drabenix.server.dsa.tlx.MetaData;
import com.drabenix.server.dsa.tlx.io.PrologMetaNode;
import com.drabenix.server.dsa.tlx.io.TLXOutputFile;
import com.drabenix.server.io.WriteOptions;
import com.drabenix.server.jni.JXQueryException;
import com.drabenix.server.query.metanodes.TLSMetaNode;
import com.drabenix.server.replication.redo.RedoLogManager;
import com.drabenix.server.replication.redo.header.DynamicNodeAllocationRedoHeader;
import com.drabenix.server.replication.update.ReplicableNativeBufferWriter;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.server.xquery.io.DocumentMetaHandler;
import com.drabenix.util.ByteArraySequence;
import com.drabenix.util.CharArrayList;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.FileUtility;
import com.drabenix.util.log.Priority;
import com.drabenix.util.nlog.component.PartialUpdateComponentLog;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.io.NullPropertyAccessor;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.dynamic.nodes.NodeCount;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.TLXAnalysisTools;
import com.drabenix.xquery.tlx.TLXQueryEnvironment;
import com.drabenix.xquery.tlx.TLXSavedAllSequence;
import com.drabenix.xquery.tlx.TLXSchemaDefinition;
import com.drabenix.xquery.tlx.datamodel.DataModelV3;
import com.drabenix.xquery.tlx.streaming.NodeCursorStream;
import com.drabenix.xquery.update.LockModel;

import java.util.Stack;

/**
 * Instances keep per-update state across calls and are reused; reset, called from commitCurrent,
 * returns them to the state the next update needs, except for the failure count.
 */
public class UpdateOutputSequence extends AbstractOutputSequence implements NativeCursorStreamable {
  /**
   * Fallback annotations whose basic type is used when an element or attribute with no annotation
   * needs a new meta node.
   */
  private static final ElementAnnotation    ELEMENT_ANNOTATION    = new ElementAnnotation();
  private static final TypeAnnotation       ATTRIBUTE_ANNOTATION  = new TypeAnnotation(BasicTypes.XS_ANY_SIMPLE_TYPE);

  private final QueryRuntime                   m_queryRuntime;
  private final TLXSchemaDefinition            m_schemaDefinitions;
  /**
   * Receives every record header, node header and data chunk; it is created in the constructor,
   * and target re-creates it only when it is null.
   */
  private DataWriter                        m_dataWriter;
  private final NodeCount                   m_nodeCount;
  /**
   * True while a value is still arriving in chunks; the next store call then appends data to the
   * open node instead of writing a new header.
   */
  private boolean                           m_isStreaming;
  /**
   * One reusable node header; each store call re-attaches it with new values before beginWrite, so
   * it only ever holds the latest node.
   */
  private final NodeHeader                  m_node;
  /**
   * Running node index, bumped once for every node header written.
   */
  private final NodeIndex                   m_nodeIndex;
  private final CharArrayList               m_charArrayList;
  /**
   * Set by notify; once true, metadata is not written, the reloaded collection is not saved, and
   * the writer and file are ended with the error flag.
   */
  private boolean                           m_errorOccured;
  /**
   * Meta nodes of the open ancestors; peekParentMetaNode unwinds it together with m_previousDepth
   * to find the parent of each new node.
   */
  private final Stack<MetaNode>                m_parentStack;
  private int                               m_previousDepth;
  /**
   * Ensures the collection reload happens at most once per update cycle; reset clears it.
   */
  private boolean                           m_requestReload;
  protected NodeUpdateParameters            m_currentUpdate;
  private TLXOutputFile               m_outputFile;
  private LockModel                         m_currentLockModel;
  /**
   * Failures of the current update: duplicate attributes, bumps from callers, and failures the
   * writer reports at completion.
   */
  private int                               m_lastUpdateFailureCount;
  /**
   * True after an add record header was written, so the next initUpdate must complete that add's
   * last node first.
   */
  private boolean                           m_actionBegin;
  private NodeCursorStream                  m_nodeStream;
  /**
   * When set, each attribute passed to storeAttribute is checked for a duplicate name on the
   * insert target.
   */
  private InsertAttributeParameters         m_insertAttributeParameters;
  private final TLXSavedAllSequence         m_tempInputSequence;
  protected final TLXQueryEnvironment       m_tlxQueryEnvironment;
  protected final WriteOptions              m_writeOptions;
  protected ReloadUpdateCollectionHandler   m_reloadHandler;
  protected boolean                         m_isReloaded;
  protected Collection                      m_collection;
  private TypedValueUpdateHandler           m_typedValueHandler;
  /**
   * Original content type of the incoming document; storeDocument fills it and storeMetaData saves
   * it.
   */
  private XSString                          m_contentType;
  /**
   * Every binary node is looked up and allocated under this one name.
   */
  private final QName                       BINARY_NAME = new QName(null, new CharString("binary-node"));

  
  /**
   * Creates a new UpdateOutputSequence object.
   *
   * @param queryRuntime The query runtime
   * @param schemaDefinitions The tinyline schema definitions
   * @param outputFile The output file
   * @param writeOptions The write options
   *
   * @exception TLException if there was an exception
   */
  public UpdateOutputSequence(QueryRuntime queryRuntime, TLXSchemaDefinition schemaDefinitions,
                 TLXOutputFile outputFile, WriteOptions writeOptions) throws TLException {
    // m_currentLockModel stays null until setLockModel is called; target reads it, so setLockModel
    // must run before the first assumeUpdate.
    m_queryRuntime              = queryRuntime;
    m_schemaDefinitions         = schemaDefinitions;
    m_outputFile                = outputFile;
    m_dataWriter                = new ReplicableNativeBufferWriter(m_outputFile,
                                         (CollectionPrefixHandler)m_schemaDefinitions.getPrefixHandler(),
                                         true);
    m_tlxQueryEnvironment       = new TLXQueryEnvironment(m_queryRuntime,
                                           DataModelV3.getInstance(),
                                           m_schemaDefinitions,
                                           m_schemaDefinitions.getPrefixHandler(),
                                           null);
    m_node                      = new NodeHeader();
    m_nodeIndex                 = new NodeIndex();
    m_charArrayList             = new CharArrayList();
    m_errorOccured              = false;
    m_isStreaming               = false;
    m_parentStack               = new Stack<MetaNode>();
    m_previousDepth             = -1;
    m_requestReload             = false;
    m_currentUpdate             = null;
    m_nodeCount                 = new NodeCount();
    m_currentLockModel          = null;
    m_lastUpdateFailureCount    = 0;
    m_actionBegin               = false;
    m_nodeStream                = null;
    m_tempInputSequence         = new TLXSavedAllSequence();
    m_writeOptions              = writeOptions;
    m_reloadHandler             = null;
    m_isReloaded                = false;
    m_collection                = null;
    m_typedValueHandler         = new TypedValueUpdateHandler();
    m_contentType               = new XSString();
  }


  public void setLockModel(LockModel lockModel) {
    // A null lock model falls back to pessimistic locking.
    m_currentLockModel = lockModel == null ? LockModel.PESSIMISTIC : lockModel;
  }
  
  
  public void start() throws TLException {
    // Must run before any write, since it initializes the writer with the server runtime.
    m_dataWriter.initialize(ServerRuntime.getInstance());
  }


  public void end() throws TLException {
    // The finally block ends the output file and closes the writer even when completion throws,
    // and passes the error flag so a failed update is ended as failed.
    try {
      setComplete();
    } finally {
      m_outputFile.end(m_errorOccured);
      m_dataWriter.close();
    }
  }


  @Override
  public void storeNamespace(int nodeId, CharArrayReference name, CharArrayReference value, int parentId, AttributeMarkup markup, boolean complete) throws TLException {
    // Only the first chunk of a namespace value writes a header; later chunks append to it. The
    // length is in bytes, two per char, so a 4-char URI gives 8.
    if (!m_isStreaming) {
      m_node.attach(PrologMetaNode.NAMESPACE, name, m_nodeIndex.bump(), 13,
                    2, parentId, value.length() << 1, complete);
      m_dataWriter.beginWrite(m_node);
    }
    m_dataWriter.writeNodeData(value, complete);
    // An incomplete chunk leaves the node open for the next call.
    m_isStreaming = !complete;
  }


  @Override
  public void storeAttribute(int nodeId, CharArrayReference namespaceUri, QName name, CharArrayReference value, int parentId, TypeAnnotation annotation, AttributeMarkup markup, boolean complete) throws TLException {
    // A name already present on the target, or already written in this insert, counts as a
    // failure, is reported to the query environment and is skipped without writing a header or
    // data.
    if (m_insertAttributeParameters != null) {
      if (m_insertAttributeParameters.hasAttribute(name)) {
        m_lastUpdateFailureCount++;
        
        UniqueId uniqueId = m_currentUpdate.getUniqueId();
        QName nodeQName = m_insertAttributeParameters.getTargetNode().getName();
        String nodeName = nodeQName == null ? "<null>" : nodeQName.toString();

        m_tlxQueryEnvironment.error(XQueryUpdateException.updateAttributeAlreadyPresent(name.toString(), nodeName, uniqueId.getDocumentId().toString()));

        return;
      } else {
        // Recording the name lets a later attribute with the same name in this insert be caught.
        m_insertAttributeParameters.addAttributeName(name);
      }
    }
            
    // Must run before the lookup, because it unwinds the parent stack down to this attribute's
    // parent.
    TLSMetaNode parentMetaNode = peekParentMetaNode(parentId);

    TLSMetaNode metaNode = (TLSMetaNode)m_schemaDefinitions.lookup(name, parentMetaNode, NodeTypeType.ATTRIBUTE.toString());
    if (metaNode == null) {
      // For an unknown name, the type comes from the annotation, or from xs:anySimpleType when
      // there is none.
      int basicType = annotation != null ? annotation.getBasicType() : ATTRIBUTE_ANNOTATION.getBasicType();
      metaNode = regetOrCreateNewTLSMetaNode(parentMetaNode, name,  NodeTypeType.ATTRIBUTE, basicType, parentId, null);
    }

    // The data type written comes from the meta node, not from the annotation, so an existing meta
    // node keeps its type.
    int basicType = metaNode.getDataType();
    // A positive canonical size marks a fixed-size type; such values are gathered in
    // m_typedValueHandler and written as one node when the last chunk arrives.
    boolean isFixed = TLXAnalysisTools.getCanonicalSizeInBytes(metaNode.getDataType()) > 0;

    // add value to the buffer and wait for the complete buffer to determine if we really need to break the value into several sequences.
    if (!complete && isFixed) {
      m_typedValueHandler.append(value);
      m_typedValueHandler.setWaitForCompleteBuffer();
    } else if (m_typedValueHandler.isWaitForCompleteBuffer()) {
      // Reached once buffering has begun and this chunk is complete or not fixed-size. The header
      // is sized from the whole buffer, so chunks of 3 and 2 chars give one header of 10 bytes.
      m_typedValueHandler.append(value);
      if (!m_isStreaming) {
        m_node.attach(metaNode, namespaceUri, m_nodeIndex.bump(), 2,
                      basicType, parentId, m_typedValueHandler.getBuffer().getLength() << 1, complete);
        m_dataWriter.beginWrite(m_node);
      }
      m_dataWriter.writeNodeData(m_typedValueHandler.getBuffer(), complete);
      
      // Clears the buffer and the flag so the next typed value starts fresh.
      m_typedValueHandler.reset();
    } else {
      if (!m_isStreaming) {
        m_node.attach(metaNode, namespaceUri, m_nodeIndex.bump(), 2,
                      metaNode.getDataType(), parentId, value.length() << 1, complete);
        m_dataWriter.beginWrite(m_node);
      }
      m_dataWriter.writeNodeData(value, complete);
    }
    // While buffering, the writer has no open node, so the streaming flag must stay false; the
    // next chunk then takes the buffering path instead of the append path.
    m_isStreaming = !complete && !m_typedValueHandler.isWaitForCompleteBuffer();
  }


  @Override
  public void storeBinary(int nodeId, CharArrayReference namespaceUri, byte[] bytes, int offset, int length, int parentId, boolean complete) throws TLException {
    TLSMetaNode parentMetaNode = peekParentMetaNode(parentId);

    TLSMetaNode metaNode = (TLSMetaNode)m_schemaDefinitions.lookup(BINARY_NAME, parentMetaNode, NodeTypeType.BINARY.toString());
    if (metaNode == null) {
      // The namespace URI is passed as the content type argument when a binary meta node is
      // allocated.
      metaNode = regetOrCreateNewTLSMetaNode(parentMetaNode, BINARY_NAME, NodeTypeType.BINARY, 2, parentId, namespaceUri);
    }

    if (!m_isStreaming) {
      // The length here is the raw byte count, not doubled as it is for chars.
      m_node.attach(metaNode, null, m_nodeIndex.bump(), 18,
                    2, parentId, length, complete);
      m_dataWriter.beginWrite(m_node);
    }

    // Wraps the caller's bytes from offset up to offset plus length for the writer.
    ByteArraySequence bytesToSave = new ByteArraySequence(bytes, offset, length);

    m_dataWriter.writeNodeData(bytesToSave, complete);
      
    m_isStreaming = !complete;
  }


  @Override
  public void storeCData(int nodeId, CharArrayReference value, int parentId, boolean complete) throws TLException {
    TLSMetaNode parentMetaNode = peekParentMetaNode(parentId);

    // With no parent element, the CDATA node is attached to the prolog CDATA meta node instead.
    if (parentMetaNode == null) {
      parentMetaNode = PrologMetaNode.CDATA;
    }

    handleLexicalNode(4, parentMetaNode,  value, PrologMetaNode.CDATA.getDataType(), parentId, complete);
    m_isStreaming = !complete;
  }


  @Override
  public void storeComment(int nodeId, CharArrayReference value, int parentId, boolean complete) throws TLException {
    TLSMetaNode parentMetaNode = peekParentMetaNode(parentId);

    if (parentMetaNode == null) {
      // With no parent element, the comment is attached to the prolog comment meta node.
      parentMetaNode = PrologMetaNode.COMMENT;
    }

    handleLexicalNode(8, parentMetaNode,  value, PrologMetaNode.COMMENT.getDataType(), parentId, complete);
    m_isStreaming = !complete;
  }


  public void storeDocument(CharArrayReference baseUri, PropertyAccessor accessor) throws TLException {
    // Only a real accessor is read; with null or a NullPropertyAccessor, m_contentType keeps
    // whatever value it already held.
    if (accessor != null && !(accessor instanceof NullPropertyAccessor)) {
      m_contentType.makeEmpty();
      accessor.getProperty(m_contentType, InputSequenceProperties.ORIGINAL_CONTENT_TYPE);
    }
  }


  @Override
  public void storeElement(int nodeId, CharArrayReference prefix, QName name, int parentId, ElementAnnotation annotation, boolean complete) throws TLException {
    TLSMetaNode parentMetaNode = peekParentMetaNode(parentId);

    TLSMetaNode metaNode = (TLSMetaNode)m_schemaDefinitions.lookup(name, parentMetaNode, NodeTypeType.ELEMENT.toString());
    if (metaNode == null) {
      int basicType = (annotation != null ? annotation.getBasicType() : ELEMENT_ANNOTATION.getBasicType());
      metaNode = regetOrCreateNewTLSMetaNode(parentMetaNode, name,  NodeTypeType.ELEMENT, basicType, parentId, null);
    }

    int dataType = metaNode.getDataType();

    // The element becomes the parent for the events that follow. For an element at depth 2, a
    // later node with parentId 3 sees it as parent, while one with parentId 2 pops it.
    m_parentStack.push(metaNode);
    m_previousDepth = metaNode.getDepth();
    // Elements carry no data, so the header has length 0 and is complete, and streaming is
    // cleared.
    m_node.attach(metaNode, prefix, m_nodeIndex.bump(), 1, dataType, parentId, 0, true);
    m_dataWriter.beginWrite(m_node);
    m_isStreaming = false;
  }


  @Override
  public void storePI(int nodeId, CharArrayReference prefix, CharArrayReference data, int parentId, CharArrayReference namespaceUri, boolean complete) throws TLException {
    TLSMetaNode parentMetaNode = peekParentMetaNode(parentId);

    if (parentMetaNode == null) {
      parentMetaNode = PrologMetaNode.PI;
    }

    // The first chunk writes prefix, namespace URI and data together, and its header length counts
    // all three at two bytes per char; later chunks append only more data.
    if (!m_isStreaming) {
      m_charArrayList.clear();
      m_charArrayList.add(prefix);
      m_charArrayList.add(namespaceUri);
      m_charArrayList.add(data);
      m_node.attach(parentMetaNode, null, m_nodeIndex.bump(), 7, 0, parentId, m_charArrayList.getCharCount() << 1, complete);
      m_dataWriter.beginWrite(m_node);
      m_dataWriter.writeNodeData(m_charArrayList, complete);
      m_charArrayList.clear();
    } else {
      m_dataWriter.writeNodeData(data, complete);
    }

    m_isStreaming = !complete;
  }


  @Override
  public void storeText(int nodeId, CharArrayReference value, int parentId, boolean complete) throws TLException {
    TLSMetaNode parentMetaNode = peekParentMetaNode(parentId);
    // A text node takes its data type from its parent element's meta node, so a typed element
    // yields a typed text value. Unlike comments, CDATA and whitespace there is no prolog
    // fallback, so a parent meta node is required.
    int dataType = parentMetaNode.getDataType();
    boolean isFixed = TLXAnalysisTools.getCanonicalSizeInBytes(dataType) > 0;

    // add value to the buffer and wait for the complete buffer to determine if we really need to break the value into several sequences.
    if (!complete && isFixed) {
      m_typedValueHandler.append(value);
      m_typedValueHandler.setWaitForCompleteBuffer();
    } else if (m_typedValueHandler.isWaitForCompleteBuffer()) {
      m_typedValueHandler.append(value);
      handleLexicalNode(3, parentMetaNode, m_typedValueHandler.getBuffer(), dataType, parentId, complete);
      m_typedValueHandler.reset();
    } else {
      handleLexicalNode(3, parentMetaNode, value, dataType, parentId, complete);
    }
    // Kept false while buffering, so the next chunk is appended to the buffer and not to an open
    // node.
    m_isStreaming = !complete && !m_typedValueHandler.isWaitForCompleteBuffer();
  }


  @Override
  public void storeWhiteSpace(int nodeId, CharArrayReference value, int parentId, boolean complete) throws TLException {
    TLSMetaNode parentMetaNode = peekParentMetaNode(parentId);

    if (parentMetaNode == null) {
      parentMetaNode = PrologMetaNode.WHITESPACE;
    }

    // handleLexicalNode updates the streaming flag, so none is set here.
    handleLexicalNode(19, parentMetaNode,  value, PrologMetaNode.WHITESPACE.getDataType(), parentId, complete);
  }


  @Override
  public void storeXMLDeclaration(int nodeId, CharArrayReference version, CharArrayReference encoding, CharArrayReference standalone, CharArrayReference whiteSpace) throws TLException {
    // Version first, then encoding and standalone when present, each preceded by one space; 1.0
    // with UTF-8 gives 9 chars and a header length of 18 bytes.
    m_charArrayList.clear();
    m_charArrayList.add(version);
    if (encoding != null) {
      m_charArrayList.add(CharArrayReference.SPACE);
      m_charArrayList.add(encoding);
    }
    if (standalone != null) {
      m_charArrayList.add(CharArrayReference.SPACE);
      m_charArrayList.add(standalone);
    }
    // This attach variant takes no parent or prefix, and the declaration is always written as
    // complete.
    m_node.attach(PrologMetaNode.XMLDECL, m_nodeIndex.bump(), 0, m_charArrayList.getCharCount() << 1, true);
    m_dataWriter.beginWrite(m_node);
    m_dataWriter.writeNodeData(m_charArrayList, true);
    m_charArrayList.clear();

    // whitespace is not saved here

    m_isStreaming = false;
  }


  @Override
  public void storeDocTypeDeclaration(int nodeId, CharArrayReference name, CharArrayReference value, CharArrayReference internalValue, DocTypeMarkup markup, boolean complete) throws TLException {
    // The declaration becomes three DOCTYPE nodes written in order: the name part, the external id
    // part and the internal subset; only the last one can be streamed.
    if (!m_isStreaming) {
      m_charArrayList.clear();

      m_charArrayList.add(markup.getWhiteSpaceBeforeName());
      m_charArrayList.add(name);
      // Without an external id, the whitespace before the markup is kept with the name, and the
      // second node is written empty.
      if (value == null) {
        m_charArrayList.add(markup.getWhiteSpaceBeforeMarkup());
      }
      m_node.attach(PrologMetaNode.DOCTYPE, null, m_nodeIndex.bump(), 10, 0x0a, PrologMetaNode.DOCTYPE.getDepth(), m_charArrayList.getCharCount() << 1, true);
      m_dataWriter.beginWrite(m_node);
      m_dataWriter.writeNodeData(m_charArrayList, true);
      m_charArrayList.clear();

      if (value != null) {
        m_charArrayList.add(markup.getWhiteSpaceBeforeExternalId());
        m_charArrayList.add(value);
        m_charArrayList.add(markup.getWhiteSpaceBeforeMarkup());
      }
      // Written even when the list is empty, so the internal subset node always comes third.
      m_node.attach(PrologMetaNode.DOCTYPE, null, m_nodeIndex.bump(), 10, 0x14, PrologMetaNode.DOCTYPE.getDepth(), m_charArrayList.getCharCount() << 1, true);
      m_dataWriter.beginWrite(m_node);
      m_dataWriter.writeNodeData(m_charArrayList, true);
      m_charArrayList.clear();

      // The internal subset may arrive in chunks; this header uses the first chunk's length and
      // complete flag, and a null subset gives length 0.
      m_node.attach(PrologMetaNode.DOCTYPE, null, m_nodeIndex.bump(), 10, 0x1e, PrologMetaNode.DOCTYPE.getDepth(), internalValue != null ? internalValue.length() << 1 : 0, complete);
      m_dataWriter.beginWrite(m_node);

      if (internalValue != null) {
        m_dataWriter.writeNodeData(internalValue, complete);
      }
    } else {
      // Later chunks append only to the internal subset node.
      m_dataWriter.writeNodeData(internalValue, complete);
    }

    m_isStreaming = !complete;
  }


  public void storeTypedValue(TypedValue typedValue) throws TLException {
  }


  @Override
  public void setComplete() throws TLException {
    // Skipped when the output file is not open.
    if (m_outputFile.isOpen()) {
      try {
        // The collection save runs first; the finally block then releases temporaries, writes the
        // metadata and ends the writer even if the save throws.
        saveCollectionIfAlreadyReloaded();
      } finally {
        m_charArrayList.clear();
        m_tempInputSequence.release();
        m_tlxQueryEnvironment.release();
        storeMetaData();
        m_dataWriter.end(m_errorOccured);
        // The writer's own failures are added, so after completion countFailedUpdates reports both
        // kinds.
        m_lastUpdateFailureCount += m_dataWriter.getNumberUpdateFailures();
        releaseCursor();
      }

      if (PartialUpdateComponentLog.getInstance().isEnabled()) {
        PartialUpdateComponentLog.getInstance().log("UpdateOutputSequence::setComplete(): " + this);
      }
    }
  }
  
  
  public void notify(Priority priority, TLException exception) throws TLException {
    // Any notification, whatever its priority, marks the update as failed.
    m_errorOccured = true;
  }


  public void assumeUpdate(NodeUpdateParameters updateParameters) throws TLException {
    // target only acts while no update is current, so only the first update after reset points the
    // output file at the document; later updates reuse the file.
    target(updateParameters.getUniqueId().getDocumentId());
    m_currentUpdate = updateParameters;
  }


  public void beginAddAttribute(NodeIndex nodeIndex, NodeUpdateParameters updateParameters, InputSequence inputSequence, int addOpcode) throws TLException {
    // Completes a pending add and resets the parent stack before the new record header is written.
    initUpdate(updateParameters);

    // Marks an add in progress so that the next initUpdate completes its last node.
    m_actionBegin = true;
    
    // 20 bytes: two shorts and four ints, matching the writes below.
    m_dataWriter.ensure(20);

    short opCode = NodeLevelBitFieldHandler.getInstance().addNode(true, 0, addOpcode);

    // Number of nodes to insert; with no input sequence, a single node is assumed.
    int count = inputSequence != null ? m_nodeCount.count(inputSequence) : 1;
    UniqueId uniqueId = m_currentUpdate.getUniqueId();
    
    if (PartialUpdateComponentLog.getInstance().isEnabled()) {
      String[] messages = {"UpdateOutputSequence::beginAdd(): " + this, "document-uri: " + uniqueId.getDocumentId(), "location: " + addOpcode, "op-code: " + opCode, "count: " + count, "target-index: " + nodeIndex} ;

      PartialUpdateComponentLog.getInstance().log(messages);
    }

    // operation buffer
    //
    m_dataWriter.writeUnsignedShort(opCode);

    // target node field
    //
    m_dataWriter.writeUnsignedShort(nodeIndex.getField());

    // count
    //
    m_dataWriter.writeUnsignedInt(count);

    // target node index
    //
    m_dataWriter.writeUnsignedInt(nodeIndex.getIndex());
    m_dataWriter.writeUnsignedInt(nodeIndex.getFraction());

    // status marker
    //
    m_dataWriter.writeUnsignedInt(1396982849L);
  }


  public void beginAdd(NodeUpdateParameters updateParameters, InputSequence inputSequence, int addOpcode) throws TLException {
    initUpdate(updateParameters);

    m_actionBegin = true;
    
    m_dataWriter.ensure(20);

    // The opcode is built from addOpcode by NodeLevelBitFieldHandler, and it is the first value of
    // the record.
    short opCode = NodeLevelBitFieldHandler.getInstance().addNode(true, 0, addOpcode);

    int count = inputSequence != null ? m_nodeCount.count(inputSequence) : 1;
    // The target comes from the update parameters; beginAddAttribute takes it as an argument
    // instead, and is otherwise the same.
    NodeIndex nodeIndex = m_currentUpdate.getTargetNodeIndex();
    
    if (PartialUpdateComponentLog.getInstance().isEnabled()) {
      String[] messages = {"UpdateOutputSequence::beginAdd(): " + this, "document-uri: " + m_currentUpdate.getUniqueId().getDocumentId(), "location: " + addOpcode, "op-code: " + opCode, "count: " + count, "node-index: " + nodeIndex} ;

      PartialUpdateComponentLog.getInstance().log(messages);
    }

    // operation buffer
    //
    m_dataWriter.writeUnsignedShort(opCode);

    // target node field
    //
    m_dataWriter.writeUnsignedShort(nodeIndex.getField());

    // count
    //
    m_dataWriter.writeUnsignedInt(count);

    // target node index
    //
    m_dataWriter.writeUnsignedInt(nodeIndex.getIndex());
    m_dataWriter.writeUnsignedInt(nodeIndex.getFraction());

    // status marker
    //
    m_dataWriter.writeUnsignedInt(1396982849L);
  }


  public void beginDelete(NodeUpdateParameters updateParameters, NodeLevelBitFieldHandler.DelOpcodeEnum delOpcode, boolean multipleNodes) throws TLException {
    initUpdate(updateParameters);

    // 16 bytes: the opcode and field shorts, then the index, fraction and marker ints; delete
    // records carry no node count.
    m_dataWriter.ensure(16);

    // multipleNodes goes into the opcode. m_actionBegin stays false after initUpdate, so no node
    // is completed before the next record.
    short opCode = NodeLevelBitFieldHandler.getInstance().deleteNode(delOpcode, multipleNodes, 0);

    NodeIndex nodeIndex = m_currentUpdate.getTargetNodeIndex();
    
    if (PartialUpdateComponentLog.getInstance().isEnabled()) {
      String[] messages = {"UpdateOutputSequence::beginDelete(): " + this, "document-uri: " + m_currentUpdate.getUniqueId().getDocumentId(), "op-code: " + opCode, "node-index: " + nodeIndex} ;

      PartialUpdateComponentLog.getInstance().log(messages);
    }

    // operation buffer
    //
    m_dataWriter.writeUnsignedShort(opCode);

    // target node index
    //
    m_dataWriter.writeUnsignedShort(nodeIndex.getField());
    m_dataWriter.writeUnsignedInt(nodeIndex.getIndex());
    m_dataWriter.writeUnsignedInt(nodeIndex.getFraction());
    

    // status marker
    //
    m_dataWriter.writeUnsignedInt(1162626372L);
  }


  public void beginLock(NodeUpdateParameters updateParameters) throws TLException {
    initUpdate(updateParameters);

    m_dataWriter.ensure(18);

    short opCode = NodeLevelBitFieldHandler.getInstance().lockNode(0);

    // The lock target is the node index held in the update's unique id, not the target node index
    // used by add and delete.
    NodeIndex nodeIndex = (NodeIndex)m_currentUpdate.getUniqueId().getUniqueId();
    
    if (PartialUpdateComponentLog.getInstance().isEnabled()) {
      String[] messages = {"UpdateOutputSequence::beginLock(): " + this, "document-uri: " + m_currentUpdate.getUniqueId().getDocumentId(), "op-code: " + opCode, "node-index: " + nodeIndex} ;

      PartialUpdateComponentLog.getInstance().log(messages);
    }

    // operation buffer
    //
    m_dataWriter.writeUnsignedShort(opCode);

    // target node index
    //
    m_dataWriter.writeUnsignedShort(nodeIndex.getField());
    m_dataWriter.writeUnsignedInt(nodeIndex.getIndex());
    m_dataWriter.writeUnsignedInt(nodeIndex.getFraction());
    
    // status marker
    //
    m_dataWriter.writeUnsignedInt(1262702412L);
  }


  public void commitCurrent() throws TLException {
    // reset runs after completion, so the failure count survives and countFailedUpdates can read
    // it until the next update's target call clears it.
    setComplete();
    reset();
  }


  public int countFailedUpdates() throws TLException {
    return m_lastUpdateFailureCount;
  }


  /**
   * This method creates, if needed, a cursor stream on the output file that can be used to
   * iterate on the document.
   *
   * @return The node cursor stream, or null if the output file is not open
   *
   * @exception TLException if there was an exception
   */
  public NodeCursorStream getCursor() throws TLException {
    // Created lazily and cached until releaseCursor; setComplete releases it, so the cursor does
    // not outlive the update.
    if (m_nodeStream == null && m_outputFile.isOpen()) {
      try {
        m_nodeStream = m_outputFile.createNodeCursorStream(m_tlxQueryEnvironment);
      } catch (JXQueryException jxqe) {
        throw new TLException(jxqe);
      }
    }
    return m_nodeStream;
  }


  /**
   * This method removes the node cursor stream created by a call to getCursor()
   *
   * @exception TLException if there was an exception
   */
  public void releaseCursor() throws TLException {
    if (m_nodeStream != null) {
      m_nodeStream.close();
      m_nodeStream = null;
    }
  }


  /**
   * This method increase the failure count and returns its value.
   *
   * @return An int
   */
  public final int bumpFailedUpdateCount() {
    // Pre-increment, so the returned value includes this failure: a count of 0 becomes 1 and 1 is
    // returned.
    return ++m_lastUpdateFailureCount;
  }


  /**
   * This method returns a TLXSavedAllSequence object that can be reused every time we need a TLXSavedAllSequence.
   * This TLXSavedAllSequence is released before each use.
   *
   * @return A TLXSavedAllSequence
   */
  public final TLXSavedAllSequence getTempInputSequence() {
    // Any earlier holder of this sequence loses its contents, so callers must not keep it across
    // calls.
    m_tempInputSequence.release();
    return m_tempInputSequence;
  }


  /**
   * This method returns the TLXQueryEnvironment object used by this output sequence.
   *
   * @return A TLXQueryEnvironment
   */
  public final TLXQueryEnvironment getNativeEnvironment() {
    return m_tlxQueryEnvironment;
  }


  /**
   * This method should be used internally by native update methods when the targetNode is used for calculation of a position
   * so that we keep the same targetparent in the current TLXOutput.
   *
   * @param targetNode A MetaNode
   */
  public final void setTargetNodeAsCurrent(TLSMetaNode targetNode) {
    // The stack is replaced rather than extended, so peekParentMetaNode sees the target as the
    // only ancestor; a null target gives depth -1.
    m_parentStack.clear();
    m_parentStack.push(targetNode);
    m_previousDepth = targetNode != null ? targetNode.getDepth() : -1;
  }


  /**
   * This method sets the InsertAttributeParameters for the next storeAttribute event.
   *
   * @param insertAttributeParameters The InsertAttributeParameters
   */
  public final void setInsertAttributeParameters(InsertAttributeParameters insertAttributeParameters) {
    // Neither this class nor reset clears it, so duplicate checks stay active until it is set
    // again.
    m_insertAttributeParameters = insertAttributeParameters;
  }


  /**
   * This method set the UpdateOutputSequence object to its initial state.
   */
  private void reset() {
    // The failure count, lock model and content type are left as they are, for countFailedUpdates
    // and the next update.
    m_parentStack.clear();
    m_charArrayList.clear();
    m_tempInputSequence.release();
    m_currentUpdate             = null;
    m_previousDepth             = -1;
    m_requestReload             = false;
    m_isReloaded                = false;
    m_reloadHandler             = null;
    m_errorOccured              = false;
    m_actionBegin               = false;
  }


  /**
   * This method handles many of the node types in a common call
   *
   * @param nodeType The node type
   * @param parentMetaNode The parent meta node
   * @param value The node's value
   * @param basicType The basic type
   * @param parentId The parent node id
   * @param complete Whether the node value is complete
   *
   * @exception TLException if there was an exception
   */
  private void handleLexicalNode(int nodeType, TLSMetaNode parentMetaNode, CharArrayReference value, int basicType, int parentId, boolean complete) throws TLException {
    // A header is written only for the first chunk; a value of n chars gives a header length of 2n
    // bytes.
    if (!m_isStreaming) {
      m_node.attach(parentMetaNode, null, m_nodeIndex.bump(), nodeType, basicType, parentId, value.length() << 1, complete);
      m_dataWriter.beginWrite(m_node);
    }
    m_dataWriter.writeNodeData(value, complete);
    m_isStreaming = !complete;
  }


   /**
     * This method returns the meta node up in the stack by examining the parent id.
     *
     * @param parentId The parent id
     */
   private TLSMetaNode peekParentMetaNode(int parentId) {
     TLSMetaNode parentMetaNode = null;

     if (!m_parentStack.isEmpty()) {
       // Pops ancestors while the last depth is not below parentId. With depths 1, 2, 3 stacked,
       // m_previousDepth 3 and parentId 2, it pops twice, leaving depth 1 on top and
       // m_previousDepth at 1.
       while (m_previousDepth >= parentId) {
         m_parentStack.pop();
         m_previousDepth--;
       }

       // An empty stack and the pseudo root both give null, which the comment, CDATA, PI and
       // whitespace callers replace with a prolog meta node.
       if (!m_parentStack.empty() && SchemaDefinition.PSEUDO_ROOT != m_parentStack.peek()) {
         parentMetaNode = (TLSMetaNode)m_parentStack.peek();
       }
     }

     return parentMetaNode;
   }


  /**
   * This method handles the logic of reloading the non-dynamic nodes in the tinyline and allocates a new node if required.
   *
   * @param parentMetaNode The parent meta node
   * @param nodeName The node name
   * @param nodeTypeType The node type
   * @param basicType The base type
   * @param depth The depth
   * @param contentType The content type
   *
   * @return A TLSMetaNode
   *
   * @exception TLException if there was an exception
   */
  private TLSMetaNode regetOrCreateNewTLSMetaNode(TLSMetaNode parentMetaNode, QName nodeName, NodeTypeType nodeTypeType, int basicType,  int depth, CharArrayReference contentType) throws TLException {
    TLSMetaNode metaNode = null;

    // The collection is reloaded only on the first miss of an update cycle, and the lookup is
    // retried because the reload may make the name known.
    if (!m_requestReload) {
      m_requestReload = true;
      m_reloadHandler = new ReloadUpdateCollectionHandler(getCollection(), true);
      m_isReloaded = m_reloadHandler.reloadCollection(m_queryRuntime);

      metaNode = (TLSMetaNode)m_schemaDefinitions.lookup(nodeName, parentMetaNode, nodeTypeType.toString());
    }

    // After a failed retry, or on any later miss, a new meta node is allocated; the depth argument
    // receives the caller's parentId.
    if (metaNode == null) {
      int parentNodeNumber = parentMetaNode != null ? parentMetaNode.getNodeNumber() : -1;
      metaNode = (TLSMetaNode)m_schemaDefinitions.addNewMetaNode(m_queryRuntime, nodeName, nodeTypeType.toString(), basicType, parentNodeNumber, depth, contentType);
      // A publisher records the allocation in the transactional redo log, with the same arguments
      // passed to addNewMetaNode.
      if (Server.isPublisher()) {
        DynamicNodeAllocationRedoHeader redoHeader = new DynamicNodeAllocationRedoHeader();
        redoHeader.setInternalEntryId(m_outputFile.getInternalRepresentation().toString());
        redoHeader.setName(nodeName);
        redoHeader.setBasicType(basicType);
        redoHeader.setNodeType(nodeTypeType.toString());
        redoHeader.setParentNodeNumber(parentNodeNumber);
        redoHeader.setDepth(depth);
        redoHeader.setContentType(contentType);

        RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(redoHeader);
        RedoLogManager.getTransactionalRedoLogEntry().setComplete();
      }
    }

    return metaNode;
  }


   /**
     * This method sets the proper target of the UpdateOutputSequence and opens the proper file.
     *
     * @param internalId The internal id
     *
     * @exception TLException if there was an exception
     */
   private void target(CharArrayReference internalId) throws TLException {
     if (m_currentUpdate == null) {
       m_outputFile.target(FileUtility.basename(internalId.toString()));
       // A new update counts its own failures; the previous count was read when it completed.
       m_lastUpdateFailureCount = 0;

       try {
         // The lock model must have been set; its optimistic flag configures the output file.
         m_outputFile.setLockModel(m_currentLockModel.isOptimistic());
       } catch (JXQueryException jxqe) {
         throw new TLException(jxqe);
       }

       if (m_dataWriter == null) {
         m_dataWriter = new ReplicableNativeBufferWriter(m_outputFile, (CollectionPrefixHandler)m_schemaDefinitions.getPrefixHandler(), true);
         m_dataWriter.initialize(ServerRuntime.getInstance());
       }
     }
   }


   /**
     * This method inits the internal state of the UpdateOutputSequence for storeX requests.
     *
     * @param updateParameters The update parameters
     *
     * @exception TLException if there was an exception
     */
   private void initUpdate(NodeUpdateParameters updateParameters) throws TLException {
     // The previous add's node is completed with NodeHeader.NULL before the new record header is
     // written.
     if (m_actionBegin) {
       m_dataWriter.completePreviousNode(NodeHeader.NULL);
       m_actionBegin = false;
     }

     m_currentUpdate = updateParameters;

     m_parentStack.clear();

     TLSMetaNode parentMetaNode = m_currentUpdate.getMetaNode();
     if (parentMetaNode != null) {
       // If the target itself is the parent, its own depth is used; otherwise its parent is pushed
       // one level up, so a target at depth 4 gives a parent depth of 3.
       m_parentStack.push(m_currentUpdate.isTargetAsParentNode() ? parentMetaNode : parentMetaNode.getParent());
       m_previousDepth = m_currentUpdate.isTargetAsParentNode() ? parentMetaNode.getDepth() : parentMetaNode.getDepth() - 1;
     } else {
       // A null parent at depth -1 makes peekParentMetaNode return null for any node with a
       // non-negative parentId.
       m_parentStack.push(null);
       m_previousDepth = -1;
     }
   }


   /**
     * This method reads the meta data stores it with the file.
     *
     * @exception TLException if there was an exception
     */
   private void storeMetaData() throws TLException {
     // Skipped after an error, so a failed update leaves the stored metadata as it was.
     if (!m_errorOccured) {
       DocumentMetaHandler metaHandler = new DocumentMetaHandler(m_outputFile);
       MetaData metaData = metaHandler.read();

       // Any direction other than false refreshes the cache timestamp.
       if (m_writeOptions.getDirection() != XSBoolean.FALSE) {
         metaData.setCacheLastUpdateTimestamp(System.currentTimeMillis());
       }

       // A time to live of zero or less is replaced by the cache timestamp.
       if (metaData.getLastTimeToLive() <= 0) {
         metaData.setLastTimeToLive(metaData.getCacheLastUpdateTimestamp());
       }

       metaData.setOriginalContentType(m_contentType.toString());
       metaHandler.write(metaData);
     }
   }
   
   
   private Collection getCollection() throws TLException {
     // Looked up lazily from the output file's collection id; it is dropped again after saving.
     if (m_collection == null) {
       m_collection = CollectionInstanceFactory.getCollection(m_outputFile.getInternalRepresentation().getCollectionId());
     }
     
     return m_collection;
   }

   
   private void saveCollectionIfAlreadyReloaded() throws TLException {
     // Only an update that triggered a reload holds a reload handler, and so may have new meta
     // nodes to save.
     if (m_requestReload && m_reloadHandler != null) {
       try {
         // Saving needs allocated nodes and no error; the save lock is taken only just before
         // saving.
         if (m_collection != null && m_collection.hasNodeAllocated() && !m_errorOccured) {
           m_reloadHandler.obtainLockToSaveCollection(m_queryRuntime);
           m_collection.save(m_queryRuntime);
         }
       } finally {
         // In every case the lock is released with the error flag and the reload state is cleared,
         // so the next update reloads afresh.
         m_reloadHandler.releaseLock(m_errorOccured);
         m_reloadHandler = null;
         m_isReloaded = false;
         m_collection = null;
       }
     }
   }

  
  /**
   * This class handles typed value (attribute or text) that could be on several sequences. In this case, the buffer
   * contains the value before to write it in the buffer.
   */
  static class TypedValueUpdateHandler {
    /**
     * Gathers the chunks of one value; reset clears it after the value is written.
     */
    private final UnsyncStringBuffer m_typedValueBuffer;
    /**
     * True from the first buffered chunk until reset; the store methods use it to route the final
     * chunk.
     */
    private boolean m_waitForCompleteBuffer;

    TypedValueUpdateHandler() {
      m_typedValueBuffer = new UnsyncStringBuffer();
      m_waitForCompleteBuffer = false;    
    }
    
    void append(CharArrayReference value) {
      m_typedValueBuffer.append(value);
    }
    
    /**
     * Returns the buffer field itself, so reset clears the same object that was written.
     */
    CharArrayReference getBuffer() {
      return m_typedValueBuffer;
    }

    void setWaitForCompleteBuffer() {
      m_waitForCompleteBuffer = true;
    }
    
    boolean isWaitForCompleteBuffer() {
      return m_waitForCompleteBuffer;
    }
    
    void reset() {
      m_typedValueBuffer.clear();
      m_waitForCompleteBuffer = false;
    }
  }
}
