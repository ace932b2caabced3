package com.drabenix.server.xquery.io;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.xquery.metadata.NodeLocation;
import com.drabenix.xquery.streaming.LocationModel;

public interface NodeLocationModel extends LocationModel
{
    /**
     * Model type code written in the low byte of the id/type header short.
     */
    public static final int DISCRETE_MODEL = 1;

    public static final int RANGE_MODEL = 2;

    /**
     * Returns an array with node locations.
     * @param locations
     * @param length
     * @param offset
     * @return
     */
    public ByteArrayReference getLocations(NodeLocation[] locations, int length, int offset);

    /**
     * Sets node/field id.
     * @param id
     */
    public void setId(int id);
}
