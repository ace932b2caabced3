package com.drabenix.server.nodedefinitions.dna;

import com.drabenix.error.TLException;
import com.drabenix.server.nodedefinitions.NodeDefinition;
import com.drabenix.xquery.QueryRuntime;

/**
 * The DynamicAllocationModel is used to allocate node definitions created by
 * implicit document creation.
 *
 */
public interface DynamicAllocationModel
{

	/**
	 * Called before allocation of a node definition created by implicit
	 * document creation
	 *
	 * @param rt
	 * @param nodeDef
	 */
	void beforeNodeAllocation(QueryRuntime rt, NodeDefinition nodeDef)
	throws TLException;

	/**
	 * Called after allocation of a node definition created by implicit
	 * document creation
	 *
	 * @param rt
	 * @param nodeDef
	 */
	void afterNodeAllocation(QueryRuntime rt, NodeDefinition nodeDef)
	throws TLException;

}
