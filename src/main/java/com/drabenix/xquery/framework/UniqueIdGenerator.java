package com.drabenix.xquery.framework;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.UUID;

/**
 * Generates globally unique ids (GUIDs) derived from a seed, the time and a random number.
 */
public class UniqueIdGenerator {
	private static final SecureRandom m_random = new SecureRandom();

	private final String m_seed;

	public UniqueIdGenerator(CharArrayReference seed) {
		m_seed = seed == null ? "" : seed.toString();
	}

	/** A new GUID, e.g. "3f2c8e0a-5b1d-3c47-9e2f-7a6b4d1c0e95". */
	public CharArrayReference generate() {
		final String source = m_seed + ':' + System.currentTimeMillis() + ':' + System.nanoTime() + ':' + m_random.nextLong();
		return new CharString(UUID.nameUUIDFromBytes(source.getBytes(StandardCharsets.UTF_8)).toString());
	}
}
