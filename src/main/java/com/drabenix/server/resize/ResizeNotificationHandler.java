package com.drabenix.server.resize;

import com.drabenix.error.TLException;
import com.drabenix.server.action.Action;
import com.drabenix.server.action.SystemAction;
import com.drabenix.server.action.TransactionAction;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DatabaseId;

/**
 * This is the handler of the notification messages for resize.
 * It delegates to a system auto tranaction and does the update to the
 * ResizeMonitor document.
 */
public class ResizeNotificationHandler
{

	/**
	 * The singleton instance.
	 */
	private static final ResizeNotificationHandler INSTANCE = new ResizeNotificationHandler();
	
	/**
	 * Methods for fetching this class.
	 * @return The singleton.
	 */
	public static final ResizeNotificationHandler getInstance() {
		// Stateless, so one shared instance serves all notifications.
		return INSTANCE;
	}
	
	/**
	 * Execute, via an system auto transaction, the update to the resize document.
	 *  
	 * @param info A String array containing arguments to the handler as follows:
	 * info[0] +-- db id
	 * info[1] +-- col id
	 * info[2] +-- state:=? {1=running, 2=complete}
	 * @param isBihavorModificationRequest Flag passed to the action; not used by it.
	 */
	public void execute(String[] info, boolean isBihavorModificationRequest) {
		((Action)new SystemAction(new TransactionAction(new ResizeAction(info, isBihavorModificationRequest)))).execute();
	}

	/**
	 * Wrapped by execute() in a TransactionAction inside a SystemAction, so the monitor update
	 * runs as a system-mode transaction.
	 */
	class ResizeAction extends Action
	{
		private final String[] m_info;
		private final boolean m_isBihavorModificationRequest;
		
		ResizeAction(String[] info, boolean isBihavorModificationRequest) {
			m_info = info;
			m_isBihavorModificationRequest = isBihavorModificationRequest;
		}
	
		/**
		 * Handle a resize instance event by delegating to the resizemonitor for help.
		 * 
		 * @see com.drabenix.server.action.Action#doExecute()
		 */
		@Override
		public void doExecute() throws TLException
		{
			// info must hold at least three entries; a shorter array throws
			// ArrayIndexOutOfBoundsException.
			DatabaseId databaseId = new DatabaseId(m_info[0]);
			CollectionId collectionId = new CollectionId(databaseId, m_info[1]);
			// Because the error is always null, a COMPLETE notification always records COMPLETE
			// and never ERROR.
			new ResizeMonitor(collectionId).update(m_info[2],null); // No errors for now.
		}
		
	} // class ResizeAction
	
} // class ResizeNotificationHandler
