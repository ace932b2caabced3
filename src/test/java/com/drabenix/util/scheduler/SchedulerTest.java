/*
 * Checks that the shared Scheduler singleton runs work again and again. The first test registers a
 * recurring event before startup. The second registers a Schedulable after startup that gives a
 * later time on each schedule() call. The third checks that a run's end time does not stop the run
 * that follows it. Each test waits on a CountDownLatch for at most five seconds, so a scheduler
 * that stops re-running fails by timeout instead of hanging.
 */
package com.drabenix.util.scheduler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Recurring events and recurrent schedulables run again.
 */
public class SchedulerTest {

	/**
	 * All tests share one scheduler instance, so it is shut down after each test to keep
	 * registrations from reaching the next one.
	 */
	@After
	public void stop() {
		Scheduler.getInstance().shutdown();
	}

	@Test
	public void recurringEventRunsAgain() throws Exception {
		final CountDownLatch runs = new CountDownLatch(3);
		Scheduler.getInstance().register(new AbstractRecurringEvent("test-event", 10) {
			protected void doExecute() {
				runs.countDown();
			}
		});
		Scheduler.getInstance().startup();
		assertTrue(runs.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void recurrentTaskIsScheduledAgain() throws Exception {
		final CountDownLatch runs = new CountDownLatch(2);
		Scheduler.getInstance().startup();
		long id = Scheduler.getInstance().register(new Schedulable() {
			private long m_next = System.currentTimeMillis() + 10;

			public TimeResult schedule() {
				// Each call moves the next run 10 ms later, so the second run does not repeat the
				// first run's time.
				m_next += 10;
				return new TimeResult(m_next, -1);
			}

			public void execute() {
				runs.countDown();
			}

			public boolean isRecurrent() {
				return true;
			}

			public boolean isExecuting() {
				return false;
			}

			public void stop() {
			}

			public void release() {
			}

			public String getIdentifer() {
				return "test-task";
			}
		});
		assertTrue(runs.await(5, TimeUnit.SECONDS));
		Scheduler.getInstance().deregister(id);
	}

	@Test
	public void earlierEndDoesNotStopTheNextRun() throws Exception {
		final long start = System.currentTimeMillis();
		// Gives one TimeResult per schedule() call. The first run starts at +20 ms and ends at
		// +300 ms; the second starts at +60 ms with a far later end. A fourth call would index
		// past the array.
		final TimeResult[] times = { new TimeResult(start + 20, start + 300), new TimeResult(start + 60, start + 60000),
			new TimeResult() };
		final CountDownLatch stopped = new CountDownLatch(1), secondRunDone = new CountDownLatch(1);
		Scheduler.getInstance().startup();
		long id = Scheduler.getInstance().register(new Schedulable() {
			private int m_schedules;
			private int m_runs;
			// It is volatile because the scheduler's thread may call isExecuting while execute()
			// sets the flag.
			private volatile boolean m_executing;

			public TimeResult schedule() {
				return times[m_schedules++];
			}

			public void execute() {
				// the first run ends at once, long before its end time; the second outlasts that end time
				if (++m_runs == 2) {
					m_executing = true;
					try {
						// Waits up to 600 ms, which outlasts the first run's +300 ms end. If the
						// scheduler calls stop() at that end, the latch opens and the assertion
						// below fails.
						stopped.await(600, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					m_executing = false;
					secondRunDone.countDown();
				}
			}

			public boolean isRecurrent() {
				return true;
			}

			public boolean isExecuting() {
				return m_executing;
			}

			public void stop() {
				stopped.countDown();
			}

			public void release() {
			}

			public String getIdentifer() {
				return "test-task";
			}
		});
		assertTrue(secondRunDone.await(5, TimeUnit.SECONDS));
		assertFalse("the first run's end stopped the second run", stopped.getCount() == 0);
		Scheduler.getInstance().deregister(id);
	}
}
