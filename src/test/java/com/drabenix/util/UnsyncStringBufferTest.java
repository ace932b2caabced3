/*
 * Checks UnsyncStringBuffer's edit operations. Appends of many value types are chained, deletes
 * and truncations go as far as an empty buffer, setLength grows the text, and sub-sequence bounds
 * are checked.
 */
package com.drabenix.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Buffer edits: appends of every kind, deletes, truncation and growth.
 */
public class UnsyncStringBufferTest {

	@Test
	public void appendsChainAndGrow() {
		// The capacity of 1 makes almost every append in the chain grow the array.
		UnsyncStringBuffer buffer = new UnsyncStringBuffer(1);
		buffer.append("n=").append(42).append(',').append(-7L).append(true).append(1.5)
			.append(new CharString("|cs")).append((Object) Integer.valueOf(9)).append((CharSequence) new StringBuilder("sb"))
			.append("0123456789".toCharArray(), 3, 2).append("hello", 1, 3).append((Object) null);
		// The char[] append reads offset 3 and count 2, giving "34". The String append reads
		// offset 1 and count 3, giving "ell". A null Object appends "null".
		assertEquals("n=42,-7true1.5|cs9sb34ellnull", buffer.toString());
		assertEquals(buffer.length(), buffer.getLength());
		assertEquals(0, buffer.getOffset());
	}

	@Test
	public void deletesAndTruncations() {
		UnsyncStringBuffer buffer = new UnsyncStringBuffer("0123456789");
		// delete takes an end-exclusive range: indices 2 to 4 ("234") are removed from
		// "0123456789".
		buffer.delete(2, 5);
		assertEquals("0156789", buffer.toString());
		// An end past the length is cut back to the length rather than rejected.
		buffer.delete(5, 100);
		assertEquals("01567", buffer.toString());
		buffer.deleteLastChar();
		buffer.deleteLast(2);
		assertEquals("01", buffer.toString());
		// Deleting more chars than the buffer holds, or deleting the last char of an empty buffer,
		// leaves length 0 and throws nothing.
		buffer.deleteLast(5);
		buffer.deleteLastChar();
		assertEquals(0, buffer.length());
		buffer.append("abc").setLength(1);
		assertEquals("a", buffer.toString());
		// Growing with setLength pads the text with '\0' chars. Later appends go after the
		// padding.
		buffer.setLength(3);
		assertEquals("a\0\0", buffer.toString());
		assertEquals("\0", buffer.substring(1, 2));
		buffer.append('z');
		assertEquals("a\0\0z", buffer.toString());
		buffer.clear();
		assertEquals("", buffer.append("").toString());
	}

	/**
	 * The check is against the length of the text (3), not against the capacity of 100.
	 */
	@Test(expected = IndexOutOfBoundsException.class)
	public void subSequenceBeyondTheTextIsRefused() {
		UnsyncStringBuffer buffer = new UnsyncStringBuffer(100).append("abc");
		buffer.getSubSequence(1, 4);
	}
}
