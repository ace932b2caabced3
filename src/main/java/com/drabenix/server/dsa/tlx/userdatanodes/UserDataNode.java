/*
 * Base for nodes that write one user-data entry, with its metadata, node definition and read
 * context, to a NodeOutputSequence through the abstract storeToOutputSequence. Instances are
 * reusable: initialize binds the four context fields, a subclass stores from them, and reset drops
 * them again. Each instance owns a 4096-char scratch buffer and a CharArraySequence built on that
 * same array, which subclasses reposition over whatever range they just read.
 */
package com.drabenix.server.dsa.tlx.userdatanodes;

import com.drabenix.error.tlx.FieldReadException;
import com.drabenix.server.dsa.tlx.UserDataReadContext;
import com.drabenix.server.dsa.tlx.fieldtypes.contents.MetaDataEntryContents;
import com.drabenix.server.dsa.tlx.fieldtypes.contents.UserDataEntryContents;
import com.drabenix.server.nodedefinitions.NodeDefinition;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.NodeOutputSequence;
import com.drabenix.xml.io.StoreException;
import com.drabenix.xml.parser.nodes.BaseMetaNode;

import java.io.IOException;
import java.io.Reader;

public abstract class UserDataNode {

      /* constants
         ---------------------------------------------------------------------------------------------------------------*/
   protected static final int DEFAULT_BUFFER_SIZE = 4096;


      /* member variables
         ---------------------------------------------------------------------------------------------------------------*/
   protected UserDataEntryContents m_userData;
   protected MetaDataEntryContents m_metaData;
   protected NodeDefinition m_nodeDefinition;
   protected UserDataReadContext m_readContext;

   /**
    * Scratch buffer shared by the reads in this class and its subclasses; each read overwrites it,
    * so anything viewing it sees only the latest chunk.
    */
   protected char[] m_sharedCharBuffer = new char[DEFAULT_BUFFER_SIZE];

   /**
    * Built on m_sharedCharBuffer so subclasses can reposition it over the characters just read
    * instead of making a new sequence per chunk.
    */
   protected CharArraySequence m_sharedCharSequence =
      new CharArraySequence(m_sharedCharBuffer);


      /* protected constructors
         ---------------------------------------------------------------------------------------------------------------*/
   protected UserDataNode(){
   }


      /* public methods
         ---------------------------------------------------------------------------------------------------------------*/
   public void initialize(UserDataEntryContents userData, MetaDataEntryContents metaData, NodeDefinition nodeDefinition,
                          UserDataReadContext readContext){

      m_userData = userData;
      m_metaData = metaData;
      m_nodeDefinition = nodeDefinition;
      m_readContext = readContext;
   }


   /**
    * Drops every bound reference so an idle pooled instance keeps nothing from its last entry;
    * initialize must be called again before the next store.
    */
   public void reset(){
      m_userData = null;
      m_metaData = null;
      m_nodeDefinition = null;
      m_readContext = null;
   }


	/**
	 * Reads all character content from the reader into the given buffer.
	 * @param reader the reader to fetch the character content from
	 * @param uStrBuf the buffer that is cleared and then filled with the content
	 * @throws FieldReadException when the reader cannot be read
	 */
	protected void fetchStringContentFromReader(Reader reader,
			UnsyncStringBuffer uStrBuf) throws FieldReadException {
		// Cleared first so the buffer ends up holding only this reader's content.
		uStrBuf.clear();
		int numCharsRead = 0;
		try {
			// Reads full-buffer chunks until the reader returns -1 for end of stream; a read of 0
			// appends nothing and the loop goes on.
			do {
				numCharsRead = reader.read(
						this.m_sharedCharBuffer,
						0,
						this.m_sharedCharBuffer.length);
				if (numCharsRead > 0) {
					uStrBuf.append(m_sharedCharBuffer, 0, numCharsRead);
				}
			} while (numCharsRead != -1);
		} catch (IOException ioe) {
			// numCharsRead still holds the count from the last successful read, or 0 if the first
			// read failed, and is attached as the exception's argument.
			FieldReadException fre = new FieldReadException(ioe);
			fre.setArguments(numCharsRead);
			throw fre;
		}
	}


   public abstract void storeToOutputSequence(NodeOutputSequence outputSequence)
      throws FieldReadException, StoreException;


      /* protected methods
         ---------------------------------------------------------------------------------------------------------------*/
   protected void setTypeAnnotationOnMetaNode(BaseMetaNode metaNode){
      // The basic type comes from the bound entry header, so initialize must have run first.
      TypeAnnotation typeAnntotation = new TypeAnnotation();
      typeAnntotation.setBasicType(m_userData.getEntryHeader().getDataType());
      metaNode.setTypeAnnotation(typeAnntotation);
   }

}
