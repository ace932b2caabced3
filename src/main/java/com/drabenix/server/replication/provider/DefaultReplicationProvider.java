package com.drabenix.server.replication.provider;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

/**
 * This is the default replication provider.  It is used to return a non-compound value for a given element.
 */

public class DefaultReplicationProvider extends ReplicationProvider 
{
    //
    //instance variables
    //
    private final String m_name;
    private final CharArrayReference m_value;

    //
    //constructor
    //
    public DefaultReplicationProvider( String name,
                                       String value )
    {
        m_name = name;
        // The value is wrapped once here, so every serialize call writes the same text.
        m_value = new CharString( value );
    }

    //
    //methods
    //
    protected void serialize( OutputSequence destination,
                              QueryRuntime queryRuntime ) throws TLException
    {
        // An element followed by its text leaves the depth where it started, so this provider adds
        // no net nesting.
        storeElement( queryRuntime, destination, m_name );
        storeText( destination, m_value );
    }

	public String getElementName() 
	{
		return m_name;
	}

	public CharArrayReference getValue()
	{
		return m_value;
	}
}
