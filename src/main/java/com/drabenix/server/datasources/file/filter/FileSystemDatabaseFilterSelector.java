package com.drabenix.server.datasources.file.filter;

import com.drabenix.error.TLException;
import com.drabenix.server.NameIdResolver;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;

public class FileSystemDatabaseFilterSelector extends FileSystemAbstractFilterSelector
{     
    /**
     * Defines the database URI.
     * 
     * @param uri document URI
     * @throws TLException
     */
    public CharArrayReference filterDocumentURI(CharArrayReference uri) throws TLException
    {
        // tig: access /<database name> /<database id>.xml
        UnsyncStringBuffer buffer = new UnsyncStringBuffer();
        // The id passed on is the whole tail after the last slash, extension included, so
        // x/db/7.xml yields 7.xml.
        String databaseId = (uri.getSubSequence(Strings.lastIndexOf(uri, '/') + 1, uri.getLength())).toString();

        buffer.append("tig:///").append(NameIdResolver.getDatabaseName(databaseId));
        return buffer;
    }
}
