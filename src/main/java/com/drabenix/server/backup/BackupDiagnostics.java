/*
 * Repairs named backup tasks and reports the repaired names as XML output. repairBackup first
 * writes a repair-backup-tasks root element at depth 0. For each input item it creates a backup
 * through BackupManager and repairs it. It then adds a backup-name element at depth 1, holding the
 * name as text at depth 2. One index counter, increased on every store, orders all output nodes.
 */
package com.drabenix.server.backup;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;

/**
 * Backup diagnostics
 *
 *
 */
public class BackupDiagnostics {
   
   
   /**
    * Export repair-backup-tasks diagnostic method
    * @param qr Query Runtime
    * @param is Input Sequence
    * @param os Output Sequence
    * @return os Output Sequence
    * @throws TLException On export error
    */
   public static OutputSequence repairBackup(
      final QueryRuntime qr, final InputSequence is, final OutputSequence os)
                         throws TLException {
      int index = 0;
      final QNameTable m_nt = qr.getNameTable();
      os.storeElement(
                  index++,
                  null,
                  m_nt.get(null, "repair-backup-tasks"),
                  0,
                  null,
                  false);
      // The do-while reads the current item before advancing, so an empty sequence must be skipped
      // here; with no input only the root element is written.
      if (!is.isEmpty()) {
         do {
            String backupName = is.getTypedValue().toString();
            // The repair runs before the name is stored, so a name whose repair throws is never
            // reported.
            BackupManager.getInstance().create(qr, backupName).repair();
            os.storeElement(
               index++, 
               null, 
               m_nt.get(null, "backup-name"), 
               1, 
               null, 
               false);
            os.storeText(index++, new CharString(backupName), 2, false);
         } while (is.next());
      }
      return os;
   }

}
