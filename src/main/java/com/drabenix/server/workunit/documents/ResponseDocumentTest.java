/*
 * Checks chained response documents in tests: each instance takes the next index from a shared
 * static counter, and its array write compares the incoming bytes with an expected result set. On
 * a match it stamps its own index into the byte at that position, and in every case it passes the
 * array on. Calling resetCounters before building a chain makes the first document's index zero.
 */
package com.drabenix.server.workunit.documents;

import java.io.IOException;

public class ResponseDocumentTest  extends AbstractResponseDocument
{
    private static int counter = 0;
    private int m_myIndex = 0;

    private byte[] m_resultSet = null;

    private boolean m_passed = true;

    public ResponseDocumentTest()
    {
        super();
        // Indices follow construction order; for example, the third document built after a reset
        // gets 2.
        m_myIndex = counter++;
    }

    public void write(int b) throws IOException
    {
        getOutputStream().write(b);
    }

    public void write(byte[] b) throws IOException
    {
        // have to compare b and m_resultSet
        boolean passed = true;

        // Only the first m_resultSet.length bytes are compared, so setResultSet must be called
        // before this write.
        for (int i = 0; i < m_resultSet.length; i++)
        {
            if (m_resultSet[i] != b[i])
            {
                passed = false;
                break;
            }
        }

        if (passed)
        {
            // The byte is changed only when the index falls inside b; with index 2 and a 5-byte
            // array, b[2] becomes 2, changing the caller's array in place.
            for (int i = 0; i < b.length; i++)
            {
                if (i == m_myIndex)
                {
                    b[i] = (byte)m_myIndex;
                    break;
                }
            }
        }
        else
        {
            m_passed = false;
        }

        getOutputStream().write(b);
    }



    public void write(byte[] b, int off, int len) throws IOException
    {
        getOutputStream().write(b, off, len);
    }

    public boolean passedCompare()
    {
        return m_passed;
    }

    public static void resetCounters()
    {
        counter = 0;
    }

    public void setResultSet(byte[] resultSet)
    {
        m_resultSet = resultSet;
    }
}
