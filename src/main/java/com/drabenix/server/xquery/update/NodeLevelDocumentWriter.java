/*
 * Serialises one parsed document into a TLX output file as a stream of node headers, each followed
 * by its data, through a NativeBufferWriter. Every store method fills the single reused NodeHeader
 * m_node with a meta node, an index from m_nodeIndex.bump(), type codes, depth and a byte length,
 * calls beginWrite, then writes the data. Values may arrive in chunks: the header is written only
 * with the first chunk, and the shared m_isChunking flag makes later calls append data only, so
 * the chunks of one node must be passed one after another. setComplete stores the meta data unless
 * notify reported an error, then ends the stream; reTarget resets all state so the writer can be
 * reused for another file.
 */
package com.drabenix.server.xquery.update;

import com.drabenix.error.TLException;
import com.drabenix.server.collections.CollectionPrefixHandler;
import com.drabenix.server.dsa.tlx.MetaData;
import com.drabenix.server.dsa.tlx.TokenWritable;
import com.drabenix.server.dsa.tlx.io.PrologMetaNode;
import com.drabenix.server.dsa.tlx.io.TLXOutputFile;
import com.drabenix.server.dsa.tlx.writernodes.TokenWriterNode;
import com.drabenix.server.index.FieldSetable;
import com.drabenix.server.nodedefinitions.NodeDefinition;
import com.drabenix.server.query.metanodes.TLSMetaNode;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.server.xquery.io.DocumentMetaHandler;
import com.drabenix.server.xquery.io.TLXTokenWriter;
import com.drabenix.util.ByteArraySequence;
import com.drabenix.util.CharArrayList;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Priority;
import com.drabenix.util.nlog.component.NativeWriterComponentLog;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.AbstractNodeOutputSequence;
import com.drabenix.xml.io.NullPropertyAccessor;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.nodes.AttributeMetaNode;
import com.drabenix.xml.parser.nodes.BinaryMetaNode;
import com.drabenix.xml.parser.nodes.CDataMetaNode;
import com.drabenix.xml.parser.nodes.CommentMetaNode;
import com.drabenix.xml.parser.nodes.DocTypeDeclarationMetaNode;
import com.drabenix.xml.parser.nodes.ElementMetaNode;
import com.drabenix.xml.parser.nodes.ProcessingInstructionMetaNode;
import com.drabenix.xml.parser.nodes.TextMetaNode;
import com.drabenix.xml.parser.nodes.WhiteSpaceMetaNode;
import com.drabenix.xml.parser.nodes.XMLDeclarationMetaNode;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.tlx.NodeIndex;

/**
 * Writes the parsed nodes of a document node by node into a TLX output file
 * and stores the document meta data when the document is complete.
 */
public class NodeLevelDocumentWriter extends AbstractNodeOutputSequence implements TokenWritable {
  // Nodes without a type-annotation are given these default annotations.

  protected static final ElementAnnotation  ELEMENT_ANNOTATION   = new ElementAnnotation();
  /**
   * Attributes lacking an annotation are typed as BasicTypes.XS_ANY_SIMPLE_TYPE; the same instance
   * is set on every such attribute.
   */
  protected static final TypeAnnotation     ATTRIBUTE_ANNOTATION = new TypeAnnotation(BasicTypes.XS_ANY_SIMPLE_TYPE);

  /**
   * Namespace nodes lacking an annotation get this one, built with no type argument.
   */
  protected static final TypeAnnotation     NAMESPACE_ANNOTATION = new TypeAnnotation();

  protected boolean                         m_isInsert;

  protected NativeBufferWriter              m_dataWriter;
  /**
   * Scratch list for values assembled from several pieces (processing instructions, the XML
   * declaration, the doctype); it is cleared before and after each use.
   */
  protected final CharArrayList             m_charArrayList;
  /**
   * One header object reused for every node: each attach overwrites it just before beginWrite, so
   * it only ever describes the node being written.
   */
  protected final NodeHeader                m_node;
  protected final NodeIndex                 m_nodeIndex;
  /**
   * Set by notify; when true at setComplete, the meta data is skipped and end receives true.
   * Cleared after completion and by reTarget.
   */
  protected boolean                         m_errorOccured;
  /**
   * True while a node's value is still incomplete, so the next store call appends data without a
   * new header. storeElement and storeXMLDeclaration clear it unconditionally.
   */
  protected boolean                         m_isChunking;
  /**
   * Makes setComplete run once; further calls do nothing until reTarget clears it.
   */
  protected boolean                         m_isClosed;
  protected MetaData                        m_metaData;

