/*
 * Represents a token as a char array reference, with a stem flag and the node locations where it
 * occurs. Ordering defers to the token's own compareTo, while equality needs both the same byte
 * length and equal tokens. Locations are stored in a NodeInfo that is created from the first
 * location's id.
 */
package com.drabenix.server.xquery.io;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.metadata.NodeLocation;

public class TokenKey implements Comparable
{
    private int m_lengthInBytes;
    private boolean m_isStem;
    private CharArrayReference  m_token;
    private NodeInfo m_nodeInfo;

    public TokenKey( CharArrayReference token, boolean isStem)
    {
        // Byte length is twice the char count: a 5-char token gives 10.
        m_lengthInBytes = token.getLength() << 1;
        m_token = token;
        m_isStem = isStem;
    }

    /**
     * Compares tokens only, ignoring the stem flag and locations; a non-TokenKey argument throws
     * ClassCastException.
     */
    public int compareTo(Object obj)
    {
        TokenKey that = (TokenKey)obj;
        return this.m_token.compareTo( that.m_token);
    }

    public boolean equals(Object obj)
    {
        boolean isEqual = false;
        if( obj instanceof TokenKey)
        {
            TokenKey that = (TokenKey)obj;
            {
                // Identity matches at once; otherwise both length and token must match, and the
                // stem flag is never compared.
                isEqual = ( (this == that) ||
                            ( (this.m_lengthInBytes == that.m_lengthInBytes) &&
                              (this.m_token.equals( that.m_token))));
            }
        }
        return isEqual;
    }

    public String toString()
    {
        return new StringBuffer("[ ").append(m_token).
                                      append(", ").append(m_lengthInBytes).
                                      append(", ").append(m_isStem).
                                      append(" ]").toString();
    }

    public CharArrayReference getToken() { return m_token; }
    public boolean isStem() { return m_isStem; }
    public void setIsStem( boolean isStem) { m_isStem = isStem; }

    public int length() { return m_lengthInBytes; }

    public void addLocation( NodeLocation location)
    {
        // A null location is ignored.
        if(location != null)
        {
            // Every later location must carry the same id as the first, which is checked only when
            // assertions are enabled.
            if( m_nodeInfo == null)
                m_nodeInfo = new NodeInfo(location.getId());

            assert(location.getId() == m_nodeInfo.getId()): "TokenKey::addLocation(): location ID differs from node info ID.";

            m_nodeInfo.addLocation(location.copy());
        }
    }

    /**
     * Returns null until at least one non-null location has been added.
     */
    public ByteArrayReference getLocation() { return (m_nodeInfo != null)?m_nodeInfo.getLocations():null; }
}
