/*
 * Writes one jms-vendors element that holds a name child for each value JmsVendors.enumerate
 * returns, with the vendor's string form as the child's text. The root element gets no text, so
 * the depth stays at 1 after it opens, and every name child opens at that depth.
 */
package com.drabenix.server.replication.provider;

import com.drabenix.error.TLException;
import com.drabenix.server.dataobjects.replication.types.JmsVendors;
import com.drabenix.util.CharString;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

import java.util.Enumeration;

/**
 * This provider is used to gather up all available JMS vendors.
 * 
 */
public class JMSVendorProvider extends ReplicationProvider
{
    private static final String ROOT_NODE = "jms-vendors";
    private static final String NAME = "name";
    
    //
    //instance methods
    //
    @SuppressWarnings("unchecked")
	protected void serialize(  OutputSequence destination,
                               QueryRuntime queryRuntime ) throws TLException
    {
        storeElement( queryRuntime, destination, ROOT_NODE );
        Enumeration<JmsVendors> vendors = JmsVendors.enumerate();
        JmsVendors vendor = null;
        while ( vendors.hasMoreElements() )
        {
        	// storeElement raises the depth to 2 for the text and storeText lowers it to 1 again,
        	// so each name lands as a sibling under the root.
        	String value = vendors.nextElement().toString();
        	storeElement( queryRuntime, destination, NAME );
        	storeText( destination,
                       new CharString( value ) );
        }
    }
}
