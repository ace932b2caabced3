/*
 * Base NodeLocationModel that stores an id, returns the current time as its timestamp, and does
 * nothing on iteration: next returns null, reset is empty and getLocations returns null.
 */
package com.drabenix.server.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.xquery.metadata.NodeLocation;

public class AbstractNodeLocationModel implements NodeLocationModel {

    protected int m_id;

    public int getId() {
        return m_id;
    }

    public void setId(int id) {
        m_id = id;
    }

    /**
     * The time is read on each call, so two calls can differ.
     */
    public long getTimestamp() {
        return System.currentTimeMillis();
    }

    public NodeLocation next() throws TLException {
//        NOP
       return null;
    }

    public void reset() throws TLException {
//        NOP
    }

    public ByteArrayReference getLocations(NodeLocation[] locations, int oid, int offset) {
        return null;
    }

}
