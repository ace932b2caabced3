package com.drabenix.util.system;

/**
 * Prime numbers, for sizing hash tables.
 */
public final class Primer {

	private Primer() {
	}

	/** The smallest prime not less than {@code n} (2 for anything below 2). */
	public static int getPrime(int n) {
		if (n <= 2)
			return 2;
		int candidate = n | 1;
		while (!isPrime(candidate))
			candidate += 2;
		return candidate;
	}

	private static boolean isPrime(int n) {
		for (int d = 3; (long) d * d <= n; d += 2)
			if (n % d == 0)
				return false;
		return true;
	}
}
