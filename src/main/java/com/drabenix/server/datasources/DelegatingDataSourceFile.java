/*
 * Forwards every DataSourceFile call unchanged to one wrapped file, so an abstract subclass can
 * override chosen reads, writes or lifecycle calls and inherit the rest. The delegate comes from
 * the constructor or from target, which here is protected and not final, so only subclasses and
 * same-package code can swap it and a subclass may override the swap. No method checks for null,
 * so the delegate must be set before any forwarding call. Results, including input and output
 * sequences and update processors, are returned exactly as the delegate produces them.
 */
package com.drabenix.server.datasources;

import com.drabenix.error.TLException;
import com.drabenix.error.server.DataSourceFileDeleteException;
import com.drabenix.error.server.DataSourceFileUpdateException;
import com.drabenix.error.server.DataSourceFileWriteException;
import com.drabenix.error.tlx.NativeQueryException;
import com.drabenix.server.customfunction.CustomFunctionFactory;
import com.drabenix.server.dsa.tlx.MetaData;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.io.WriteOptions;
import com.drabenix.xml.io.NodeOutputSequence;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;
import com.drabenix.xquery.update.UpdateProcessor;

/**
 * <P>Delegating wrapper for {@link com.drabenix.server.datasources.DataSourceFile}. Can be used when a particular
 * DSA wants to selectively override some of the methods 
 * 
 */
public abstract class DelegatingDataSourceFile implements DataSourceFile
{	
	/**
	 * The wrapped file every method calls; null after the no-argument constructor.
	 */
	private DataSourceFile m_dataSourceFile;
	
	/** DelegatingDataSourceFile ctor */

	protected DelegatingDataSourceFile()
	{
		// Leaves the delegate null; a subclass must call target before use.
		this(null);
	}
	
	
	protected DelegatingDataSourceFile(DataSourceFile dataSourceFile)
	{
		// Assigned directly, not through target, so an overriding target in a subclass is not run
		// during construction.
		m_dataSourceFile = dataSourceFile;
	}


	// interface methods
	/**
	 * @see com.drabenix.server.datasources.DataSourceFile#close(com.drabenix.xquery.QueryRuntime)
	 */
	public void close(QueryRuntime queryRuntime)
	{
		// Closes only the delegate; the reference is kept, so later calls still reach the closed
		// file.
		m_dataSourceFile.close(queryRuntime);
	}

	/**
	 * @see com.drabenix.server.datasources.DataSourceFile#delete(com.drabenix.xquery.QueryRuntime)
	 */
	public void delete(QueryRuntime queryRuntime) throws DataSourceFileDeleteException
	{
		m_dataSourceFile.delete(queryRuntime);
	}

	/**
	 * @see com.drabenix.server.datasources.DataSourceFile#delete(com.drabenix.xquery.QueryRuntime, boolean)
	 */
	public void delete(QueryRuntime queryRuntime, boolean bNotifyListeners) throws DataSourceFileDeleteException {
		// The one-argument delete forwards to the delegate's own overload, not to this one, so
		// overriding this method in a subclass leaves the one-argument form unchanged.
		m_dataSourceFile.delete(queryRuntime, bNotifyListeners);
	}
	
	/**
	 * @see com.drabenix.server.datasources.DataSourceFile#getCustomFunctions()
	 */
	public CustomFunctionFactory[] getCustomFunctions()
	{
		return m_dataSourceFile.getCustomFunctions();
	}

	/**
	 * @see com.drabenix.server.datasources.DataSourceFile#getInternalEntryId()
	 */
	public InternalEntryId getInternalEntryId()
	{
		return m_dataSourceFile.getInternalEntryId();
	}

	/**
	 * @see com.drabenix.server.datasources.DataSourceFile#getValidatingVersion()
	 */
	public int getValidatingVersion()
	{
		return m_dataSourceFile.getValidatingVersion();
	}

	/**
	 * @see com.drabenix.server.datasources.DataSourceFile#query(com.drabenix.xquery.QueryRuntime)
	 */
	public InputSequence query(QueryRuntime queryRuntime) throws TLException
	{
		// Each query overload forwards to the delegate's matching overload rather than to another
		// overload here, so overriding one in a subclass leaves the others unchanged.
		return m_dataSourceFile.query(queryRuntime);
	}

	/**
	 * @see com.drabenix.server.datasources.DataSourceFile#query(com.drabenix.xquery.QueryRuntime, com.drabenix.xquery.io.LoadOptions)
	 */
	public InputSequence query(QueryRuntime queryRuntime, LoadOptions loadOptions) throws TLException
	{
		return m_dataSourceFile.query(queryRuntime, loadOptions);
	}

