package com.drabenix.xquery.tlx;

/**
 * Utility for TLX.
 */
public abstract class TLXUtils {

    /**
     * Return half of n, rounded up.
     *
     * @param n Number of UTF-16 characters
     * @return n / 2, rounded up
     */
    public static int getUTFDataLength(int n) {
        // The shift halves n and the low bit adds one for odd n, e.g. 5 -> 2 + 1 = 3.
        return (n>>1) + (n&1);
    }

    /**
     * Return the number of padding characters derived from the
     * remainder of n modulo four.  If n is a multiple of four,
     * zero padding characters will be returned.
     *
     * @param n Number of UTF-16 characters
     * @return Number of padding characters
     * @see #getUTFDataLength
     */
    public static int getUTFDataPadLength(int n) {
        // Remainder modulo four
        n &= 3;
        // Examples: remainder 1 -> 3 -> 1, remainder 2 -> 2 -> 1, remainder 3 -> 1 -> 0, e.g. n =
        // 6 gives 1.
        if (n != 0) {
            // Distance to the next multiple of four
            n = 4 - n;

            // Divide by two for the number of padding chars
            n >>= 1;
        }

        // n will be 0 or 1
        return n;
    }

}
