package com.drabenix.server.replication.heartbeat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>Description: FreshList is a class that can used as a
 * list with the ability to keep track of when an elements
 * was added or updated in the list, and via a thread expire
 * old data from the list that hasn't been added or updated
 * for a configurable amount of time.</p>
 */
public class FreshList {
	/**
	 * Number of sweeps per expiry interval. The sweep period is the expiry time divided by this,
	 * e.g. 180000 / 4 = 45000 ms.
	 */
	private static final int DEFAULT_ATTEMPTS_TO_EXPIRE_PER_TIME_TO_EXPIRE =4;
	/**
	 * Milliseconds from each start until the first sweep.
	 */
	private static final int START_DELAY_TIME = 500;
	
	private Map m_mapOfObjectsToTimesUpdated;
	private long m_timeToExpireOldData;
	private int m_attemptsToExpirePerTimeToExpire;
	
	private Timer m_timer;
	private boolean m_isStarted;

	/**
	 * Creates the list and starts the expiring mechanism.
	 *
	 * @param timeToExpire time in milliseconds an object stays in the list without being updated.
	 */
	public FreshList(long timeToExpire) {
		this.m_timeToExpireOldData = timeToExpire;
		// Synchronized so the sweeper thread and callers of add can share the map. Each object
		// maps to the Long time of its last add.
		m_mapOfObjectsToTimesUpdated = Collections.synchronizedMap(new HashMap());
		m_isStarted = false;
		
		m_attemptsToExpirePerTimeToExpire = DEFAULT_ATTEMPTS_TO_EXPIRE_PER_TIME_TO_EXPIRE;
		
		// The sweeper runs from construction on and ends only through stop().
		start();
	}

	/**
	 * method to add object obj to the list.
	 * 
	 * @param obj the object to add.
	 */
	public void add(Object obj) {
		// Adding an object already present only refreshes its time, so equal objects appear once.
		m_mapOfObjectsToTimesUpdated.put(obj, getCurrentTime());
	}

	
	//////////////////////////////////////////////
	//
	// Get/Set methods for timeToExpire.  This requires
	// a stop and start of the expired object thread
	//
	//////////////////////////////////////////////
	/**
	 * Sets the timespan for which an object added to the list should
	 * stay in the list without being updated.
	 * 
	 * @param timeToExpire time in milliseconds between updates. 
	 */
	public void setTimeToExpireOldData(long timeToExpire) {
		// The timer period is fixed when the task is scheduled, so the sweeper is rescheduled to
		// pick up the new value.
		if (m_isStarted)
			stop();
		
		m_timeToExpireOldData = timeToExpire;
		
		start();
	}

	/**
	 * Returns the timespan for which an object added to the list should
	 * stay in the list without being updated.
	 * 
	 * @return long the number of milliseconds between updates. 
	 */
	public long getTimeToExpireOldData() {
		return m_timeToExpireOldData;
	}

	//////////////////////////////////////////////////////////////////////
	//
	// Get/Set methods for number of attempts of expiring data to do perTimeToExpire
	//
	//////////////////////////////////////////////////////////////////////
	/**
	 * @param attemptsToExpirePerTimeToExpire The m_attemptsToExpirePerTimeToExpire to set.
	 */
	public void setAttemptsToExpirePerTimeToExpire(int attemptsToExpirePerTimeToExpire) {
		// Checked only when assertions are enabled.
		assert(attemptsToExpirePerTimeToExpire < m_timeToExpireOldData): "Number of attempts must be smaller than the expiration time interval.";
		
		if (m_isStarted)
			stop();
		
		m_attemptsToExpirePerTimeToExpire = attemptsToExpirePerTimeToExpire;
		
		start();
	}

	/**
	 * @return Returns the m_attemptsToExpirePerTimeToExpire.
	 */
	public int getAttemptsToExpirePerTimeToExpire() {
		return m_attemptsToExpirePerTimeToExpire;
	}

