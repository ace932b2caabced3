/*
 * Streams a processing-instruction entry to the output sequence. The first buffer of character
 * content is split into a target, running up to the first whitespace, and a value starting at the
 * next non-whitespace character, and that part is stored as an incomplete PI. The rest of the
 * content is then read buffer by buffer and stored through the same meta node, and the final store
 * carries an empty value and the complete flag. One unique id is allocated per instruction and is
 * set on every store of it.
 */
package com.drabenix.server.dsa.tlx.userdatanodes;

import com.drabenix.error.TLException;
import com.drabenix.error.tlx.FieldReadException;
import com.drabenix.util.CharString;
import com.drabenix.xml.io.NodeOutputSequence;
import com.drabenix.xml.io.StoreException;
import com.drabenix.xml.parser.nodes.ProcessingInstructionMetaNode;

import java.io.IOException;
import java.io.Reader;

public class UserDataProcessingInstructionNode extends ParsingUserDataNode {

   /* member variables
      ------------------------------------------------------------------------------------------------------------------*/
   private ProcessingInstructionMetaNode m_processingInstructionMetaNode =
      new ProcessingInstructionMetaNode();

   /* protected constructors
         ---------------------------------------------------------------------------------------------------------------*/
   protected UserDataProcessingInstructionNode(){

   }

   
      /* public methods
         ---------------------------------------------------------------------------------------------------------------*/
   public void storeToOutputSequence(NodeOutputSequence outputSequence)
      throws FieldReadException, StoreException {

      Reader reader = m_userData.getCharacterContent();
      try{
         int charsRead = reader.read(m_sharedCharBuffer, 0, m_sharedCharBuffer.length);
         assert charsRead > 0;

         // parse for the "target"
         int nextParameter = locationOfFirstWhitespace(0, charsRead);
         if (nextParameter == -1) {
            nextParameter = charsRead;
         }
         // The target ends at the first whitespace, or covers the whole first chunk when none is
         // found (-1); for "xml-stylesheet href=a" it is the 14 characters before the space.
         CharString targetParameter = new CharString(m_sharedCharBuffer, 0, nextParameter);

         // parse for the "value"
         nextParameter = locationOfFirstNonWhitespace(nextParameter, charsRead - nextParameter);
         if (nextParameter == -1) {
            nextParameter = charsRead;
         }
         // The value covers the rest of the first chunk; when only a target was read it becomes an
         // empty range at charsRead.
         m_sharedCharSequence.reposition(nextParameter, charsRead - nextParameter);

         // send that information down the TL pipeline
         m_readContext.getCurrentUniqueId().incrementUniqueId();
         // The id is incremented just before this PI's first store, and every later chunk reuses
         // the same id object.
         m_processingInstructionMetaNode.setTarget(targetParameter);
         m_processingInstructionMetaNode.setValue(m_sharedCharSequence);
         m_processingInstructionMetaNode.setDepth(m_nodeDefinition.getDepth() + 1);
         m_processingInstructionMetaNode.setUniqueId(m_readContext.getCurrentUniqueId());
         // Marked incomplete because the loop below always performs at least one more store, even
         // if the first read held all the content.
         m_processingInstructionMetaNode.setIsComplete(false);
         try{
            outputSequence.storePI(m_processingInstructionMetaNode);
         }
         catch(TLException e){
            throw new StoreException("Unable to store processing instruction", e);
         }

         // send the remaining content in chunks; the last chunk is marked complete
         do{
            charsRead = reader.read(m_sharedCharBuffer, 0, m_sharedCharBuffer.length);
            // At end of stream (-1) the view is set to zero length, so the last store sends an
            // empty value along with the complete flag.
            m_sharedCharSequence.reposition(0, (charsRead >= 0) ? charsRead : 0);
            m_processingInstructionMetaNode.setIsComplete(charsRead == -1);
            try {
               outputSequence.storePI(m_processingInstructionMetaNode);
            }
            catch(TLException e){
               throw new StoreException("Unable to store processing instruction", e);
            }
         } while (charsRead != -1);
      }
      catch(IOException e){
         FieldReadException fre = new FieldReadException(e);
         // The error's argument is the unique id of the instruction being stored.
         fre.setArguments(m_processingInstructionMetaNode.getUniqueId().getUniqueId());
         throw fre;
      }
   }

}
