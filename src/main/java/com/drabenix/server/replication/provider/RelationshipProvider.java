/*
 * Writes the data of one publisher-subscriber relationship as a relationship-data element. It
 * carries a role attribute, an optional name attribute and one tlserver child per listed server.
 * Each tlserver has a client-id attribute plus ipaddress and port children that hold text.
 */
package com.drabenix.server.replication.provider;

import com.drabenix.error.TLException;
import com.drabenix.server.dataobjects.RelationshipData;
import com.drabenix.server.replication.relationship.PublisherSubscriberRelationship;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

/**
 * This is the RelationshipProvider.  It is used to return
 * the current relationship data.
 */

public class RelationshipProvider extends ReplicationProvider
{
    //
    //instance variables
    //
    private static final String ROOT_NODE = "relationship-data";
    private static final String ROLE = "role";
    private static final String NAME = "name";
    private static final String IP = "ipaddress";
    private static final String PORT = "port";
    private static final String SERVER = "tlserver";
    private static final String CLIENT_ID = "client-id";
    private PublisherSubscriberRelationship m_relationship;

    //
    //constructor
    //
    public RelationshipProvider( PublisherSubscriberRelationship relationship ) 
    {
         m_relationship = relationship;
    }

    //
    //instance methods
    //
    protected void serialize(  OutputSequence destination, 
                             QueryRuntime queryRuntime ) throws TLException
    {
        RelationshipData data = m_relationship.getRelationshipData();
        QNameTable qNameTable = queryRuntime.getNameTable();    

        storeElement( queryRuntime, destination, ROOT_NODE );
        storeAttribute( destination,
                        qNameTable.get( (String)null, ROLE ),
                        new CharString( data.getRole().toString() ) );

        // The name attribute is left out when the relationship has no name.
        String name = data.getName();
        if ( null != name )
        {
            storeAttribute( destination,
                            qNameTable.get( (String)null, NAME ),
                            new CharString( name ) );
        }
        // The server count is read once, before the loop; with zero servers the root keeps only
        // its attributes. depth is captured as 1, just after the root opened.
        for ( int i = 0, length = data.getTlserverCount(), depth = getCurrentDepth();
                 i < length; i++)
        {
            // The reset is needed because each server ends at depth 2: ipaddress and port each
            // open and close around their text, but tlserver itself never gets text. Without it
            // the second tlserver would open at 2, inside the first, rather than at 1 under the
            // root.
            setCurrentDepth(depth);
            storeElement( queryRuntime, destination, SERVER );
            // Written at depth 2, one level below the tlserver that just opened.
            storeAttribute( destination,
                            qNameTable.get( (String)null, CLIENT_ID ),
                            new CharString( data.getTlserver(i).getClientId() ) );
            storeElement( queryRuntime, destination, IP );
            storeText( destination, new CharString( data.getTlserver(i).getIpaddress() ) );
            storeElement( queryRuntime, destination, PORT );
            storeText( destination,
                       new CharString( String.valueOf( data.getTlserver(i).getPort() ) ) );
        }
    }
}
