package com.drabenix.server.xquery.io;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.xquery.metadata.NodeLocation;
import com.drabenix.xquery.metadata.location.DirectStreamCharacterOffset;
import com.drabenix.xquery.metadata.location.LogicalNodeOffset;

/**
 * Collects locations for one node or field id, skipping consecutive repeats. For threshold ids,
 * collection stops once MAX_LOCATIONS would be exceeded.
 */
public class NodeInfo
{
    private int m_id;

    private NodeLocation m_previous;
    private NodeLocation[] m_locations;
    /**
     * Index of the last stored location; -1 means none.
     */
    private int m_index;

    // Cleared once the location threshold is reached; no more locations are collected.
    private boolean m_desiresLocation;
    // Set for direct stream character and logical node offsets to stop
    // collecting locations after MAX_LOCATIONS entries.
    private boolean m_employThreashold;

    private static final int MAX_LOCATIONS = 20;
    private static final int DEFAULT_SIZE  = 4;

    private static final int[] THRESHOLD_SET = new int[]
    {
        DirectStreamCharacterOffset.ID,
        LogicalNodeOffset.ID
    };

    /**
     * Creates a new node metadata.
     */
    public NodeInfo(int id)
    {
        m_id = id;

        m_desiresLocation = true;

        m_index = -1;

        // Find a threshold set
        for(int i=0;i<THRESHOLD_SET.length;i++) {
            if (id == THRESHOLD_SET[i]) {
                m_employThreashold = true;
                break;
            }
        }
    }

    /**
     * @param location
     */
    public void addLocation(NodeLocation location)
    {
        assert location != null : "NodeInfo::addLocation(): location is null.";

        // Optimization
        if (m_desiresLocation)
        {
            if (m_locations == null)
            {
                m_locations = new NodeLocation[DEFAULT_SIZE];
                m_index     = -1;
            }

            // Add location only if it differs from the previous one.
            boolean shouldAdd = true;

            if (m_previous != null && isEqual(m_previous, location))
            {
                shouldAdd = false;
            } else {
                // The previous location is updated only when the new one differs.
                m_previous = location;
            }

            // Check threshold
            if (m_employThreashold && shouldAdd &&
                ((m_index + 1) >= MAX_LOCATIONS)) 
            {
                shouldAdd = false;
                m_locations = null;
                m_desiresLocation = false;
            }

            if (shouldAdd)
            {
                ensureCapacity();

                m_locations[++m_index] = location;
            }
        }
    }

    /**
     * Returns the node/db field id.
     * @return
     */
    public int getId()
    {
        return m_id;
    }

    /**
     * Returns byte array reference with positions embedded based on field/node id.
     *
     * @return
     */
    public ByteArrayReference getLocations()
    {
        // Get location model for the id
        NodeLocationModel model = NodeLocationModelFactory.getLocationModel(m_id);

        // Returns null when nothing was collected or the threshold discarded everything.
        return (m_locations != null) ? model.getLocations(m_locations, (m_index + 1), 0) : null;
    }


    /**
     * Grows by DEFAULT_SIZE each time: 4, then 8, then 12.
     */
    private void ensureCapacity()
    {
        if ((m_index + 1) >= m_locations.length)
        {
            NodeLocation[] temp = new NodeLocation[m_locations.length + DEFAULT_SIZE];

            System.arraycopy(m_locations, 0, temp, 0, m_index + 1);

            m_locations = temp;
        }
    }

    private boolean isEqual(NodeLocation location, NodeLocation other)
    {
        boolean isEqual = false;

        if (location == other)
        {
            isEqual = true;
        }
        else if (location.getId() == other.getId())
        {
            int id = location.getId();

            // For ids other than the two threshold ids, getValue returns 0 for both locations, so
            // they count as equal.
            isEqual = (getValue(id, location) == getValue(id, other));
        }

        return isEqual;
    }

    private int getValue(int id, NodeLocation location)
    {
        int position = 0;

        // Get value
        if (id == DirectStreamCharacterOffset.ID)
        {
            position = ((DirectStreamCharacterOffset) location).getStreamOffset();
        }
        else if (id == LogicalNodeOffset.ID)
        {
            position = ((LogicalNodeOffset) location).getNodeOffset();
        }

        return position;
    }

}
