/*
 * Holds one streamed XML node as a mutable, reusable record: a start index, a next index that ends
 * a half-open range, a depth, a name with prefix index, node and data type codes, and a character
 * value. Containment and ordering tests compare these indexes with those of another context.
 * XQuery accessors build the kind, name, typed value, item type and unique id from the same
 * fields. The store method dispatches on node type and writes to an output sequence, with private
 * helpers splitting the value into parts. Every replacement of the value releases the old
 * reference first, and copies take their own reference.
 */
package com.drabenix.xquery.tlx;

import com.drabenix.error.TLException;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArrayReferenceTokenizer;
import com.drabenix.util.CharString;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncByteBuffer;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.NativeIO;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.common.NodeKind;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.ItemTypeFactory;
import com.drabenix.xquery.compile.types.ProcessingInstruction;
import com.drabenix.xquery.compile.types.SimpleNode;
import com.drabenix.xquery.io.InputItem;
import com.drabenix.xquery.tlx.containment.Context;
import com.drabenix.xquery.tlx.datamodel.DataModel;
import com.drabenix.xquery.tlx.filter.MutableNode;

import java.io.PrintStream;
import java.util.Iterator;

public final class
Node
implements MutableNode, Context, PropertyAccessor, InputItem
{
  public static final int NO_PREFIX = 0xffff;
  public static final int HEADER_SIZE = 16;
  public static final int HEADER_SIZE_BINARY = 32;
  /**
   * Sentinel stored in m_length for a node whose value is still arriving; isChunked and
   * isPotentiallyComplete test for it.
   */
  public static final int INCOMPLETE = 0xffff;
  public static final int MAX_SIZE = 32766;

  public final TLXQueryState m_tlxQueryState;
  public final TLXQueryEnvironment m_tlxQueryEnvironment;
  public final DataModel m_dataModel;

  public UniqueId m_uniqueId;
  /**
   * Start and next index objects are created once and never swapped; all updates copy into them
   * through assume, so callers holding them see later changes.
   */
  public final NodeIndex m_index;
  public final NodeIndex m_nextIndex;
  public int m_prefixIndex;
  public CharArrayReference m_prefix;
  public QName m_name;
  public CharArrayReference m_value;
  public ByteArrayReference m_binaryValue;
  public int m_depth;
  public int m_dataType;
  public int m_nodeType;
  public int m_binaryLength;
  public int m_length;
  public boolean m_isChunked;
  public boolean m_isComplete;

  /**
   * Reused by every store of an element or attribute; only its schema type is reset each time.
   */
  private final ElementAnnotation m_elementAnnotation;

  private static final int DOCTYPE_NAME = 10;
  private static final int DOCTYPE_IDENTIFIER = 20;

  private static final SchemaComponent[] TYPES =
    new SchemaComponent[DataTypes.NAMES.length];

  /**
   * Maps each data type code to its basic schema type, leaving null where DataTypes.NAMES has no
   * entry, so store can index TYPES by m_dataType directly.
   */
  static
  {
    for(int i = 0; i < TYPES.length; i++)
    {
      TYPES[i] =
        DataTypes.NAMES[i] != null ? BasicTypes.getInstance().getBasicType(i)
          : null;
    }
  }

  public
  Node()
  {
    // Leaves the query state, environment and data model null, so only methods that do not reach
    // through them can be used on such a node.
    this(null, null,null);
  }

  public
  Node(TLXQueryState state)
  {
    this(state, state.getQueryEnvironment(), state.getDataModel());
  }

  public
  Node(TLXQueryEnvironment environment)
  {
    this(null, environment,environment.getDataModel());
  }

  public 
  Node(TLXQueryState tlxQueryState,
       TLXQueryEnvironment tlxQueryEnvironment,
       DataModel dataModel)
  {
    m_tlxQueryState = tlxQueryState;  
    m_tlxQueryEnvironment = tlxQueryEnvironment;  
    m_dataModel = dataModel;  

    m_index = new NodeIndex();
    m_nextIndex = new NodeIndex();
    
    m_elementAnnotation = new ElementAnnotation(); 
  }
  
  public Iterator<PropertyDefinition> getProperties()
  { return m_tlxQueryState.getPropertyHandler().getProperties(); }

  public void getProperty(final TypedValue result, final QName name)
  throws TLException
  { m_tlxQueryState.getPropertyHandler().getProperty(this, result, name); }

  public final int getFieldNumber()
  { return m_index.getField(); }

  public final int getDepth()
  { return m_depth; }

  public final NodeIndex getNodeIndex()
  { return m_index; }

  public final NodeIndex getNextNodeIndex()
  { return m_nextIndex; }

  /**
   * True only for a node in a field above zero whose next index lies in the same field.
   */
  public final boolean isContext()
  { return m_index.getField() > 0 && m_index.getField() == m_nextIndex.getField(); }

  public final int getDataType()
  { return m_dataType; }

  public final int getNodeType()
  { return m_nodeType; }

  public final QName getName()
  { return m_name; }

  public final CharArrayReference getValue()
  { return m_value; }

  public final void setName(CharArrayReference prefix, QName name)
  {
    m_prefix = prefix;
    m_name = name;
  }
  
  /**
   * The old value is released before the assert and the copy, so the new reference must differ
   * from the current one or it is released first.
   */
  public final void setValue(CharArrayReference reference)
  {
    if (m_value != null)
      m_value.release();
    assert reference != null : "Node::setValue(): value is null.";
    m_value = reference.copy(false);    
  }

  /**
   * Tests the half-open range: the start index must be at or after the context start and strictly
   * before the context's next index.
   */
  public boolean isContainedIn(Context context)
  { return m_index.isAfterOrEqual(context.getNodeIndex()) && m_index.isBefore(context.getNextNodeIndex()); }

  /**
   * Unlike isContainedIn, an infinite next index counts as enclosing every index at or after this
   * node's start.
   */
  public boolean contains(NodeIndex index)
  { return index.isAfterOrEqual(m_index) && 
      (index.isBefore(m_nextIndex) || m_nextIndex.isInfinite()); }

  public final boolean before(Context context)
  { return m_index.isBefore(context.getNodeIndex()); }

  /**
   * A node counts as after the context once it reaches the context's next index, which is the
   * first position outside it.
   */
  public final boolean after(Context context)
  { return m_index.isAfterOrEqual(context.getNextNodeIndex()); }

  /**
   * Copies another node's position, name, value and flags into this one; the prefix, binary value
   * and unique id are not copied.
   */
  public final void assume(Node node)
  {
    assert node != null : "Node::assume(): node is null.";
    // Assuming itself would release the value and then copy the released reference, so the self
    // case does nothing.
    if (node != this)
    {
      if (m_value != null)
        m_value.release();
      m_index.assume(node.m_index);
      m_nextIndex.assume(node.m_nextIndex);
      m_depth = node.m_depth; 
      m_prefixIndex = node.m_prefixIndex;
      m_name = node.m_name;
      m_value = node.m_value != null ? node.m_value.copy(false) : null;
      m_length = node.m_length;
      m_binaryLength = node.m_binaryLength;
      m_dataType = node.m_dataType;
      m_nodeType = node.m_nodeType;
      m_isComplete = node.m_isComplete;
      m_isChunked = node.m_isChunked;
    }
  }

  /**
   * Builds a fresh node sharing state, environment and data model, with the same fields assume
   * copies and its own copy of the value.
   */
  public final Node copy()
  {
    Node node = new Node(m_tlxQueryState, m_tlxQueryEnvironment, m_dataModel);
    node.m_index.assume(m_index);
    node.m_nextIndex.assume(m_nextIndex);
    node.m_depth = m_depth; 
    node.m_prefixIndex = m_prefixIndex;
    node.m_name = m_name;
    node.m_value = m_value != null ? m_value.copy(false) : null;
    node.m_length = m_length;
    node.m_binaryLength = m_binaryLength;
    node.m_dataType = m_dataType;
    node.m_nodeType = m_nodeType;
    node.m_isComplete = m_isComplete;
    node.m_isChunked = m_isChunked;
    return node;
  }

  /* resolves the prefix of this node's name from its prefix index
   * through the query environment.
   */
  public final CharArrayReference getPrefix() throws TLException
  {
    m_prefix = m_tlxQueryEnvironment.getPrefix(m_prefixIndex); 
    return m_prefix;
  }
  
  /* reference the unique id of this node, built from the document URI
   * (if any) and this node's index.
   */
  public final UniqueId getUniqueId() throws TLException
  {
    // The id object is created once and then reused; every call writes the current index and depth
    // into it, so a returned id changes when this node is moved.
    if (m_uniqueId == null)
      m_uniqueId = new UniqueId(m_tlxQueryState != null ? m_tlxQueryState.getDocumentURI(false) : null);
    m_index.setDepth(m_depth);
    m_uniqueId.setUniqueId(m_index);
    return m_uniqueId;
  }

  /* reference the item type of this node; processing-instructions get a
   * type carrying their target name.
   */
  public final ItemType getItemType()
  { return getItemType(false); }

  /**
   * The target scan stops at the first whitespace; a value that is empty or starts with whitespace
   * yields the generic processing-instruction type instead of a named one.
   */
  public final ItemType getItemType(final boolean elementOnly)
  {
    if (m_nodeType == NodeTypes.PROCESSING_INSTRUCTION)
    {
      int length = 0 ;
      int index = 0;
      length = m_value != null ? m_value.length() : 0;
      for(; index < length && !CharacterClasses.isWhitespace(m_value.charAt(index)); index++)
        ;
      return index == 0 ? SimpleNode.PROCESSING_INSTRUCTION
        : new ProcessingInstruction(
            new CharString(m_value.getArray(), m_value.getOffset(), index));
    }
    else
    {
      // With elementOnly set, the constant 1 is passed in place of this node's own type code.
      return ItemTypeFactory.getItemType(
        elementOnly ? 1 : m_nodeType, m_dataType, m_name);
    }
  }

  /* assign the node-kind of this node to the result. */
  public void getNodeKind(final XSString result)
  { NodeKind.attach(m_nodeType, result); }

  /* assign the node-name of this node to the result; nodes without a
   * name leave the result empty.
   */
  public void getNodeName(final XSQName result)
  throws TLException
  {  
    switch(m_nodeType)
    {
      case NodeTypes.ELEMENT:
      case NodeTypes.ATTRIBUTE:
      case NodeTypes.DOCUMENT:
        // A named kind whose name is null leaves the result untouched rather than emptying it.
        if (m_name != null)
          result.attach(getPrefix(), m_name);
        break;
      case NodeTypes.PROCESSING_INSTRUCTION:
        extractPITarget(result);
        break;
      default:
        result.makeEmpty();
        break;
    }
  }

  /* reference the typed value of this node. */
  public final TypedValue getTypedValue()
  { return TypedValueFactory.typedValueFor(m_dataType, m_value); }

  public final boolean isEmpty()
  { return false; }

  public final boolean isAtomic()
  { return false; }

  public final NodeIndex setNodeIndex(NodeIndex index)
  {
    assert index != null : "NodeIndex::setNodeIndex(): index is null.";
    return m_index.assume(index);
  }

  public final NodeIndex setNextNodeIndex(NodeIndex index)
  {
    assert index != null : "NodeIndex::setNextNodeIndex(): index is null.";
    return m_nextIndex.assume(index);
  }

  public final void getNodeIndex(final NodeIndex result)
  {
    assert result != null : "NodeIndex::getNodeIndex(): result is null.";
    result.assume(m_index);
  }

  public final void getNextNodeIndex(final NodeIndex result)
  {
    assert result != null : "NodeIndex::getNextNodeIndex(): result is null.";
    result.assume(m_nextIndex);
  }

  /* attach the target of this processing-instruction (the value up to the
   * first whitespace) to the result.
   */
  public final void extractPITarget(TypedValue result)
  {
    // The value must be non-null here; for a value like "target data" the scan stops at index 6
    // and attaches those six characters.
    assert m_nodeType == NodeTypes.PROCESSING_INSTRUCTION : "Node::extractPITarget(): node is not a processing-instruction.";    
    int length = m_value.length();
    int index = 0;
    for(; index < length && !CharacterClasses.isWhitespace(m_value.charAt(index)); index++)
      ;
    result.attach(m_value.getArray(), m_value.getOffset(), index);
  }

  /**
   * Replaces the value with a sub-sequence of the given reference, releasing the current value
   * first.
   */
  public final void attach(CharArrayReference reference, int offset, int length)
  {
    if (m_value != null)
      m_value.release();
    m_value = reference.getSubSequence(offset, length);
  }

  /* drop the references held by this node, releasing its value. */
  public final void release()
  {
    // Only m_value is released; the prefix and binary value are dropped without release.
    m_prefix = null;
    m_binaryValue = null;
    if (m_value != null)
    {
      m_value.release();
      m_value = null;
    }
  }

  /* number of padding characters needed to align the binary length
   * to a 4 byte boundary.
   */
  public final int pad()
  {
    int pad = m_binaryLength & 3;
    if (pad != 0)
      pad = (4 - pad) >> 1;
    return pad; 
  }

  /**
   * Tests the length sentinel, not the m_isChunked field, so the two can disagree.
   */
  public final boolean isChunked()
  { return m_length == Node.INCOMPLETE; }

  public final boolean isPotentiallyComplete()
  { return m_length != Node.INCOMPLETE; }

  public final boolean isComplete()
  { return m_isComplete; }

  /* write this node to the output sequence according to its node type. */
  public final void store(final int baseDepth, final OutputSequence output, final int documentDepth)
  throws TLException
  {
    // Stored depth is relative to the caller's base depth; the namespace and XML declaration cases
    // ignore it.
    int depth = m_depth + baseDepth;
    // The unique id is emitted before every node kind, including the document case.
    output.identifyNode(getUniqueId());
    switch(m_nodeType)
    {
      case NodeTypes.DOCUMENT:
        // Only the document node in the data model's own document field is stored as a document.
        // Any other document node falls through and is stored as an element.
        if (m_index.getField() == m_dataModel.getDocumentNode().getFieldNumber())
        {
          output.storeDocument(m_tlxQueryState.getDocumentURI(true), this);
          break;
        }
        // fall-through
      case NodeTypes.ELEMENT:
        // A data type code with no basic type gives a null schema type on the reused annotation.
        m_elementAnnotation.setSchemaType(TYPES[m_dataType]);
        output.storeElement(m_index.getIndex(), getPrefix(), m_name,
          depth, m_elementAnnotation, false);
        break;
      case NodeTypes.ATTRIBUTE:
        m_elementAnnotation.setSchemaType(TYPES[m_dataType]);
        output.storeAttribute(m_index.getIndex(), getPrefix(), m_name, m_value, 
          depth, m_elementAnnotation, null, m_isComplete);
        break;
      case NodeTypes.TEXT:
        output.storeText(m_index.getIndex(), m_value, depth, m_isComplete);
        break;
      case NodeTypes.COMMENT:
        output.storeComment(m_index.getIndex(), m_value, depth, m_isComplete);
        break;
      case NodeTypes.CDATA:
        output.storeCData(m_index.getIndex(), m_value, depth, m_isComplete);
        break;
      case NodeTypes.DOCUMENT_TYPE:
        storeDocumentTypeNode(output, m_isComplete);
        break;
      case NodeTypes.WHITE_SPACE:
        output.storeWhiteSpace(m_index.getIndex(), m_value, depth, m_isComplete);
        break;
      case NodeTypes.PROCESSING_INSTRUCTION:
        storePINode(depth, output);
        break;
      case NodeTypes.NAMESPACE_ATTRIBUTE:
        storeNamespaceNode(documentDepth+1, output);
        break;
      case NodeTypes.XML_DECLARATION:
        storeXMLDeclarationNode(output);
        break;
      case NodeTypes.BINARY:
        storeBinaryNode(depth, output);
        break;
      // This type code is stored as an element start followed by a text node holding the value,
      // both with the same index and depth and with no annotation.
      case 14:
        output.storeElement(m_index.getIndex(), getPrefix(), m_name,
          depth, null, false);
        output.storeText(m_index.getIndex(), m_value, depth, m_isComplete);
        break;
      default:
        assert false : "Node::store(): invalid node type => "+m_nodeType;
    }
  }

  public final void trace(PrintStream output)
  throws TLException
  {
    // Each of field, index, next index and depth is right-aligned to width 4; a node in field 7 at
    // index 12 starts as "[   7:  12:".
    String field = String.valueOf(m_index.getField());
    String index = String.valueOf(m_index.getIndex());
    String next = String.valueOf(m_nextIndex.getIndex());
    String depth = String.valueOf(m_depth);

    int length;

    output.print('[');
    for(length = field.length(); length < 4; length++) output.print(' ');
    output.print(field);
    output.print(':');
    for(length = index.length(); length < 4; length++) output.print(' ');
    output.print(index);
    output.print(':');
    for(length = next.length(); length < 4; length++) output.print(' ');
    output.print(next);
    output.print(':');
    for(length = depth.length(); length < 4; length++) output.print(' ');
    output.print(depth);
    output.print("] ");
    
    switch(m_nodeType)
    {
      // Here the test is field 0, not the data model's document field used by store.
      case NodeTypes.DOCUMENT:
        /* only the node in field 0 is printed as a document */
        if (m_index.getField() == 0)
        {
          output.print(NodeTypes.NAMES[m_nodeType]);
          break;
        }
        // fall-through
      case NodeTypes.ELEMENT:
        output.print('<'); output.print(m_name); output.print('>');
        break;
      case NodeTypes.ATTRIBUTE:
        output.print(m_name); output.print("=\""); output.print(m_value);
        output.print('"');
        break;
      case NodeTypes.TEXT:
        output.print('{'); output.print(m_value); output.print('}');
        break;
      case NodeTypes.NAMESPACE_ATTRIBUTE:
        output.print("xmlns"); 
        if (getPrefix() != null)
        { 
          output.print(':');
          output.print(getPrefix());
        }
        output.print("=\"");
        output.print(m_value);
        output.print('"');
        break;
      default:
        output.print(NodeTypes.NAMES[m_nodeType]);
        break;
    }
    output.println();
  }

  /* determines if the next index of this node has yet to
   * be determined
   */
  public final boolean isUnbounded()
  { return m_nextIndex.isAfterOrEqual(NodeIndex.MAX); }

  /**
   * Copies only the header fields into the target; the value, data type, prefix index and m_length
   * are left as they are.
   */
  public void copyHeader(Node target)
  {
    target.m_index.assume(m_index);
    target.m_nextIndex.assume(m_nextIndex);
    target.m_depth = m_depth;
    target.m_nodeType = m_nodeType;
    target.m_name = m_name;
    target.m_binaryLength = m_binaryLength;
    target.m_isComplete = m_isComplete;
    target.m_isChunked = m_isChunked;
  }

  public String toString()
  {
    UnsyncStringBuffer buffer = new UnsyncStringBuffer();
    // Compact debug form such as "nt(1)dt(0)fn(2)index[5]next-index[9]depth(3)len(0)", followed by
    // the value when one is set.
    buffer.append("nt("+m_nodeType+")");
    buffer.append("dt(").append(m_dataType).append(")");
    buffer.append("fn(").append(m_index.getField()).append(")");
    buffer.append("index["+m_index.m_index+"]");
    buffer.append("next-index["+m_nextIndex.m_index+"]");
    buffer.append("depth(").append(m_depth).append(")");
    buffer.append("len(").append(m_binaryLength).append(")");
    if (m_value != null) buffer.append(": <"+m_value+">");
    return buffer.toString();
  }

  /**
   * Closes an open range by setting the next index to this node's own index advanced by one step
   * of the given data model.
   */
  public final void makeNextIndexBounded(DataModel sequence)
  { 
    assert m_nextIndex.isInfinite();
    m_nextIndex.assume(m_index).increment(sequence); 
  }

  /* doctype name and identifier parts are saved in the scratch space
   * until the declaration itself is stored.
   */
  private void storeDocumentTypeNode(final OutputSequence sequence, final boolean isComplete)
  throws TLException
  {
    // Name parts go to scratch slot 1 and identifier parts to slot 0, and only when non-empty; any
    // other data type emits the declaration from both slots, so the parts must be stored first.
    switch(m_dataType)
    {
      case DOCTYPE_NAME:
      case DOCTYPE_IDENTIFIER:
        if (m_length > 0)
          m_tlxQueryEnvironment.save(m_dataType == DOCTYPE_NAME ? 1 : 0, m_value);
        break;
      default:
        sequence.storeDocTypeDeclaration(m_index.getIndex(),
          m_tlxQueryEnvironment.retrieve(1),
          m_tlxQueryEnvironment.retrieve(0),
          m_value, null, isComplete);
        // An incomplete declaration keeps the slots so later chunks still see the saved name and
        // identifier.
        if (isComplete)
          m_tlxQueryEnvironment.clearScratchSpace();
        break;
    }
  }

  private void storeXMLDeclarationNode(final OutputSequence sequence)
  throws TLException
  {
    // Reads up to three whitespace-separated tokens in order version, encoding, standalone; misc
    // is never set.
    CharArrayReferenceTokenizer tokenizer = new CharArrayReferenceTokenizer(m_value);
    CharArrayReference version = null;
    CharArrayReference encoding = null;
    CharArrayReference standalone = null;
    CharArrayReference misc = null;
    CharArrayReference next;
    next = tokenizer.nextToken();
    if (next != null)
    {
      version = next;
      next = tokenizer.nextToken();
      if (next != null)
      {
        encoding = next;
        next = tokenizer.nextToken();
        if (next != null)
          standalone = next;      
        else if (Strings.equalsIgnoreCase(encoding, "yes") ||
          Strings.equalsIgnoreCase(encoding, "no"))
        {
          standalone = encoding;
          encoding = null;
        }
      }
    }

    sequence.storeXMLDeclaration(m_index.getIndex(), version, encoding, standalone, misc);
    // Encoding and standalone can only be set when version is, so their releases sit inside this
    // test.
    if (version != null)
    {
      version.release();
      if (encoding != null)
        encoding.release();
      if (standalone != null)
        standalone.release();
    }
  }


  private void storeBinaryNode(final int documentDepth, final OutputSequence sequence)
  throws TLException
  {
    if (m_value != null)
    {
      // Each character carries two bytes in native byte order; the buffer is sized at two bytes
      // per character.
      final int length = m_value.length();
      final int stop = length - 1;
      if (length > 0)
      {
        // An existing binary buffer is appended to rather than replaced.
        if (m_binaryValue == null)
          m_binaryValue = new UnsyncByteBuffer(length << 1);

        assert m_binaryValue instanceof UnsyncByteBuffer : 
          "Node::storeBinaryNode(): character stream and no binary buffer.";
        UnsyncByteBuffer buffer = (UnsyncByteBuffer) m_binaryValue;
        final char last = m_value.charAt(stop);  
        final boolean skip = (m_binaryLength & 1) != 0;
        /* an odd binary length leaves only one byte in the last character
         * of a complete node
         */
        final boolean unpadLast = m_isComplete && skip;

        if (NativeIO.isLittleEndian())
        {
          for(int i = 0; i < stop; i++)
          {
            final char code = m_value.charAt(i);
            buffer.append((byte) (code & 0xff));
            buffer.append((byte) (code >> 8));
          }
          buffer.append((byte) (last & 0xff));
          if (!unpadLast)
            buffer.append((byte) (last >> 8));
        }
        else
        {
          for(int i = 0; i < stop; i++)
          {
            final char code = m_value.charAt(i);
            buffer.append((byte) (code >> 8));
            buffer.append((byte) (code & 0xff));
          }
          buffer.append((byte) (last >> 8));
          if (!unpadLast)
            buffer.append((byte) (last & 0xff));
        }
      }
      else
        m_binaryValue = ByteArrayReference.NULL_REFERENCE;
    }
    // A null value skips conversion and sends whatever binary value the node already holds.
    sequence.storeBinary(m_index.getIndex(), m_name.getLocalName(),
      m_binaryValue.getArray(), m_binaryValue.getOffset(), 
      m_binaryValue.getLength(), documentDepth, m_isComplete);
  }

  private void storePINode(final int documentDepth, final OutputSequence sequence)
  throws TLException
  {
    // Parts start as null references so the finally block can release all three without null
    // checks.
    CharArrayReference target = CharArrayReference.NULL_REFERENCE;
    CharArrayReference encoding = CharArrayReference.NULL_REFERENCE;
    CharArrayReference data = CharArrayReference.NULL_REFERENCE;
    CharArrayReference next;
    try
    {
      // The first token is the target and the second fills encoding; everything after that is
      // passed unsplit as the data through getRemainder.
      CharArrayReferenceTokenizer tokenizer =
        new CharArrayReferenceTokenizer(m_value, true); 
      next = tokenizer.nextToken();
      if (next != null)
      {
        target = next;
        next = tokenizer.nextToken();
        if (next != null)
        {
          encoding = next;
          next = tokenizer.getRemainder();
          if (next != null)
            data = next;
        }
      }

      // A value with one token stores only a target, with empty encoding and data.
      sequence.storePI(m_index.getIndex(), target, data,
        documentDepth, encoding, m_isComplete);
    }
    finally
    {
      target.release();
      encoding.release();
      data.release();
    }
  }

  /* stores this processing-instruction under the given target name
   * instead of its own.
   */
  public void storeRenamedPINode(final XSQName target, final OutputSequence sequence)
  throws TLException
  {
    CharArrayReference original = CharArrayReference.NULL_REFERENCE;
    CharArrayReference encoding = CharArrayReference.NULL_REFERENCE;
    CharArrayReference data = CharArrayReference.NULL_REFERENCE;
    CharArrayReference next;
    try
    {
      CharArrayReferenceTokenizer tokenizer =
        new CharArrayReferenceTokenizer(m_value, true); 
      next = tokenizer.nextToken();
      if (next != null)
      {
        original = next;
        next = tokenizer.nextToken();
        if (next != null)
        {
          encoding = next;
          next = tokenizer.getRemainder();
          if (next != null)
            data = next;
        }
      }

      sequence.storePI(m_index.getIndex(), target.getLocalName(), data,
        m_depth, encoding, m_isComplete);
    }
    finally
    {
      original.release();
      encoding.release();
      data.release();
    }
  }

  private void storeNamespaceNode(final int documentDepth, final OutputSequence sequence)
  throws TLException
  {
    // The prefix comes from the environment lookup of m_prefixIndex, and the depth is fixed by
    // store as documentDepth+1 for every namespace node.
    final CharArrayReference prefix = getPrefix();
    sequence.storeNamespace(m_index.getIndex(), prefix, m_value,
      documentDepth, null, m_isComplete);
  }
}
