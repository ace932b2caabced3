package com.drabenix.util;

/**
 * A window onto a char array: the characters {@code getArray()[getOffset() .. getOffset()+getLength()-1]}.
 * An implementation compares, hashes and prints as the text it holds (hashCode as {@link String#hashCode()}),
 * so it can stand beside {@code String} keys. Pooled implementations return themselves on {@link #release()}.
 */
public interface CharArrayReference extends CharSequence, Comparable<Object> {

	/** The empty reference. */
	CharArrayReference NULL_REFERENCE = new CharString("");

	/** A single space. */
	CharArrayReference SPACE = new CharString(" ");

	/** The array holding the characters (may be larger than the window). */
	char[] getArray();

	/** Index of the first character in {@link #getArray()}. */
	int getOffset();

	/** Number of characters in the window. */
	int getLength();

	/** The element type of the array: {@code char.class}. */
	default Class<?> getElementClass() {
		return char.class;
	}

	/** The characters from {@code start} (inclusive) to {@code end} (exclusive), relative to this window. */
	CharArrayReference getSubSequence(int start, int end);

	/**
	 * A reference that keeps the current text even when this one changes or is released.
	 * @param shared whether the copy may be handed to other threads/owners
	 */
	CharArrayReference copy(boolean shared);

	/** Gives a pooled reference back; no effect on unpooled ones. */
	void release();

	/** Same characters as the given sequence. */
	boolean equals(CharSequence sequence);

	default int length() {
		return getLength();
	}

	default char charAt(int index) {
		if (index < 0 || index >= getLength())
			throw new IndexOutOfBoundsException("index " + index + ", length " + getLength());
		return getArray()[getOffset() + index];
	}

	default CharSequence subSequence(int start, int end) {
		return getSubSequence(start, end);
	}

	/** Index of the first {@code ch} in the window, or -1. */
	default int indexOf(char ch) {
		return indexOf(ch, 0);
	}

	/** Index of the first {@code ch} at or after {@code fromIndex}, or -1. */
	default int indexOf(char ch, int fromIndex) {
		char[] array = getArray();
		int offset = getOffset();
		for (int i = Math.max(fromIndex, 0), n = getLength(); i < n; i++)
			if (array[offset + i] == ch)
				return i;
		return -1;
	}

	/** Orders by the characters, as {@link String#compareTo(String)} does, against any CharSequence. */
	default int compareTo(Object other) {
		return AbstractCharArrayReference.compare(this, (CharSequence) other);
	}
}
