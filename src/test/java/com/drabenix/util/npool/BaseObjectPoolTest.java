/*
 * Drives BaseObjectPool through a subclass that makes new StringBuilder objects, accepts all
 * content, counts resets and records expired content. The tests check reuse after checkin, the
 * maximum capacity, a double checkin, and idle expiry down to the minimum capacity. Timings are
 * passed in through maintain, so expiry is checked without sleeping.
 */
package com.drabenix.util.npool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.drabenix.error.PoolException;
import com.drabenix.error.pool.DuplicateContentException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Checked-in content is handed out again; capacity, double checkins and idle expiry are enforced.
 */
public class BaseObjectPoolTest {

	private static final class Pool extends BaseObjectPool {
		final List<Object> m_expired = new ArrayList<Object>();
		int m_resets;

		protected Object createContent() {
			// A new object each time lets the tests tell pooled content apart by identity.
			return new StringBuilder();
		}

		protected boolean validateContent(Object content) {
			return true;
		}

		protected void resetContent(Object content) {
			// The counter records how many times the pool reset content, which it does on checkin.
			m_resets++;
		}

		protected void expireContent(Object content) {
			m_expired.add(content);
		}
	}

	@Test
	public void givesBackWhatWasCheckedIn() throws Exception {
		Pool pool = new Pool();
		pool.setMaximumCapacity(2);
		// With a wait of 50 ms, a checkout past the capacity fails soon with PoolException instead
		// of blocking the test.
		pool.setMaximumThreadWaitTime(50);
		Object first = pool.checkout();
		Object second = pool.checkout();
		assertNotSame(first, second);
		try {
			pool.checkout();
			fail("the pool exceeded its capacity");
		} catch (PoolException expected) {
		}
		pool.checkin(first);
		assertEquals(1, pool.m_resets);
		// The checked-in object is the one handed out again, rather than newly made content.
		assertSame(first, pool.checkout());
		// The count includes the reused object and the second, which is still checked out.
		assertEquals(2, pool.getCheckedOutCount());
		pool.checkin(second);
		try {
			// Checking in content that is already in the pool throws DuplicateContentException.
			pool.checkin(second);
			fail("a double checkin was accepted");
		} catch (DuplicateContentException expected) {
		}
	}

	@Test
	public void idleContentExpiresDownToMinimum() throws Exception {
		Pool pool = new Pool();
		pool.setMinimumCapacity(1);
		pool.setMaximumContentIdleTime(10);
		Object first = pool.checkout();
		Object second = pool.checkout();
		pool.checkin(first);
		pool.checkin(second);
		// 100 ms later, both objects have been idle past the 10 ms limit. Only one expires,
		// because the minimum capacity is 1.
		pool.maintain(System.currentTimeMillis() + 100);
		assertEquals(1, pool.m_expired.size());
		// The first object was checked in earlier and has been idle longer, so it is the one that
		// expires. The second stays in the pool and is handed out.
		assertSame(first, pool.m_expired.get(0));
		assertSame(second, pool.checkout());
	}
}
