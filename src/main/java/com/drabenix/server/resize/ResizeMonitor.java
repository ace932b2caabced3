package com.drabenix.server.resize;

import com.drabenix.error.TLException;
import com.drabenix.error.server.DocumentIdNotFoundException;
import com.drabenix.server.TLSWriteable;
import com.drabenix.server.action.Action;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.dataobjects.InstanceType;
import com.drabenix.server.dataobjects.ResizingStatus;
import com.drabenix.server.dataobjects.types.StatusType;
import com.drabenix.server.datasources.DataSourceFile;
import com.drabenix.server.entryid.EntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.io.PersistantDocumentHandler;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.server.names.DocumentId;
import com.drabenix.server.names.Id;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.Writeable;

import java.util.Date;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.ValidationException;
import org.xml.sax.DocumentHandler;

/**
 * This class simply contains the status of resizing a document at the top most level.
 * It has push methods to update whats going on WRT to actuall document resizing.
 * Also has methods for checking if the resizing document exists,
 * as well as deleting it for when a collection is deleted. 
 */
public class ResizeMonitor
{
	/**
	 * Reloaded from the monitor document by every initialize() call, so in-memory changes not yet
	 * written by ResizeDocumentUpdateAction are lost on the next read.
	 */
	private ResizingStatus m_resizeStatus;
	/**
	 * Passed to the document handler to choose between creating and replacing the document. It
	 * becomes true only after a successful write.
	 */
	private boolean m_exists;
	private final Id m_collectionId;
	private InternalEntryId m_resizerEntryId;
	private Collection m_collection;
	private boolean m_shouldIgnore; // ignore admin db and others. (see ignoredOnAdminDatabase() )
	
	/**
	 * The states possible as arguments to the update method.
	 */
	private static final String RUNNING = "1";
	private static final String COMPLETE = "2";
	
	/**
	 * @param collectionId The collection id.
	 * @throws TLException
	 */
	public ResizeMonitor(Id collectionId) throws TLException {
		m_collectionId = collectionId;
		// There is one monitor document per collection. It lives in RESIZER_MONITOR_COLLECTION and
		// is keyed by the monitored collection's id string.
		m_collection = CollectionInstanceFactory.getCollection(CollectionId.RESIZER_MONITOR_COLLECTION);
		m_resizerEntryId = new InternalEntryId(CollectionId.RESIZER_MONITOR_COLLECTION);
		m_resizerEntryId.setDocumentId(new DocumentId(CollectionId.RESIZER_MONITOR_COLLECTION,
		            m_collectionId.getId()));
		m_shouldIgnore = false;
	}
	
	/**
	 * Method to push an update onto the store.
	 * It sets the status, makes an instance type, and may handle errors.
	 * 
	 * @param state One of the state constants.
	 * @param error An com.drabenix.server.dataobjects.Error, or null.
	 * @throws TLException
	 */
	public void update(String state, com.drabenix.server.dataobjects.Error error) throws TLException {
		
		// Reloads the status and throws DocumentIdNotFoundException when the document is missing,
		// unless the collection is ignored.
		initialize();		
		if(m_shouldIgnore)
			return;
		
		// A state other than RUNNING or COMPLETE changes nothing but still rewrites the document.
		if(state.equals(RUNNING)) {
			InstanceType instance = new InstanceType();
			instance.setStart(new Date());
			instance.setStatus(StatusType.RUNNING);
			m_resizeStatus.addInstance(instance);
		} else if(state.equals(COMPLETE)) {
			// COMPLETE closes the most recently added instance, which is the one the previous
			// RUNNING added.
			InstanceType instance = m_resizeStatus.getInstance(m_resizeStatus.getInstanceCount() - 1);
			instance.setEnd(new Date());
			if (error == null) {
				instance.setStatus(StatusType.COMPLETE);
			} else {
				instance.setStatus(StatusType.ERROR);
				instance.addError(error);
			}
		}

		new ResizeDocumentUpdateAction().execute();
		
	}
	
	/**
	 * Enables or disables resizing.
	 * 
	 * @param enabled False to disable resizing.
	 * @throws TLException
	 */
	public boolean enable(boolean enabled) throws TLException {
		// Leaves allowInitial as it is; only the enabled state may change.
		return enable(enabled, true, false);
	}
	
	/**
	 * Enables or disables resizing.
	 * 
	 * @param enabled False to disable resizing.
	 * @param allowInitial False to not build entryids to resize at collection.
	 * @throws TLException
	 */
	public boolean enable(boolean enabled, boolean allowInitial) throws TLException {
		// Also applies allowInitial.
		return enable(enabled, allowInitial, true);
	}
	