  protected final XSInteger                 m_documentSize;
  /**
   * Original content type captured by storeDocument and copied into the meta data by
   * storeMetaData; it stays empty if storeDocument never gets a real accessor.
   */
  protected final XSString                  m_contentType;

  /**
   * May be null, as the four-argument constructor passes null; the store methods check it before
   * use, and setComplete releases it.
   */
  protected TLXTokenWriter                  m_tokenWriter;

  protected TLXOutputFile                   m_tlxOutputFile;

  public NodeLevelDocumentWriter(boolean isInsert, TLXOutputFile tlxOutputFile, CollectionPrefixHandler collectionPrefixHandler, MetaData metaData) {
    this(isInsert, tlxOutputFile, collectionPrefixHandler, metaData, null);
  }

  public NodeLevelDocumentWriter(boolean isInsert, TLXOutputFile tlxOutputFile, CollectionPrefixHandler collectionPrefixHandler, MetaData metaData,
      TLXTokenWriter tokenWriter) {
    m_isInsert = isInsert;
    m_tlxOutputFile = tlxOutputFile;
    // The data writer is created once here; reTarget later points this same object at a new file.
    m_dataWriter = new NativeBufferWriter(m_tlxOutputFile, collectionPrefixHandler, false);
    m_dataWriter.initialize(ServerRuntime.getInstance());
    m_charArrayList = new CharArrayList();
    m_node = new NodeHeader();
    m_nodeIndex = new NodeIndex();
    m_errorOccured = false;
    m_isChunking = false;
    m_isClosed = false;
    // A null metaData is replaced by a fresh instance, so storeMetaData always has an object to
    // fill.
    m_metaData = (null != metaData) ? metaData : MetaData.newInstance();
    m_documentSize = new XSInteger();
    m_contentType = new XSString();
    m_tokenWriter = tokenWriter;
    if (NativeWriterComponentLog.getInstance().isEnabled()) {
      NativeWriterComponentLog.getInstance().log("::NodeLevelDocumentWriter()--document-uniqueId: " + m_tlxOutputFile.getUniqueId());
    }
  }

  public void storeNamespace(AttributeMetaNode namespaceNode) throws TLException {
    CharArrayReference value = namespaceNode.getValue();
    boolean complete = namespaceNode.isComplete();

    if (!m_isChunking) {
      // set the default type-annotation if none is present
      if (namespaceNode.getTypeAnnotation() == null) {
        namespaceNode.setTypeAnnotation(NAMESPACE_ANNOTATION);
      }

      TLSMetaNode node = PrologMetaNode.NAMESPACE;
      NodeIndex index = m_nodeIndex.bump();
      int nodeType = 13;
      int dataType = 2;
      int depth = namespaceNode.getDepth();
      // length in bytes
      int length = ((value.getLength() << 1));
      // Example: a first chunk of 20 chars records a length of 40 bytes; with chunking the length
      // covers only that first chunk.
      boolean isLast = complete;

      // The namespace header uses the fixed PrologMetaNode.NAMESPACE meta node and the QName's
      // local name, where attributes pass their prefix.
      m_node.attach(node, namespaceNode.getQName().getLocalName(), index, nodeType, dataType, depth, length, isLast);
      m_dataWriter.beginWrite(m_node);
    }
    m_dataWriter.writeNodeData(value, complete);
    // An incomplete chunk leaves the writer in chunking mode, so the next chunked store call
    // appends to this node.
    m_isChunking = !complete;
  }

