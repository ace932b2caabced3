package com.drabenix.util.npool;

import com.drabenix.error.PoolException;
import com.drabenix.error.pool.CreateContentException;
import com.drabenix.error.pool.WrongTypeException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates the server's {@link BaseObjectPool}s, one per key, and runs the monitor thread that
 * every {@link PoolFactoryContext#getPoolMonitorSleepTime()} milliseconds expires the pools' idle
 * content and refills them to their minimum. It also applies the licensed resource limit to every
 * pool's maximum capacity.
 */
public final class PoolFactory {

	private static PoolFactory m_instance;

	private final PoolFactoryContext m_context;
	private final Map<String, BaseObjectPool> m_pools = new LinkedHashMap<String, BaseObjectPool>();
	private final Thread m_monitor;
	private volatile int m_limit = -1;
	private volatile boolean m_closed;

	private PoolFactory(PoolFactoryContext context) {
		m_context = context;
		m_monitor = new Thread(this::monitor, "PoolMonitor");
		m_monitor.setDaemon(true);
	}

	/** The factory, created with the given context on the first call. */
	public static synchronized PoolFactory getInstance(PoolFactoryContext context) {
		if (m_instance == null) {
			m_instance = new PoolFactory(context);
			m_instance.m_monitor.start();
			context.logInfo(m_instance, "Pool factory started.");
		}
		return m_instance;
	}

	/** The factory made by {@link #getInstance(PoolFactoryContext)}. */
	public static synchronized PoolFactory getInstance() {
		if (m_instance == null) {
			throw new IllegalStateException("The pool factory has not been started.");
		}
		return m_instance;
	}

	/**
	 * The pool under the key; when there is none, a new one of the named {@link BaseObjectPool}
	 * subclass, made with its public no-argument constructor.
	 */
	public synchronized BaseObjectPool createPool(String key, String className) throws PoolException {
		BaseObjectPool pool = m_pools.get(key);
		if (pool == null) {
			try {
				pool = (BaseObjectPool) Class.forName(className).getDeclaredConstructor().newInstance();
			} catch (ClassCastException e) {
				throw new WrongTypeException(e);
			} catch (ReflectiveOperationException e) {
				throw new CreateContentException(e);
			}
			pool.attach(this, key);
			pool.setLimit(m_limit);
			m_pools.put(key, pool);
			m_context.logInfo(pool, "Pool created.");
		}
		return pool;
	}

	/**
	 * Caps every pool's maximum capacity at the licensed resource limit; a limit below 1 (the
	 * licence's -1) means no cap.
	 */
	public synchronized void setLimit(int limit) {
		m_limit = limit;
		for (BaseObjectPool pool : m_pools.values()) {
			pool.setLimit(limit);
		}
	}

	/** Wakes the monitor thread, so that a shorter sleep time takes effect at once. */
	public void interupt() {
		m_monitor.interrupt();
	}

	/** Stops the monitor thread and closes every pool. */
	public void close() {
		List<BaseObjectPool> pools;
		synchronized (PoolFactory.class) {
			if (m_instance == this) {
				m_instance = null;
			}
		}
		synchronized (this) {
			m_closed = true;
			pools = new ArrayList<BaseObjectPool>(m_pools.values());
		}
		m_monitor.interrupt();
		for (BaseObjectPool pool : pools) {
			pool.close();
		}
	}

	/** Called by a pool being closed. */
	synchronized void remove(String key, BaseObjectPool pool) {
		m_pools.remove(key, pool);
	}

	private void monitor() {
		while (!m_closed) {
			try {
				Thread.sleep(Math.max(1, m_context.getPoolMonitorSleepTime()));
			} catch (InterruptedException e) {
				continue;
			}
			List<BaseObjectPool> pools;
			synchronized (this) {
				pools = new ArrayList<BaseObjectPool>(m_pools.values());
			}
			for (BaseObjectPool pool : pools) {
				try {
					pool.maintain(System.currentTimeMillis());
				} catch (PoolException e) {
					m_context.logException(pool, e);
				}
			}
		}
	}
}