	/**
	 * Enables or disables resizing.
	 * 
	 * @param enabled False to disable resizing.
	 * @param allowInitial False to not build entryids to resize at collection.
	 * @param doAllowInitial True to apply the allowInitial value.
	 * @throws TLException
	 */
	public boolean enable(boolean enabled, boolean allowInitial, boolean doAllowInitial)
		throws TLException
	{
		initialize();
		
		boolean issueUpdate = false;
		// Null when no document was found for an ignored collection; callers then get false.
		if(m_resizeStatus == null){
			return false;
		}
		if(doAllowInitial) {
			if(m_resizeStatus.getAllowInitial() != allowInitial) {
				m_resizeStatus.setAllowInitial(allowInitial);
				issueUpdate = true;
			} 
		}
		// if current state is StatusType.ACTIVE and active is passed as true, its already active(same for StatusType.INACTIVE)
		if(!((m_resizeStatus.getStatus().getType() == StatusType.ACTIVE_TYPE && enabled) || 
							(m_resizeStatus.getStatus().getType() == StatusType.INACTIVE_TYPE && !enabled))){
			if(enabled)
				m_resizeStatus.setStatus(StatusType.ACTIVE);
			else
				m_resizeStatus.setStatus(StatusType.INACTIVE);
			issueUpdate = true;
		}
		// The document is written only when allowInitial or the status actually changed.
		if(issueUpdate)
			new ResizeDocumentUpdateAction().execute();
		
		return true;
	}
	
	/**
	 * Delete this resizer doc.
	 * 
	 * @param queryRuntime The XQuery runtime *or* the ServerRuntime.getInstance().
	 * @throws TLException
	 */
	public void delete(QueryRuntime queryRuntime) throws TLException {
		
		Writeable writeable = new TLSWriteable(m_resizerEntryId);
		// Does nothing when no document exists. The delete runs on the server runtime, but the
		// write is ended on the caller's runtime.
		if (m_collection.documentExists(queryRuntime, m_resizerEntryId.getDocumentId()) ) {
			writeable.delete(ServerRuntime.getInstance(), null);
			writeable.end(queryRuntime);
		}
	}
	
	/**
	 * @return The resize status, null if none has been loaded.
	 * @throws TLException
	 */
	public ResizingStatus getResizingStatus() throws TLException {
		
		initialize();
		return m_resizeStatus;
	}
	
	private void initialize()  throws TLException {
		
		m_exists = m_collection.documentExists(ServerRuntime.getInstance(), m_resizerEntryId.getDocumentId());
		
		if (m_exists) {
			DataSourceFile rFile = null;
			try {
				rFile = m_collection.openFile(ServerRuntime.getInstance(),
							m_resizerEntryId.getDocumentId());
				m_resizeStatus = rFile.unmarshall(ResizingStatus.class);
			} finally {
				if(rFile != null)
					rFile.close(ServerRuntime.getInstance());
			}
		} else {
			// A missing document is tolerated only for ignored collections, and m_shouldIgnore is
			// only ever set here.
			m_shouldIgnore = ignoredOnAdminDatabase();
			if(! m_shouldIgnore)
				throw new DocumentIdNotFoundException(EntryId.swap(m_resizerEntryId).toString());
		}
	}
	
	/**
	 * @return true for anything that is not to be handled with resizing.
	 */
	private boolean ignoredOnAdminDatabase() {
		
		// The parent id of the collection is compared as a database id.
		Id dbid = m_collectionId.getParentId();
		// Ignore anything on the Admin and DM databases.
		if(dbid.getId().equals(DatabaseId.ADMIN_DATABASE.getId())
				|| dbid.getId().equals(DatabaseId.DM_DATABASE.getId()))
			return true;
		// Ignore token! 
		if(m_collectionId.getId().equals("_token"))
			return true;
		
		return false;
	}
	
	/**
	 * Corresponds to collection creation, and allows for creation of the resizing document.
	 * 
	 * @param queryRuntime The XQuery runtime *or* the ServerRuntime.getInstance().
	 * @return True if the document was made else this collection has one already made.
	 * @throws TLException
	 */
	public boolean create(QueryRuntime queryRuntime) throws TLException {
		
		// Unlike the other public methods, this does not call initialize(), so a missing document
		// is the normal case here rather than an error.
		m_exists = m_collection.documentExists(queryRuntime, m_resizerEntryId.getDocumentId());
		if (m_exists) {
			return false;
		}
		m_resizeStatus = new ResizingStatus();
		// A new status starts with allowInitial false and records the collection's swapped entry
		// id as its URI.
		m_resizeStatus.setCollectionUri(EntryId.swap(new InternalEntryId(m_collectionId)).toString());
		m_resizeStatus.setAllowInitial(false);
		new ResizeDocumentUpdateAction().execute();
		
		return true;
	}
	
	/**
	 * Update the resize monitor document.
	 */
	private class ResizeDocumentUpdateAction extends Action {

		@Override
		public void doExecute() throws TLException {
			
			// With m_exists false, the handler creates the document instead of replacing it.
			PersistantDocumentHandler documentHandler =
					new PersistantDocumentHandler(ServerRuntime.getInstance(), m_resizerEntryId, m_exists);
			Marshaller marshaller = new Marshaller((DocumentHandler) documentHandler);
			marshaller.setMarshalAsDocument(false);
			try {
				marshaller.marshal(m_resizeStatus);
				// Set only after marshalling succeeds, so later writes replace the document rather
				// than create it again.
				m_exists = true;
				documentHandler.close();
			} catch (ValidationException e) {
				documentHandler.close();
				throw new TLException(e);
			} catch (MarshalException e) {
				documentHandler.close();
				throw new TLException(e);
			} catch (Throwable e) {
				documentHandler.close();
				throw new TLException(e);
			}
		}
	}
	
}
