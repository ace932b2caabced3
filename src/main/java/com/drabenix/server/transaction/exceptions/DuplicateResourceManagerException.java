/*
 * Wraps a duplicate-resource-manager error, passing the given XAResource's toString text as the
 * error's argument.
 */
package com.drabenix.server.transaction.exceptions;

import javax.transaction.xa.XAResource;

public class DuplicateResourceManagerException extends com.drabenix.error.transaction.DuplicateResourceManagerException
{   
    public DuplicateResourceManagerException(XAResource xaResource) {
        this.setArguments(xaResource.toString());
    }
}
