package com.drabenix.util;

/**
 * An immutable {@link CharArrayReference}: its characters are copied in on construction and never change.
 */
public final class CharString extends AbstractCharArrayReference {

	private int m_hash;

	/** The empty string. */
	public CharString() {
		this(new char[0], 0);
	}

	public CharString(String s) {
		super(s.toCharArray(), 0, s.length());
	}

	/** Copies {@code length} characters of {@code array} from {@code offset}. */
	public CharString(char[] array, int offset, int length) {
		this(copyOf(array, offset, length), length);
	}

	/** Copies the whole array. */
	public CharString(char[] array) {
		this(array, 0, array.length);
	}

	/** Copies {@code length} characters of {@code s} from {@code offset}. */
	public CharString(String s, int offset, int length) {
		this(s.substring(offset, offset + length));
	}

	public CharString(CharArrayReference reference) {
		this(reference.getArray(), reference.getOffset(), reference.getLength());
	}

	private CharString(char[] array, int length) {
		super(array, 0, length);
	}

	private CharString(CharString parent, int start, int end) {
		super(parent.m_array, parent.m_offset + start, end - start);
	}

	private static char[] copyOf(char[] array, int offset, int length) {
		char[] copy = new char[length];
		System.arraycopy(array, offset, copy, 0, length);
		return copy;
	}

	/** Shares the array: both are immutable. */
	public CharArrayReference getSubSequence(int start, int end) {
		checkRange(start, end);
		return new CharString(this, start, end);
	}

	/** Returns this: the text never changes. */
	public CharArrayReference copy(boolean shared) {
		return this;
	}

	public int hashCode() {
		int h = m_hash;
		if (h == 0 && m_length > 0)
			m_hash = h = hash(this);
		return h;
	}
}
