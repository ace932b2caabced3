/*
 * Sits in front of a delegate output sequence and lets subclasses rewrite chosen attribute values
 * before they are passed on. storeElement records the current element so that each later attribute
 * call can ask shouldConvert about the pair of element and attribute. An attribute value may
 * arrive in several chunks; chunks sent without commit are buffered, and only the committing chunk
 * triggers convert and one forwarded call. Attributes that are not converted pass through
 * unchanged, chunk by chunk.
 */
package com.drabenix.server;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.DelegatingOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.markup.AttributeMarkup;

/**
 * Very simple class that can be extended by any output component that wishes to intercept
 * and conditionally convert an attribute String value before it is passed on to the
 * delegate output sequence.
 */
public abstract class AttributeConversionOutputSequence extends DelegatingOutputSequence {
   /**
    * Last element name seen by storeElement; it stays null until the first element arrives and is
    * passed to shouldConvert as it is.
    */
   private QName m_currentElementBeingProcessed;
   /**
    * Holds a partial attribute value across calls; it is non-null only between the first
    * uncommitted chunk and the committing chunk.
    */
   private UnsyncStringBuffer m_currentAttributeValueBeingProcessed = null;
   
   public AttributeConversionOutputSequence(OutputSequence outputSequence) {
      super(outputSequence);
   }
   
   @Override
   public void storeAttribute(
         int branchId, 
         CharArrayReference prefix, 
         QName qName, 
         CharArrayReference value,
         int valueIndex, 
         TypeAnnotation typeAnnotation, 
         AttributeMarkup markSet, 
         boolean commit)
         throws TLException
   {
      CharArrayReference tmpValue = value;
      
      // Example: chunks "ab" (commit false) then "cd" (commit true) give buffer "ab", then "abcd"
      // is converted and forwarded once with commit true; the uncommitted chunk is never forwarded
      // itself.
      if (shouldConvert(m_currentElementBeingProcessed, qName)) {
         if (!commit) {
            // partial value: buffer it until the committing chunk arrives
            if (m_currentAttributeValueBeingProcessed == null) {
               m_currentAttributeValueBeingProcessed = new UnsyncStringBuffer();
            }
            m_currentAttributeValueBeingProcessed.append(value.toString());
         } else {
            String val;
            if (m_currentAttributeValueBeingProcessed != null) {
               m_currentAttributeValueBeingProcessed.append(value.toString());
               val = m_currentAttributeValueBeingProcessed.toString();
               // Cleared before convert runs, so a TLException thrown from convert leaves no stale
               // text to join with the next attribute.
               m_currentAttributeValueBeingProcessed = null;
            } else {
               val = value.toString();
            }
            
            String convertedVal;
            
            convertedVal = convert(m_currentElementBeingProcessed, qName, val);
            
            // The converted text is sent as a single value carrying the flags and index of the
            // committing chunk.
            super.storeAttribute(
                  branchId, 
                  prefix, 
                  qName, 
                  new CharString(convertedVal), 
                  valueIndex, 
                  typeAnnotation, 
                  markSet, 
                  commit);
         }
      } else {
         // Attributes not chosen for conversion are forwarded unchanged, including partial chunks
         // and their commit flag.
         super.storeAttribute(
               branchId, 
               prefix, 
               qName, 
               tmpValue, 
               valueIndex, 
               typeAnnotation, 
               markSet, 
               commit);
      }
   }
   
   @Override
   public void storeElement(
         int branchId, 
         CharArrayReference prefix, 
         QName qName, 
         int valueIndex, 
         ElementAnnotation typeAnnotation, 
         boolean commit)
         throws TLException
   {
      // Recorded on every call, committed or not, before forwarding, so attributes that follow are
      // judged against this element.
      m_currentElementBeingProcessed = qName;
      super.storeElement(branchId, prefix, qName, valueIndex, typeAnnotation, commit);
   }
   
   /**
    * Called for each attribute chunk; the answer should not change between the chunks of one
    * attribute, or buffered text could be forwarded unconverted or lost.
    */
   protected abstract boolean shouldConvert(QName elementQName, QName attributeQName);
   /**
    * Receives the complete joined value and returns the text to forward; a TLException stops the
    * attribute from being stored.
    */
   protected abstract String convert(QName elementQName, QName attributeQName, String value) throws TLException;
}
