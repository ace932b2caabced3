package com.drabenix.xquery.tlx;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSUntypedAtomic;

/**
    Extracts the content of the sequence node(s) and converts it
    to a typed value.

    @customizations c abstract method createTypedValue(); bind() may be
     overridden.
*/
abstract class AbstractContentSequence extends TLXLockingSequence
{
// data
protected TypedValue m_typedValue; // acquired in constructor.

/**
 * Field initializers run after the super constructor, so m_tlxQueryState is already set here. This
 * node is reused to load each continuation part.
 */
protected final Node m_node = new Node(m_tlxQueryState);

/**
    created in c'tor.
*/
protected final UnsyncStringBuffer m_valueBuffer;

protected AbstractContentSequence(TLXQueryState tlxQueryState,
   DecoratorSequence decoratedSequence, int field, int depth, String name)
{
super(tlxQueryState, decoratedSequence, field, depth, name);

// Called from the constructor, so overrides run before subclass fields are initialized and must
// not depend on them.
m_typedValue = createTypedValue();

m_valueBuffer = new UnsyncStringBuffer();

}  //constructor

/**
    Extract the typed text of the node(s).

    @customizations c obtain the typed value by the provided methods.
    @see abstract createTypedValue and bind.
*/
public boolean next() throws TLException
{
// bind() reuses m_typedValue by default, so the previous value is released before it is rebound.
if (m_typedValue != null) m_typedValue.release();

boolean result = super.next();
if (result) {
   Node node = m_contextNode;
   CharArrayReference value;

   //NOTE choose to return the actual Data if it's already complete;
   // otherwise the parts are collected in the value buffer.
   if (!node.m_isComplete) {
      m_valueBuffer.clear();
      m_valueBuffer.append(node.m_value);
      Node nextNode = m_node;
      nextNode.m_isComplete = false;
      // Appends following parts until a complete one or no further node, e.g. parts "ab" then
      // complete "cd" give "abcd".
      while(!nextNode.m_isComplete && loadNextNode(nextNode, true))
         m_valueBuffer.append(nextNode.m_value);
      // The buffer is cleared on every call, so this value is valid only until the next next().
      value = m_valueBuffer;
   } else
      value = node.m_value;

   m_typedValue = bind(m_contextNode.m_dataType, value);
} else
   if (m_typedValue != null) m_typedValue.makeEmpty();

return result;

}  //next

/**
    Obtain the extracted typed text from the last accessed node(s).
*/
public final TypedValue getTypedValue()
{ return m_typedValue != null ? m_typedValue : (TypedValue)new XSUntypedAtomic(); }

/**
    Releases the TypedValue used by this sequence.
*/
public void end()
{
// release.
if (m_typedValue != null) {
   m_typedValue.release();
   m_typedValue = null;
}

// Released before super.end() so the scratch node is freed while the sequence state still exists.
m_node.release();

super.end();

}  //end

/**
    Attaches the supplied string to the internal TypedValue instance of
    this sequence and returns it.

    @customizations p default implementation returns the m_typedValue 
     preallocated by createTypedValue() for the return.
*/
protected TypedValue bind(int type, CharArrayReference data)
{
attachCanonical(m_typedValue, data);
return m_typedValue;

}  //bind

protected abstract TypedValue createTypedValue();

}  //class AbstractContentSequence
