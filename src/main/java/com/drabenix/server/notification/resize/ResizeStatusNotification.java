package com.drabenix.server.notification.resize;

import com.drabenix.server.Server;
import com.drabenix.server.notification.Notifiable;
import com.drabenix.server.resize.ResizeNotificationHandler;

/**
 * This class provides the event notification for Resize task
 */
public class ResizeStatusNotification 
    implements Notifiable
{
	public static final int RESIZE_TASK_START	= 2111759;
	public static final int RESIZE_TASK_STOP	= 2111762;
	
    public ResizeStatusNotification()
    {
    }
    
    /**
     * Method invoked from notificationHandler when message to handle is arrived
     * @param task start or stop task code
     * @param task_id task Id
     * @param user_data user data
     * @param message resize information
     * @return 0 if the message was accepted, -1 if it was null or empty
     */
    public static int updateStatus(
        int task, 
        final int task_id, 
        int user_data, 
        String[] message)
    {
        //check validity of message
        if (null != message && message.length > 0)
        {
        	Server o_server = Server.getInstance();
        	
            //don't do anything if not started yet
            if (o_server.isServerReady())
            {
                // The flag passed to the handler is true for a start and false for a stop. Any
                // other task code is ignored.
                if (RESIZE_TASK_START == task)
                {
                	ResizeNotificationHandler.getInstance().execute(
                    	message, true); //message having resize information
                }
                else if (RESIZE_TASK_STOP == task)
                {
                	ResizeNotificationHandler.getInstance().execute(
                    	message, false);
                }
            }
            
            // Any non-empty message returns 0, even when the server is not ready or the task code
            // is unknown. So 0 means the message was accepted, not that it was handled.
            return 0;
        }

        return -1;
    }    
}
