package com.drabenix.server.nodedefinitions.obfuscation;

import com.drabenix.util.BitVector;

/**
 * 
 * A simple wrapper around BitVector that synchronizes the needed methods
 *
 * 
 * 
 */
class SynchronizedBitVector extends BitVector {

  /**
   * Only these four operations are synchronized. Other BitVector methods keep their unsynchronized
   * behaviour.
   */
  public synchronized void set(int index) {
    super.set(index);
  }
  public synchronized boolean test(int index) {
    return super.test(index);
  }
  public synchronized void unset(int index) {
    super.unset(index);
  }
  public synchronized int count() {
    return super.count();
  }
  
}
