/*
 * Orders long keys by signed value and returns NativeLong's encoding as their canonical form,
 * reported as 8 bytes long. Comparisons go through validate, which rejects null, or any object
 * that is not a LongComparator, with InvalidKeyException. A shared nested NullComparator gives a
 * placeholder key that encodes as 0.
 */
package com.drabenix.server.tree.key;

import com.drabenix.error.jmsadapter.InvalidKeyException;
import com.drabenix.util.jni.NativeLong;

public class LongComparator implements Comparator
{
    /**
     * Shared placeholder key. Passing it to a LongComparator's isEqual or lessThan throws
     * InvalidKeyException, because it is not a LongComparator.
     */
    public static final Comparator NULL_COMPARATOR = new NullComparator ();

    private static final int CANONICAL_LENGTH = 8;

    private long m_keyValue;

    public LongComparator (long key)
    {
        m_keyValue = key;
    }

    public boolean isEqual (Object other) throws InvalidKeyException
    {
        validate (other);

        return m_keyValue == ((LongComparator) other).m_keyValue;
    }

    public boolean lessThan (Object other) throws InvalidKeyException
    {
        validate (other);

        // Signed comparison: Long.MIN_VALUE sorts before every other key.
        return m_keyValue < ((LongComparator) other).m_keyValue;
    }

    private void validate (Object other) throws InvalidKeyException
    {
        // Null is rejected first, so the second message never calls toString on null.
        if (other == null)
        {
            InvalidKeyException ce = new InvalidKeyException ();
            ce.setArguments ("Null key given.");
            throw ce;
        }

        if (!(other instanceof LongComparator))
        {
            InvalidKeyException ce = new InvalidKeyException ();
            ce.setArguments ("Incompatible class key given: " + other.toString ());
            throw ce;
        }
    }

    public byte[] getCanonicalForm ()
    {
        return NativeLong.longToByte (m_keyValue);
    }

    public int getCanonicalLength ()
    {
        return CANONICAL_LENGTH;
    }

    public String toString ()
    {
        return String.valueOf (m_keyValue);
    }

    /**
     * Equal only to another NullComparator. Both its bytes and its toString match
     * LongComparator(0), so only the class tells them apart.
     */
    static class NullComparator implements Comparator
    {
        public byte[] getCanonicalForm ()
        {
            return NativeLong.longToByte (0L);
        }

        public int getCanonicalLength ()
        {
            return CANONICAL_LENGTH;
        }

        public boolean isEqual (Object other) throws InvalidKeyException
        {
            return (other != null && other instanceof NullComparator);
        }

        public boolean lessThan (Object other) throws InvalidKeyException
        {
            // Returns false for every argument, null included, without any validation.
            return false;
        }

        public String toString ()
        {
            return "0";
        }
    }
}
