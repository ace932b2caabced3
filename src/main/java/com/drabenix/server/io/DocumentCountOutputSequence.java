package com.drabenix.server.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.semtex.NullOutputSequence;

/**
 * Special implementation which counts the documents received by this
 * OutputSequence, e.g. the results returned for a query.
 */
public class DocumentCountOutputSequence extends NullOutputSequence
{
   private int m_resultsCount;

   /**
    * This is the number of storeDocument calls, through either overload, that returned without
    * throwing.
    */
   public int getCount()
   {
      return m_resultsCount;
   }

   /**
    * Stores a UTF-16 character string as a well-formed XML document. Namespace
    * prefixes must be predeclared.
    * 
    * @param xmlDocument
    *           serialized XML document as a UTF-16 character string
    * @throws TLException
    */
   public void storeDocument(CharArrayReference xmlDocument) throws TLException
   {
      // The count is taken after super returns, so a failing store leaves it unchanged.
      super.storeDocument(xmlDocument);
      m_resultsCount++;
   }

   /**
    * Stores a UTF-16 character string along with properties.
    * 
    * @param xmlDocument
    *           serialized XML document as a UTF-16 character string
    * @param propertyAccessor
    *           accessor for document properties
    * @throws TLException
    */
   public void storeDocument(CharArrayReference xmlDocument, PropertyAccessor propertyAccessor) throws TLException
   {
      super.storeDocument(xmlDocument, propertyAccessor);
      m_resultsCount++;
   }
}