  public void storeAttribute(AttributeMetaNode attributeNode) throws TLException {
    CharArrayReference value = attributeNode.getValue();
    boolean complete = attributeNode.isComplete();

    if (!m_isChunking) {
      // set the default type-annotation if none is present
      if (null == attributeNode.getTypeAnnotation()) {
        attributeNode.setTypeAnnotation(ATTRIBUTE_ANNOTATION);
      }

      // The fetched definition must be a NodeDefinition or the cast throws ClassCastException; its
      // meta node supplies the data type and field number.
      NodeDefinition attrNodeDef = (NodeDefinition) attributeNode.getFetchedNodeDef();
      TLSMetaNode node = attrNodeDef.getMetaNode();
      NodeIndex index = m_nodeIndex.bump();
      int nodeType = 2;
      int dataType = node.getDataType();
      int depth = attributeNode.getDepth();
      // length in bytes
      int length = (value.length() << 1);
      boolean isLast = complete;

      m_node.attach(node, attributeNode.getPrefix(), index, nodeType, dataType, depth, length, isLast);
      m_dataWriter.beginWrite(m_node);
      // The field number reaches the token writer only with the first chunk, before any data is
      // written.
      if (m_tokenWriter != null) m_tokenWriter.setFieldNumber(node.getFieldNumber());
    }
    m_dataWriter.writeNodeData(value, complete);
    m_isChunking = !complete;
  }

  public void storeBinary(BinaryMetaNode binaryMetaNode) throws TLException {
    boolean complete = binaryMetaNode.isComplete();

    if (!m_isChunking) {
      NodeDefinition binaryNodeDef = (NodeDefinition) binaryMetaNode.getFetchedNodeDef();
      TLSMetaNode node = binaryNodeDef.getMetaNode();

      NodeIndex index = m_nodeIndex.bump();
      int nodeType = 18;
      int dataType = 2;
      int depth = binaryMetaNode.getDepth();
      // Binary length is already in bytes, so it is not doubled as for char data.
      int length = binaryMetaNode.getLength();
      boolean isLast = complete;

      m_node.attach(node, null, index, nodeType, dataType, depth, length, isLast);
      m_dataWriter.beginWrite(m_node);
    }

    // Every chunk, first or later, is wrapped as a ByteArraySequence over the offset and length of
    // the node's current buffer.
    ByteArraySequence byteGenerator = new ByteArraySequence(binaryMetaNode.getValue(), binaryMetaNode.getOffset(), binaryMetaNode.getLength());
    m_dataWriter.writeNodeData(byteGenerator, complete);
    m_isChunking = !complete;
  }

  public void storeCData(CDataMetaNode node) throws TLException {
    // With no parent node definition in the current context, the fixed PrologMetaNode.CDATA meta
    // node is used.
    NodeDefinition cdataNodeDef = (NodeDefinition) node.getParentNodeDefinitionInCurrentContext();
    TLSMetaNode cdataNode = (null != cdataNodeDef) ? cdataNodeDef.getMetaNode() : PrologMetaNode.CDATA;
    if (!(node.isComplete()) && (null != m_tokenWriter)) m_tokenWriter.setFieldNumber(cdataNode.getFieldNumber());
    // The data type always comes from PrologMetaNode.CDATA, even when the meta node comes from the
    // parent definition.
    handleLexicalNode(4, PrologMetaNode.CDATA.getDataType(), cdataNode, node.getValue(), node.getDepth(), node.isComplete());
  }

  public void storeComment(CommentMetaNode node) throws TLException {
    NodeDefinition commentNodeDef = (NodeDefinition) node.getParentNodeDefinitionInCurrentContext();
    TLSMetaNode commentNode = (null != commentNodeDef) ? commentNodeDef.getMetaNode() : PrologMetaNode.COMMENT;
    handleLexicalNode(8, PrologMetaNode.COMMENT.getDataType(), commentNode, node.getValue(), node.getDepth(), node.isComplete());
  }

  public void storeDocument(CharArrayReference propertyID, PropertyAccessor propertyAccessor) throws TLException {
    // only the original content type is taken from the properties
    if (propertyAccessor != null && !(propertyAccessor instanceof NullPropertyAccessor)) {
      m_contentType.makeEmpty();
      propertyAccessor.getProperty(m_contentType, InputSequenceProperties.ORIGINAL_CONTENT_TYPE);
    }
  }

