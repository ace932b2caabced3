package com.drabenix.server.license;

import com.drabenix.licutil.LicenseType;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogListener;
import com.drabenix.util.scheduler.AbstractRecurringEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The server's licence: its type (which features and limits apply), the days it has left, the
 * product key and the number of resources it allows. The engines ask it at startup and whenever
 * a session is acquired; it is registered with the scheduler and checks the licence every hour,
 * telling its listeners when the licence has expired.
 * <p>
 * This build has no licence it can verify, so the manager answers as an unactivated licence:
 * {@link #licRemainTime()} is {@link #NOT_ACTIVATED}, the licence counts as expired, its type
 * grants no feature and it allows no resource. The server starts and refuses sessions.
 */
public final class LicenseManager extends AbstractRecurringEvent {

	/** The remaining time of a licence that was never activated. */
	public static final long NOT_ACTIVATED = -3L;

	/** The type of no licence: one no feature belongs to. */
	public static final int NO_LICENSE_TYPE = -1;

	private static final int CHECK_PERIOD = 60 * 60 * 1000;

	private static final LicenseManager m_instance = new LicenseManager();

	private final List<LicenseChangeEventListener> m_listeners = new CopyOnWriteArrayList<LicenseChangeEventListener>();

	private boolean m_expiryNotified;

	private LicenseManager() {
		super("LicenseManager", CHECK_PERIOD);
	}

	public static LicenseManager getInstance() {
		return m_instance;
	}

	/** The licence type (2 express, 4 standard, 5 professional, 0, 1, 3 and 6 enterprise). */
	public int getLicenseType() {
		return NO_LICENSE_TYPE;
	}

	/** The days the licence has left; negative when it is expired, {@link #NOT_ACTIVATED} when never activated. */
	public long licRemainTime() {
		return NOT_ACTIVATED;
	}

	public boolean isLicenseExpired() {
		return licRemainTime() <= 0L;
	}

	/** The product key of the licence, or null. */
	public String getProductKey() {
		return null;
	}

	/** The number of resources (e.g. JMS data sources) the licence allows; -1 for no limit. */
	public int getResourceLimit() {
		return 0;
	}

	/** Writes the licence's type, remaining days and resource limit to the log. */
	public void licNotify(LogListener log) {
		LogEvent event = LogEvent.INFO.newFor(log);
		if (log.isEnabledFor(event)) {
			event.set("message", "License: " + LicenseType.getName(getLicenseType()) + ", " + licRemainTime()
				+ " days remaining, resource limit " + getResourceLimit() + ".");
			log.log(event);
		}
	}

	public void addEventListener(LicenseChangeEventListener listener) {
		m_listeners.add(listener);
	}

	/** The periodic check: tells the listeners once that the licence has expired. */
	protected synchronized void doExecute() {
		if (isLicenseExpired() && !m_expiryNotified) {
			m_expiryNotified = true;
			for (LicenseChangeEventListener listener : m_listeners) {
				listener.notifyLicenseExpired();
			}
		}
	}
}
