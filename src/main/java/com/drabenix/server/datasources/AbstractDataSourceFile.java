package com.drabenix.server.datasources;

import com.drabenix.error.TLException;
import com.drabenix.error.server.DataSourceFileDeleteException;
import com.drabenix.error.server.DataSourceFileUnsupportedMethodException;
import com.drabenix.error.server.DataSourceFileUpdateException;
import com.drabenix.error.server.DataSourceFileWriteException;
import com.drabenix.error.tlx.NativeQueryException;
import com.drabenix.server.Server;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.UnmarshallingNodeOutputSequence;
import com.drabenix.server.customfunction.CustomFunctionFactory;
import com.drabenix.server.dataobjects.CollectionDescriptor;
import com.drabenix.server.dsa.tlx.MetaData;
import com.drabenix.server.io.WriteOptions;
import com.drabenix.server.session.Session;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.xml.io.NodeOutputSequence;
import com.drabenix.xml.io.OutputSequenceBridge;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.io.LoadOptions;
import com.drabenix.xquery.update.UpdateProcessor;

import org.exolab.castor.xml.UnmarshalHandler;
import org.exolab.castor.xml.Unmarshaller;

/** An abstract implementation of the DataSourceFile interface.   */
public abstract class AbstractDataSourceFile implements DataSourceFile
{
	protected MetaData m_metaData;
	/**
	 * Shared zero-length array, so callers of getCustomFunctions always get a non-null array to
	 * iterate, without a new allocation each call.
	 */
	private static final CustomFunctionFactory[] NO_CUSTOM_FUNCTIONS = new CustomFunctionFactory[0] ;


	/**
	 * Same as delete(runtime, false), so it fails in the same way unless a subclass overrides the
	 * two-argument form.
	 */
	public void delete( QueryRuntime runtime ) throws DataSourceFileDeleteException 
	{
		delete( runtime, false );
	}
	
	public void delete( QueryRuntime runtime, boolean force ) throws DataSourceFileDeleteException 
	{
		// By default this file cannot be deleted; the unsupported-method error is carried as the
		// cause of the delete exception.
		throw new DataSourceFileDeleteException(new DataSourceFileUnsupportedMethodException());
	}	
	
	public int getValidatingVersion()
	{
		return 0;
	}	
	
	public InputSequence query(QueryRuntime runtime) throws TLException
	{
		// The convenience query overloads read with lock level 0 and default load options;
		// readInternal picks a real lock level instead.
		return query(runtime, LoadOptions.DEFAULT, 0);
	}
	
	public InputSequence query(QueryRuntime runtime, LoadOptions options) throws TLException
	{
		return query(runtime, options, 0);
	}
	
	/**
	 * The default implementation provides no update processor.
	 */
	public UpdateProcessor getUpdateProcessor(QueryRuntime runtime,
			Queriable queriable, Writeable writeable, WriteOptions options)
			throws TLException 
	{
		// Callers must handle a null update processor for file types that do not override this.
		return null;
	}	
	
	/**
	 * Hook method that unmarshalls collection descriptors. Its default 
	 * implementation calls <code>query()</code> and initializes the
	 * unmarshaller for the object being read. 
	 * 
	 * @param cls class used for the unmarshalling process 
	 * @return specified instance initialized to the contents of this sample file
	 */
	public <T> T unmarshall(Class<T> cls) throws TLException
	{
		// Runs on the shared server runtime and the server class loader, as a full (not light)
		// read.
		return unmarshall(ServerRuntime.getInstance(), cls, Server.getInstance().getClassLoader(), false);
	}	
	
	/**
	 * Hook method that unmarshalls collection descriptors. Its default 
	 * implementation calls <code>query()</code> and initializes the
	 * unmarshaller for the object being read. 
	 * 
	 * @param runtime runtime used while unmarshalling
	 * @param cls class used for the unmarshalling process 
	 * @return specified instance initialized to the contents of this sample file
	 */
	public <T> T unmarshall(QueryRuntime runtime, Class<T> cls) throws TLException 
	{
		return unmarshall( runtime, cls, Server.getInstance().getClassLoader(), false);
	}
	
	/**
	 * Hook method that unmarshalls collection descriptors. Its default 
	 * implementation calls <code>query()</code> and initializes the
	 * unmarshaller for the object being read. 
	 * 
	 * @param cls class used for the unmarshalling process 
	 * @param loader class loader used during unmarshalling
	 * @param lightRead True if this is a light read operation
	 * @return specified instance initialized to the contents of this sample file
	 */
	public <T> T unmarshall(Class<T> cls, ClassLoader loader, boolean lightRead) throws TLException
	{
		return unmarshall(ServerRuntime.getInstance(), cls, loader, lightRead);
	}	
	