  /**
   * Elements are never chunked: the header has length 0 and isLast true, and no data follows, so
   * children arrive as separate nodes.
   */
  public void storeElement(ElementMetaNode elementNode) throws TLException {
    // get the type-annotation and set if it is null
    if (elementNode.getTypeAnnotation() == null) {
      elementNode.setTypeAnnotation(ELEMENT_ANNOTATION);
    }

    NodeDefinition elemNodeDef = (NodeDefinition) elementNode.getFetchedNodeDef();
    TLSMetaNode eNode = elemNodeDef.getMetaNode();
    NodeIndex index = m_nodeIndex.bump();
    int nodeType = 1;
    int dataType = eNode.getDataType();
    int depth = elementNode.getDepth();
    int length = 0;
    boolean isLast = true;
    m_node.attach(eNode, elementNode.getPrefix(), index, nodeType, dataType, depth, length, isLast);
    m_dataWriter.beginWrite(m_node);
    // Clearing the flag makes the next store call write a fresh header even if an earlier node was
    // left incomplete.
    m_isChunking = false;
  }

  public void storePI(ProcessingInstructionMetaNode node) throws TLException {
    NodeDefinition piNodeDef = (NodeDefinition) node.getParentNodeDefinitionInCurrentContext();
    TLSMetaNode piNode = (null != piNodeDef) ? piNodeDef.getMetaNode() : PrologMetaNode.PI;
    boolean complete = node.isComplete();
    if (!m_isChunking) {
      // the first chunk holds target, white space and value
      m_charArrayList.clear();
      m_charArrayList.add(node.getTarget());
      m_charArrayList.add(node.getWhiteSpace());
      m_charArrayList.add(node.getValue());

      NodeIndex index = m_nodeIndex.bump();
      int nodeType = 7;
      int dataType = 0;

      int depth = node.getDepth();
      // Example: a 3-char target, one space and a 4-char value give 8 chars, so length 16 bytes,
      // counting only this first chunk.
      int length = (m_charArrayList.getCharCount() << 1);
      boolean isLast = complete;

      m_node.attach(piNode, null, index, nodeType, dataType, depth, length, isLast);
      m_dataWriter.beginWrite(m_node);
      m_dataWriter.writeNodeData(m_charArrayList, complete);
      m_charArrayList.clear();
    } else {
      // Later chunks carry only more of the value; the target and white space are not repeated.
      m_dataWriter.writeNodeData(node.getValue(), complete);
    }

    m_isChunking = !complete;
  }

  public void storeText(TextMetaNode textNode) throws TLException {
    NodeDefinition textNodeDef = (NodeDefinition) textNode.getParentNodeDefinitionInCurrentContext();
    TLSMetaNode tNode = (null != textNodeDef) ? textNodeDef.getMetaNode() : PrologMetaNode.TEXT;
    if (!(textNode.isComplete()) && (null != m_tokenWriter)) m_tokenWriter.setFieldNumber(tNode.getFieldNumber());
    // Text annotated with a list or union type is stored with data type 2 regardless of the meta
    // node; any other or missing annotation uses the meta node's data type.
    int dataType = ((textNode.getTypeAnnotation() != null) && (textNode.getTypeAnnotation().isListType() || textNode.getTypeAnnotation().isUnionType())) ? 2
        : tNode.getDataType();

    handleLexicalNode(3, dataType, tNode, textNode.getValue(), textNode.getDepth(), textNode.isComplete());
  }

  public void storeWhiteSpace(WhiteSpaceMetaNode node) throws TLException {
    NodeDefinition wsNodeDef = (NodeDefinition) node.getParentNodeDefinitionInCurrentContext();
    TLSMetaNode wsNode = (null != wsNodeDef) ? wsNodeDef.getMetaNode() : PrologMetaNode.WHITESPACE;
    // White space takes its data type from the chosen meta node, while CDATA and comments use the
    // prolog meta node's data type.
    handleLexicalNode(19, wsNode.getDataType(), wsNode, node.getValue(), node.getDepth(), node.isComplete());
  }

  public void storeXMLDeclaration(XMLDeclarationMetaNode xmldecl) throws TLException {
    boolean containsEncoding = (null != xmldecl.getEncodingData());
    boolean containsStandAlone = (null != xmldecl.getStandAloneData());

    // Construct the om node
    m_charArrayList.clear();
    // The version comes first, then each optional part after one space; a 5-char version plus a
    // 10-char encoding gives 5 + 1 + 10 = 16 chars, length 32.
    m_charArrayList.add(xmldecl.getVersionData());

    if (containsEncoding) {
      m_charArrayList.add(CharArrayReference.SPACE);
      m_charArrayList.add(xmldecl.getEncodingData());
    }

    if (containsStandAlone) {
      m_charArrayList.add(CharArrayReference.SPACE);
      m_charArrayList.add(xmldecl.getStandAloneData());
    }

    NodeIndex index = m_nodeIndex.bump();
    int length = (m_charArrayList.getCharCount() << 1);
    boolean isLast = true;
    // The declaration is always written whole under one header with isLast true, so it never
    // enters chunking mode.
    m_node.attach(PrologMetaNode.XMLDECL, index, 0, length, isLast);
    m_dataWriter.beginWrite(m_node);
    m_dataWriter.writeNodeData(m_charArrayList, true);
    m_charArrayList.clear();
    m_isChunking = false;
  }

