package com.drabenix.util.scheduler;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Recurring events and recurrent schedulables run again.
 */
public class SchedulerTest {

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
}
