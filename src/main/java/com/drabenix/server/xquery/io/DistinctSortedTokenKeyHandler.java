/*
 * Collects distinct token keys, each mapped to a TokenKey that holds a stem flag and its
 * locations. The map is a TreeMap ordered by compareTo when sorting is requested, and a HashMap
 * otherwise. addKey stores the first copy of a key, releases later copies, and appends the
 * location on every call. DistinctSortedTokenKeyStemHandler overrides the stem overload to keep
 * stem lists. end clears the map.
 */
package com.drabenix.server.xquery.io;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.metadata.NodeLocation;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * DistinctSortedTokenKeyHandler.java
 *
 */
public class DistinctSortedTokenKeyHandler
{
    private final Map<CharArrayReference, TokenKey> m_keys;
    
    /**
     * Default is unsorted, backed by a HashMap.
     */
    public DistinctSortedTokenKeyHandler()
    {
        this(false);
    }
    
    /**
     * @param sort
     */
    public DistinctSortedTokenKeyHandler(boolean sort)
    {
        m_keys = (sort == true) ? new TreeMap<CharArrayReference, TokenKey>(new TokenKeyComparator()) :
                                                        new HashMap<CharArrayReference, TokenKey>();
    }

    /**
     * Add a new distinct key in a sorted manner.
     * The key must be a copy of the actual buffer.
     * If the key already exists, the copy is released.
     * @param key
     * @param isStem
     * @param location
     * @param shouldCopy
     * @return <code>true</code> if added; false otherwise.
     */
    public boolean addKey(CharArrayReference key, boolean isStem, NodeLocation location, boolean shouldCopy)
    {
        assert key != null : "DistinctSortedTokenKeyHandler::addKey(): key is null.";

        boolean keyAdded = false;

        // The copy is both the lookup key and the stored key when the key is new.
        CharArrayReference nkey = key.copy(shouldCopy);

        TokenKey tk = m_keys.get(nkey);
        if (tk == null)
        {
            tk = new TokenKey(nkey, isStem);

            m_keys.put(nkey, tk);

            keyAdded = true;
        }
        else
        {
            // Non-stem wins: a key added first as stem and later as non-stem ends non-stem, but
            // never the reverse.
            if (!isStem && tk.isStem())
            {
                tk.setIsStem(false);
            }

            // The map keeps its first key object, so this duplicate copy is released.
            nkey.release();
        }

        // Runs for new and duplicate keys alike, so every call adds a location.
        tk.addLocation(location);

        return keyAdded;
    }

    /**
     * The stem is ignored and the key is added as non-stem; DistinctSortedTokenKeyStemHandler
     * overrides this to record stems.
     */
    public boolean addKey(CharArrayReference key, CharArrayReference stem, NodeLocation location, boolean shouldCopy)
    {
        return addKey(key, false, location, shouldCopy);
    }

    public void end()
    {
        m_keys.clear();
    }

    /**
     * @return
     */
    public Iterator<Map.Entry<CharArrayReference, List<CharArrayReference>>>  stems()
    {
        return null;
    }

    /**
     * @return
     */
    public Iterator<CharArrayReference> keys()
    {
        // Keys come in sorted order only when the TreeMap was chosen.
        return m_keys.keySet().iterator();
    }


    /**
     * @return
     */
    public TokenKey getTokenKey(CharArrayReference key)
    {
        return m_keys.get(key);
    }

    /**
     * Orders keys by CharArrayReference.compareTo. equals is true only for the same comparator
     * instance.
     */
    static class TokenKeyComparator implements Comparator<CharArrayReference>
    {
        public int compare(CharArrayReference o1, CharArrayReference o2)
        {
            return o1.compareTo(o2);
        }

        @Override
        public boolean equals(Object obj)
        {
            return this == obj;
        }
    }

}
