/*
 * Checks the primitive-keyed maps IntObjectMap and LongObjectMap with get, put, remove and clear,
 * and reads their values back through an iterator and toArray. The long-key test keeps apart two
 * keys whose low 32 bits are equal.
 */
package com.drabenix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

/**
 * The int- and long-keyed maps: replacement, removal, iteration over the values, and long keys that share
 * their low 32 bits staying apart.
 */
public class IntObjectMapTest {

	@Test
	public void intKeys() {
		IntObjectMap<String> map = new IntObjectMap<String>();
		// put returns the previous value, which is null when the key is new. A negative key is
		// accepted like any other.
		assertNull(map.put(3, "three"));
		assertNull(map.put(-1, "minus one"));
		// Replacing a key returns the old value and leaves the size at 2.
		assertEquals("three", map.put(3, "THREE"));
		assertEquals(2, map.size());
		assertEquals("THREE", map.get(3));
		assertNull(map.get(4));
		List<String> values = new ArrayList<String>();
		for (Iterator<String> i = map.iterator(); i.hasNext();)
			values.add(i.next());
		String[] array = map.toArray(new String[map.size()]);
		// The values are sorted before the comparison, so the check holds whatever order the map
		// keeps.
		Arrays.sort(array);
		assertArrayEquals(new String[] { "THREE", "minus one" }, array);
		assertEquals(2, values.size());
		assertEquals("minus one", map.remove(-1));
		// Removing a key a second time returns null.
		assertNull(map.remove(-1));
		map.clear();
		assertEquals(0, map.size());
	}

	@Test
	public void longKeys() {
		LongObjectMap<String> map = new LongObjectMap<String>();
		map.put(1L, "low");
		// The key 1L | (1L << 32) is 4294967297, whose low 32 bits are the same as those of key 1.
		// Both must keep their own entries.
		map.put(1L | (1L << 32), "high");
		assertEquals("low", map.get(1L));
		assertEquals("high", map.get(1L | (1L << 32)));
		assertEquals(2, map.toArray().length);
		// Removing key 1 must leave the key that shares its low bits in place.
		map.remove(1L);
		assertNull(map.get(1L));
		assertEquals("high", map.iterator().next());
	}
}