	/**
	 * Hook method that unmarshalls collection descriptors. Its default 
	 * implementation calls <code>query()</code> and initializes the
	 * unmarshaller for the object being read. 
	 * 
	 * @param runtime runtime used while unmarshalling
	 * @param cls class used for the unmarshalling process 
	 * @param loader class loader used during unmarshalling
	 * @param lightRead True if this is a light read operation
	 * @return specified instance initialized to the contents of this sample file
	 */
	@SuppressWarnings("unchecked")
	public <T> T unmarshall(QueryRuntime runtime, Class<T> cls, ClassLoader loader, boolean lightRead) throws TLException 
	{	
		// The unmarshaller is built for the requested class and loader, so mapped types resolve
		// through that loader.
		Unmarshaller um = new Unmarshaller(cls, loader);
		// Text is read back as written (a stored password ends with a newline).
		um.setWhitespacePreserve(true);
		UnmarshalHandler handler = um.createHandler();
		// Schema validation is off, so the content is mapped into objects without being checked
		// first.
		handler.setValidation(false);
		// Extra elements are ignored only when unmarshalling collection descriptors.
		handler.setIgnoreExtraElements( CollectionDescriptor.class.getName().equals(cls.getName()) );
		// The query results are streamed as node events into the handler; the object is only
		// complete once readInternal returns.
		readInternal(runtime, new UnmarshallingNodeOutputSequence(handler), lightRead);
		// Unchecked cast: the handler builds an instance of the class given to the Unmarshaller,
		// so it matches T.
		return (T)handler.getObject();
	}	
		
	public boolean isExceptionOccurredOnWrite() { return false; }

	public void end() {}
	
	/*
	 * @see com.drabenix.server.datasources.DataSourceFile#getReferenceMetaData()
	 */
	public MetaData getReferenceMetaData() {
		return m_metaData;
	}
	
	/*
	 * @see com.drabenix.server.datasources.DataSourceFile#setReferenceMetaData()
	 */
	public void setReferenceMetaData(MetaData metaData) {
		m_metaData = metaData;
	}
	
	public CustomFunctionFactory[] getCustomFunctions() 
	{
		return NO_CUSTOM_FUNCTIONS;
	}

	/**
	 * Hook method designed to write a resource in XML. 
	 * The default implementation of this method throws an exception.
	 * @return NodeOutputSequence
	 */
	public NodeOutputSequence getOutputSourceForInsert(DataSourceFileParameters fileParameters) throws DataSourceFileWriteException, NativeQueryException
	{
		throw new DataSourceFileWriteException(new DataSourceFileUnsupportedMethodException());
	}
	
	/**
	 * Hook method designed to update a resource in XML. 
	 * The default implementation of this method throws an exception.
	 * @return NodeOutputSequence 
	 */
	public NodeOutputSequence getOutputSourceForUpdate(DataSourceFileParameters fileParameters) throws DataSourceFileUpdateException, NativeQueryException
	{
		DataSourceFileUnsupportedMethodException ex = new DataSourceFileUnsupportedMethodException();
		// Unlike the insert hook, the update exception also copies the code and external code of
		// the unsupported-method error.
		throw new DataSourceFileUpdateException(ex.getCode(), ex.getExternalCode(), ex);
	}

	/**
	 * Reads the sample data into the given <code>NodeOutputSequence</code>.
	 * @param runtime runtime used
	 * @param nodeOutput the NodeOutputSequence used to gather results
	 * @param lightRead true if this is a light read of this collection
	 * @exception TLException
	 */
	protected void readInternal(QueryRuntime runtime, NodeOutputSequence nodeOutput, boolean lightRead ) throws TLException
	{
		// Lock level passed to query: 1 for a light read, otherwise taken from the user session,
		// or 3 if there is none.
		int lockLevel;
        if (lightRead) 
            lockLevel = 1;
		else 
		{
            // The user session decides the read lock level; without one level 3 is used.
			final Session userSession = RequestStateManager.getInstance().getUserSession();
			lockLevel = (userSession != null ? userSession.getReadLockLevel() : 3);
		}		      		
		
		InputSequence inputSequence = query(runtime,  LoadOptions.DEFAULT, lockLevel);		
		InputUtility.read(inputSequence, new OutputSequenceBridge(nodeOutput), true);
	}	
}
