/*
 * Writes a native-side message to the trace log, but only when the server reports ready and the
 * task code equals TLX_LOGGING_TASK. The user data becomes the log key as a decimal string, and
 * the first message entry becomes the text.
 */
package com.drabenix.server.notification.log;

import com.drabenix.server.Server;
import com.drabenix.server.embedded.log.TLXTraceLogWriter;
import com.drabenix.server.notification.Notifiable;

public class LoggingStatusNotification 
	implements Notifiable
{
	public static final int TLX_LOGGING_TASK = 125185;
	
	public LoggingStatusNotification()
	{
	}
	
	public static int log(
		final int			task,
		final int			taskID,
		final int			userData,
		final String[]		message)
	{
		Server server = Server.getInstance();
		
		if (server.isServerReady())
		{
			if (TLX_LOGGING_TASK == task)
			{
				//message from native side - writes in tracelog
				TLXTraceLogWriter.getInstance().log(
					String.valueOf(userData),
					message[0]);
			}
		}
		
		// The result is 5 whether or not anything was logged.
		return 5;
	}
}
