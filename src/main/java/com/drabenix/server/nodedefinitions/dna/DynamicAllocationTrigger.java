package com.drabenix.server.nodedefinitions.dna;

import com.drabenix.error.TLException;
import com.drabenix.server.action.Action;
import com.drabenix.server.action.OnCommitSynchActions;
import com.drabenix.server.nodedefinitions.NodeDefinition;
import com.drabenix.server.trigger.Trigger;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.xquery.QueryRuntime;

/**
 * Both hooks are overridden without calling super, so the target model's hooks are not invoked
 * from here.
 */
public class DynamicAllocationTrigger extends DelegatingDynamicAllocationModel {

  private Trigger m_beforeTrigger;
  private Trigger m_afterTrigger;
  private OnCommitSynchActions m_commitActions;

  /**
   * Creates a new instance of DynamicAllocationTrigger.
   * 
   */
  public DynamicAllocationTrigger(Trigger beforeTrigger, Trigger afterTrigger) {
    this(DefaultDynamicAllocationModel.getInstance(), beforeTrigger, afterTrigger);
  }

  /**
   * Creates a new instance of DynamicAllocationTrigger
   * 
   */
  public DynamicAllocationTrigger(DynamicAllocationModel model, Trigger beforeTrigger,
      Trigger afterTrigger) {
    super(model);

    m_beforeTrigger = beforeTrigger;
    m_afterTrigger = afterTrigger;
  }

  /**
   * @see com.drabenix.server.nodedefinitions.dna.DynamicAllocationModel#beforeNodeAllocation(com.drabenix.xquery.QueryRuntime,
   *      com.drabenix.server.nodedefinitions.NodeDefinition)
   */
  public void beforeNodeAllocation(QueryRuntime xqueryruntime, NodeDefinition nodeDef)
      throws TLException {
    // fire trigger
    if (m_beforeTrigger != null) {
      // generate before allocation action
      Action action = m_beforeTrigger.newInstance(ServerRuntime.getInstance(), nodeDef);

      // execute
      // is it ok to ignore the return value?
      action.execute();
    }
  }

  /**
   * @see com.drabenix.server.nodedefinitions.dna.DynamicAllocationModel#afterNodeAllocation(com.drabenix.xquery.QueryRuntime,
   *      com.drabenix.server.nodedefinitions.NodeDefinition)
   */
  public void afterNodeAllocation(QueryRuntime xqueryruntime, NodeDefinition nodeDef)
      throws TLException {
    // fire trigger
    if (m_afterTrigger != null) {
      // generate after allocation action
      Action action = m_afterTrigger.newInstance(ServerRuntime.getInstance(), nodeDef);
      // The commit action set is created by the first after-allocation call. Each later call adds
      // its action to the same set before execute.
      if (m_commitActions == null) {
        m_commitActions = new OnCommitSynchActions(action);
      } else {
        m_commitActions.addAction(action);
      }

      // execute
      // is it ok to ignore the return value?
      m_commitActions.execute();
    }
  }

  /**
   * updates the trigger
   */
  public final void update(Trigger before, Trigger after) {
    // Either trigger may be null, which turns that hook into a no-op.
    m_beforeTrigger = before;
    m_afterTrigger = after;
  }

}
