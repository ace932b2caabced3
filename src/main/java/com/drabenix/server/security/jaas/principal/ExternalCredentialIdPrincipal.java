/*
 * Principal type in which the login module's commit stores the password among the Subject's
 * private credentials.
 */
package com.drabenix.server.security.jaas.principal;

/**
 *
 * ExternalCredentialIdPrincipal
 *
 */
public class ExternalCredentialIdPrincipal extends AbstractExternalPrincipal
{
  public ExternalCredentialIdPrincipal(String name)
  {
    super(name);
  }

  /*
   * (non-Javadoc)
   * @see com.drabenix.server.security.jaas.principal.AbstractExternalPrincipal#equals(java.lang.Object)
   */
  public boolean equals(Object another)
  {
    // Requiring this type keeps it unequal to other principal types holding the same string.
    return
    another instanceof ExternalCredentialIdPrincipal
    && getName().equals(((ExternalCredentialIdPrincipal)another).getName());
  }

}
