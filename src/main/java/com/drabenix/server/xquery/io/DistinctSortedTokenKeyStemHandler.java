package com.drabenix.server.xquery.io;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.metadata.NodeLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * DistinctSortedTokenKeyStemHandler.java
 *
 */
public class DistinctSortedTokenKeyStemHandler extends DistinctSortedTokenKeyHandler
{
    /**
     * Maps each stem to the tokens first added with it. Duplicate tokens are not listed again.
     */
    private Map<CharArrayReference, List<CharArrayReference>> m_stems;

    public DistinctSortedTokenKeyStemHandler()
    {
        // Uses the base default, so keys are kept unsorted.
        super();

        m_stems = new HashMap<CharArrayReference, List<CharArrayReference>>();
    }

    /**
     * Add a new distinct key in a sorted manner.
     * The key must be a copy of the actual buffer.
     * If the key already exists, the copy is released.
     *
     * @param key
     * @param stem
     * @param location
     * @param shouldCopy
     * @return <code>true</code> if added; false otherwise.
     */
    public boolean addKey(CharArrayReference key, CharArrayReference stem, NodeLocation location, boolean shouldCopy)
    {
        assert key != null : "DistinctSortedTokenKeyStemHandler::addKey(): key is null.";

        // The base receives shouldCopy true and keeps its own copy, so this token is the one
        // stored in the stem list.
        CharArrayReference token = key.copy(shouldCopy);

        // Tokens from this path are always registered as non-stems.
        boolean tokenAdded = addKey(token, false, location, true);

        if (tokenAdded)
        {
            // Copy stem
            stem = stem.copy(true); 

            // Get or create stem.
            List<CharArrayReference> tokens = m_stems.get(stem);
            if (tokens == null)
            {
                tokens = new ArrayList<CharArrayReference>();
                
                m_stems.put(stem, tokens);
            }
            else
            {
                // Deallocate stem when it's already in the map.
                stem.release();
            }
            
            tokens.add(token);
        }
        else
        {
            // A duplicate token's copy is not kept anywhere, so it is released.
            token.release();
        }
        
        return tokenAdded;
    }


    public void end()
    {
        // Clear stems     
        m_stems.clear();

        super.end();
    }

    /**
     * @return
     */
    public Iterator<Map.Entry<CharArrayReference, List<CharArrayReference>>> stems()
    {
        return m_stems.entrySet().iterator();
    }
}
