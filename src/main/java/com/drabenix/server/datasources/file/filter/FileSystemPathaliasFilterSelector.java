package com.drabenix.server.datasources.file.filter;

import com.drabenix.error.TLException;
import com.drabenix.server.NameIdResolver;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;

public class FileSystemPathaliasFilterSelector extends FileSystemAbstractFilterSelector
{     
    /**
     * Defines the path alias URI.
     * 
     * @param uri document URI
     * @throws TLException
     */
    public CharArrayReference filterDocumentURI(CharArrayReference uri) throws TLException
    {
        // tig: access //pathalias/<id>.xml
        UnsyncStringBuffer buffer = new UnsyncStringBuffer();
        // The id handed to the resolver is the whole tail after the last slash, extension
        // included, so x/pathalias/5.xml yields 5.xml.
        String pathaliasId = (uri.getSubSequence(Strings.lastIndexOf(uri, '/') + 1, uri.getLength())).toString();

        buffer.append("tig:///").append("pathalias/").append(NameIdResolver.getPathaliasName(pathaliasId));
        return buffer;
    }
}
