package com.drabenix.server.nodedefinitions.dna;

import com.drabenix.error.TLException;
import com.drabenix.server.nodedefinitions.NodeDefinition;
import com.drabenix.xquery.QueryRuntime;

/**
 * This class is used as the base class for all useful allocation models. These
 * allocation models can be chained together to create more complex models.
 * Models can be passed into the constructor or set using the target() method.
 * 
 * 
 */
public class DelegatingDynamicAllocationModel implements DynamicAllocationModel {

  /**
   * This instance is used for this type of allocation model.
   */
  private DynamicAllocationModel m_dynamicAllocationModel;

  /**
   * Creates a new instance of DelegatingAllocationModel targeted at the default
   * allocation model.
   */
  public DelegatingDynamicAllocationModel() {
    // With no target given, the chain ends in the do-nothing model rather than null.
    this(DefaultDynamicAllocationModel.getInstance());
  }

  /**
   * Creates a new instance of DelegatingAllocationModel targeted at the
   * specified model.
   */
  public DelegatingDynamicAllocationModel(DynamicAllocationModel dam) {
    // The target is stored unchecked. A null target makes every hook throw NullPointerException.
    m_dynamicAllocationModel = dam;
  }

 /**
   * @see com.drabenix.server.nodedefinitions.dna.DynamicAllocationModel#beforeNodeAllocation(com.drabenix.xquery.QueryRuntime,
   *      com.drabenix.server.nodedefinitions.NodeDefinition)
   */
  public void beforeNodeAllocation(QueryRuntime rt, NodeDefinition nodeDef) throws TLException {
    // delegate
    m_dynamicAllocationModel.beforeNodeAllocation(rt, nodeDef);
  }

  /**
   * @see com.drabenix.server.nodedefinitions.dna.DynamicAllocationModel#afterNodeAllocation(com.drabenix.xquery.QueryRuntime,
   *      com.drabenix.server.nodedefinitions.NodeDefinition)
   */
  public void afterNodeAllocation(QueryRuntime rt, NodeDefinition nodeDef) throws TLException {
    // delegate
    m_dynamicAllocationModel.afterNodeAllocation(rt, nodeDef);
  }

  /**
   * Set's the target of the model
   * 
   * @param dam DynamicAllocationModel
   */
  public void target(DynamicAllocationModel dam) {
    // Replaces the target. Later hook calls go to the new model.
    m_dynamicAllocationModel = dam;
  }

  /**
   * @return the DynamicAllocationModel currently in use
   */
  public final DynamicAllocationModel getDynamicAllocationModel() {
    return m_dynamicAllocationModel;
  }
}
