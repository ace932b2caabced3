/*
 * Status codes returned by the notification handlers: zero means accepted, five asks for a retry.
 */
package com.drabenix.server.notification;

public interface Notifiable 
{
	public final static int OK_STATUS = 0;
	public final static int RETRY_STATUS = 5;
}
