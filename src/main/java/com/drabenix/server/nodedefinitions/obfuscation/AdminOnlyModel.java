package com.drabenix.server.nodedefinitions.obfuscation;

import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.dsa.tlx.TLXNodeDefinition;
import com.drabenix.util.BitVector;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.tlx.obfuscation.ObfuscatedSchemaDefinition;
import com.drabenix.xquery.tlx.streaming.NativeStream;

public class AdminOnlyModel implements ObfuscationModel {

  private final BitVector m_hiddenNodes = new SynchronizedBitVector();
  private BitVector m_hiddenFields = new BitVector();
  /**
   * Count of getFieldFilter borrowers not yet released for the current m_hiddenFields instance;
   * reset to 0 whenever update swaps in a copy.
   */
  private int m_active = 0;
  private boolean m_isEmpty;

  public AdminOnlyModel() {  
  }

  /* (non-Javadoc)
   * @see com.drabenix.xquery.tlx.obfuscation.ObfuscationModel#obfuscate(com.drabenix.xquery.common.SchemaDefinition)
   */
  public SchemaDefinition obfuscate(SchemaDefinition input) {
    if(!m_isEmpty && !RequestStateManager.getInstance().isSystemOrAdminUser()) {
      return new ObfuscatedSchemaDefinition(input,m_hiddenNodes);
    } else {
      return input;
    }
  }

  /* (non-Javadoc)
   * @see com.drabenix.xquery.tlx.obfuscation.ObfuscationModel#obfuscate(com.drabenix.xquery.tlx.streaming.NativeStream)
   */
  public NativeStream obfuscate(NativeStream input) {
    if(!m_isEmpty && !RequestStateManager.getInstance().isSystemOrAdminUser()) {
      return new ObfuscatedNativeStream(input,m_hiddenFields);
    } else {
      return input;
    }
  }

  public final synchronized void update(TLXNodeDefinition def) {
    int nodeNumber = def.getNodeNumber();
    if(!def.isVisible()) {
      m_hiddenNodes.set(nodeNumber);
      if(m_active>0) {
        // Copy-on-write: the borrowed vector stays as it was and the new bit goes into a fresh
        // copy, which later borrowers receive.
        m_hiddenFields = m_hiddenFields.copy();
        m_active = 0;
      }
      m_hiddenFields.set(def.getFieldNumber());
      m_isEmpty = false;
    } else if(m_hiddenNodes.test(nodeNumber)) {
      m_hiddenNodes.unset(nodeNumber);
      if(m_active>0) {
        m_hiddenFields = m_hiddenFields.copy();
        m_active = 0;
      }
      m_hiddenFields.unset(def.getFieldNumber());
      // Only the field vector's count decides emptiness; e.g. unhiding the one remaining hidden
      // field leaves count 0, so m_isEmpty becomes true.
      m_isEmpty = (m_hiddenFields.count()==0);
    }
  }

  public final synchronized BitVector getFieldFilter() { 
    m_active++;
    return m_hiddenFields;
  }

  public final synchronized void releaseFieldFilter(BitVector fieldFilter) {
    // Identity check: a vector borrowed before a copy-on-write swap is no longer m_hiddenFields,
    // so releasing it leaves the counter alone.
    if(fieldFilter == m_hiddenFields) m_active--;
  }

}
