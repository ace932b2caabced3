package com.drabenix.server.bootstrap;

/**
 *  Class for default Server attribute values.
 *
 */
public final class Default
{
    /**
     * Private constructor so this holder class is never instantiated.
     */
    private Default()
    {
    }
}
