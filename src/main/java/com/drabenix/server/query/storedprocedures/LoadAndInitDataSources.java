/*
 * Lists the document unique id of every data source descriptor, collecting results as strings.
 * newResultSet supplies a TextResultSet, which buffers text chunks until the last chunk of an item
 * arrives and then adds the joined text as one result.
 */
package com.drabenix.server.query.storedprocedures;

import com.drabenix.error.TLException;
import com.drabenix.server.query.resultsets.ResultSet;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;

public class LoadAndInitDataSources
        extends StoredProcedure
{
    private static final String QUERY =
            "for $i in collection('tig:///admin/datasource') " +
            "return <result>{tig:get-property( 'tig:document-unique-id', $i)}</result>";

    public LoadAndInitDataSources()
    {
        super(QUERY);
    }

    public ResultSet newResultSet()
    {
        return new TextResultSet();
    }

    private class TextResultSet
            extends ResultSet
    {
        /**
         * Holds the chunks of the item being received; emptied after each completed item and on
         * reset.
         */
        private UnsyncStringBuffer m_chunkedData = new UnsyncStringBuffer();

        TextResultSet()
        {
        }

        public void storeText(final int itemType,
                              final CharArrayReference text,
                              final int length,
                              final boolean lastChunk)
                throws TLException
        {
            // Chunks build up until lastChunk: "12" followed by "34" with lastChunk true gives the
            // single result "1234".
            m_chunkedData.append(text.toString());

            if (lastChunk)
            {
                addResult(m_chunkedData.toString());

                m_chunkedData.clear();
            }
        }

        public void reset()
                throws TLException
        {
            // Clearing the buffer as well as the base state stops a partial item left from an
            // earlier run being prefixed to the next result.
            super.reset();

            m_chunkedData.clear();
        }
    }
}
