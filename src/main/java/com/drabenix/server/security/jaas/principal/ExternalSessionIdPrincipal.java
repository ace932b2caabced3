/*
 * Holds the session's internal id, turned into a string by commit, among the Subject's public
 * credentials.
 */
package com.drabenix.server.security.jaas.principal;

/**
 *  ExternalSessionId
 */
public class ExternalSessionIdPrincipal extends AbstractExternalPrincipal
{
  public ExternalSessionIdPrincipal(String name)
  {
    super(name);
  }

  /*
   * (non-Javadoc)
   * @see com.drabenix.server.security.jaas.principal.AbstractExternalPrincipal#equals(java.lang.Object)
   */
  public boolean equals(Object another)
  {
    // The type check keeps it from equalling an identity principal that holds the same text in
    // that set.
    return
    another instanceof ExternalSessionIdPrincipal
    && getName().equals(((ExternalSessionIdPrincipal) another).getName());
  }
}
