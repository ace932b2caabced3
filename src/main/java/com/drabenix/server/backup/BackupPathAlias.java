package com.drabenix.server.backup;

import com.drabenix.error.server.IdLookupException;
import com.drabenix.error.server.PathAliasLookupException;
import com.drabenix.server.names.Name;
import com.drabenix.server.pathalias.PathAlias;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.QueryRuntime;

import java.io.File;

/**
 * Class to manage path name.
 *
 *
 */
public class BackupPathAlias extends PathAlias {

   /** Backup File name */
   private final String backupFileName;
   
   /** readout flag */
   private final boolean readOut;
   
   /** used to add incremental step to backup file name*/
   private boolean isFull;
   
   /**
    * BackupPathAlias constructor
    * @param qr
    * @param pathAliasName
    * @param fileName
    * @param readOut
    * @throws PathAliasLookupException
    * @throws IdLookupException
    */
   public BackupPathAlias (final QueryRuntime qr,
                              final Name pathAliasName,
                              final String fileName,
                              final boolean readOut)
                              throws PathAliasLookupException, IdLookupException {
      super(qr, pathAliasName);
      backupFileName = fileName;
      this.readOut = readOut;
      // Defaults to full. Only the five-argument constructor can select incremental.
      isFull = true;
   }
   
   /**
    * BackupPathAlias constructor
    * @param qr
    * @param pathAliasName
    * @param fileName
    * @param readOut
    * @param isFull
    * @throws PathAliasLookupException
    * @throws IdLookupException
    */
   public BackupPathAlias (final QueryRuntime qr,
                              final Name pathAliasName,
                              final String fileName,
                              final boolean readOut,
                              final boolean isFull)
                              throws PathAliasLookupException, IdLookupException {
      this (qr, pathAliasName, fileName, readOut);
      // Assigned after delegation because the four-argument constructor always sets it to true
      // first.
      this.isFull = isFull;
   }
   
   /**
    * Gets the full path name stored in this class.
    * @return the pathName String
    */
   public String getBackupPathAndFile () {
      final UnsyncStringBuffer buffer = new UnsyncStringBuffer();
      buffer.append(getPath());
      buffer.append(File.separator);
      buffer.append(backupFileName);
      
      // isFull matters only when readOut is set. Example with path "/bk" and name "nightly":
      // "/bk/nightly_F001.TLT", "/bk/nightly_I001001.TLT", or without readOut "/bk/nightly.TLT".
      if (readOut) {
         buffer.append(isFull? "_F001.TLT" : "_I001001.TLT");
      } else {
         buffer.append(".TLT");
      }
      
      return buffer.toString();
   } 
}
