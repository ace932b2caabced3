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
 * Handle on one document opened through CollectionDataSource.openFile.
 */
public interface DataSourceFile {

	/**
	 * Validating version meaning versioning is off. DataSourceFileParameters starts with this
	 * value.
	 */
	int NO_VALIDATING_VERSION = 0;

	void end();
	
	void close(QueryRuntime queryRuntime);

	void delete(QueryRuntime queryRuntime) throws DataSourceFileDeleteException;
	void delete(QueryRuntime queryRuntime, boolean nonReal) throws DataSourceFileDeleteException;
	

	CustomFunctionFactory[] getCustomFunctions();


	/**
	 * Insert and update each return a node sink configured by the given parameters.
	 */
	NodeOutputSequence getOutputSourceForInsert(DataSourceFileParameters dsfp) throws DataSourceFileWriteException, NativeQueryException;
	
	NodeOutputSequence getOutputSourceForUpdate(DataSourceFileParameters dsfp)  throws DataSourceFileUpdateException, NativeQueryException;

	InternalEntryId getInternalEntryId();

	/*
	 * int - The version wait for validation.
	 * 0 means no versioning is used.
	 */
	int getValidatingVersion();

	InputSequence query(QueryRuntime queryRuntime) throws TLException;
	
	InputSequence query(QueryRuntime queryRuntime, LoadOptions qro) throws TLException;

	InputSequence query(QueryRuntime queryRuntime, LoadOptions qro, int toBeShreded) throws TLException;

	<T> T unmarshall(Class<T> classType) throws TLException;
	
	<T> T unmarshall(QueryRuntime queryRuntime, Class<T> classType) throws TLException;

	<T> T unmarshall(Class<T> classType, ClassLoader classLoader, boolean ensureCodeIsRegistered) throws TLException;
	
	<T> T unmarshall(QueryRuntime queryRuntime, Class<T> classType, ClassLoader classLoader,
			boolean ensureCodeIsRegistered) throws TLException;

  /**
   * Lets callers check after writing whether a write through this file failed.
   */
  boolean isExceptionOccurredOnWrite();
  
  /**
   * Initialize an UpdateProcessor instance that operates on this DataSourceFile instance.
   * 
   * @param queryRuntime  QueryRuntime to use.
   * @param deleteEntryPoint  Entry point describing documents to be deleted.
   * @param eventEntryPoint  Entry point describing documents for which the :delete event is triggered.
   * @param writeOptions  Write options to use.
   *  
   * @return Initialized UpdateProcessor instance.
   * @throws TLException
   */
  UpdateProcessor getUpdateProcessor(QueryRuntime queryRuntime, Queriable deleteEntryPoint, Writeable eventEntryPoint, WriteOptions writeOptions)
			throws TLException;
  
  public void setReferenceMetaData(MetaData mdata);

  public MetaData getReferenceMetaData();

}
