/*
 * Stores an XML declaration entry as one XMLDeclarationMetaNode. Only the first buffer of
 * character content is read; it is split on whitespace into up to three tokens, taken in order as
 * version, encoding and standalone data, each a CharArraySequence over the shared buffer. The
 * quote character for each value comes from a bit of the metadata's raw extra flag, and the filled
 * meta node is then stored once.
 */
package com.drabenix.server.dsa.tlx.userdatanodes;

import com.drabenix.error.TLException;
import com.drabenix.error.tlx.FieldReadException;
import com.drabenix.util.CharArraySequence;
import com.drabenix.xml.io.NodeOutputSequence;
import com.drabenix.xml.io.StoreException;
import com.drabenix.xml.parser.nodes.XMLDeclarationMetaNode;

import java.io.IOException;
import java.io.Reader;

public class UserDataXMLDeclarationNode extends ParsingUserDataNode {

   /* member variables
      ------------------------------------------------------------------------------------------------------------------*/
   private XMLDeclarationMetaNode m_xmlDeclarationMetaNode = new XMLDeclarationMetaNode();


   /* protected constructors
         ---------------------------------------------------------------------------------------------------------------*/
   protected UserDataXMLDeclarationNode(){

   }


      /* public methods
         ---------------------------------------------------------------------------------------------------------------*/
   public void storeToOutputSequence(NodeOutputSequence outputSequence)
      throws FieldReadException, StoreException {

      // Parsing and quote setting both finish before the single store, so the stored node is fully
      // populated.
      setXMLDeclarationParameters();
      setQuoteCharacters();
      try{
         outputSequence.storeXMLDeclaration(m_xmlDeclarationMetaNode);
      }
      catch(TLException e){
         throw new StoreException("Unable to store xml decleration", e);
      }
   }


      /* private methods
         ---------------------------------------------------------------------------------------------------------------*/
   private void setXMLDeclarationParameters()
      throws FieldReadException{
      Reader reader = m_userData.getCharacterContent();
      try{
         int charsRead = reader.read(m_sharedCharBuffer, 0, m_sharedCharBuffer.length);
         // Only this first read is parsed; any declaration text beyond one buffer is never read.
         assert charsRead > 0;

         // parse for the version data
         int currentSearchPosition = 0;
         // Each token gets its own sequence over the shared buffer, so version, encoding and
         // standalone can cover different ranges at once.
         CharArraySequence versionData = new CharArraySequence(m_sharedCharBuffer);

         currentSearchPosition = getNextParameter(versionData, currentSearchPosition, charsRead);
         m_xmlDeclarationMetaNode.setVersionData(versionData);

         // parse for the encoding data
         if(currentSearchPosition < charsRead){
            CharArraySequence encodingData = new CharArraySequence(m_sharedCharBuffer);

            currentSearchPosition = getNextParameter(encodingData, currentSearchPosition, charsRead);
            m_xmlDeclarationMetaNode.setEncodingData(encodingData);
         }

         // parse for the standalone data
         if(currentSearchPosition < charsRead){
            CharArraySequence standAloneData = new CharArraySequence(m_sharedCharBuffer);

            getNextParameter(standAloneData, currentSearchPosition, charsRead);
            m_xmlDeclarationMetaNode.setStandAloneData(standAloneData);
         }
      }
      catch(IOException e){
         FieldReadException fre = new FieldReadException(e);
         fre.setArguments(m_xmlDeclarationMetaNode.getUniqueId().getUniqueId());
         throw fre;
      }
   }


   private void setQuoteCharacters(){

      int rawExtraFlag = m_metaData.getRawExtraFlag();

      // each flag bit set means the matching value is single quoted
      if((rawExtraFlag & 1) == 1){
         // For a flag of 5 (binary 101), version and standalone get single quotes and encoding
         // gets double quotes.
         m_xmlDeclarationMetaNode.setVersionQuoteType('\'');
      }
      else{
         m_xmlDeclarationMetaNode.setVersionQuoteType('"');
      }

      if((rawExtraFlag & 2) == 2){
         m_xmlDeclarationMetaNode.setEncodingQuoteType('\'');
      }
      else{
         m_xmlDeclarationMetaNode.setEncodingQuoteType('"');
      }

      if((rawExtraFlag & 4) == 4){
         m_xmlDeclarationMetaNode.setStandAloneQuoteType('\'');
      }
      else{
         m_xmlDeclarationMetaNode.setStandAloneQuoteType('"');
      }
   }


   /**
    * Repositions parameter over the next whitespace-delimited token between startPosition and
    * endPosition and returns where scanning stopped: the whitespace after the token, or
    * endPosition when the token runs to the end.
    */
   int getNextParameter(CharArraySequence parameter, int startPosition, int endPosition){

      // Requires that fewer than the buffer's 4096 characters were read.
      assert endPosition < m_sharedCharBuffer.length;

      int nextParameter = locationOfFirstNonWhitespace(startPosition, endPosition);
      startPosition = nextParameter;

      nextParameter = locationOfFirstWhitespace(nextParameter, endPosition);
      // -1 means no whitespace follows, so the token runs to endPosition.
      if(nextParameter == -1){
         parameter.reposition(startPosition, endPosition - startPosition);
         return endPosition;
      }
      else{
         parameter.reposition(startPosition, nextParameter - startPosition);
      }

      return nextParameter;
   }

}
