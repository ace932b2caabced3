/*
 * Orders double keys by numeric value and encodes each one as its 8-byte IEEE 754 form, big-endian
 * by ByteBuffer's default. Comparisons accept only another DoubleComparator; null or any other
 * type throws InvalidKeyException. The nested NullComparator is a separate placeholder key with
 * its own equality rules.
 */
package com.drabenix.server.tree.key;

import com.drabenix.error.jmsadapter.InvalidKeyException;

import java.nio.ByteBuffer;

public class DoubleComparator implements Comparator
{
    public static final NullComparator DOUBLE_NULL_COMPARATOR = new NullComparator ();

    private static final int CANONICAL_LENGTH = 8;

    private double m_keyValue;

    public DoubleComparator (double key)
    {
        m_keyValue = key;
    }

    public boolean isEqual (Object other) throws InvalidKeyException
    {
        validate (other);

        // Primitive ==, so NaN never equals itself and -0.0 equals 0.0.
        return m_keyValue == ((DoubleComparator) other).m_keyValue;
    }

    public boolean lessThan (Object other) throws InvalidKeyException
    {
        validate (other);

        // Any comparison with NaN is false, so a NaN key is neither less than nor equal to
        // anything.
        return m_keyValue < ((DoubleComparator) other).m_keyValue;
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

        if (!(other instanceof DoubleComparator))
        {
            InvalidKeyException ce = new InvalidKeyException ();
            ce.setArguments ("Incompatible class key given: " + other.toString ());
            throw ce;
        }
    }

    public byte[] getCanonicalForm ()
    {
        ByteBuffer buffer = ByteBuffer.allocate (CANONICAL_LENGTH);

        return buffer.putDouble (m_keyValue).array ();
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
     * Equal only to another NullComparator and never less than anything. Its bytes match those of
     * DoubleComparator(0.0), so the canonical forms cannot tell the two apart. Passing it to a
     * DoubleComparator's comparisons throws InvalidKeyException.
     */
    static class NullComparator implements Comparator
    {
        public byte[] getCanonicalForm ()
        {
            ByteBuffer buffer = ByteBuffer.allocate(CANONICAL_LENGTH);

            return buffer.putDouble (0).array ();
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
            return false;
        }
    }
}
