package com.drabenix.server.semantic;

import com.drabenix.error.TLException;
import com.drabenix.server.dataobjects.SemanticModel;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.fulltext.model.FullTextModel;
import com.drabenix.xquery.fulltext.model.FullTextModelFactory;

/**
 * Creates {@link DynamicSemanticModel}s in the XQuery engine. 
 */
public class DynamicSemanticModelFactory extends FullTextModelFactory
{
	private final String 			m_id;
	private final SemanticModel		m_semanticModel;
	
	/**
	 * @param id						a non-null unique identifier to this model.
	 * @param model						a non-null {@link SemanticModel}.
	 */
	public DynamicSemanticModelFactory(String id, SemanticModel model)
	{
		super();
		m_id = id;
		m_semanticModel = model;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getPublicId()
	{
		return m_id;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isCompatibleWith(CharArrayReference namespace)
	{
		return true;
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected FullTextModel generate(QueryRuntime queryRuntime) throws TLException
	{
		return new DynamicSemanticModel(m_semanticModel);
	}
}