	/**
	 * @see com.drabenix.server.datasources.DataSourceFile#query(com.drabenix.xquery.QueryRuntime, com.drabenix.xquery.io.LoadOptions, int)
	 */
	public InputSequence query(QueryRuntime queryRuntime, LoadOptions loadOptions, int validatingVersion) throws TLException 
	{
		return m_dataSourceFile.query(queryRuntime, loadOptions, validatingVersion);
	}
	
	
	/**
	 * @see com.drabenix.server.datasources.DataSourceFile#unmarshall(com.drabenix.xquery.QueryRuntime, java.lang.Class)
	 */
	public <T> T unmarshall(QueryRuntime queryRuntime, Class<T> cls) throws TLException
	{
		// As with query, each of the four unmarshall overloads reaches the delegate's matching
		// overload directly.
		return m_dataSourceFile.unmarshall(queryRuntime, cls);
	}
	
	public <T> T unmarshall(Class<T> cls) throws TLException
	{
		return m_dataSourceFile.unmarshall(cls);	
	}
	
	public <T> T unmarshall(Class<T> cls, ClassLoader loader, boolean ignoreXSIType) throws TLException
	{
		return m_dataSourceFile.unmarshall(cls, loader, ignoreXSIType);
	}
	
	/**
	 * @see com.drabenix.server.datasources.DataSourceFile#unmarshall(com.drabenix.xquery.QueryRuntime, java.lang.Class, java.lang.ClassLoader, boolean)
	 */
	public <T> T unmarshall(QueryRuntime queryRuntime, Class<T> cls, ClassLoader loader, boolean ignoreXSITypeAttribute) throws TLException
	{
		return m_dataSourceFile.unmarshall(queryRuntime, cls, loader, ignoreXSITypeAttribute);
	}
	
	/**
	 * @see com.drabenix.server.datasources.DataSourceFile#isExceptionOccurredOnWrite()
	 */
	public boolean isExceptionOccurredOnWrite()
	{ 
		return m_dataSourceFile.isExceptionOccurredOnWrite();
	}

	/**
	 * @see com.drabenix.server.datasources.DataSourceFile#getUpdateProcessor(com.drabenix.xquery.QueryRuntime, com.drabenix.xquery.Queriable, com.drabenix.xquery.Writeable, com.drabenix.server.io.WriteOptions)
	 */
	public UpdateProcessor getUpdateProcessor(QueryRuntime queryRuntime, Queriable streamable, Writeable injector, 
	                                          WriteOptions writeOptions) throws TLException
	{
		// streamable, injector and writeOptions pass through unchanged; the returned processor is
		// the delegate's.
		return m_dataSourceFile.getUpdateProcessor(queryRuntime, streamable, injector, writeOptions);
	}

	/**
	 * @see com.drabenix.server.datasources.DataSourceFile#setReferenceMetaData(com.drabenix.server.dsa.tlx.MetaData)
	 */
	public void setReferenceMetaData(MetaData metaData)
	{
		// Stored on the delegate, so a later getReferenceMetaData reads from whichever delegate is
		// current at that time.
		m_dataSourceFile.setReferenceMetaData(metaData);
	}

	/**
	 * @see com.drabenix.server.datasources.DataSourceFile#getReferenceMetaData()
	 */
	public MetaData getReferenceMetaData()
	{
		return m_dataSourceFile.getReferenceMetaData();
	}

	/**
	 * @see com.drabenix.server.datasources.DataSourceFile#getOutputSourceForInsert(com.drabenix.server.datasources.DataSourceFileParameters)
	 */
	public NodeOutputSequence getOutputSourceForInsert(DataSourceFileParameters parameters) throws DataSourceFileWriteException, NativeQueryException
	{
		// Insert and update output sequences come from the delegate and are handed back unwrapped.
		return m_dataSourceFile.getOutputSourceForInsert(parameters);
	}

	/**
	 * @see com.drabenix.server.datasources.DataSourceFile#getOutputSourceForUpdate(com.drabenix.server.datasources.DataSourceFileParameters)
	 */
	public NodeOutputSequence getOutputSourceForUpdate(DataSourceFileParameters parameters) throws DataSourceFileUpdateException, NativeQueryException
	{
		return m_dataSourceFile.getOutputSourceForUpdate(parameters);
	}

	/**
	 * @see com.drabenix.server.datasources.DataSourceFile#end()
	 */
	public void end()
	{
		// Ends only the delegate.
		m_dataSourceFile.end();
	}

	public final DataSourceFile getDataSourceFile()
	{
		return m_dataSourceFile;
	}

	/**
	 * Protected and overridable; the constructors bypass it and write the field directly.
	 */
	protected void target(DataSourceFile dataSourceFile)
	{
		m_dataSourceFile = dataSourceFile;
	}
}
