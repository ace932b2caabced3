package com.drabenix.server.security.jaas.principal;

/**
 *
 * ExternalGroupPrincipal denotes an external (from an application point-of-view)
 * group.
 *
 */
public class ExternalGroupPrincipal extends AbstractExternalPrincipal {
    public ExternalGroupPrincipal(String name) {
        super(name);
    }
    
    /*
     * (non-Javadoc)
     * @see com.drabenix.server.security.jaas.principal.AbstractExternalPrincipal
   * #equals(java.lang.Object)
     */
    public boolean equals(Object another) {
        // Equality needs the same name and an ExternalGroupPrincipal, so a group never equals an
        // identity or credential entry of that name.
        return
         another instanceof ExternalGroupPrincipal &&
         getName().equals(((ExternalGroupPrincipal)another).getName());
    }
    
}
