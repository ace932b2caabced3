package com.drabenix.server.collections;

/*
** This class tracks all the statistics collected for a given Collection.
** 
*/
public class Statistics {

	/**
	 * Milliseconds since the epoch, always at least FUDGE_FACTOR past the time it was last
	 * computed.
	 */
	private long m_approximateLastContentChangeTime;

	// This is the fudge factor in milliseconds added to the notion of the current time when computing the approximate last content change time.
	public static final long FUDGE_FACTOR = 2000;

	public Statistics() {

		/// After the statistics object is created the "last update time" should be the "current time" + fudge factor.
		this.updateApproximateLastContentChangeTime();
	}

	/*
	** Returns an approximate time of the last update of the the collection represented by this statistics object.
	** 
	** This is not the true last update time. It is (just) the last update time tracked by the server.
	** 
	** @return
	**   The approximate last content change time for the given collection.
	*/
	public synchronized long getApproximateLastContentChangeTime() {
		return m_approximateLastContentChangeTime;
	}

	/*
	** Updates the cached approximate last content change time for the collection by taking the current time and adding a fudge factor.
	**
	** Each subsequent call within the fudge factor window just adds an amount of time equal to the fudge factor to the previous approximate last content change time.
	*/
	public synchronized void updateApproximateLastContentChangeTime() {
		// For example, with the clock at 10000 the candidate is 12000. If 12000 is already stored,
		// the stored value becomes 14000, so every call strictly increases the value, even within
		// the same millisecond.
		long newApproximateLastContentChangeTime = System.currentTimeMillis() + FUDGE_FACTOR;
		if (newApproximateLastContentChangeTime <= m_approximateLastContentChangeTime) {
			m_approximateLastContentChangeTime += FUDGE_FACTOR;
		} else {
			m_approximateLastContentChangeTime = newApproximateLastContentChangeTime;
		}
	}

}