  public void storeDocTypeDeclaration(DocTypeDeclarationMetaNode node) throws TLException {
    boolean completeNode = node.isComplete();
    if (!m_isChunking) {
      // The declaration is written as three nodes: name, external id and markup
      m_charArrayList.clear();
      m_charArrayList.add(node.getWhiteSpaceBeforeName());
      m_charArrayList.add(node.getName());

      // Construct first node
      if (node.getExternalId() == null) {
        // Without an external id, the white space before the markup ends the first node; otherwise
        // it ends the second.
        m_charArrayList.add(node.getWhiteSpaceBeforeMarkup());
      }
      NodeIndex index = m_nodeIndex.bump();
      int nodeType = 10;
      // The three doctype headers share node type 10 and differ only by data types 10, 20 and 30.
      int dataType = 10;
      int depth = PrologMetaNode.DOCTYPE.getDepth();
      int length = (m_charArrayList.getCharCount() << 1);
      // Always last is set as true
      boolean isLast = true;
      m_node.attach(PrologMetaNode.DOCTYPE, null, index, nodeType, dataType, depth, length, isLast);
      m_dataWriter.beginWrite(m_node);
      m_dataWriter.writeNodeData(m_charArrayList, true);
      m_charArrayList.clear();

      // Construct second node
      if (node.getExternalId() != null) {
        m_charArrayList.add(node.getWhiteSpaceBeforeExternalId());
        m_charArrayList.add(node.getExternalId());
        m_charArrayList.add(node.getWhiteSpaceBeforeMarkup());
      }

      // The second header is written even without an external id; the list is then empty, giving
      // length 0.
      index = m_nodeIndex.bump();
      nodeType = 10;
      dataType = 20;
      depth = PrologMetaNode.DOCTYPE.getDepth();
      length = (m_charArrayList.getCharCount() << 1);
      isLast = true;

      m_node.attach(PrologMetaNode.DOCTYPE, null, index, nodeType, dataType, depth, length, isLast);
      m_dataWriter.beginWrite(m_node);
      m_dataWriter.writeNodeData(m_charArrayList, true);
      m_charArrayList.clear();
      // Construct third node; the markup may be null
      CharArrayReference prologMarkup = node.getMarkup();
      int markupLength = (null != prologMarkup) ? prologMarkup.length() : 0;
      index = m_nodeIndex.bump();
      nodeType = 10;
      dataType = 30;
      depth = PrologMetaNode.DOCTYPE.getDepth();
      length = (markupLength << 1);
      // Only the markup header can be incomplete; its later chunks continue through the else
      // branch.
      isLast = completeNode;
      m_node.attach(PrologMetaNode.DOCTYPE, null, index, nodeType, dataType, depth, length, isLast);
      m_dataWriter.beginWrite(m_node);
      // A null markup produces a zero-length header and no data.
      if (null != prologMarkup) {
        m_dataWriter.writeNodeData(prologMarkup, completeNode);
      }
    } else {
      m_dataWriter.writeNodeData(node.getMarkup(), completeNode);
    }
    m_isChunking = !completeNode;
  }

  public void beginDocumentInsert() throws TLException {
    // write the add-nodes header, then the document node
    m_dataWriter.ensure(NodeLevelStreamHeaders.SIZEOF_ADD_NODES_HEADER);
    short flags = NodeLevelBitFieldHandler.getInstance().addNode(true, 0, 2048);
    m_dataWriter.writeUnsignedShort(flags);
    m_dataWriter.writeUnsignedShort(3);
    m_dataWriter.writeUnsignedInt(0L);
    m_dataWriter.writeUnsignedLong(0L);
    m_dataWriter.writeUnsignedInt(1396982849L);
    // The document node is attached with m_nodeIndex itself instead of a bumped index.
    m_node.attach(PrologMetaNode.DOCUMENT, m_nodeIndex);
    m_dataWriter.beginWrite(m_node);
  }

