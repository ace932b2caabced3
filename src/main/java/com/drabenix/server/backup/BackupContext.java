package com.drabenix.server.backup;

import com.drabenix.server.entryid.InternalEntryId;

/**
 * Context for backup operations.
 *
 *
 */
public class BackupContext extends RestoreContext {

   /**
    * Constructor
    * @param connectionId Connection Id
    */
   public BackupContext(final InternalEntryId connectionId) {
      // Adds no state or behaviour; everything comes from RestoreContext.
      super(connectionId);
   }

}
