/*
 * Stores text content: chunkCharacterContent takes whatever range m_sharedCharSequence currently
 * covers and sends it as one text store, filling a reusable TextMetaNode with that value, a depth
 * one level below the node definition, the current unique id and the completion flag.
 */
package com.drabenix.server.dsa.tlx.userdatanodes;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.NodeOutputSequence;
import com.drabenix.xml.io.StoreException;
import com.drabenix.xml.parser.nodes.TextMetaNode;

public class UserDataTextNode extends CharacterContentUserDataNode {


   /* member variables
      ------------------------------------------------------------------------------------------------------------------*/
   private TextMetaNode m_textMetaNode = new TextMetaNode();


   /* protected constructors
         ---------------------------------------------------------------------------------------------------------------*/
   protected UserDataTextNode() {

   }


      /* public methods
         ---------------------------------------------------------------------------------------------------------------*/
   public void reset(){
      super.reset();
      // A new meta node on each reset so a pooled instance carries no value, depth or id from its
      // previous entry.
      m_textMetaNode = new TextMetaNode();
   }


      /* protected methods
         ---------------------------------------------------------------------------------------------------------------*/
   protected void chunkCharacterContent(NodeOutputSequence outputSequence, boolean isComplete)
      throws StoreException {

      m_textMetaNode.setValue(m_sharedCharSequence);
      m_textMetaNode.setDepth(m_nodeDefinition.getDepth() + 1);
      // Uses the context's current id without incrementing it, so every chunk of one text carries
      // the same id.
      m_textMetaNode.setUniqueId(m_readContext.getCurrentUniqueId());
      m_textMetaNode.setIsComplete(isComplete);

      try{
         // Storage failures are wrapped in StoreException, the only checked exception this method
         // declares.
         outputSequence.storeText(m_textMetaNode);
      }
      catch (TLException e) {
         throw new StoreException("Unable to store text", e);
      }
   }

}