  public void setComplete() throws TLException {
    if (!m_isClosed) {
      m_isClosed = true;
      m_charArrayList.clear();
      // write the document meta data unless an error occurred
      storeMetaData();
      // Meta data is stored before end, and end is told whether an error was reported.
      m_dataWriter.end(m_errorOccured);
      m_dataWriter.setComplete();

      if (null != m_tokenWriter) {
        m_tokenWriter.release();
      }
      // Cleared after end so the writer starts the next document without a stale error.
      m_errorOccured = false;
      if (NativeWriterComponentLog.getInstance().isEnabled()) {
        NativeWriterComponentLog.getInstance().log("::NodeLevelDocumentWriter::setComplete(): " + this);
      }
    }
  }

  /**
   * Every notified exception, whatever its priority, marks the document failed; it is not
   * rethrown.
   */
  public void notify(Priority priority, TLException e) throws TLException {
    // mark the writer as failed so that no meta data is stored
    m_errorOccured = true;
  }

  /****************************************************************************
   * Reinitialises this writer for another output file.
   **************************************************************************/
  public void reTarget(boolean isInsert, TLXOutputFile tlxOutputFile, CollectionPrefixHandler collectionPrefixHandler, MetaData metaData,
      TLXTokenWriter tokenWriter) {
    // Every field goes back to its constructor state while the data writer, list, header and index
    // objects are kept and reused.
    m_isInsert = isInsert;
    m_tlxOutputFile = tlxOutputFile;
    m_dataWriter.reTarget(m_tlxOutputFile, collectionPrefixHandler);
    m_dataWriter.initialize(ServerRuntime.getInstance());
    m_charArrayList.clear();
    m_node.makeEmpty();
    m_nodeIndex.makeEmpty();
    m_errorOccured = false;
    m_isChunking = false;
    m_isClosed = false;
    m_metaData = (null != metaData) ? metaData : MetaData.newInstance();
    m_tokenWriter = tokenWriter;
    m_documentSize.makeEmpty();
    m_contentType.makeEmpty();
  }

  /**
   * Only closes the data writer; it does not call setComplete, so meta data is stored only if
   * setComplete ran first.
   */
  public void end() throws TLException {
    m_dataWriter.close();
  }

  /*********************************************************************
   * TokenWritableMethods
   *********************************************************************/

  public void setFieldSetable(FieldSetable setable) {
    // These three methods pass straight through to the token writer set at construction or by
    // reTarget.
    m_tokenWriter.setFieldSetable(setable);
  }

  public TokenWriterNode getTokenWriterNode(boolean isLast, boolean isWildCard) throws TLException {
    return m_tokenWriter.getTokenWriterNode(isLast, isWildCard);
  }

  public TLXTokenWriter getTokenWriter() {
    return m_tokenWriter;
  }

  /*********************************************************************
   * Helper Methods
   *********************************************************************/

  // Header is always written before the first chunk of a node
  private void handleLexicalNode(int nodeType, int dataType, TLSMetaNode node, CharArrayReference value, int depth, boolean complete) throws TLException {
    // Shared by CDATA, comment, text and white space: the header, with the first chunk's length,
    // is written once, then every chunk appends its value.
    if (!m_isChunking) {
      NodeIndex index = m_nodeIndex.bump();
      // A 12-char first chunk records a length of 24 bytes.
      int length = (value.length() << 1);
      m_node.attach(node, null, index, nodeType, dataType, depth, length, complete);
      m_dataWriter.beginWrite(m_node);
    }
    m_dataWriter.writeNodeData(value, complete);
    m_isChunking = !complete;
  }

  /**
   * Called only from setComplete: if no error occurred, it copies the captured content type into
   * m_metaData and writes it through a DocumentMetaHandler on the same output file.
   */
  private void storeMetaData() throws TLException {
    if (!m_errorOccured) {
      DocumentMetaHandler documentMetaHandler = new DocumentMetaHandler(m_tlxOutputFile);
      m_metaData.setOriginalContentType(m_contentType.toString());
      documentMetaHandler.write(m_metaData);
    }
  }

}
