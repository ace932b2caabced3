/*
 * Serves as the JNDI object factory that TLUserTransaction.getReference names, so a lookup of that
 * reference is resolved here into a user transaction object.
 */
package com.drabenix.server.transaction;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

/**
 * JNDI factory for user tx objects.
 */
public class                   TLUserTransactionObjectFactory
                   implements  ObjectFactory
{

  //----
  // ObjectFactory implementation
  //----

    /**
     * {@inheritDoc}
     */
    public Object getObjectInstance(  Object      obj,
                                      Name        name,
                                      Context     nameCtx,
                                      Hashtable   environment
                                   )
                           throws Exception
    {
        // Every argument is ignored; a fresh instance is enough because TLUserTransaction has no
        // instance fields and forwards each call to the server's transaction manager.
        return new TLUserTransaction();
    }

}
