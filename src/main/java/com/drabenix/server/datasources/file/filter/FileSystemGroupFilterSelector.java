package com.drabenix.server.datasources.file.filter;

import com.drabenix.error.TLException;
import com.drabenix.server.NameIdResolver;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;

public class FileSystemGroupFilterSelector extends FileSystemAbstractFilterSelector
{     
    /**
     * Defines the group URI.
     * 
     * @param uri document URI
     * @throws TLException
     */
    public CharArrayReference filterDocumentURI(CharArrayReference uri) throws TLException
    {
        // tig: access //group/<id>.xml
        UnsyncStringBuffer buffer = new UnsyncStringBuffer();
        // The last path segment is taken as the group id.
        String groupId = (uri.getSubSequence(Strings.lastIndexOf(uri, '/') + 1, uri.getLength())).toString();

        buffer.append("tig:///").append("group/").append(NameIdResolver.getGroupName(groupId));
        return buffer;
    }
}
