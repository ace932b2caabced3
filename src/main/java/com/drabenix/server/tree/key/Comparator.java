package com.drabenix.server.tree.key;

import com.drabenix.error.jmsadapter.InvalidKeyException;

/**
 * Key contract: equality, less-than ordering, and a fixed-length byte form of the key.
 */
public interface Comparator
{
    boolean isEqual (Object other) throws InvalidKeyException;

    boolean lessThan (Object other) throws InvalidKeyException;

    byte[] getCanonicalForm ();

    int getCanonicalLength ();
}
