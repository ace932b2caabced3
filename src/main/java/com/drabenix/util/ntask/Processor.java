package com.drabenix.util.ntask;

/**
 * A thread pool running {@link Worker}s in the order they are queued. A thread is started for a
 * worker when no thread is idle, up to the context's maximum; threads above the minimum end after
 * being idle for the maximum idle time. After {@link #close()} no work is accepted, and the
 * threads end once the queued work is done.
 */
public final class Processor {

	private final String m_name;
	private final ProcessorContext m_context;
	private final Queue m_queue = new Queue();
	private int m_threads;
	private int m_idle;
	private int m_serial;
	private boolean m_closed;

	Processor(String name, ProcessorContext context) {
		m_name = name;
		m_context = context;
	}

	/** Queues the worker to be run by one of the pool's threads. */
	public synchronized void execute(Worker worker) {
		if (m_closed) {
			throw new IllegalStateException("The processor " + m_name + " is closed.");
		}
		m_queue.queue(worker);
		if (m_idle > m_queue.size() - 1) {
			notify();
		} else if (m_threads < Math.max(1, m_context.getMaximumPoolSize())) {
			m_threads++;
			// The pool's threads serve every request alike: they inherit no inheritable
			// thread-local state (a request's session) from the thread that happens to start them.
			Thread thread = new Thread(null, this::run, m_name + "-" + ++m_serial, 0, false);
			thread.setDaemon(m_context.isDaemon());
			thread.start();
		}
	}

	/** Accepts no more work; the queued work is still run. */
	public synchronized void close() {
		m_closed = true;
		notifyAll();
	}

	private void run() {
		Worker worker;
		while ((worker = next()) != null) {
			try {
				worker.execute();
			} catch (Exception e) {
				m_context.logException(e, "Worker " + worker.getId() + " failed.");
			} catch (Error e) {
				synchronized (this) {
					m_threads--;
				}
				throw e;
			}
		}
	}

	/** The next queued worker, or null when the calling thread is to end. */
	private synchronized Worker next() {
		long now = System.currentTimeMillis();
		long idleTime = m_context.getMaximumIdleTime();
		long deadline = idleTime > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + idleTime;
		while (m_queue.isEmpty() && !m_closed) {
			long remaining = deadline - System.currentTimeMillis();
			if (m_threads > m_context.getMinimumPoolSize() && remaining <= 0) {
				break;
			}
			m_idle++;
			try {
				wait(m_threads > m_context.getMinimumPoolSize() ? Math.max(1, remaining) : 0);
			} catch (InterruptedException e) {
				break;
			} finally {
				m_idle--;
			}
		}
		Worker worker = (Worker) m_queue.dequeue();
		if (worker == null) {
			m_threads--;
		}
		return worker;
	}
}
