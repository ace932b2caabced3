package com.drabenix.util.npool;

import com.drabenix.error.PoolException;
import com.drabenix.error.pool.CreateContentException;
import com.drabenix.error.pool.DuplicateContentException;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeoutException;

/**
 * A pool of reusable objects ("content"). Subclasses say how content is created, validated
 * before reuse, reset when returned and disposed of. Content is handed out by {@link #checkout()},
 * most recently returned first, and taken back by {@link #checkin(Object)}. At most the maximum
 * capacity exists at once; a checkout beyond it waits up to the maximum thread wait time for a
 * checkin. The {@link PoolFactory}'s monitor thread disposes of content idle longer than the
 * maximum idle time and refills the pool to its minimum capacity.
 */
public abstract class BaseObjectPool {

	private final ArrayDeque<Idle> m_idle = new ArrayDeque<Idle>();
	private final Set<Object> m_checkedOut = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
	private int m_minimumCapacity;
	private int m_maximumCapacity = Integer.MAX_VALUE;
	private int m_limit = -1;
	private long m_maximumContentIdleTime = Long.MAX_VALUE;
	private long m_maximumThreadWaitTime = Long.MAX_VALUE;
	private boolean m_closed;
	private PoolFactory m_factory;
	private String m_key;

	/** Makes a new piece of content. */
	protected abstract Object createContent() throws PoolException;

	/** Whether idle content may be handed out again; invalid content is expired. */
	protected abstract boolean validateContent(Object content) throws PoolException;

	/** Prepares returned content for its next user. */
	protected abstract void resetContent(Object content) throws PoolException;

	/** Disposes of content leaving the pool. */
	protected abstract void expireContent(Object content) throws PoolException;

	final void attach(PoolFactory factory, String key) {
		m_factory = factory;
		m_key = key;
	}

	/**
	 * A piece of content for the caller's use until it is checked in: valid idle content, or new
	 * content while the pool is below its capacity.
	 */
	public synchronized Object checkout() throws PoolException {
		long deadline = deadline(m_maximumThreadWaitTime);
		while (true) {
			if (m_closed) {
				throw new CreateContentException(new IllegalStateException("The pool " + this + " is closed."));
			}
			Idle idle = m_idle.pollLast();
			if (idle != null) {
				boolean valid;
				try {
					valid = validateContent(idle.m_content);
				} catch (PoolException e) {
					expireQuietly(idle.m_content);
					throw e;
				}
				if (valid) {
					m_checkedOut.add(idle.m_content);
					return idle.m_content;
				}
				expireContent(idle.m_content);
			} else if (size() < capacity()) {
				Object content = createContent();
				m_checkedOut.add(content);
				return content;
			} else {
				long remaining = deadline - System.currentTimeMillis();
				if (remaining <= 0) {
					throw new CreateContentException(new TimeoutException("No content of the pool "
						+ this + " was returned in time."));
				}
				try {
					wait(remaining);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new CreateContentException(e);
				}
			}
		}
	}

	/**
	 * Takes back content handed out by {@link #checkout()}; content that is not checked out
	 * raises {@link DuplicateContentException}.
	 */
	public synchronized void checkin(Object content) throws PoolException {
		if (!m_checkedOut.remove(content)) {
			throw new DuplicateContentException();
		}
		notify();
		if (m_closed || size() >= capacity()) {
			expireContent(content);
		} else {
			try {
				resetContent(content);
			} catch (PoolException e) {
				expireQuietly(content);
				throw e;
			}
			m_idle.addLast(new Idle(content, System.currentTimeMillis()));
		}
	}

	/** Drops content whose validation or reset failed; that failure, not the expiry's, is reported. */
	private void expireQuietly(Object content) {
		try {
			expireContent(content);
		} catch (PoolException ignored) {
			// the content is dropped anyway
		}
	}

	public synchronized int getCheckedOutCount() {
		return m_checkedOut.size();
	}

	/** The number of pieces kept even when idle. */
	public synchronized void setMinimumCapacity(int capacity) {
		m_minimumCapacity = capacity;
	}

	/** The most pieces that may exist at once. */
	public synchronized void setMaximumCapacity(int capacity) {
		m_maximumCapacity = capacity;
		notifyAll();
	}

	/** How long, in milliseconds, idle content above the minimum is kept. */
	public synchronized void setMaximumContentIdleTime(long time) {
		m_maximumContentIdleTime = time;
	}

	/** How long, in milliseconds, a checkout waits for content when the pool is at capacity. */
	public synchronized void setMaximumThreadWaitTime(long time) {
		m_maximumThreadWaitTime = time;
	}

	synchronized void setLimit(int limit) {
		m_limit = limit;
		notifyAll();
	}

	/** Disposes of the idle content; content checked in later is disposed of at once. */
	public void close() {
		synchronized (this) {
			m_closed = true;
			notifyAll();
			for (Idle idle : m_idle) {
				try {
					expireContent(idle.m_content);
				} catch (PoolException e) {
					// the content is dropped anyway
				}
			}
			m_idle.clear();
		}
		if (m_factory != null) {
			m_factory.remove(m_key, this);
		}
	}

	/** Expires content idle too long (keeping the minimum) and refills the pool to the minimum. */
	synchronized void maintain(long now) throws PoolException {
		Iterator<Idle> oldestFirst = m_idle.iterator();
		while (oldestFirst.hasNext() && size() > m_minimumCapacity) {
			Idle idle = oldestFirst.next();
			if (now - idle.m_since > m_maximumContentIdleTime) {
				oldestFirst.remove();
				expireContent(idle.m_content);
			}
		}
		while (!m_closed && size() < Math.min(m_minimumCapacity, capacity())) {
			m_idle.addFirst(new Idle(createContent(), now));
		}
	}

	private int size() {
		return m_idle.size() + m_checkedOut.size();
	}

	private int capacity() {
		return m_limit > 0 ? Math.min(m_limit, m_maximumCapacity) : m_maximumCapacity;
	}

	private static long deadline(long wait) {
		long now = System.currentTimeMillis();
		return wait > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + wait;
	}

	public String toString() {
		return m_key == null ? getClass().getName() : m_key;
	}

	private static final class Idle {
		final Object m_content;
		final long m_since;

		Idle(Object content, long since) {
			m_content = content;
			m_since = since;
		}
	}
}
