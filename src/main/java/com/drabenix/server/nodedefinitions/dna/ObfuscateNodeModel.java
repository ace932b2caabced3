package com.drabenix.server.nodedefinitions.dna;

import com.drabenix.error.TLException;
import com.drabenix.server.nodedefinitions.NodeDefinition;
import com.drabenix.xquery.QueryRuntime;

public class ObfuscateNodeModel extends DelegatingDynamicAllocationModel {

  /**
   * Creates a new instance of ObfuscateNodeModel targeted at the default
   * allocation model
   * 
   */
  public ObfuscateNodeModel() { 
  }

  /**
   * Creates a new instance of ObfuscateNodeModel targeted at the specified
   * allocation model
   * 
   */
  public ObfuscateNodeModel(DynamicAllocationModel damodel) {
    super(damodel);
  }

  /**
   * @see com.drabenix.server.nodedefinitions.dna.DynamicAllocationModel#beforeNodeAllocation(com.drabenix.xquery.QueryRuntime,
   *      com.drabenix.server.nodedefinitions.NodeDefinition)
   */
  public void beforeNodeAllocation(QueryRuntime rt, NodeDefinition nodeDef) throws TLException {
    // The definition is made invisible before the target model runs, so the rest of the chain sees
    // it as hidden.
    nodeDef.makeInvisible();
    super.beforeNodeAllocation(rt, nodeDef);
  }

}
