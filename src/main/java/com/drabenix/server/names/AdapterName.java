/*
 * Resolves an adapter name in the adapter collection to its AdapterId. The built-in "Native" name
 * is answered by building an AdapterId directly, with no lookup. Any other name runs a stored
 * procedure through the server runtime and takes the first id it returns. Failures surface as
 * IdLookupException subtypes that carry this name as their argument.
 */
package com.drabenix.server.names;

import com.drabenix.error.server.AdapterIdLookupFailedException;
import com.drabenix.error.server.AdapterIdNotFoundException;
import com.drabenix.error.server.IdCreationException;
import com.drabenix.error.server.IdLookupException;
import com.drabenix.error.server.NameCreationException;
import com.drabenix.server.query.resultsets.DocumentIdStringResultSet;
import com.drabenix.server.query.storedprocedures.DetermineAdapterEntryIdProcedure;
import com.drabenix.server.xquery.ServerRuntime;

import java.util.List;

/**
 * Instances of this class uniquely identify an adapter entry and enables resolution of this
 * adapter name to its corresponding adapter id.
 * 
 */
public class AdapterName extends DocumentName
{
	private final static String NATIVE_ADAPTER = "Native";


	public AdapterName(String name) throws NameCreationException
	{
		super(CollectionName.ADAPTER_COLLECTION, name);
	}


	/**
	 * Native is checked first, so it resolves even when no stored adapter entry exists for it. An
	 * IdCreationException while building its id is reported as a lookup failure.
	 */
	public Id getAssociatedId() throws IdLookupException
	{
		// Special case: the built-in Native adapter is resolved without a lookup
		if (NATIVE_ADAPTER.equals(getName()))
		{
			try
			{
				return new AdapterId(NATIVE_ADAPTER);
			}
			catch (IdCreationException e)
			{
				AdapterIdLookupFailedException lfe = new AdapterIdLookupFailedException(e);
				lfe.setArguments(getName());
				throw lfe;
			}
		}

		return getAdapterUniqueId();

	}


	protected Id getAdapterUniqueId() throws IdLookupException
	{
		try
		{
			DetermineAdapterEntryIdProcedure procedure = new DetermineAdapterEntryIdProcedure(
					this.getName());
			DocumentIdStringResultSet resultSet = new DocumentIdStringResultSet();
			procedure.execute(ServerRuntime.getInstance(), resultSet);
			List adaptersId = resultSet.getResults();
			// An empty result means no adapter entry has this name. The not-found exception is
			// thrown inside the try, and the first catch rethrows it unchanged so that the general
			// catch does not rewrap it as a lookup failure.
			if (adaptersId.isEmpty())
			{
				AdapterIdNotFoundException adapterException = new AdapterIdNotFoundException();
				adapterException.setArguments(this.getName());
				throw adapterException;
			}
			else
			{
				// Only the first returned id is used, and any further results are ignored. Its
				// string form becomes a new AdapterId under the adapter collection.
				String adapterIdAsString = adaptersId.get(0).toString();
				return new AdapterId(adapterIdAsString);
			}
		}
		catch (AdapterIdNotFoundException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			AdapterIdLookupFailedException lfe = new AdapterIdLookupFailedException(e);
			lfe.setArguments(this.getName());
			throw lfe;
		}

	}


}
