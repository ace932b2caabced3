/*
 * Removes the long-term lock from one document when called from a query. Arguments arrive first
 * through addStringParameter. Argument 0 is the document URI: it sets the entry id and, on a
 * publisher server, starts a redo header. Argument 1 is an optional lock token. execute then
 * checks transaction bounding, read-only state, update permission and document existence. It
 * removes the lock inside an internal transaction, writes the boolean result and, on a publisher,
 * adds the redo header before commit. A finally block clears every per-call field, so no state
 * carries into the next call on this instance.
 */
package com.drabenix.server.customfunction.lock;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CollectionException;
import com.drabenix.error.server.CustomFunctionException;
import com.drabenix.error.server.EntryIdException;
import com.drabenix.error.server.IdCreationException;
import com.drabenix.error.server.TLSAccessDeniedException;
import com.drabenix.error.tlx.DocumentIdDoesNotExistException;
import com.drabenix.error.tlx.NoLongTermLockException;
import com.drabenix.server.Server;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.datasources.DataSourceFile;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.replication.configuration.ReplicationImpl;
import com.drabenix.server.replication.redo.RedoConstants;
import com.drabenix.server.replication.redo.RedoLogManager;
import com.drabenix.server.replication.redo.header.TLXLongtermLockRedoHeader;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.server.security.TLSPermissionConstant;
import com.drabenix.server.transaction.InternalTransactionHandler;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.QueryRuntime;

import java.security.AccessControlException;

public class LongtermUnlock extends AbstractLongtermLockAdapter
{
   public static final String FUNCTION_NAME = "unlock";

   /**
    * Set from argument 1; in this class it appears only in the trace message in execute.
    */
   private String m_lockToken = null;

   /**
    * Built only on publisher servers in addStringParameter and consumed in execute; transient
    * keeps it out of Java serialization.
    */
   private transient TLXLongtermLockRedoHeader m_redoHeader = null;

   public LongtermUnlock()
   {
   }

   public void addStringParameter(QueryRuntime context, int argumentNum, String arg) throws TLException
   {
      // Argument 0 must arrive before execute, because execute and verifyHasPermissionToDeleteLock
      // dereference the entry id it sets.
      if (argumentNum == 0)
      {
         setDocumentInternalEntryId(context, arg);
         if (Server.isPublisher())
         {
            // The header is created here because the URI is in hand only at argument time; execute
            // adds the internal entry id later.
            m_redoHeader = new TLXLongtermLockRedoHeader(RedoConstants.LONG_TERM_LOCK_LEVEL, RedoConstants.LONGTERM_UNLOCK);
            m_redoHeader.setDocumentUri(arg);
         }
      }
      // Should have a lock-token
      else if (argumentNum == 1)
      {
         m_lockToken = arg;
      }
      else
      {
         // Any argument index other than 0 or 1, such as 2, is rejected here.
         CustomFunctionException exception = new CustomFunctionException();
         exception.setArguments("Only the URI of the document to unlock is accepted");
         throw exception;
      }
   }

   /* (non-Javadoc)
    * @see com.drabenix.server.customfunction.CustomFunction#execute(com.drabenix.xquery.QueryRuntime, com.drabenix.xml.io.OutputSequence)
    */
   public void execute(QueryRuntime context, OutputSequence resultSequence) throws TLException
   {
      // These checks run before the internal transaction begins, so a failure here leaves nothing
      // to roll back.
      assertRequestBoundedInTransactionRequired();
      ReplicationImpl.assertIfSystemIsInReadOnlyState();
      // Check that the caller may remove the lock on this document
      verifyHasPermissionToDeleteLock();
      // Because the permission check comes first, a caller without update permission gets that
      // failure rather than DocumentIdDoesNotExistException, even for a missing document.
      if (!documentExist(context))
      {
         DocumentIdDoesNotExistException exception = new DocumentIdDoesNotExistException();
         exception.setArguments(m_documentInternalEntryId.getDocumentId().getId());
         throw exception;
      }
      TraceLogMessage.info("Executing custom function 'unlock' on document whose lock token: " + m_lockToken);
      try
      {
         InternalTransactionHandler.getInstance().begin();
         // The removal outcome becomes the text "true" or "false" and is wrapped as an xs:boolean
         // value.
         char[] retBuffer = String.valueOf(removeLongTermLock(context)).toCharArray();
         resultSequence.storeTypedValue(new XSBoolean(retBuffer, 0, retBuffer.length));
         resultSequence.setComplete();
         // Only publishers record the unlock, combining the header made in addStringParameter with
         // the entry id known by now.
         if (Server.isPublisher())
         {
            m_redoHeader.setInternalEntryId(m_documentInternalEntryId.toString());
            RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(m_redoHeader);
            RedoLogManager.getTransactionalRedoLogEntry().setComplete();
         }
         InternalTransactionHandler.getInstance().commit();
      }
      catch (TLException e)
      {
         InternalTransactionHandler.getInstance().rollback();
         throw e;
      }
      catch (AccessControlException e)
      {
         InternalTransactionHandler.getInstance().rollback();
         throw new TLSAccessDeniedException();
      }
      catch (Throwable e)
      {
         InternalTransactionHandler.getInstance().rollback();
         throw new TLException(e);
      }
      finally
      {
         // After this, each call must supply its arguments again through addStringParameter.
         m_documentInternalEntryId = null;
         m_lockToken = null;
         m_redoHeader = null;
      }
   }

   /**
    * Resolves the document's collection from its database id and the collection entry's id, then
    * requires document-update permission on that collection's permissions.
    */
   private void verifyHasPermissionToDeleteLock() throws CollectionException, IdCreationException, EntryIdException
   {
      Collection collection = CollectionInstanceFactory.getCollection(new CollectionId(m_documentInternalEntryId
            .getDatabaseId(), m_documentInternalEntryId.getEntryIdOfCollection().getCollectionId().getId()));
      TLSPermission.checkPermission(new TLSPermission(collection.getPermissions(),
            TLSPermissionConstant.DOCUMENT_UPDATE_PERMISSION));
   }

   /**
    * Opens the document's data source file, reaches the lock-capable file through its first custom
    * function, and asks that file to remove the long-term lock.
    */
   private boolean removeLongTermLock(QueryRuntime context) throws TLException
   {
      boolean removed = false;
      DataSourceFile tlxDataSourceFile = null;
      Collection collection = CollectionInstanceFactory.getCollection(m_documentInternalEntryId.getCollectionId());

      try
      {
         tlxDataSourceFile = collection.openFile(context, m_documentInternalEntryId.getDocumentId());
         // Slot 0 of the file's custom functions must hold a TLXDataSourceFileCustomFunction; any
         // other type fails this cast, and execute wraps the ClassCastException as TLException.
         removed = ((TLXDataSourceFileCustomFunction) tlxDataSourceFile.getCustomFunctions()[0].getCustomFunction())
               .getTLXDataSourceFile().removeLongtermLock();
         // A document with no long-term lock is reported to the query context as
         // NoLongTermLockException; if context.error returns, false is passed back.
         if (!removed)
            context.error(new NoLongTermLockException());
      }
      finally
      {
         // The file is closed even when removal or the error report throws; the null check covers
         // an openFile failure.
         if (tlxDataSourceFile != null)
            tlxDataSourceFile.close(context);
      }
      return removed;
   }

}
