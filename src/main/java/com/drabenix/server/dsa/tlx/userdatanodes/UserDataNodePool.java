/*
 * Hands out and takes back UserDataNode instances from one shared pool, choosing the subclass by
 * the node type code in the entry's header. Codes 1, 9, 2, 3, 19 and 13 are served from per-kind
 * stacks, with a new instance when a stack is empty; codes 7, 8, 0, 4, 10 and 18 get a new
 * instance on each request. Every node returned is already initialized with the caller's entry,
 * metadata, definition and context. release picks the stack from the node's still-bound entry
 * header, and both methods are synchronized on the pool so threads can share it.
 */
package com.drabenix.server.dsa.tlx.userdatanodes;

import com.drabenix.server.dsa.tlx.UserDataReadContext;
import com.drabenix.server.dsa.tlx.fieldtypes.contents.MetaDataEntryContents;
import com.drabenix.server.dsa.tlx.fieldtypes.contents.UserDataEntryContents;
import com.drabenix.server.nodedefinitions.NodeDefinition;

import java.util.EmptyStackException;
import java.util.Stack;

public class UserDataNodePool {


   /* constants
         ---------------------------------------------------------------------------------------------------------------*/
   private static final int DEFAULT_POOL_SIZE = 4;


   /* member variables
      ------------------------------------------------------------------------------------------------------------------*/
   private static final UserDataNodePool m_instance = new UserDataNodePool();
   /**
    * Raw stacks of idle instances per kind; the casts on pop rely on release pushing each node
    * onto the stack that matches its own type code.
    */
   private final Stack m_elementNodeStack = new Stack();
   private final Stack m_textNodeStack = new Stack();
   private final Stack m_attributeNodeStack = new Stack();
   private final Stack m_namespaceAttributeNodeStack = new Stack();
   private final Stack m_whiteSpaceNodeStack = new Stack();


   /* private constructors
         ---------------------------------------------------------------------------------------------------------------*/
   private UserDataNodePool(){
      // Prefills the element, text, attribute and namespace stacks; the white-space stack starts
      // empty and gains instances only through release.
      initializePools();
   }


      /* private methods
         ---------------------------------------------------------------------------------------------------------------*/
   private void initializePools(){
      // With DEFAULT_POOL_SIZE at 4, this creates 16 instances, four per prefilled stack.
      for(int index = 0; index < DEFAULT_POOL_SIZE; ++index){
         m_elementNodeStack.push(new UserDataElementNode());
         m_textNodeStack.push(new UserDataTextNode());
         m_attributeNodeStack.push(new UserDataAttributeNode());
         m_namespaceAttributeNodeStack.push(new UserDataNamespaceNode());
      }
   }


      /* public methods
         ---------------------------------------------------------------------------------------------------------------*/
   public static UserDataNodePool getInstance(){
      return m_instance;
   }


   /**
    * Picks a pooled or new node for the entry's type code, then binds the four arguments to it
    * before returning it.
    */
   public synchronized UserDataNode getUserDataNode(UserDataEntryContents userData, 
                                                    MetaDataEntryContents metaData,
                                                    NodeDefinition nodeDefinition,
                                                    UserDataReadContext readContext){
      UserDataNode userDataNode = null;
      // Codes 1 and 9 map to the same element class and share one stack.
      switch(userData.getEntryHeader().getNodeType()){
         case 1:
         case 9:{
            try{
               // Stack.pop throws EmptyStackException when the stack is empty, and the catch turns
               // that into a new instance, so a drained pool still serves every request.
               userDataNode = (UserDataElementNode) m_elementNodeStack.pop();
            }
            catch(EmptyStackException e){
               userDataNode = new UserDataElementNode();
            }
            break;
         }
         case 2:{
            try{
               userDataNode = (UserDataAttributeNode) m_attributeNodeStack.pop();
            }
            catch(EmptyStackException e){
               userDataNode = new UserDataAttributeNode();
            }
            break;
         }
         case 3:{
            try{
               userDataNode = (UserDataTextNode) m_textNodeStack.pop();
            }
            catch(EmptyStackException e){
               userDataNode = new UserDataTextNode();
            }
            break;
         }
         case 19:{
            try{
               userDataNode = (UserDataWhiteSpaceNode) m_whiteSpaceNodeStack.pop();
            }
            catch(EmptyStackException e){
               userDataNode = new UserDataWhiteSpaceNode();
            }
            break;
         }
         case 13:{
            try{
               userDataNode = (UserDataNamespaceNode) m_namespaceAttributeNodeStack.pop();
            }
            catch(EmptyStackException e) {
               userDataNode = new UserDataNamespaceNode();
            }
            break;
         }
         // These kinds have no stack: each request builds a new instance.
         case 7:{
            userDataNode = new UserDataProcessingInstructionNode();
            break;
         }
         case 8:{
            userDataNode = new UserDataCommentNode();
            break;
         }
         case 0:{
            userDataNode = new UserDataXMLDeclarationNode();
            break;
         }
         case 4:{
            userDataNode = new UserDataCDataNode();
            break;
         }
         case 10:{
            userDataNode = new UserDataDocTypeDeclarationNode();
            break;
         }
         case 18:{
            userDataNode = new UserDataBinaryNode();
            break;
         }
         default:{
            assert false : "Unhandled node type: " + userData.getEntryHeader().getNodeType();
         }
      }
      // Binds the caller's data whether the node came from a stack or was just created.
      userDataNode.initialize(userData, metaData, nodeDefinition, readContext);

      return userDataNode;
   }


   public synchronized void release(UserDataNode userDataNode){
      if(userDataNode != null){
         // The type is read from the node's bound entry, so this must run before anything resets
         // the node and clears m_userData.
         switch(userDataNode.m_userData.getEntryHeader().getNodeType()){
            case 1:
            case 9:{
               // Reset before pushing so an idle pooled node holds no references to the finished
               // entry.
               userDataNode.reset();
               m_elementNodeStack.push(userDataNode);
               return;
            }
            case 2:{
               userDataNode.reset();
               m_attributeNodeStack.push(userDataNode);
               return;
            }
            case 3:{
               userDataNode.reset();
               m_textNodeStack.push(userDataNode);
               return;
            }
            case 19:{
               userDataNode.reset();
               m_whiteSpaceNodeStack.push(userDataNode);
               return;
            }
            case 13:{
               userDataNode.reset();
               m_namespaceAttributeNodeStack.push(userDataNode);
               break;
            }
         }

         // Kinds without a stack end here: they are reset but not kept.
         userDataNode.reset();
      }
   }

}
