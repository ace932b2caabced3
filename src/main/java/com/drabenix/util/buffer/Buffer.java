package com.drabenix.util.buffer;

import com.drabenix.util.AbstractCharArrayReference;
import com.drabenix.util.CharArrayReference;

/**
 * A character buffer shared by reference count, handed out by a {@link BufferAllocator}. The holder that
 * acquired it is its first user; every window taken with {@link #getSubSequence(int, int)} is another user
 * until that window is released, so a stream can tell whether it may overwrite the characters
 * ({@link #getNumberOfUsers()} is 1) or must take a fresh buffer. The window covers the whole array.
 */
public class Buffer extends AbstractCharArrayReference {

	private int m_users = 1;

	public Buffer(int size) {
		super(new char[size], 0, size);
	}

	/** The holder and the windows still unreleased. */
	public synchronized int getNumberOfUsers() {
		return m_users;
	}

	/** A window onto the characters, not copied, that counts as a user until it is released. */
	public CharArrayReference getSubSequence(int start, int end) {
		checkRange(start, end);
		synchronized (this) {
			m_users++;
		}
		return new Window(start, end - start);
	}

	/** Drops one user. */
	public synchronized void release() {
		if (m_users > 0)
			m_users--;
	}

	/** A shared window onto the buffer. */
	private final class Window extends AbstractCharArrayReference {

		private boolean m_released;

		Window(int offset, int length) {
			super(Buffer.this.m_array, offset, length);
		}

		public void release() {
			if (!m_released) {
				m_released = true;
				Buffer.this.release();
			}
		}
	}
}
