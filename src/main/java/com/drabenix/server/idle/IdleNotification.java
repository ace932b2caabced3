package com.drabenix.server.idle;

import com.drabenix.error.TLException;
import com.drabenix.server.async.AsyncAction;
import com.drabenix.server.async.AsyncManager;

/**
 * Class to track system idle time. 
 * An IdleNotification object tracks when the system has
 * been idle for a number of consecutive minutes. Once the
 * system has reached the idle time defined in the notification,
 * the execute function is called.
 *
 */
public abstract class IdleNotification extends AsyncAction
{
	private String m_id;
	private int m_minutesToWait;
	private boolean m_doesStopOnActive;
	private boolean m_isActiveOnBatteries;
	
	/**
	 * Initialize new IdleNotification object.
	 * 
	 * @param id - name of object
	 * @param minutesToWait - number of minutes of idle time after which to be triggered
	 * @param doesStopOnActive - should the triggering stop once there is real activity 
	 *           by the user
	 * @param isActiveOnBatteries - triggering should occur on battery driven computers as well
	 */
	public IdleNotification(String id,
							int minutesToWait,
							boolean doesStopOnActive, 
							boolean isActiveOnBatteries){
		m_id = id;
		m_minutesToWait = minutesToWait;
		m_doesStopOnActive = doesStopOnActive;
		m_isActiveOnBatteries = isActiveOnBatteries;
	}
	
	/**
	 * Shutdown idle notification support
	 * 
	 * @throws TLException
	 */
	public static void shutdown() throws TLException{
		// Tears down the native idle subsystem as a whole, not just this notification. When the
		// native library could not be set up, this throws TLException like every other native
		// call.
		IdleNotificationNative.destroySubsystemNative();
	}
	
	/**
	 * The code to be triggered goes here
	 *
	 */
	public abstract void execute();

	/**
	 * Gets the name of the object.
	 * 
	 * @return - name
	 */
	public String getId(){
		return m_id;
	}
	
	/**
	 * Returns the idle time in minutes
	 * 
	 * @return - idle time in minutes.
	 */
	public int getMinutesToWait(){
		return m_minutesToWait;
	}
	
	/**
	 * Should the notification be stopped on user activity
	 * 
	 * @return - true if should stop, false otherwise
	 */
	public boolean stopOnActive(){
		return m_doesStopOnActive;
	}
	
	/**
	 * Are notifications active on battery driven computers
	 * 
	 * @return - true if yes, false otherwise
	 */
	public boolean activeOnBatteries()
	{
		return m_isActiveOnBatteries;
	}

	/**
	 * Start notification triggering
	 * 
	 * @throws TLException
	 */
	public void registerForIdleTime() throws TLException{
		// create() runs first, and the listen call then receives getNativeAction(). Registration
		// with AsyncManager comes between them.
		create();
		AsyncManager.getInstance().add(this);
		IdleNotificationNative.nativeListenNative(getNativeAction());
	}

	/**
	 * Unregister the idle notification
	 * 
	 * @throws TLException
	 */
	public void unregister() throws TLException{
		// Unregistering reverses the registration order: the action leaves the manager before
		// destroy() runs.
		AsyncManager.getInstance().remove(this);
		destroy();
	}

	/**
	 * Passes the four constructor values unchanged to the native layer and returns its handle for
	 * this notification.
	 */
	protected long newNativeAction() throws TLException
	{
		return IdleNotificationNative.createCIdleNotificationNative(m_id,
				m_minutesToWait,
				m_doesStopOnActive,
				m_isActiveOnBatteries);
	}
	
	/**
	 * Releases a handle previously returned by newNativeAction.
	 */
	protected void deleteNativeAction(long nativeAction) throws TLException
	{
		IdleNotificationNative.deleteCIdleNotificationNative(nativeAction);
	}
	
	/**
	 * Forwards a task handle to the native layer, which stops it.
	 */
	public void terminateTask(long task) throws TLException 
	{
	    IdleNotificationNative.terminateTaskNative(task);
	}

}
