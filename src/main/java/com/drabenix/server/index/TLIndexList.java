/*
 * Keeps TLIndexEntry objects in an ArrayList in the order they were added; iterator walks them in
 * that order, and add makes no duplicate check.
 */
package com.drabenix.server.index;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
    A list of index entries.
 */
public class TLIndexList {
    
    public TLIndexList()
    {
        m_indexEntries = new ArrayList();
    }
    
    public void add(TLIndexEntry indexEntry)
    {
        m_indexEntries.add(indexEntry);
    }
    
    public Iterator iterator() {
        return m_indexEntries.iterator(); 
    }
    
    public boolean isEmpty()
    {
        return m_indexEntries.isEmpty();
    }

    /* primary data members */
    
    private List m_indexEntries;
}
