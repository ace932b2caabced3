/*
 * Reads and writes a document's metadata through field 1 of a native field file opened with the
 * document's id. Each method opens the file, wraps field 1 in a DocumentMetaDataFieldType using
 * the default encoding, and then reads or writes. It then closes the file and the field type in
 * nested finally blocks, so both get closed even when an earlier step throws. Callers reach the
 * single shared instance through getInstance.
 */
package com.drabenix.server.datasources;

import com.drabenix.error.TLException;
import com.drabenix.server.dsa.tlx.MetaData;
import com.drabenix.server.dsa.tlx.NativeFieldFile;
import com.drabenix.server.dsa.tlx.fieldtypes.DocumentMetaDataFieldType;
import com.drabenix.server.dsa.tlx.jni.TLXFieldFile;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.util.SystemConstants;

import java.io.IOException;

public class NativeMetaDataBuilder implements MetaDataBuilder {
   private static MetaDataBuilder INSTANCE = new NativeMetaDataBuilder();

   public static MetaDataBuilder getInstance() {
      return INSTANCE;
   }

   /**
    * Private, so the static INSTANCE is the only object outside callers can obtain.
    */
   private NativeMetaDataBuilder() { }

   public MetaData readDocumentMetaData(MetaData metadata, InternalEntryId internalEntryId) throws TLException {
      // Stays null if open or getField throws, and the null check in the finally block then skips
      // closing it.
      DocumentMetaDataFieldType documentMetaDataFieldType = null;
      TLXFieldFile tlxFieldFile = new TLXFieldFile(internalEntryId);      
      
      try {
         tlxFieldFile.open(internalEntryId.getDocumentId().getId(), false, false);
         documentMetaDataFieldType = new DocumentMetaDataFieldType(tlxFieldFile.getField(1, null), SystemConstants.TLX_DEFAULT_ENCODING);
         // Fills the caller's metadata object in place, and that same object is returned at the
         // end.
         documentMetaDataFieldType.readFieldType(metadata, true);
      }
      
      finally {
         
         try {
            // The file is closed first, and the inner finally still closes the field type if this
            // close throws.
            tlxFieldFile.close(false);
         }
         
         finally {
            
            if (documentMetaDataFieldType != null) {
               
               try {
                  documentMetaDataFieldType.close();
               }
               
               catch (IOException ignore) {
                  // The close failure is swallowed, and it shows up as an AssertionError only when
                  // assertions are enabled.
                  assert false : ignore.getMessage();
               }
            }
         }
      }
      
      return metadata;
   }

   public void writeDocumentMetaData(InternalEntryId internalEntryId, MetaData metadata) throws TLException {
      DocumentMetaDataFieldType documentMetaDataFieldType = null;
      NativeFieldFile tlxFieldFile = new TLXFieldFile(internalEntryId, false, false);
      
      try {
         // Opens with true as the second argument, where the read path passes false.
         tlxFieldFile.open(internalEntryId.getDocumentId().getId(), true, false);
         documentMetaDataFieldType = new DocumentMetaDataFieldType(tlxFieldFile.getField(1, null), SystemConstants.TLX_DEFAULT_ENCODING);
         documentMetaDataFieldType.write(metadata);
      }
      
      finally {
         
         try {
            tlxFieldFile.close(false);
         }
         
         finally {
            
            if (documentMetaDataFieldType != null) {
               
               try {
                  documentMetaDataFieldType.close();
               }
               
               catch (IOException ignore) {
                  assert false : ignore.getMessage();
               }
            }
         }
      }
   }
}
