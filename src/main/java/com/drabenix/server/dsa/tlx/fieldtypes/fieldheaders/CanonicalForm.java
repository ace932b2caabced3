/*
 * Declares one method, which returns the int type code of a canonical form.
 */
package com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders;

public interface CanonicalForm
{
  public int getType();

}
