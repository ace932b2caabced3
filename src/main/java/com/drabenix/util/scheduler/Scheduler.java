package com.drabenix.util.scheduler;

import com.drabenix.util.nlog.LogListenerToLogAdapter;
import com.drabenix.util.nlog.LogManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the server's timed tasks on a pool of daemon threads: {@link AbstractRecurringEvent}s every
 * period, and {@link Schedulable}s at the begin time they compute, again after each run for as
 * long as they are recurrent, and stopped when their end time comes while they still run.
 * Registrations outlive {@link #shutdown()}: the next start runs them again.
 */
public final class Scheduler {

	/** The number of threads of a normal start. */
	public static final int DEFAULT_THREADS = 4;

	private static final Scheduler m_instance = new Scheduler();

	private final Map<Object, Entry> m_entries = new LinkedHashMap<Object, Entry>();
	private long m_lastId;
	private ScheduledThreadPoolExecutor m_executor;

	private Scheduler() {
	}

	public static Scheduler getInstance() {
		return m_instance;
	}

	/** Starts running the registered tasks with the default number of threads. */
	public void startup() {
		startup(DEFAULT_THREADS);
	}

	/** Starts running the registered tasks with the given number of threads. */
	public void startupTestMode(long threads) {
		startup((int) Math.max(1, Math.min(threads, 1000)));
	}

	private synchronized void startup(int threads) {
		if (m_executor == null) {
			m_executor = new ScheduledThreadPoolExecutor(threads, r -> {
				// A pool thread may be started by a request that registers a task; it takes over
				// none of that request's thread-local state.
				Thread thread = new Thread(null, r, "Scheduler", 0, false);
				thread.setDaemon(true);
				return thread;
			});
			for (Entry entry : m_entries.values()) {
				entry.arm();
			}
		}
	}

	/** Stops the threads; runs in progress are asked to stop. */
	public synchronized void shutdown() {
		if (m_executor != null) {
			m_executor.shutdownNow();
			m_executor = null;
			for (Entry entry : m_entries.values()) {
				entry.disarm();
			}
		}
	}

	/** Registers an event to run every period; registering it again changes nothing. */
	public synchronized void register(AbstractRecurringEvent event) throws SchedulerException, InterruptedException {
		if (event.getPeriod() <= 0) {
			throw new SchedulerException("The event " + event + " has no valid period: " + event.getPeriod());
		}
		if (!m_entries.containsKey(event)) {
			add(event, new Entry(event));
		}
	}

	/** Registers a task to run at its scheduled times and returns the id to deregister it with. */
	public synchronized long register(Schedulable task) throws SchedulerException, InterruptedException {
		long id = ++m_lastId;
		Entry entry = new Entry(task);
		entry.m_next = task.schedule();
		add(id, entry);
		return id;
	}

	/** Ends a task's registration; a run in progress is asked to stop. */
	public synchronized void deregister(long id) {
		Entry entry = m_entries.remove(id);
		if (entry != null) {
			entry.disarm();
			entry.m_task.release();
		}
	}

	private void add(Object key, Entry entry) {
		m_entries.put(key, entry);
		if (m_executor != null) {
			entry.arm();
		}
	}

	private static void report(String message, Throwable e) {
		LogManager manager = LogManager.getInstance();
		if (manager != null) {
			new LogListenerToLogAdapter(manager.getLog("TraceLog")).error(message, e);
		} else {
			System.err.println(message);
			e.printStackTrace();
		}
	}

	/** A registration with its pending timers. */
	private final class Entry {
		final AbstractRecurringEvent m_event;
		final Schedulable m_task;
		TimeResult m_next;
		final List<Future<?>> m_timers = new ArrayList<Future<?>>();

		Entry(AbstractRecurringEvent event) {
			m_event = event;
			m_task = null;
		}

		Entry(Schedulable task) {
			m_event = null;
			m_task = task;
		}

		/** Sets the timers for the next run. */
		void arm() {
			cancelTimers();
			if (m_event != null) {
				long period = m_event.getPeriod();
				m_timers.add(m_executor.scheduleWithFixedDelay(this::runEvent, period, period, TimeUnit.MILLISECONDS));
			} else if (m_next != null && m_next.getTsBegin() != -1) {
				long now = System.currentTimeMillis();
				m_timers.add(m_executor.schedule(this::runTask, Math.max(0, m_next.getTsBegin() - now),
					TimeUnit.MILLISECONDS));
				if (m_next.getTsEnd() > m_next.getTsBegin()) {
					m_timers.add(m_executor.schedule(this::stopTask, m_next.getTsEnd() - now, TimeUnit.MILLISECONDS));
				}
			}
		}

		void disarm() {
			cancelTimers();
			if (m_task != null && m_task.isExecuting()) {
				m_task.stop();
			}
		}

		private void cancelTimers() {
			for (Future<?> timer : m_timers) {
				timer.cancel(false);
			}
			m_timers.clear();
		}

		private void runEvent() {
			try {
				m_event.execute();
			} catch (RuntimeException e) {
				report("The recurring event " + m_event + " failed.", e);
			}
		}

		private void runTask() {
			try {
				m_task.execute();
			} catch (RuntimeException e) {
				report("The scheduled task " + m_task.getIdentifer() + " failed.", e);
			}
			TimeResult next = null;
			try {
				if (m_task.isRecurrent()) {
					next = m_task.schedule();
				}
			} catch (SchedulerException e) {
				report("The scheduled task " + m_task.getIdentifer() + " cannot be rescheduled.", e);
			}
			synchronized (Scheduler.this) {
				if (m_entries.containsValue(this)) {
					// a begin that does not move forward would run the task again and again
					m_next = next != null && next.getTsBegin() > m_next.getTsBegin() ? next : null;
					if (m_executor != null) {
						arm();
					}
				}
			}
		}

		private void stopTask() {
			if (m_task.isExecuting()) {
				m_task.stop();
			}
		}
	}
}
