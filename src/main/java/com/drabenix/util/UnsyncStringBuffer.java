package com.drabenix.util;

import java.util.Arrays;

/**
 * A growable, unsynchronised character buffer (a StringBuilder that is also a {@link CharArrayReference}:
 * offset 0, the array may be larger than the text). The append methods return the buffer so calls chain.
 */
public class UnsyncStringBuffer extends AbstractCharArrayReference {

	private static final int DEFAULT_CAPACITY = 16;

	public UnsyncStringBuffer() {
		this(DEFAULT_CAPACITY);
	}

	public UnsyncStringBuffer(int capacity) {
		super(new char[Math.max(capacity, 1)], 0, 0);
	}

	public UnsyncStringBuffer(String s) {
		this(s.length() + DEFAULT_CAPACITY);
		append(s);
	}

	public UnsyncStringBuffer(CharArrayReference reference) {
		this(reference.getLength() + DEFAULT_CAPACITY);
		append(reference);
	}

	private void ensureCapacity(int capacity) {
		if (capacity > m_array.length)
			m_array = Arrays.copyOf(m_array, Math.max(capacity, m_array.length * 2));
	}

	public UnsyncStringBuffer append(char c) {
		ensureCapacity(m_length + 1);
		m_array[m_length++] = c;
		return this;
	}

	public UnsyncStringBuffer append(char[] array, int offset, int length) {
		ensureCapacity(m_length + length);
		System.arraycopy(array, offset, m_array, m_length, length);
		m_length += length;
		return this;
	}

	/** Appends the string, or "null". */
	public UnsyncStringBuffer append(String s) {
		if (s == null)
			s = "null";
		int length = s.length();
		ensureCapacity(m_length + length);
		s.getChars(0, length, m_array, m_length);
		m_length += length;
		return this;
	}

	public UnsyncStringBuffer append(CharArrayReference reference) {
		if (reference == null)
			return append("null");
		return append(reference.getArray(), reference.getOffset(), reference.getLength());
	}

	/** Appends {@code length} characters of the sequence from {@code offset} (relative to its window). */
	public UnsyncStringBuffer append(CharSequence sequence, int offset, int length) {
		if (offset < 0 || length < 0 || offset + length > sequence.length())
			throw new IndexOutOfBoundsException("range " + offset + "+" + length + ", length " + sequence.length());
		if (sequence instanceof CharArrayReference) {
			CharArrayReference reference = (CharArrayReference) sequence;
			return append(reference.getArray(), reference.getOffset() + offset, length);
		}
		ensureCapacity(m_length + length);
		for (int i = offset; i < offset + length; i++)
			m_array[m_length++] = sequence.charAt(i);
		return this;
	}

	/** Appends the characters of any other sequence (a StringBuilder, ...). */
	public UnsyncStringBuffer append(CharSequence sequence) {
		return sequence instanceof CharArrayReference ? append((CharArrayReference) sequence) : append(String.valueOf(sequence));
	}

	/** Appends {@code String.valueOf(o)}. */
	public UnsyncStringBuffer append(Object o) {
		return o instanceof CharSequence ? append((CharSequence) o) : append(String.valueOf(o));
	}

	public UnsyncStringBuffer append(int i) {
		return append(Integer.toString(i));
	}

	public UnsyncStringBuffer append(long l) {
		return append(Long.toString(l));
	}

	public UnsyncStringBuffer append(double d) {
		return append(Double.toString(d));
	}

	public UnsyncStringBuffer append(boolean b) {
		return append(b ? "true" : "false");
	}

	/** Empties the buffer, keeping its capacity. */
	public void clear() {
		m_length = 0;
	}

	/** Truncates, or extends with '\0' characters. */
	public void setLength(int length) {
		if (length < 0)
			throw new IndexOutOfBoundsException("length " + length);
		ensureCapacity(length);
		if (length > m_length)
			Arrays.fill(m_array, m_length, length, '\0');
		m_length = length;
	}

	/** Removes the characters from {@code start} to {@code end} (exclusive; clipped to the length). */
	public UnsyncStringBuffer delete(int start, int end) {
		end = Math.min(end, m_length);
		checkRange(start, end);
		System.arraycopy(m_array, end, m_array, start, m_length - end);
		m_length -= end - start;
		return this;
	}

	/** Removes the last character, if any. */
	public void deleteLastChar() {
		if (m_length > 0)
			m_length--;
	}

	/** Removes the last {@code count} characters (all of them if there are fewer). */
	public void deleteLast(int count) {
		m_length = Math.max(0, m_length - count);
	}

	public String substring(int start, int end) {
		checkRange(start, end);
		return new String(m_array, start, end - start);
	}
}
