package com.drabenix.server.security.jaas.principal;

import com.drabenix.server.common.TraceLogMessage;

import java.security.Principal;

/**
 *
 * Abstract class to be used as a default implementation for
 * external principals.
 *
 */

public class AbstractExternalPrincipal implements Principal
{
  private final String m_principalName;

  private final int m_principalId;

  protected AbstractExternalPrincipal (String name)
  {
    m_principalName = name;
    // The hash is taken from the name, so a null name fails here with a NullPointerException.
    m_principalId = m_principalName.hashCode();
    // the name may be a credential, so only the principal type is logged
    TraceLogMessage.info("construct a new principal: "+getClass().getName());
  }

  /*
   * (non-Javadoc)
   * @see java.security.Principal#getName()
   */
  public String getName() { return m_principalName; }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  public boolean equals(Object another)
  {
    // Subclasses narrow equals to their own type, so principals of different types with the same
    // name are unequal yet share a hash code.
    return
      another instanceof AbstractExternalPrincipal &&
      m_principalName.equals(
          ((AbstractExternalPrincipal)another).m_principalName);
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  public int hashCode() { return m_principalId; }

  public String toString()
  {
    // Output has the shape "hash:name"; for example the name "a" gives "97:a".
    return new StringBuffer().append(m_principalId).append(':').append(m_principalName).toString();
  }
}
