/*
 * Holds the username that commit places among the Subject's public credentials.
 */
package com.drabenix.server.security.jaas.principal;

/**
 *
 * ExternalIdentityPrincipal
 *
 */
public class ExternalIdentityPrincipal extends AbstractExternalPrincipal
{
  public ExternalIdentityPrincipal(String name)
  {
    super(name);
  }

  /*
   * (non-Javadoc)
   * @see com.drabenix.server.security.jaas.principal.AbstractExternalPrincipal#equals(java.lang.Object)
   */
  public boolean equals(Object another)
  {
    // This type and the session-id principal share the public credentials set, so the type check
    // keeps equal strings from colliding there.
    return
    another instanceof ExternalIdentityPrincipal
    && getName().equals(((ExternalIdentityPrincipal) another).getName());
  }
}
