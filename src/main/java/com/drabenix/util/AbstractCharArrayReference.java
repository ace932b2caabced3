package com.drabenix.util;

/**
 * Shared base of the char array references of this package: holds the array, offset and length and
 * gives them String-like equality, hashing and printing.
 */
public abstract class AbstractCharArrayReference implements CharArrayReference {

	protected char[] m_array;
	protected int m_offset;
	protected int m_length;

	protected AbstractCharArrayReference(char[] array, int offset, int length) {
		m_array = array;
		m_offset = offset;
		m_length = length;
	}

	public char[] getArray() {
		return m_array;
	}

	public int getOffset() {
		return m_offset;
	}

	public int getLength() {
		return m_length;
	}

	public int length() {
		return m_length;
	}

	public char charAt(int index) {
		if (index < 0 || index >= m_length)
			throw new IndexOutOfBoundsException("index " + index + ", length " + m_length);
		return m_array[m_offset + index];
	}

	/** A copy of the characters from {@code start} to {@code end} (exclusive). */
	public CharArrayReference getSubSequence(int start, int end) {
		checkRange(start, end);
		return new CharString(m_array, m_offset + start, end - start);
	}

	/** An immutable copy of the current text. */
	public CharArrayReference copy(boolean shared) {
		return new CharString(m_array, m_offset, m_length);
	}

	public void release() {
	}

	public boolean equals(CharSequence sequence) {
		return sameCharacters(this, sequence);
	}

	public boolean equals(Object o) {
		return o instanceof CharSequence && sameCharacters(this, (CharSequence) o);
	}

	public int hashCode() {
		return hash(this);
	}

	public String toString() {
		return new String(m_array, m_offset, m_length);
	}

	/** {@link String#hashCode()} of the characters. */
	static int hash(CharSequence s) {
		int h = 0;
		if (s instanceof CharArrayReference) {
			CharArrayReference r = (CharArrayReference) s;
			char[] array = r.getArray();
			for (int i = r.getOffset(), end = i + r.getLength(); i < end; i++)
				h = 31 * h + array[i];
		} else {
			for (int i = 0, n = s.length(); i < n; i++)
				h = 31 * h + s.charAt(i);
		}
		return h;
	}

	/** Whether both hold the same characters (both null counts as equal). */
	static boolean sameCharacters(CharSequence a, CharSequence b) {
		if (a == b)
			return true;
		if (a == null || b == null || a.length() != b.length())
			return false;
		for (int i = a.length() - 1; i >= 0; i--)
			if (a.charAt(i) != b.charAt(i))
				return false;
		return true;
	}

	/** Lexicographic order of the characters, as {@link String#compareTo(String)}. */
	static int compare(CharSequence a, CharSequence b) {
		int n1 = a.length(), n2 = b.length();
		for (int i = 0, n = Math.min(n1, n2); i < n; i++) {
			char c1 = a.charAt(i), c2 = b.charAt(i);
			if (c1 != c2)
				return c1 - c2;
		}
		return n1 - n2;
	}

	protected final void checkRange(int start, int end) {
		if (start < 0 || end > m_length || start > end)
			throw new IndexOutOfBoundsException("range " + start + ".." + end + ", length " + m_length);
	}
}
