/*
 * Checks that every char-sequence kind in this package compares, hashes and orders by its
 * characters alone, exactly like a String holding the same text. It also checks which kinds share
 * an array and which copy it, how offset windows index, and how the tokenizer splits text. Each
 * test builds its own values, except for the shared read-only ARRAY.
 */
package com.drabenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;

/**
 * The rules the code rests on when char sequences of different kinds meet: equality, hashing and order by
 * the characters alone (so they can stand beside String keys), windows onto larger arrays, and the
 * tokenizer's split of stored processing instructions.
 */
public class CharSequenceRulesTest {

	/**
	 * The text "abc" sits at offset 2 with length 3, between padding chars, so a window that reads
	 * past its bounds would show an 'x' or a 'y'.
	 */
	private static final char[] ARRAY = "xxabcyy".toCharArray();

	@Test
	public void sequencesOfEveryKindAreEqualAndHashLikeTheirString() {
		// A capacity of 1 makes the appends grow the buffer before it holds "abc".
		UnsyncStringBuffer buffer = new UnsyncStringBuffer(1).append("ab").append('c');
		// The five kinds all hold "abc": a plain string, a grown buffer, two windows onto ARRAY,
		// and the end-exclusive range 1 to 4 of "zabc".
		CharArrayReference[] same = { new CharString("abc"), buffer, new CharArraySequence(ARRAY, 2, 3),
			new CharString(ARRAY, 2, 3), new UnsyncStringBuffer("zabc").getSubSequence(1, 4) };
		for (CharArrayReference a : same) {
			assertTrue(a + " equals \"abc\"", a.equals("abc"));
			assertEquals("abc".hashCode(), a.hashCode());
			assertEquals("abc", a.toString());
			for (CharArrayReference b : same) {
				// The cast makes the call resolve to equals(Object), which is the form a hash map
				// uses between keys of different kinds.
				assertTrue(a.equals((Object) b));
				assertEquals(0, a.compareTo(b));
			}
		}
		assertTrue(!new CharString("abc").equals("abd") && !new CharString("abc").equals("ab"));
		// Both NULL_REFERENCE constants behave as the empty text.
		assertTrue(CharArrayReference.NULL_REFERENCE.equals("") && CharString.NULL_REFERENCE.length() == 0);
	}

	@Test
	public void sequencesWorkAsKeysBesideStrings() {
		Map<Object, String> map = new HashMap<Object, String>();
		map.put(new CharString("key"), "value");
		UnsyncStringBuffer probe = new UnsyncStringBuffer().append("key");
		// The lookup finds the CharString key because the buffer has the same hash and counts as
		// equal.
		assertEquals("value", map.get(probe));
		probe.append('s');
		// Appending changes the buffer's hash, so a buffer used as a probe stops matching the
		// stored key.
		assertNull("a changed buffer no longer matches", map.get(probe));
	}

	@Test
	public void orderIsThatOfStrings() {
		String[] words = { "b", "a", "ab", "", "B", "abc", "\u00e9" };
		TreeSet<CharArrayReference> sorted = new TreeSet<CharArrayReference>();
		TreeSet<String> expected = new TreeSet<String>();
		for (String w : words) {
			sorted.add(new UnsyncStringBuffer(w));
			expected.add(w);
		}
		assertEquals(expected.toString(), sorted.toString());
		// "ab" sorts before "abc" because it is a prefix of it. "b" sorts after "abc" because the
		// first chars differ and 'b' is greater than 'a'.
		assertTrue(new CharString("ab").compareTo("abc") < 0 && new CharString("b").compareTo("abc") > 0);
	}

	@Test
	public void copiesKeepTheTextWhenTheSourceChanges() {
		UnsyncStringBuffer buffer = new UnsyncStringBuffer("abc");
		CharArrayReference copy = buffer.copy(false);
		CharArrayReference sub = buffer.getSubSequence(1, 3);
		char[] array = "abc".toCharArray();
		CharString fromArray = new CharString(array, 0, 3);
		CharArraySequence window = new CharArraySequence(array);
		CharArrayReference windowCopy = window.copy(true);
		buffer.clear();
		buffer.append("xyz");
		array[0] = 'z';
		assertEquals("abc", copy.toString());
		assertEquals("bc", sub.toString());
		assertEquals("abc", fromArray.toString());
		assertEquals("abc", windowCopy.toString());
		// The window shares the array, so the change to array[0] shows through. CharString and
		// copy(true) have their own copies of the text.
		assertEquals("zbc", window.toString());
		// reposition(1, 1) narrows the same array to the single char 'b'.
		window.reposition(1, 1);
		assertEquals("b", window.toString());
	}

	@Test
	public void windowsAreRelativeToTheirOffset() {
		CharArraySequence window = new CharArraySequence(ARRAY, 2, 3);
		assertEquals('a', window.charAt(0));
		// Indices count from the window's offset: 'c' is at array index 4 but at window index 2.
		// The 'x' chars outside the window are not found.
		assertEquals(2, window.indexOf('c'));
		assertEquals(-1, window.indexOf('x'));
		assertEquals("bc", window.getSubSequence(1, 3).toString());
		// append(window, 1, 2) takes a start and a count, giving "bc". getSubSequence(1, 3) takes
		// an end-exclusive range, which gives the same result.
		assertEquals("bc", new UnsyncStringBuffer().append(window, 1, 2).toString());
	}

	@Test
	public void tokenizerSplitsStoredProcessingInstructions() {
		CharArrayReferenceTokenizer pi = new CharArrayReferenceTokenizer(new CharString("target \t data with  spaces "), true);
		assertEquals("target", pi.nextToken().toString());
		// With the flag set, the run of whitespace comes back as its own token. getRemainder then
		// returns the rest unsplit, with its inner spaces kept.
		assertEquals(" \t ", pi.nextToken().toString());
		assertEquals("data with  spaces ", pi.getRemainder().toString());
		assertNull(pi.nextToken());

		// Without the flag, whitespace only separates tokens, and the leading space yields no
		// empty token.
		CharArrayReferenceTokenizer declaration = new CharArrayReferenceTokenizer(new CharString(" 1.0  UTF-8 yes"));
		assertEquals("1.0", declaration.nextToken().toString());
		assertEquals("UTF-8", declaration.nextToken().toString());
		assertEquals("yes", declaration.nextToken().toString());
		assertNull(declaration.nextToken());
	}
}
