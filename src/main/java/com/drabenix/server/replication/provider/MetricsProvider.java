/*
 * Builds a metrics element that reports replication latency, per-subscriber message counts and a
 * last message id, all read from the replication singletons at call time. serialize writes the
 * three timing elements, then opens message-count and passes the durable-subscription data to
 * storeMessageCount. That method fills in the subscribers, steps back out one level and opens
 * message-id. So the text serialize writes last belongs to message-id when one of the two mode
 * branches ran, and to message-count when neither did. One buffer is reused for the text values
 * and is cleared before each new value.
 */
package com.drabenix.server.replication.provider;

import com.drabenix.error.TLException;
import com.drabenix.server.Server;
import com.drabenix.server.messaging.JMSVendorFactory;
import com.drabenix.server.messaging.vendors.SubscriptionData;
import com.drabenix.server.replication.configuration.ReplicationImpl;
import com.drabenix.server.replication.reception.ReceptionLog;
import com.drabenix.server.replication.redo.RedoLogManager;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

import java.util.List;

/**
 * This is the MetricsProvider.  It is used to return the metrics for the
 * replication configuration.
 */

public class MetricsProvider extends ReplicationProvider
{
    //
    //constants
    //
    private static final String ROOT_NODE = "metrics"; 
    private static final String SENT_TIME = "message-sent-time";
    private static final String RECEIVED_TIME = "message-received-time"; 
    private static final String TIME_DIFFERENCE = "message-time-difference"; 
    private static final String MESSAGE_COUNT = "message-count";
    private static final String MESSAGE_ID = "message-id";
    private static final String CLIENT_ID = "client-id";
    private static final String SUBSCRIBER = "subscriber";
    //
    //instance methods
    //
    protected void serialize( OutputSequence destination,
                              QueryRuntime queryRuntime ) throws TLException
    {
    	UnsyncStringBuffer value = new UnsyncStringBuffer();

    	storeElement( queryRuntime, destination, ROOT_NODE);
    	storeElement( queryRuntime, destination, SENT_TIME);
        // Each element opens at depth 1 and its text at depth 2 brings the depth back to 1, so the
        // timing elements are siblings under metrics.
        storeText( destination, value.append(ReplicationImpl.getInstance().getLatency().getSentTimeLexical() ) );
        // append accumulates, so this clear keeps the received time from having the sent time in
        // front of it.
        value.clear();
        storeElement( queryRuntime, destination, RECEIVED_TIME);
        storeText( destination, value.append(ReplicationImpl.getInstance().getLatency().getReceivedTimeLexical() ) );
        storeElement( queryRuntime, destination, TIME_DIFFERENCE);
        value.clear();
        storeText( destination, value.append(ReplicationImpl.getInstance().getLatency().getTimeDifferenceLexical() ) );
        storeElement( queryRuntime, destination, MESSAGE_COUNT);
        
        value.clear();
        
        // Subscriber and standby servers read durable subscription 1 and report the reception
        // log's last processed id. A publisher reads subscription 0 and reports the redo log's
        // current reception key. With replication disabled and the server not a publisher, neither
        // branch runs, and the empty buffer becomes the text of message-count.
        if ((ReplicationImpl.getInstance().isInSubscriberMode() || ReplicationImpl.getInstance().isInStandByMode()) && 
               ReplicationImpl.getInstance().isReplicationEnabled())
        {
            storeMessageCount(JMSVendorFactory.getInstance().getVendor().getMessageCountInDurableSubscription(1), 
                    
                    destination, queryRuntime);
            
            value.append(String.valueOf(ReceptionLog.getInstance().getLastProcessedId() ));
        }
        else if (Server.isPublisher())
        {
            storeMessageCount(JMSVendorFactory.getInstance().getVendor().getMessageCountInDurableSubscription(0), 
                    
                    destination, queryRuntime);
        
            value.append(String.valueOf(RedoLogManager.getInstance().getRedoLog().getCurrentReceptionKey() ));
        }
        
        storeText( destination, value);
        
        value.clear();
    }
    
    
    /**
     * Called at depth 2, just after message-count opened. Each subscriber element opens at 2, gets
     * its client-id attribute at 3, then its count text at 3, which returns the depth to 2.
     */
    private void storeMessageCount(List<SubscriptionData> sublist, OutputSequence destination, 
            QueryRuntime queryRuntime) throws TLException
    {
        UnsyncStringBuffer buffer = new UnsyncStringBuffer();
        // Looked up once, with no namespace, and reused for every subscriber.
        QName attributeName =  queryRuntime.getNameTable().get( (String)null,  CLIENT_ID );
        
        for (SubscriptionData sub: sublist)
        {
            storeElement(queryRuntime, destination, SUBSCRIBER );
            
            storeAttribute(destination, attributeName, buffer.append(sub.getClientId()) );
            
            // Without this clear the count text would follow the client id that is already in the
            // buffer.
            buffer.clear();
            
            storeText(destination, buffer.append(String.valueOf(sub.getMessageCount()) ));
         
            buffer.clear();
        }
        
        // Drops the depth from 2 to 1 so that message-id opens as a sibling of message-count and
        // not inside it. The caller then writes message-id's text at depth 2.
        decrementDepth();
        
        storeElement( queryRuntime, destination, MESSAGE_ID);
    }
    
}
