/*
 * Extends internal collection creation: once the parent has created and saved the collection, its
 * node definitions are built from a sample XML document. The six-argument parent constructor is
 * used, so the default document grants apply.
 */
package com.drabenix.server.admin.action;

import com.drabenix.error.TLException;
import com.drabenix.server.dataobjects.CollectionStorageData;
import com.drabenix.server.datasources.RulesDataSource;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.server.xml.SampleXMLDocument;
import com.drabenix.xquery.QueryRuntime;

public class CreateInternalCollectionWithXMLSampleAction extends CreateInternalCollectionAction {

    private final QueryRuntime m_queryRuntime;
    private final SampleXMLDocument m_sampleXMLDocument;

    public CreateInternalCollectionWithXMLSampleAction(QueryRuntime queryRuntime, RulesDataSource dataSource, DatabaseId database, String name, String description, CollectionStorageData storageData, SampleXMLDocument sampleXMLDocument) {

        super(queryRuntime, dataSource, database, name, description, storageData);
        // Holds its own reference because the parent's runtime field is private.
        m_queryRuntime = queryRuntime; 
        m_sampleXMLDocument = sampleXMLDocument;
    }

    public void doExecute() throws TLException {
        super.doExecute();
        // m_collection is set by super.doExecute; if that call throws, this line is not reached.
        m_collection.buildNodeDefinitions(m_queryRuntime, m_sampleXMLDocument);
    }

}
