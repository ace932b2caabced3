/*
 * Builds a collection from a descriptor given as an XML string and saves it through the query
 * runtime, reporting only success or failure.
 */
package com.drabenix.server;

import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionImpl;
import com.drabenix.server.dataobjects.CollectionDescriptor;
import com.drabenix.xquery.QueryRuntime;

import java.io.StringReader;

public class CollectionFunctions {
    
    public static boolean createCollectionFromDescriptor(QueryRuntime queryRuntime, String descriptorXML) {
        try {
            CollectionDescriptor descriptor = CollectionDescriptor.unmarshalCollectionDescriptor(new StringReader(descriptorXML));
            Collection coll = new CollectionImpl();
            coll.setCollectionDescriptor(descriptor);
            coll.save(queryRuntime);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        
    }
}
