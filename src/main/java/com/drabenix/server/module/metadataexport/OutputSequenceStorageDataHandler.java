/*
 * Turns SAX events into XQuery computed-constructor text and stores each fragment in the wrapped
 * output sequence at the current nesting depth. An opening tag becomes an element constructor
 * followed by its namespace and attribute constructors, character data is stored as it arrives,
 * and a closing tag stores the closing brace. The depth counter, scratch buffer and pending
 * namespace list are inherited state shared with the base handler.
 */
package com.drabenix.server.module.metadataexport;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArraySequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceDocumentHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class OutputSequenceStorageDataHandler extends OutputSequenceDocumentHandler {

  //Constructor:
  public OutputSequenceStorageDataHandler(OutputSequence outputSequence) {
  	super(outputSequence);
  }

	//Implementation of org.xml.sax.ContentHandler:
  public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

    assert (qName != null ) : "OutputSequenceContentHandler::startElement(): qName is null.";
    assert (localName != null) : "OutputSequenceContentHandler::startElement(): localName is null.";
    assert (atts != null ) : "OutputSequenceContentHandler::startElement(): atts is null.";

    System.out.println("----- in startElement, depth=" + m_depth + " namespaceURI=" + namespaceURI +
                   " localName=" + localName );

    try {
      // start element and namespaces
      m_convert1.clear();
      // The buffer is reused and cleared first; e.g. element a with attribute x="it's" yields "
      // element a { attribute x { 'it''s' },".
      m_convert1.append(" element ").append(qName).append(" {");
    	if (  !m_namespaces.isEmpty() ) {
    		int size = m_namespaces.size();
    		// m_namespaces holds prefix and URI alternately, so the loop steps by two; an empty
    		// prefix writes the unnamed form "namespace { '...' }".
    		for ( int i = 0; i < size; i += 2) {
    			m_convert1.append(" namespace");
    			String prefix = m_namespaces.get(i);
    			if( prefix == null || prefix.length() != 0 ) {
    				m_convert1.append(' ').append(prefix);
    			}
    		    m_convert1.append(" { '");
    		    m_convert1.append(quoteLiteral(m_namespaces.get(i+1)));
    		    m_convert1.append("' },");
    		}
    	  // Cleared so these declarations attach only to this element, not to later ones.
    	  m_namespaces.clear();
    	}
      // attributes
    	for (int i = 0; i < atts.getLength(); i++) {
				String attributeQName = atts.getQName(i);
				m_convert1.append(" attribute ").append(attributeQName);
				m_convert1.append(" { '");
				m_convert1.append(quoteLiteral(atts.getValue(i)));
				m_convert1.append("' },");
    	}
      // write element
      m_outputSequence.storeText(0, m_convert1, m_depth, true );
      // Depth rises only after the opening fragment is stored, so child content is stored one
      // level deeper.
      m_depth++;
    }
    catch ( TLException e ) {
      throw new SAXException(e);
    }
  }

  public void endElement(String qName) throws SAXException {
    // The base class runs first; the closing brace is stored at whatever m_depth it leaves.
    super.endElement(qName);
    // write element end
    try {
      m_convert1.clear();
      m_convert1.append(" }");
      m_outputSequence.storeText(0, m_convert1, m_depth, true );
    }
    catch ( TLException e ) {
      throw new SAXException(e);
    }
  }

  public void characters(char[] data, int start, int length ) throws SAXException {

   try {
		 CharArraySequence ca = new CharArraySequence( data, start, length );
		 // Character data is stored as given, without the apostrophe doubling used for attribute
		 // and namespace values.
		 m_outputSequence.storeText(0, ca, m_depth, true);
   }
   catch (TLException e) { throw new SAXException(e);}
  }

  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {

    // do nothing, remove spaces between element open/endtags
  }

  public void processingInstruction(String target, String data) throws SAXException {

     assert (false):
     	      "OutputSequenceStorageDataHandler::processingInstruction(): unexpected call.";
     System.out.println("--- OutputSequenceStorageDataHandler::processingInstruction(): unexpected call.");
  }

  // Doubles apostrophes so the text stays inside a single-quoted XQuery string literal.
  private static String quoteLiteral(String s) {
    // Null stays null; e.g. it's becomes it''s.
    return s == null ? null : s.replace("'", "''");
  }

}
