/*
 * Resolves a function name into a callable wrapper for one data source. The name is looked up
 * either among the data source's own custom functions or among those attached to a collection
 * given by URL. Both lookups fetch the data source from Server on every request, which is why the
 * factory keeps only its id. Each lookup scans the returned factory array for an exact name match
 * and wraps the match in a TLCustomCall. A name with no match, or a null or empty array, ends in a
 * CustomFunctionException rather than a null result.
 */
package com.drabenix.server.customfunction;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CustomFunctionException;
import com.drabenix.server.Server;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DataSourceId;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.functions.CustomCall;

public class DataSourceCustomCallFactory implements CustomCallFactory {

	/**
	 * The only state, set once in the constructor; each lookup goes back to Server with this id.
	 */
	private DataSourceId m_dataSourceId;

	public DataSourceCustomCallFactory(DataSourceId dataSourceId) {
		assert dataSourceId != null;

		m_dataSourceId = dataSourceId;
	}

	public CustomCall getCustomCall(String functionName) throws TLException {
		assert functionName != null && functionName.length() > 0;

		return getCustomCallFromFunctionName(Server.getDatasource(
				m_dataSourceId).getCustomFunctions(), functionName);
	}

	public String getNamespace() throws TLException {
		// The namespace is the name associated with the data source id.
		return m_dataSourceId.getAssociatedName().getName();
	}

	public CustomCall getCollectionCustomCall(QueryRuntime queryRuntime,
			String collectionUrl, String functionName) throws TLException {
		assert collectionUrl != null && collectionUrl.length() > 0;
		assert functionName != null && functionName.length() > 0;

		// The URL is turned into a collection id first, so a URL that cannot be resolved fails
		// before any function is looked up.
		CollectionId collectionId = getCollectionIdFromUrlString(queryRuntime,
				collectionUrl);

		return getCustomCallFromFunctionName(Server.getDatasource(
				m_dataSourceId).getCustomFunctions(collectionId), functionName);
	}

	private static CustomCall getCustomCallFromFunctionName(
			CustomFunctionFactory[] factories, String functionName)
			throws TLException {

		// Null and empty arrays fall through to the exception. Matching uses String.equals, so it
		// is case sensitive, and the first factory with the name wins if several share it.
		if (factories != null && factories.length > 0) {
			int length = factories.length;
			for (int i = 0; i < length; ++i) {
				if (factories[i].getFunctionName().equals(functionName)) {
					return new TLCustomCall(factories[i]);
				}

			}
		}

		CustomFunctionException customFunctionException = new CustomFunctionException();
		customFunctionException
				.setArguments("Cannot found the custom function from given function name = "
						+ functionName);

		throw customFunctionException;
	}

	private static CollectionId getCollectionIdFromUrlString(
			QueryRuntime queryRuntime, String collectionUrl)
			throws TLException {
		// A TLException passes through unchanged. Any other exception, including a
		// ClassCastException from the cast to CollectionId, is wrapped in a TLException so callers
		// see one checked type.
		try {
			ExternalEntryId externalEntryId = new ExternalEntryId(queryRuntime,
					collectionUrl);

			return (CollectionId) new InternalEntryId(externalEntryId)
					.getCollectionId();
		} catch (TLException e) {
			throw e;
		} catch (Exception e) {
			throw new TLException(e);
		}
	}

}
