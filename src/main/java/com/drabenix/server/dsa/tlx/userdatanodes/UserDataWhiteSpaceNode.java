/*
 * Stores white-space content: chunkCharacterContent takes whatever range m_sharedCharSequence
 * currently covers and sends it as one white-space store, filling a reusable WhiteSpaceMetaNode
 * with that value, a depth one level below the node definition, the current unique id and the
 * completion flag.
 */
package com.drabenix.server.dsa.tlx.userdatanodes;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.NodeOutputSequence;
import com.drabenix.xml.io.StoreException;
import com.drabenix.xml.parser.nodes.WhiteSpaceMetaNode;

public class UserDataWhiteSpaceNode extends CharacterContentUserDataNode {


   /* member variables
      ------------------------------------------------------------------------------------------------------------------*/
   private WhiteSpaceMetaNode m_whiteSpaceMetaNode = new WhiteSpaceMetaNode();


   /* protected constructors
         ---------------------------------------------------------------------------------------------------------------*/
   protected UserDataWhiteSpaceNode() {

   }


      /* public methods
         ---------------------------------------------------------------------------------------------------------------*/
   public void reset(){
      super.reset();
      // A new meta node on each reset so a pooled instance carries no value, depth or id from its
      // previous entry.
      m_whiteSpaceMetaNode = new WhiteSpaceMetaNode();
   }


      /* protected methods
         ---------------------------------------------------------------------------------------------------------------*/
   protected void chunkCharacterContent(NodeOutputSequence outputSequence, boolean isComplete)
      throws StoreException {

      m_whiteSpaceMetaNode.setValue(m_sharedCharSequence);
      m_whiteSpaceMetaNode.setDepth(m_nodeDefinition.getDepth() + 1);
      // Uses the context's current id without incrementing it, so every chunk of this white space
      // carries the same id.
      m_whiteSpaceMetaNode.setUniqueId(m_readContext.getCurrentUniqueId());
      m_whiteSpaceMetaNode.setIsComplete(isComplete);

      try{
         // Storage failures are wrapped in StoreException, the only checked exception this method
         // declares.
         outputSequence.storeWhiteSpace(m_whiteSpaceMetaNode);
      }
      catch (TLException e) {
         throw new StoreException("Unable to store whitespace", e);
      }
   }

}
