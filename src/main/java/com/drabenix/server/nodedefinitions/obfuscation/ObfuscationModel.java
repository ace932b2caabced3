package com.drabenix.server.nodedefinitions.obfuscation;

import com.drabenix.server.dsa.tlx.TLXNodeDefinition;

/**
 * 
 * ObfuscationModel provides an interface for hiding schema
 * and native streams.  The implementation must be thread-safe.
 *
 * 
 * 
 */
public interface ObfuscationModel extends com.drabenix.xquery.tlx.obfuscation.ObfuscationModel {

  /**
   * update the model with a changed In node
   * @param def the TLXNodeDefinition that changed.  This provides 
   * the node number and field number necessary.
   */
  void update(TLXNodeDefinition def);
  
}
