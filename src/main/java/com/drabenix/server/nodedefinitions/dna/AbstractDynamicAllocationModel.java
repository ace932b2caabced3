/*
 * Supplies a no-op implementation of both allocation callbacks, so a DynamicAllocationModel can
 * react to neither event or override only the one it needs.
 */
package com.drabenix.server.nodedefinitions.dna;

import com.drabenix.error.TLException;
import com.drabenix.server.nodedefinitions.NodeDefinition;
import com.drabenix.xquery.QueryRuntime;

/**
 * Not declared abstract, so it can be created directly; DefaultDynamicAllocationModel extends it
 * without overriding either callback.
 */
public class AbstractDynamicAllocationModel implements DynamicAllocationModel {

  /**
   * @see com.drabenix.server.nodedefinitions.dna.DynamicAllocationModel#beforeNodeAllocation(com.drabenix.xquery.QueryRuntime,
   *      com.drabenix.server.nodedefinitions.NodeDefinition)
   */
  public void beforeNodeAllocation(QueryRuntime rt, NodeDefinition nodeDef) throws TLException {
    // do nothing
  }

  /**
   * @see com.drabenix.server.nodedefinitions.dna.DynamicAllocationModel#afterNodeAllocation(com.drabenix.xquery.QueryRuntime,
   *      com.drabenix.server.nodedefinitions.NodeDefinition)
   */
  public void afterNodeAllocation(QueryRuntime rt, NodeDefinition nodeDef) throws TLException {
    // do nothing
  }
}