	/**
	 * Returns an Object array of all fresh data in the list
	 * 
	 * @return Object[] all non-expired data in the list.
	 */
	public Object[] getFreshData() {
		// Entries stay until the next sweep, so the result can hold objects up to one sweep period
		// past their expiry.
		return m_mapOfObjectsToTimesUpdated.keySet().toArray();
	}
	
	/**
	 * The size is the number of non-expired items in this instance.
	 */
	public int size() {
		return m_mapOfObjectsToTimesUpdated.size();
	}
	
	/**
	 * Start the expiring mechanism in this instance.
	 */
	public void start() {
		if (!m_isStarted) {
			// A daemon timer does not keep the JVM alive. A new Timer is made on each start
			// because a cancelled one cannot be scheduled again.
			m_timer = new Timer(true);
			// Integer division. Attempts must be nonzero and the result at least 1 ms, or
			// scheduling throws. For example, 225000 / 4 = 56250 ms.
			m_timer.schedule(new ExpireOldDataInListTask(), START_DELAY_TIME, m_timeToExpireOldData / m_attemptsToExpirePerTimeToExpire);
			m_isStarted = true;
		}
	}
	
	/**
	 * Stop the expiration mechanism in this instance.
	 */
	public void stop() {
		if (m_isStarted) {
			m_timer.cancel();
			m_isStarted = false;
		}
	}
	
	public boolean isStarted() {
		return m_isStarted;
	}
	
	//////////////////////////////////////////////////////
	//
	// @see java.lang.Object#toString()
	//
	//////////////////////////////////////////////////////
	public String toString() {
		Object key, value;
		StringBuffer s = new StringBuffer();
		
		// iterating a synchronized map requires holding its lock
		synchronized (m_mapOfObjectsToTimesUpdated) {
			for(Iterator i=m_mapOfObjectsToTimesUpdated.keySet().iterator(); i.hasNext();) {
				key = i.next();
				value = m_mapOfObjectsToTimesUpdated.get(key);
				s.append(key);
				s.append(" - ");
				s.append(value);
				s.append("\n");
			}
		}
			
		return s.toString();
	}
	
	//////////////////////////////////////////////////////////////////
	//
	// Inner class for expiring old data from the list
	//
	//////////////////////////////////////////////////////////////////
	class ExpireOldDataInListTask extends TimerTask {
		/**
		 * @see java.util.TimerTask#run()
		 */
		public void run() {
			expireOldData();
		}		
	}//end class ExpireOldDataInListTask
	
	
	/**
	 * Removes any out of date information from the list.
	 * 
	 */
	private void expireOldData() {
		Object obj = null;
		long currentTime = getCurrentTimeMillis();
		List objsToRemove = new ArrayList(m_mapOfObjectsToTimesUpdated.size());

		// iterating a synchronized map requires holding its lock
		synchronized (m_mapOfObjectsToTimesUpdated) {
			Iterator i = m_mapOfObjectsToTimesUpdated.keySet().iterator();
			while(i.hasNext()) {
				obj = i.next();

				// An entry must be strictly older than the expiry time. One updated at 1000 with a
				// 225000 ms expiry goes at the first sweep after 226000.
				if (((Long)m_mapOfObjectsToTimesUpdated.get(obj)).longValue() + getTimeToExpireOldData() < currentTime) {
				   objsToRemove.add(obj);
				}
			}
		}

		for (int loop = 0; loop < objsToRemove.size(); loop++) {
			m_mapOfObjectsToTimesUpdated.remove(objsToRemove.get(loop));
		}
	}
	
	/**
	 * Returns a Long object representation of the current time.
	 */
	public static Long getCurrentTime() {
		return new Long(getCurrentTimeMillis());
	}
	
	/**
	 * Returns the System.currentTimeMillis() value as a long type.
	 * 
	 * @return long the system current time in milliseconds.
	 */
	public static long getCurrentTimeMillis() {
		return System.currentTimeMillis();
	}
}
