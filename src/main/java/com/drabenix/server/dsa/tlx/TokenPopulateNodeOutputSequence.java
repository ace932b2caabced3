/*
 * Handles each kind of parsed XML node during a token populate by first calling startDocument; no
 * store method here writes node content itself. Attributes, CDATA and text additionally look up a
 * field number through getCurrentFieldNumber and hand it to m_fieldSetable, when one is set, so it
 * can route the token. All other node kinds, and typed values, do nothing beyond starting the
 * document. The field number comes from the node definition that getCurrentFieldNumber is given,
 * so which definition is passed decides which field a token goes to.
 */
package com.drabenix.server.dsa.tlx;

import com.drabenix.error.TLException;
import com.drabenix.server.collections.Statistics;
import com.drabenix.server.nodedefinitions.NodeDefinition;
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
import com.drabenix.xml.types.TypedValue;

/**
 * Output sequence used when populating tokens; it only starts the document
 * and passes field numbers of attributes, CDATA and text to the field setable.
 */
public class TokenPopulateNodeOutputSequence extends TLXWriterOutputSequence
{
  /**
   * Library id, text endianness flag, field file and statistics are forwarded unchanged to
   * TLXWriterOutputSequence.
   */
  public TokenPopulateNodeOutputSequence(int libraryID, boolean textEndian, NativeFieldFile nativeFieldFile, Statistics statistics) throws TLException

  {
    super(libraryID, textEndian, nativeFieldFile, statistics, null);
  }

  /* (non-Javadoc)
   * @see com.drabenix.server.dsa.tlx.writernodes.WriterOutputSequence#storeNamespace(com.drabenix.xml.parser.nodes.AttributeMetaNode)
   */
  public void storeNamespace(AttributeMetaNode attributeMetaNode) throws TLException
  {
    startDocument();
  }

  /* (non-Javadoc)
   * @see com.drabenix.server.dsa.tlx.writernodes.WriterOutputSequence#storeAttribute(com.drabenix.xml.parser.nodes.AttributeMetaNode)
   */
  public void storeAttribute(AttributeMetaNode attributeMetaNode) throws TLException
  {
    // Every store method begins with startDocument, so whichever node kind arrives first is the
    // one that triggers it, before any field number is set.
    startDocument();
    // An attribute is numbered by its own fetched node definition, unlike CDATA and text, which
    // use their parent's; the cast requires that definition to be a NodeDefinition.
    if (m_fieldSetable != null)  // m_fieldSetable will handle the virtual field
      m_fieldSetable.setFieldNumber(getCurrentFieldNumber ( (NodeDefinition)attributeMetaNode.getFetchedNodeDef() ));
  }

  /* (non-Javadoc)
   * @see com.drabenix.server.dsa.tlx.writernodes.WriterOutputSequence#storeBinary(com.drabenix.xml.parser.nodes.BinaryMetaNode)
   */
  public void storeBinary(BinaryMetaNode binaryMetaNode) throws TLException
  {
    startDocument();
  }

  /* (non-Javadoc)
   * @see com.drabenix.server.dsa.tlx.writernodes.WriterOutputSequence#storeCData(com.drabenix.xml.parser.nodes.CDataMetaNode)
   */
  public void storeCData(CDataMetaNode cDataMetaNode) throws TLException
  {
    startDocument();
    if (m_fieldSetable != null) // m_fieldSetable will handle the virtual field
    {
      // CDATA is numbered by the node definition of its parent in the current context, so its
      // characters get the field number of the containing node rather than one of their own.
      m_fieldSetable.setFieldNumber(getCurrentFieldNumber( (NodeDefinition)cDataMetaNode.getParentNodeDefinitionInCurrentContext() ));
    }
  }

  /* (non-Javadoc)
   * @see com.drabenix.server.dsa.tlx.writernodes.WriterOutputSequence#storeComment(com.drabenix.xml.parser.nodes.CommentMetaNode)
   */
  public void storeComment(CommentMetaNode commentMetaNode) throws TLException
  {
    startDocument();
  }

  /* (non-Javadoc)
   * @see com.drabenix.server.dsa.tlx.writernodes.WriterOutputSequence#storeElement(com.drabenix.xml.parser.nodes.ElementMetaNode)
   */
  public void storeElement(ElementMetaNode elementMetaNode) throws TLException
  {
    startDocument();
  }

  /* (non-Javadoc)
   * @see com.drabenix.server.dsa.tlx.writernodes.WriterOutputSequence#storePI(com.drabenix.xml.parser.nodes.ProcessingInstructionMetaNode)
   */
  public void storePI(ProcessingInstructionMetaNode processingInstructionMetaNode) throws TLException
  {
    startDocument();
  }

  /* (non-Javadoc)
   * @see com.drabenix.server.dsa.tlx.writernodes.WriterOutputSequence#storeText(com.drabenix.xml.parser.nodes.TextMetaNode)
   */
  public void storeText(TextMetaNode textMetaNode) throws TLException
  {
    startDocument();
    // Same parent-definition lookup as storeCData; when m_fieldSetable is null,
    // getCurrentFieldNumber is not called at all.
    if (m_fieldSetable != null) // m_fieldSetable will handle the virtual field
      m_fieldSetable.setFieldNumber(getCurrentFieldNumber(  (NodeDefinition)textMetaNode.getParentNodeDefinitionInCurrentContext() ));
  }

  /* (non-Javadoc)
   * @see com.drabenix.server.dsa.tlx.writernodes.WriterOutputSequence#storeWhiteSpace(com.drabenix.xml.parser.nodes.WhiteSpaceMetaNode)
   */
  public void storeWhiteSpace(WhiteSpaceMetaNode whiteSpaceMetaNode) throws TLException
  {
    startDocument();
  }

  /* (non-Javadoc)
   * @see com.drabenix.server.dsa.tlx.writernodes.WriterOutputSequence#storeXMLDeclaration(com.drabenix.xml.parser.nodes.XMLDeclarationMetaNode)
   */
  public void storeXMLDeclaration(XMLDeclarationMetaNode xmlDeclarationMetaNode) throws TLException
  {
    startDocument();
  }

  /* (non-Javadoc)
   * @see com.drabenix.server.dsa.tlx.writernodes.WriterOutputSequence#storeDocTypeDeclaration(com.drabenix.xml.parser.nodes.DocTypeDeclarationMetaNode)
   */
  public void storeDocTypeDeclaration(DocTypeDeclarationMetaNode docTypeDeclarationMetaNode) throws TLException
  {
    startDocument();
  }


  /**
   * Typed values, like comments, processing instructions, whitespace and declarations, only start
   * the document; no field number is passed on for them.
   */
  public void storeTypedValue(TypedValue typedValue) throws TLException
  {
    startDocument();
  }

}
