package com.drabenix.server.names;

import com.drabenix.error.server.AdapterNameNotFoundException;
import com.drabenix.error.server.IdCreationException;
import com.drabenix.error.server.NameLookupException;

/**
 * Instances of this class uniquely identify an adapter and enables reverse resolution of this adapter's id
 * to its corresponding name.
 * 
 */
public class AdapterId extends DocumentId
{

	public static AdapterId NATIVE_ADAPTER;

	/**
	 * The built-in adapter id is created once, when the class loads. If creation fails, class
	 * initialization fails with a RuntimeException.
	 */
	static
	{
		try
		{
			NATIVE_ADAPTER = new AdapterId("Native");
		}
		catch (IdCreationException e)
		{
			throw new RuntimeException("Unable to initialize built-in 'Native' adapter.", e);
		}
	}


	public AdapterId(String id) throws IdCreationException
	{
		super(CollectionId.ADAPTER_COLLECTION, id);
	}


	public Name getAssociatedName() throws NameLookupException
	{
		// The name is resolved as a DocumentId and rewrapped as an AdapterName. Any failure is
		// reported as AdapterNameNotFoundException, with this id as its argument.
		try
		{
			return new AdapterName(super.getAssociatedName().getName());
		}
		catch (Exception e)
		{
			AdapterNameNotFoundException nfe = new AdapterNameNotFoundException(e);
			nfe.setArguments(getId());
			throw nfe;
		}
	}


}
