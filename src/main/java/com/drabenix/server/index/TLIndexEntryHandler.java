/*
 * Writes a collection's index listing as events into an OutputSequence. routeTo picks the target
 * and resolves the QNames it will use against that target's name table. begin stores a header
 * element whose url attribute carries the collection URL, and serialize stores one node-path
 * element per TLIndexEntry with its namespaces, status and type attributes, then the path as text.
 * routeTo must come before begin and serialize, because m_names is filled only there.
 */
package com.drabenix.server.index;

import com.drabenix.error.TLException;
import com.drabenix.server.customfunction.tlx.TLXIndexNodePath;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.semtex.NullOutputSequence;
import com.drabenix.xquery.Namespaces;

import java.util.Iterator;

public class TLIndexEntryHandler {
    
    public TLIndexEntryHandler(String collectionURL)
    {       
        m_collectionURL = collectionURL;
        // Starts on the NullOutputSequence with every name null; routing to that same instance
        // later does not load the names, because the reload runs only when the target changes.
        m_outputSequence = NullOutputSequence.getInstance();
        // Sized for the five slot constants HEADER to INDEX_TYPE (0 to 4); a new name needs a new
        // constant and a larger array.
        m_names = new QName[5];
    }
    
    public final void routeTo(OutputSequence output)
    {
        // Names are reloaded only for a different target, so routing repeatedly to the same output
        // reuses the QNames already taken from its table.
        if(m_outputSequence != output) {
            QNameTable nameTable = output.getNameTable();
            
            if(nameTable != null) {
                reloadNames(nameTable);
            }
            else {
                // A target without a name table gets a fresh private QNameTable, so the names
                // still resolve even though they do not come from the output's own table.
                reloadNames(new QNameTable());
            }
        }
        
        m_outputSequence = output;
    }
    
    public final void begin()
      throws TLException
    {
        // The header element is stored with level 0 and its url attribute with level 1; serialize
        // uses 1 for each node-path and 2 for everything stored under it.
        m_outputSequence.storeElement(1,
                                      Namespaces.TIG_PREFIX,
                                      m_names[HEADER],
                                      0,
                                      null,
                                      false);

        m_outputSequence.storeAttribute(1,
                                        null,
                                        m_names[COLLECTION_URL],
                                        new CharString(m_collectionURL),
                                        1,
                                        null,
                                        null,
                                        true);
    }
    
    public final void serialize(TLIndexEntry indexEntry)
      throws TLException
    {
        m_outputSequence.storeElement(1,
                                      Namespaces.TIG_PREFIX,
                                      m_names[NODE_PATH],
                                      1,
                                      null,
                                      false);

        // Namespaces and both attributes are stored right after the node-path element and before
        // its text, so they attach to that element.
        if (indexEntry.hasNamespaces()) {
            Iterator namespacesIterator = indexEntry.getNamespacesIterator();
            while (namespacesIterator.hasNext()) {
                TLXIndexNodePath.Namespace namespace = (TLXIndexNodePath.Namespace) namespacesIterator.next();
                
                m_outputSequence.storeNamespace(1,
                                                namespace.getPrefix(),
                                                namespace.getNamespaceURI(),
                                                2,
                                                null,
                                                true);
            }
        }
        
        m_outputSequence.storeAttribute(1,
                                        null, 
                                        m_names[INDEX_STATUS],
                                        new CharString(indexEntry.getStatus()),
                                        2,
                                        null,
                                        null,                                        
                                        true);

        m_outputSequence.storeAttribute(1,
                                        null, 
                                        m_names[INDEX_TYPE],
                                        new CharString(indexEntry.getType()),
                                        2,
                                        null,
                                        null,                                        
                                        true);
        
        m_outputSequence.storeText(1,
                                   new CharString(indexEntry.getPath()),
                                   2,
                                   true);
    }
    
    /**
     * Every name is in the TIG namespace except url, which has no namespace.
     */
    private void reloadNames(QNameTable namePool)
    {         
        m_names[HEADER] = namePool.get(TIG_URI, "collection-index-status");
        m_names[COLLECTION_URL] = namePool.get(null, "url");
        m_names[NODE_PATH] = namePool.get(TIG_URI, "node-path");
        m_names[INDEX_STATUS] = namePool.get(TIG_URI, "index-status");
        m_names[INDEX_TYPE] = namePool.get(TIG_URI, "index-type");
    }
    
    private static final String TIG_URI = Namespaces.TIG_URI.toString();
    
    private final String m_collectionURL;
    private final QName[] m_names;
    private OutputSequence m_outputSequence;
    
    private static final int HEADER = 0;
    private static final int COLLECTION_URL = 1;
    private static final int NODE_PATH = 2;
    private static final int INDEX_STATUS = 3;
    private static final int INDEX_TYPE = 4;
}
