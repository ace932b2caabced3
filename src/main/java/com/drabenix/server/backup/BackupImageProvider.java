package com.drabenix.server.backup;

import com.drabenix.error.TLException;
import com.drabenix.server.replication.AbstractReplicationResourceProvider;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;

/**
 * Provides the backup image files for replication.
 *
 *
 */
public class BackupImageProvider extends AbstractReplicationResourceProvider {

   /**
    * Constructor
    * @param qr Query Runtime
    * @param resourceId Resource Id
    * @throws TLException On error resding image files
    */
   public BackupImageProvider(
                     final QueryRuntime qr, final CharArrayReference resourceId)
                        throws TLException {
      // All the work happens in the constructor. The manager hands this provider a wildcard
      // pattern derived from resourceId, and any failure aborts construction.
      BackupManager.getInstance().processResourceProvider(qr, this, resourceId);
   }
}
