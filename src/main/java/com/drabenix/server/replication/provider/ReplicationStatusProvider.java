/*
 * Writes one status element, named and valued by the constructor arguments. When replication is
 * enabled, its attributes report the connection, processing, sync and switchover state. The text
 * is the configured value only when both the connection and processing flags are set, and the
 * literal error otherwise; with replication disabled the value is written alone. A publisher also
 * gets a redolog child that records whether the redo log handler is enabled. Attribute names come
 * from the runtime given to the constructor, while element names use the runtime passed to
 * serialize.
 */
package com.drabenix.server.replication.provider;

import com.drabenix.error.TLException;
import com.drabenix.server.messaging.common.JMSConstants;
import com.drabenix.server.messaging.processor.MessageReceiver;
import com.drabenix.server.messaging.transport.ReplicationEngineManager;
import com.drabenix.server.replication.configuration.ReplicationImpl;
import com.drabenix.server.replication.reception.ReceptionLog;
import com.drabenix.server.replication.redo.RedoLogManager;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.QueryRuntime;

/**
 * This is the provider which will return the status of the replication
 * configuration.
 */
public class ReplicationStatusProvider extends DefaultReplicationProvider
{
    //
    //instance variables
    //
	public boolean m_isConnected;
	public boolean m_isProcessingActive;

	/**
	 * Used both as an attribute value and as the replacement text when the status is not good.
	 */
	private static final CharArrayReference ERROR =
        new UnsyncStringBuffer( "error" );
    private static final CharArrayReference ACTIVE =
        new UnsyncStringBuffer( "active" );

    /**
     * Attribute names, looked up in the name table without a namespace.
     */
    private static final String CONNECTION = "connection";
    private static final String PROCESSING = "processing";
    private static final String SWITCHOVER = "switchover";
    private static final String REDOLOG = "redolog";
    private static final String NOT_IN_SYNC = "replication-not-in-sync";
    
    private QueryRuntime m_queryRuntime;

    //
    //constructor
    //
	public ReplicationStatusProvider( String name, 
								String value,
                                boolean isConnected,
                                boolean isProcessingActive, 
                                QueryRuntime queryRuntime )
	{
		super( name, value );

		m_isConnected = isConnected;
		m_isProcessingActive = isProcessingActive;
        m_queryRuntime = queryRuntime;
	}

    //
	//methods
    //
	@Override
	protected void serialize( OutputSequence destination, 
							  QueryRuntime queryRuntime ) throws TLException
	{
		storeElement( queryRuntime, destination, getElementName() );
		
		boolean enabled = ReplicationImpl.getInstance().isReplicationEnabled();
		boolean publisher = ReplicationImpl.getInstance().isInPublisherMode();
		
		if (enabled)
		{
        	storeAttribute( destination,
                            m_queryRuntime.getNameTable().getName( null, CONNECTION ),
                            m_isConnected ? ACTIVE : ERROR );
            // A subscriber takes its processing flag from the constructor, while a publisher asks
            // the producer handler whether it is active.
            if (ReplicationImpl.getInstance().isInSubscriberMode() )
            {
                storeAttribute(destination,
                        m_queryRuntime.getNameTable().getName( null, PROCESSING ),
                        m_isProcessingActive ? ACTIVE : ERROR);
            }
            if (publisher)
            {
                storeAttribute(destination, 
                        m_queryRuntime.getNameTable().getName( null, PROCESSING),
                        ReplicationEngineManager.getInstance().getJMSHandlerFactory().getHandler(JMSConstants.CLIENT_TYPE_PRODUCER)
                                .isActive()  ? ACTIVE : ERROR );
            }
            
            // The out-of-sync and switchover attributes are written only for non-publishers and
            // only with the value true. When the condition is false, the attribute is absent.
            if (!publisher && ReceptionLog.getInstance().isReplicationOutOfSync())
            {
            	storeAttribute( destination, 
            			m_queryRuntime.getNameTable().getName(null, NOT_IN_SYNC),
                        XSBoolean.TRUE ); 
            }
            
            if (!publisher && MessageReceiver.getInstance().isSwitchingOver())
            {
                storeAttribute(destination, 
                        m_queryRuntime.getNameTable().getName(null, SWITCHOVER),
                        XSBoolean.TRUE);
            }
        	// For example, connected but with processing false gives the text error, even though
        	// the connection attribute says active.
        	if (m_isConnected && m_isProcessingActive)
        	{
        		storeText(destination, getValue());
        	}
        	else
        	{
        		storeText(destination, ERROR);
        	}
        	
            // storeText has just brought the depth from 1 back to 0. Without this increment,
            // redolog would be written at depth 0, beside the status element. Raising it to 1
            // places redolog inside the status element and its attribute at 2.
            if (publisher)
            {   
                incrementDepth();
               storeElement(queryRuntime, destination, REDOLOG);
                        
                
                XSBoolean bool = new XSBoolean( RedoLogManager.getInstance().getRedoLog().getRedoLogHandler().isEnabled() );
                
                // The attribute name is the string form of the ACTIVE constant.
                storeAttribute(destination, 
                        m_queryRuntime.getNameTable().getName( null, ACTIVE.toString()),
                        bool );
            }
            
        }
        else
        {
            // With replication disabled, no attributes are written and the configured value
            // becomes the text whatever the two flags say. The text goes in at depth 1 and brings
            // the depth back to 0.
            storeText( destination, getValue() );
        }
	}
}
