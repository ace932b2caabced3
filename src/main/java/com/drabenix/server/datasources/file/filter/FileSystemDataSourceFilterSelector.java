package com.drabenix.server.datasources.file.filter;

import com.drabenix.error.TLException;
import com.drabenix.server.NameIdResolver;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.tlx.filter.MutableNode;

import java.net.MalformedURLException;

public class FileSystemDataSourceFilterSelector extends FileSystemAbstractFilterSelector
{     
    /**
     * Filters property names that are not part of the property set accessible to a filter selector.
     *
     * @param element current element
     * @param mutableNode node to filter
     * @return true if the node value was replaced
     * @throws TLException
     */
    public boolean filter(QName element, MutableNode mutableNode) throws TLException
    {
        // Only the "uri" attribute is rewritten; all others pass through.
        if (URI.equals(mutableNode.getName())) 
        {
            // A value that does not parse as an entry id is left as stored, and filter() returns
            // false.
            try
            {
                // URI will be tig.../<dbid>/<colid>
                InternalEntryId iEntryId = new InternalEntryId(mutableNode.getValue().toString());
                // The database and collection ids come from the parsed entry id and are resolved
                // to names separately.
                String databaseName = NameIdResolver.getDatabaseName(iEntryId.getDatabaseId().getId());
                String collectionName = NameIdResolver.getCollectionName(iEntryId.getCollectionId().getId());

                // Provides a richer information to the client
                CharArrayReference uri = new CharString("tig:///" + databaseName + '/' + collectionName);
                mutableNode.setValue(uri);
                return true;
            }
            catch (MalformedURLException e)
            {
                // Discard
                return false;
            }
        }
            
        return false;
    }
    
    /**
     * Returns the tig:/ access path of the data source.
     * 
     * @param uri document URI
     * @throws TLException
     */
    public CharArrayReference filterDocumentURI(CharArrayReference uri) throws TLException
    {
        // tig: access //datasource/<id>.xml
        UnsyncStringBuffer buffer = new UnsyncStringBuffer();
        // Only the last path segment is used as the data source id.
        String dataSourceId = (uri.getSubSequence(Strings.lastIndexOf(uri, '/') + 1, uri.getLength())).toString();

        // The output keeps no part of the input URI except the resolved name.
        buffer.append("tig:///").append("datasource/").append(NameIdResolver.getDataSourceName(dataSourceId));
        return buffer;
    }
}
