package com.drabenix.server.nodedefinitions.dna;

public final class DefaultDynamicAllocationModel extends AbstractDynamicAllocationModel {

  /**
   * The model holds no state, so one instance serves every delegating model.
   */
  private static final DefaultDynamicAllocationModel INSTANCE = new DefaultDynamicAllocationModel();

  /**
   * Creates a new instance of DefaultDynamicAllocationModel
   * 
   */
  private DefaultDynamicAllocationModel() {
    // hide
  }

  /**
   * Returns an instance of the default allocation model
   */
  public static DefaultDynamicAllocationModel getInstance() {
    return DefaultDynamicAllocationModel.INSTANCE;
  }

}
