/*
 * Answers connector requests with minimal fixed behavior for load testing. Most operations are
 * empty; query and preparedQuery read the request and answer with one generated string, and
 * authenticate accepts any input. execute wraps the dispatch between the request state manager's
 * beginWork and clearRequestState, and picks the handler from the work unit's function code.
 * Failures are recorded as ApplicationException statuses on the work unit.
 */
package com.drabenix.server;

import com.drabenix.error.TLException;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.workunit.WorkUnit;
import com.drabenix.server.workunit.documents.RequestDocument;
import com.drabenix.server.workunit.documents.ResultSetResponseDocument;
import com.drabenix.util.AuthenticationObject;
import com.drabenix.util.exception.ApplicationException;
import com.drabenix.util.exception.InvalidOperationException;
import com.drabenix.util.io.StreamHelper;
import com.drabenix.util.security.AuthenticationHandler;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceMarshaller;
import com.drabenix.xml.types.XSString;

/************************************************************************
 * Dummy implementation of ServerFacadeImpl interface, used for 
 * LoadTest only in the Connector. 
 * 
 ************************************************************************/
public final class ServerFacadeConnectorLoadTestImpl implements ServerFacade, AuthenticationHandler
{
	public void logon(WorkUnit workUnit)
	{
	}
	public void logoff(WorkUnit workUnit)
	{
	}
	public void callableQuery(WorkUnit workUnit) throws TLException 
	{
	}
	/**
	 * The result-set response document is added before the try, so the response has it even when
	 * reading the request fails; the finally block closes the work unit on every path.
	 */
	public void query(WorkUnit workUnit)
	{
	    RequestDocument reqDoc = workUnit.getRequestDocument();
		
	    addResultSetResponseDocument(workUnit);

		try
	    {
	      // The request content is read to its end and discarded, and nothing in it affects the
	      // reply.
	      StreamHelper.drain(reqDoc);

	      OutputSequence os = new OutputSequenceMarshaller(workUnit.getResponseDocument(), false);
	      // The id is a fixed collection path plus the current time in milliseconds, so two calls
	      // within the same millisecond return the same id.
	      String docId = "tig:///newDatabase/newCollection/" + System.currentTimeMillis();
	      os.storeTypedValue(new XSString(docId));
	      os.setComplete();
	    }
	    catch(Exception e)
	    {
	    	
	      // Errors are printed and added to the work unit as a status. The work unit is still
	      // closed below.
	      e.printStackTrace();
	      ApplicationException ex = new ApplicationException("Failed to execute the system.", e);
	      ex.setCode("16001");
	      ex.setArgs(new String [] {workUnit.getFunctionName()});
	      workUnit.addStatus(ex);
	    
	    }
	    finally
	    { 
	      workUnit.close();
	    }
	}
	public final void preparedQuery(WorkUnit workUnit)
	{
		query(workUnit);
	}
	public void begin(WorkUnit workUnit)
	{
	}
	public void commit(WorkUnit workUnit)
	{
	}
	public void rollback(WorkUnit workUnit)
	{
	}
	public void metaData(WorkUnit workUnit)
	{
	}
	public void xa(WorkUnit workUnit)
	{
	}
	public void transactionParams(WorkUnit workUnit) 
	{
	}
	
	/****************************************************************
	 * Adds a ResultSet Document
	 * 
	 * @param unit (WorkUnit) The work unit
	 ****************************************************************/
	private void addResultSetResponseDocument(WorkUnit unit)
	{
		// add result set response document
	    ResultSetResponseDocument resultDoc = new ResultSetResponseDocument(unit);
		unit.getResponseDocument().addResponseDocument(resultDoc);

	}
	public void execute(WorkUnit workUnit) throws TLException
	{
		// Function codes that no case of the switch lists do nothing, but clearRequestState still
		// runs afterwards.
		int operation = workUnit.getFunction();
		try
		{
		  try
		  {
		    RequestStateManager requestStateManager = RequestStateManager.getInstance();
		    requestStateManager.beginWork(workUnit);	
		  }
		  catch(TLException e)
		  {
		    // When beginWork fails, the status is recorded and the work unit is closed here. The
		    // rethrown TLException is then caught by the outer handler, which adds a second status
		    // with code 16001 and wraps it in InvalidOperationException.
		    ApplicationException ex = new ApplicationException("Failed to execute the system.", e);
			ex.setCode("01201");
			ex.setArgs(new String [] {workUnit.getFunctionParameters().getSessionId().toString()});
			workUnit.addStatus(ex);
			workUnit.close();
			throw e;
		  }
		  
		  switch (operation)
		  {
		    case 4:
		    {
		    	logon(workUnit);
		      break;
		    }
		    case 13:
		    {
		    	query(workUnit);
		      break;
		    }
		    case 2:
		    {
		    	logoff(workUnit);
		      break;
		    }
			case 10:
			{
				begin(workUnit);
				break;
			}
			case 11:
			{
				commit(workUnit);
				break;
			}
			case 12:
			{
				rollback(workUnit);
				break;
			}
			case 19:
			{
				xa(workUnit);
				break;
			}
			case 24:
			{
				preparedQuery(workUnit);
				break;
			}
		  }
		}
		catch(Exception e)
		{
		   ApplicationException ex = new ApplicationException("Failed to execute the system.", e);	
		   ex.setCode("16001");
		   ex.setArgs(new String [] {workUnit.getFunctionName()});
   		   workUnit.addStatus(ex);
		   throw new InvalidOperationException("Unknown error occured during configuration.", e);
		}
		finally
		{
		  // This runs after success or failure, including a failed beginWork, so request state is
		  // cleared on every path out of execute.
		  RequestStateManager.getInstance().clearRequestState();
		}
	}
	public void configuration(WorkUnit workUnit)
	{
	}
	
    /*-------------------------------------------------------------------
	 * Interface com.drabenix.util.security.AuthenticationHandler
	 *-----------------------------------------------------------------*/
    public String acquireEISMetaData(Object info) throws Exception
    {
    	// Returns no metadata for any input.
    	return null;
    }	
    public AuthenticationObject authenticate(Object info) throws TLException
  	{
	    // Accepts any info without looking at it, and returns an object whose first value is the
	    // current time in milliseconds as text and whose other values are fixed.
	    return new AuthenticationObject(String.valueOf(System.currentTimeMillis()), 0, "admin", "admin");
   }
}
