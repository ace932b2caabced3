package com.drabenix.server.datasources.file.filter;

import com.drabenix.error.TLException;
import com.drabenix.server.NameIdResolver;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.tlx.filter.MutableNode;

public class FileSystemCollectionFilterSelector extends FileSystemAbstractFilterSelector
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
        // Matched under any element: the parent database id is always replaced by its name.
        if (PARENT_DATABASE.equals(mutableNode.getName())) 
        {
            String id = mutableNode.getValue().toString();
            
            // Provides client with richer information
            CharArrayReference name = new CharString(NameIdResolver.getDatabaseName(id));
            mutableNode.setValue(name);
            return true;
        }
        else if ((element == null || element.equals(Namespaces.TIG_URI, "datasource")) && (NAME.equals(mutableNode.getName()))) 
        {
            String dataSourceName = mutableNode.getValue().toString();
            
            // Provides client with richer information
            CharArrayReference name = new CharString(NameIdResolver.getDataSourceName(dataSourceName));
            mutableNode.setValue(name);
            return true;
        }
            
        return false;
    }
    
    /**
     * Defines the collection URI.
     * 
     * @param uri document URI
     * @throws TLException
     */
    public CharArrayReference filterDocumentURI(CharArrayReference uri) throws TLException
    {
        // tig: access /<database name>/<collection name>/<collection id>.xml
        UnsyncStringBuffer buffer = new UnsyncStringBuffer();
        // Only the last path segment is used as the collection id.
        String collectionId = (uri.getSubSequence(Strings.lastIndexOf(uri, '/') + 1, uri.getLength())).toString();

        buffer.append("tig:///").append(NameIdResolver.getCollectionPath(collectionId));
        return buffer;
    }
}
