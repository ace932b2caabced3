/*
 * Tracks which keys and which stems have been seen, in two separate sets chosen by isStem in
 * addNew. Lookups depend on CharArrayReference equality and hashing. end empties both sets.
 */
package com.drabenix.server.xquery.io;

import com.drabenix.util.CharArrayReference;

import java.util.HashSet;
import java.util.Set;

/**
 * DuplicateTokenKeyHandler.java
 *
 */
public class DuplicateTokenKeyHandler
{
    private final Set m_keySet = new HashSet();

    private final Set m_stemSet = new HashSet();

    /**
     * @param key
     */
    public boolean keyExists(CharArrayReference key)
    {
        return m_keySet.contains(key);
    }

    /**
     * @param key
     */
    public boolean stemExists(CharArrayReference key)
    {
        return m_stemSet.contains(key);
    }

    /**
     * @param isStem
     * @param key
     */
    public void addNew(boolean isStem, CharArrayReference key)
    {
        // The same text can be recorded once as a key and once as a stem without conflict.
        if (isStem)
        {
            m_stemSet.add(key);
        }
        else
        {
            m_keySet.add(key);
        }
    }

    public void end()
    {
        m_keySet.clear();

        m_stemSet.clear();
    }
}
