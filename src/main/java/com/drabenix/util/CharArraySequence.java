package com.drabenix.util;

/**
 * A movable window onto a char array: {@link #retarget(char[])} changes the array and
 * {@link #reposition(int, int)} the part of it that is seen. The characters are not copied, so a value
 * that must outlive the next move has to be {@link #copy(boolean) copied}.
 */
public class CharArraySequence extends AbstractCharArrayReference {

	public CharArraySequence() {
		this(null, 0, 0);
	}

	/** A window onto the whole array. */
	public CharArraySequence(char[] array) {
		this(array, 0, array.length);
	}

	public CharArraySequence(char[] array, int offset, int length) {
		super(array, offset, length);
	}

	/** Moves the window to {@code length} characters from {@code offset} of the array. */
	public void reposition(int offset, int length) {
		m_offset = offset;
		m_length = length;
	}

	/** Looks at another array (the window's position is kept). */
	public void retarget(char[] array) {
		m_array = array;
	}
}
