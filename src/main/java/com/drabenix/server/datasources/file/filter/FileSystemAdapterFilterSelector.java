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

public class FileSystemAdapterFilterSelector extends FileSystemAbstractFilterSelector
{     
    /**
     * Set only by inspect() and cleared by the next filter() call.
     */
    protected boolean m_isFilterActive = false;
    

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
        if(m_isFilterActive) {
            CharArrayReference name = null;
            
            // Cleared before the name check, so only the first attribute after the descriptor
            // element is examined, even when it is not "name".
            m_isFilterActive = false;
            if (NAME.equals(mutableNode.getName())) 
            {
                // The stored value is a data source id; it is replaced by the resolved name.
                String id = mutableNode.getValue().toString();
            
                // Provides client with richer information
                name = new CharString(NameIdResolver.getDataSourceName(id));
                mutableNode.setValue(name);
                return true;
            }
        }
            
        return false;
    }
    
    /**
     * Inspects the current element. The filter is active only right after the descriptor element.
     * 
     * @param name
     */
    public void inspect(QName name) {
        // Reassigned on every element, so the flag never survives past the next element.
        m_isFilterActive = DESCRIPTOR_ELEMENT.equals(name);
    }
    
    /**
     * Defines the adapter URI.
     * 
     * @param uri document URI
     * @throws TLException
     */
    public CharArrayReference filterDocumentURI(CharArrayReference uri) throws TLException
    {
        // tig: access //adapters/<id>.xml
        UnsyncStringBuffer buffer = new UnsyncStringBuffer();
        // The whole last path segment after '/' is taken as the data source id.
        String dataSourceId = (uri.getSubSequence(Strings.lastIndexOf(uri, '/') + 1, uri.getLength())).toString();

        buffer.append("tig:///").append("adapters/").append(NameIdResolver.getAdapterName(dataSourceId));
        return buffer;
    }
    
    public static final QName DESCRIPTOR_ELEMENT = new QName(Namespaces.TIG_URI, new CharString("descriptor"));
}
