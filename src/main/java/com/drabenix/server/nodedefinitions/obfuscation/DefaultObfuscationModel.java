package com.drabenix.server.nodedefinitions.obfuscation;

import com.drabenix.server.dsa.tlx.TLXNodeDefinition;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.tlx.streaming.NativeStream;

public class DefaultObfuscationModel extends com.drabenix.xquery.tlx.obfuscation.DefaultObfuscationModel implements ObfuscationModel {

  private static final DefaultObfuscationModel INSTANCE = new DefaultObfuscationModel();

  /**
   * Protected rather than private, so subclasses can still be created; getModelInstance always
   * hands out the single INSTANCE.
   */
  protected DefaultObfuscationModel() { }
  
  public SchemaDefinition obfuscate(SchemaDefinition input) {
    return input;
  }

  /* (non-Javadoc)
   * @see com.drabenix.xquery.tlx.obfuscation.ObfuscationModel#obfuscate(com.drabenix.xquery.tlx.streaming.NativeStream)
   */
  public NativeStream obfuscate(NativeStream input) {
    return input;
  }

  /* (non-Javadoc)
   * @see com.drabenix.server.nodedefinitions.obfuscation.ObfuscationModel#update(com.drabenix.server.dsa.tlx.TLXNodeDefinition)
   */
  public void update(TLXNodeDefinition def) {
  }

  public static DefaultObfuscationModel getModelInstance() {
    return INSTANCE;
  }
  

}
