/*
 * Stores a list of mappings for one field, each from a logical offset and length to a physical
 * offset, and resolves a logical range back to a physical offset. Three parallel lists hold the
 * parts of each mapping at the same index. getPhysicalOffset first looks for an exact start; if
 * none matches, it hands off to retryOnLength, which maps into the nearest earlier mapping when
 * the range fits. Both return -1 when nothing matches.
 */
package com.drabenix.server.dsa.tlx.stub;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

class SystemEntryValue implements Serializable {

    /**
     * The three lists are parallel: index i in each describes the same mapping, so they must only
     * ever grow together, as the constructor and putPhysicalOffset do.
     */
    protected List m_fieldOffsetList;
    
    protected List m_physicalOffsetList;

    protected List m_lengthList;
    
    /**
     * Always equals the size of each list, because every insertion uses it as the index and then
     * increments it, which makes each add an append.
     */
    private int m_count;
    /** Create a new SystemEntryValue object */
    public SystemEntryValue() {
        m_fieldOffsetList = new ArrayList();
        m_physicalOffsetList = new ArrayList();
        m_lengthList = new ArrayList();
        m_count = 0;
    }

    /** Creates an entry holding a single offset mapping. */
    public SystemEntryValue(int fieldOffset, int physicalOffset, int length) {
        this();
        m_fieldOffsetList.add(m_count, new Integer(fieldOffset));
        m_physicalOffsetList.add(m_count, new Integer(physicalOffset));
        m_lengthList.add(m_count++, new Integer(length));
    }
    
    public int getPhysicalOffset(int fieldOffset, int length) {
        int physicalOffset = -1;
        boolean match = false;
        int j = 0;
        
        // When a logical offset appears more than once, the break keeps the earliest mapping. An
        // exact start wins regardless of the requested length.
        for(j = 0; j < m_fieldOffsetList.size(); j++) {
            if(fieldOffset == ((Integer)m_fieldOffsetList.get(j)).intValue()) {
                match = true;
                break;
            }
            
        }
        if (match)
            physicalOffset = ((Integer)m_physicalOffsetList.get(j)).intValue();
        else
            physicalOffset = retryOnLength(fieldOffset, length);
        
        return physicalOffset;
    }

    /*
     * Looks for the nearest recorded entry starting before fieldOffset and
     * maps into it when the requested range fits inside that entry.
     */
    private int retryOnLength(int fieldOffset, int length) {
        int physicalOffset = -1;
        boolean match = false;
        int j;
        int matchIndex = -1;
        int currentOffset = Integer.MAX_VALUE;
        int recLen = 0;
        int recPhysicalOffset = 0;
        int recFieldOffset = 0;
        
        for(j = 0; j < m_fieldOffsetList.size(); j++) {
            if(((Integer)m_fieldOffsetList.get(j)).intValue() < fieldOffset) {
                matchIndex = j;
                currentOffset = ((Integer)m_fieldOffsetList.get(j)).intValue();
                break;
            }
        }
        // Continues past the first hit to find the largest start that is still below fieldOffset.
        // If the first loop found nothing, j equals the size and this loop does not run.
        for(j = j+1; j < m_fieldOffsetList.size(); j++) {

            if(fieldOffset > ((Integer)m_fieldOffsetList.get(j)).intValue()) {
                if (((Integer)m_fieldOffsetList.get(j)).intValue() > currentOffset) {
                    matchIndex = j;
                    currentOffset = ((Integer)m_fieldOffsetList.get(j)).intValue();
                }
            }
            
        }
        if (matchIndex != -1) {
            recLen = ((Integer)m_lengthList.get(matchIndex)).intValue();
            recFieldOffset = ((Integer)m_fieldOffsetList.get(matchIndex)).intValue();
            recPhysicalOffset = ((Integer)m_physicalOffsetList.
                                  get(matchIndex)).intValue();
            // Example with mappings (0, phys 100, len 50) and (60, phys 300, len 20): a request
            // for 70 with length 5 selects start 60, and 75 <= 80 gives 300 + 10 = 310. With
            // length 15, 85 > 80 gives -1, and the mapping at 0 is not tried.
            if (length + fieldOffset <= recFieldOffset + recLen) {
                physicalOffset = 
                    recPhysicalOffset +
                    (fieldOffset - recFieldOffset);
            }
        }
        return physicalOffset;
    }

    /**
     * Appends without checking for an existing logical offset, so for a duplicate the earlier
     * entry keeps winning in both lookups.
     */
    public void putPhysicalOffset(int fieldOffset, int physicalOffset, int length) {
        m_fieldOffsetList.add(m_count, new Integer(fieldOffset));
        m_physicalOffsetList.add(m_count, new Integer(physicalOffset));
        m_lengthList.add(m_count++, new Integer(length));
    }

}
