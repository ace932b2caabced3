package com.drabenix.server.transaction;

import com.drabenix.error.TLException;
import com.drabenix.error.transaction.ListTransactionsException;
import com.drabenix.error.transaction.TransactionPermissionException;
import com.drabenix.server.Server;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.io.NoSetCompleteOutputSequenceDecorator;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.server.user.User;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.OutputSequenceProvider;

import java.util.List;

import javax.transaction.SystemException;

/**
 * Provider for listing transaction descriptors
 * 
 */
public class ListTransactionsProvider
	implements OutputSequenceProvider	
{
	//
	//Constants
	//
	private final static CharArrayReference TRANSACTION = new CharString("transaction-descriptor");
	private final static CharArrayReference XID = new CharString("xid");
	private final static CharArrayReference STARTING_TIME = new CharString("start-time");
	private final static CharArrayReference DURATION = new CharString("duration");
	private final static CharArrayReference STATUS = new CharString("status");
	private final static CharArrayReference SESSION = new CharString("session-id");
	private final static CharArrayReference USER = new CharString("user");
			
	//
	//Public API
	//

	/***
	 * This provider is aggregated.
	 */
	public boolean isAggregated()
	{
		// Aggregated: the whole result is written by provide(), so next and getDocumentURI are not
		// supported.
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.drabenix.xquery.io.OutputSequenceProvider#next(com.drabenix.xquery.QueryRuntime)
	 */
	public boolean next(QueryRuntime queryRuntime) throws TLException {	
		// Only provide() is supported for this provider.
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.io.OutputSequenceProvider#getDocumentURI()
	 */
	public CharArrayReference getDocumentURI() throws TLException
	{
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.io.OutputSequenceProvider#release()
	 */
	public void release() throws TLException
	{
		//Empty method
	}
	
	/* (non-Javadoc)
	 * @see com.drabenix.xquery.io.OutputSequenceProvider#provide(com.drabenix.xquery.QueryRuntime, com.drabenix.xml.io.OutputSequence)
	 */
	public void provide(QueryRuntime queryRuntime,
								  OutputSequence outputSequence) throws TLException
	{
		// Checked only when assertions are enabled; with a null sequence the finally block fails
		// anyway.
		assert outputSequence != null;
		
		try
		{			
			// Names are registered before any descriptor is written, so every element name is
			// already known when it is emitted.
			setupQNameTable(queryRuntime, outputSequence);
			
			// The decorated sequence goes to the writer, and completion is left to the finally
			// block below, so it happens once, after all descriptors.
			storeTransactionDescriptorsToOutputSequence(
					queryRuntime,
					new NoSetCompleteOutputSequenceDecorator(outputSequence));
		}
		catch (SecurityException anException)
		{
			// Only SecurityException is converted, to TransactionPermissionException. Other
			// TLExceptions pass through unchanged.
			throw new TransactionPermissionException(anException);
		}	
		finally
		{					
			// Runs on success and on failure, so the sequence is always marked complete.
			outputSequence.setComplete();
		}
	}
	
	//
	//Helpers
	//	
	/***
	 * Intentionally does not set the outputSequence as non-reusable, this method is just to set the table up.
	 * 
	 * @param queryRuntime	
	 * @param outputSequence
	 */
	private static void setupQNameTable(
			QueryRuntime queryRuntime,
			OutputSequence outputSequence)
	{
		//Initialize each of the qname nodes required
		QNameTable nameTable = queryRuntime.getNameTable();
		
		// With a runtime name table, looking each name up is enough to make it exist there.
		// Otherwise the QNames are added to the output sequence's own table.
		if (nameTable != null)
		{
			//Just pre-obtain each of the required items
			nameTable.get(Namespaces.TIG_URI, TRANSACTION);
			nameTable.get(Namespaces.TIG_URI, XID);
			nameTable.get(Namespaces.TIG_URI, STARTING_TIME);
			nameTable.get(Namespaces.TIG_URI, DURATION);
			nameTable.get(Namespaces.TIG_URI, STATUS);
			nameTable.get(Namespaces.TIG_URI, SESSION);
			nameTable.get(Namespaces.TIG_URI, USER);
		}
		else
		{
			//Construct each of the nodes
			QName transQName = new QName(Namespaces.TIG_URI, TRANSACTION);
			QName xidQName = new QName(Namespaces.TIG_URI, XID);
			QName startingTimeQName = new QName(Namespaces.TIG_URI, STARTING_TIME);
			QName durationQName = new QName(Namespaces.TIG_URI, DURATION);
			QName statusQName = new QName(Namespaces.TIG_URI, STATUS);
			QName sessionQName = new QName(Namespaces.TIG_URI, SESSION);
			QName userQName = new QName(Namespaces.TIG_URI, USER);
			
			//Obtain each of the resulting items
			outputSequence.getNameTable().add(transQName);
			outputSequence.getNameTable().add(xidQName);
			outputSequence.getNameTable().add(startingTimeQName);
			outputSequence.getNameTable().add(durationQName);
			outputSequence.getNameTable().add(statusQName);
			outputSequence.getNameTable().add(sessionQName);
			outputSequence.getNameTable().add(userQName);				
		}
	}
		
	/***
	 * 
	 * @param queryRuntime
	 * @param outputSequence
	 * @throws TLException 
	 */
	private static void storeTransactionDescriptorsToOutputSequence(
			QueryRuntime queryRuntime,
			OutputSequence outputSequence) throws TLException
	{
		//Identify current permissions to see if we can view them all...
		boolean bAdminRole = TLSPermission.isAdminUser();
		
		// The admin check above is made once, before listing, and applies to every transaction in
		// the list.
		try
		{	
			//Obtain active transactions from the Transaction Manager
			TLTransactionManager transactionMgr = (TLTransactionManager) Server.getInstance().getTransactionManager();
			List listResults = transactionMgr.listTransactions();
		
			// The current user comes from this thread's request state, so listing needs a user
			// session.
			User currentUser = RequestStateManager.getUserSession().getUser();
			
			int nActiveTransactions = listResults.size();	
			TransactionSummary transDetails = null;			
			// Admins see every transaction; other users see only those whose user equals theirs.
			// Each summary must have a non-null user, or equals fails.
			for (int i = 0; i < nActiveTransactions; i++)
			{
				//Obtain details from the manager
				transDetails = (TransactionSummary) listResults.get(i);
				
				//Display this transaction if user role is administrator, or the user is the active owner.
				if (bAdminRole || transDetails.getUser().equals(currentUser))
					transDetails.sendXMLToOutputSequence(queryRuntime, outputSequence);			
			}	
		}
		catch (SystemException anException)
		{
			// A SystemException from the manager comes out as ListTransactionsException.
			throw new ListTransactionsException(anException);
		}
	}
}
