package com.drabenix.util;

import java.util.BitSet;

/**
 * A growable set of non-negative ints, one bit each.
 */
public class BitVector {

	private final BitSet m_bits;

	public BitVector() {
		this(new BitSet());
	}

	private BitVector(BitSet bits) {
		m_bits = bits;
	}

	public void set(int index) {
		m_bits.set(index);
	}

	public void unset(int index) {
		m_bits.clear(index);
	}

	public boolean test(int index) {
		return m_bits.get(index);
	}

	/** Unsets all bits. */
	public void clear() {
		m_bits.clear();
	}

	/** The number of bits set. */
	public int count() {
		return m_bits.cardinality();
	}

	/** An independent copy. */
	public BitVector copy() {
		return new BitVector((BitSet) m_bits.clone());
	}

	/** The indices of the bits set, ascending. */
	public int[] toArray() {
		return m_bits.stream().toArray();
	}
}
