/*
 * Adapts a stream of store callbacks into SAX-style events on a Castor UnmarshalHandler. Open
 * elements are held on a stack with their depth, and an element's start is emitted lazily, just
 * before the next element or text arrives, so attributes delivered after storeElement can be
 * attached first. Closing is driven by depth: each new element or text node ends every open
 * element at its level or deeper, and setComplete ends the rest before ending the document. Binary
 * and typed values are rejected with UnmarshalFailedException.
 */
package com.drabenix.server.castor;

import com.drabenix.error.TLException;
import com.drabenix.error.server.UnmarshalFailedException;
import com.drabenix.server.common.Attribute;
import com.drabenix.server.common.Element;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.util.xml.XML;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.types.TypedValue;

import org.exolab.castor.xml.UnmarshalHandler;
import org.xml.sax.SAXException;

public class CastorOutputSequence extends AbstractOutputSequence {

   private final UnmarshalHandler m_unmarshalHandler;
   private final Stack m_elementStack;
   /**
    * Attribute under construction; later calls add values to it until a call with more set to true
    * attaches it to the top element and clears it.
    */
   private Attribute m_currentAttribute;
   
   public CastorOutputSequence(UnmarshalHandler unmarshalHandler) {
      m_unmarshalHandler = unmarshalHandler;
      m_elementStack = new Stack();
      m_currentAttribute = null;
   }
   
   public QNameTable getNameTable() {
      return (null);
   }

   /**
    * Only the document start is forwarded; the root type and properties are ignored.
    */
   public void storeDocument(CharArrayReference rootElementAsType, PropertyAccessor properties) throws TLException {
      try {
         m_unmarshalHandler.startDocument();
      } catch (SAXException se) {
         throw (new UnmarshalFailedException(se));
      }
   }

   public void setComplete() throws TLException {
      try {
         endAllElementsToDepth(0);
         m_unmarshalHandler.endDocument();
      } catch (SAXException se) {
         throw (new UnmarshalFailedException(se));
      }
   }

   public void storeNamespace(int position, CharArrayReference prefix, CharArrayReference value, int level,
                              AttributeMarkup markup, boolean more) throws TLException {
      // Namespace declarations are routed through storeAttribute with the XMLNS characters and no
      // type annotation, so they attach to the current element like any other attribute.
      QName qname = new QName(CharArrayReference.NULL_REFERENCE, prefix);
     storeAttribute(position, XML.XMLNS, qname, value, level, null, markup, more);
   }

   public void storeAttribute(int position, CharArrayReference chars, QName qname, CharArrayReference value, int level,
                              TypeAnnotation type, AttributeMarkup markup, boolean more) throws TLException {
      if (m_currentAttribute == null) {
         m_currentAttribute = new Attribute(chars, qname, value);
      } else {
         m_currentAttribute.addValue(value);
      }
      
      if (more) {
         Element currentElement = (Element)m_elementStack.peek();
         currentElement.addAttribute(m_currentAttribute);
         m_currentAttribute = null;
      }
   }

   public void storeBinary(int position, CharArrayReference chars, byte[] values, int offset, int length, int level, boolean more) throws TLException {
      throw (new UnmarshalFailedException());
   }

   /**
    * CDATA content is delivered as ordinary character data.
    */
   public void storeCData(int position, CharArrayReference value, int level, boolean more) throws TLException {
      storeText(position, value, level, more);
   }

   @Override
   public void storeElement(int position, CharArrayReference rootElementAsType, QName qName, int level,
                            ElementAnnotation type, boolean more) throws TLException {
      // The current top element is started before anything is ended, so its start event precedes
      // its end. For example, with elements open at depths 1 and 2, a new element at depth 2 ends
      // the depth-2 one, leaves depth 1 open, and is pushed above it.
      startTopElement();
      
      //first terminate any element tags at a >= level
      endAllElementsToDepth(level);
      
      m_elementStack.push(new Element(rootElementAsType, qName, level));
   }


   /**
    * Pops while the top element's depth is greater than or equal to level; setComplete passes 0 to
    * close everything.
    */
   private void endAllElementsToDepth(int level) throws TLException {
      if (m_elementStack.isEmpty() == false) {
         while ( (m_elementStack.isEmpty() == false) && (level <= ((Element)m_elementStack.peek()).getDepth()) ) {
            Element e = (Element)m_elementStack.pop();
            e.end(m_unmarshalHandler);
         }
      }
   }
   
   public void storeText(int position, CharArrayReference value, int level, boolean more) throws TLException {
      try {
         startTopElement();
         // Text at depth 3 under an element at depth 2 ends nothing, while text at depth 2 ends
         // that element before the characters are sent.
         endAllElementsToDepth(level);
         m_unmarshalHandler.characters(value.getArray(), value.getOffset(), value.getLength());
      } catch (SAXException se) {
         throw (new UnmarshalFailedException(se));
      }
   }

   private void startTopElement() throws UnmarshalFailedException {
      if (m_elementStack.isEmpty() == false) {
         ((Element)m_elementStack.peek()).startElementAndAttributes(m_unmarshalHandler);
      }
   }

   public void storeTypedValue(TypedValue value) throws TLException {
      throw (new UnmarshalFailedException());
   }
}
