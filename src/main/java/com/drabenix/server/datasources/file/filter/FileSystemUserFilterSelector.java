package com.drabenix.server.datasources.file.filter;

import com.drabenix.error.TLException;
import com.drabenix.server.NameIdResolver;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;

public class FileSystemUserFilterSelector extends FileSystemAbstractFilterSelector
{     
    /**
     * Defines the user URI.
     * 
     * @param uri document URI
     * @throws TLException
     */
    public CharArrayReference filterDocumentURI(CharArrayReference uri) throws TLException
    {
        // tig: access //user/<id>.xml
        UnsyncStringBuffer buffer = new UnsyncStringBuffer();
        // The last path segment is taken as the user id.
        String userId = (uri.getSubSequence(Strings.lastIndexOf(uri, '/') + 1, uri.getLength())).toString();

        buffer.append("tig:///").append("user/").append(NameIdResolver.getUserName(userId));
        return buffer;
    }
}
