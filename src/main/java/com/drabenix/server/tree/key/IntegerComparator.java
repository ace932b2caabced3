/*
 * Orders int keys by signed value and returns NativeInteger's 4-byte encoding as their canonical
 * form. isEqual and lessThan first send the argument through validate. validate rejects null, or
 * any object that is not an IntegerComparator, with an InvalidKeyException whose argument text
 * says which case applied.
 */
package com.drabenix.server.tree.key;

import com.drabenix.error.jmsadapter.InvalidKeyException;
import com.drabenix.util.jni.NativeInteger;

public class IntegerComparator implements Comparator
{
    private static final int CANONICAL_LENGTH = 4;

    private int m_keyValue;

    public IntegerComparator (int key)
    {
        m_keyValue = key;
    }

    public boolean isEqual (Object other) throws InvalidKeyException
    {
        validate (other);

        return m_keyValue == ((IntegerComparator) other).m_keyValue;
    }

    public boolean lessThan (Object other) throws InvalidKeyException
    {
        validate (other);

        // Signed comparison: -1 is less than 0, and Integer.MIN_VALUE sorts first.
        return m_keyValue < ((IntegerComparator) other).m_keyValue;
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

        if (!(other instanceof IntegerComparator))
        {
            InvalidKeyException ce = new InvalidKeyException ();
            ce.setArguments ("Incompatible class key given: " + other.toString ());
            throw ce;
        }
    }

    public byte[] getCanonicalForm ()
    {
        // getCanonicalLength reports 4 without inspecting this array.
        return NativeInteger.intToByte (m_keyValue);
    }

    public int getCanonicalLength ()
    {
        return CANONICAL_LENGTH;
    }

    public String toString ()
    {
        return String.valueOf (m_keyValue);
    }
}
