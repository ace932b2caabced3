/*
 * Rewrites two id-valued attributes into names while a sequence is stored. The parent-database
 * attribute on collection-descriptor elements becomes a database name, and the name attribute on
 * datasource elements becomes a data source name. Matching compares local names only, so element
 * and attribute namespaces are ignored.
 */
package com.drabenix.server.collections;

import com.drabenix.error.TLException;
import com.drabenix.error.server.DataSourceIdToNameException;
import com.drabenix.error.server.DatabaseIdToNameException;
import com.drabenix.server.AttributeConversionOutputSequence;
import com.drabenix.server.names.DataSourceId;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;

public class CollectionIdToNameConversionOutputSequence extends AttributeConversionOutputSequence {
   
   private static final String COLLECTION_ELEMENT = "collection-descriptor";
   private static final String DATASOURCE_ELEMENT = "datasource";
   private static final String PARENT_DATABASE_ATTRIBUTE = "parent-database";
   private static final String DATASOURCE_NAME_ATTRIBUTE = "name";
   
   public CollectionIdToNameConversionOutputSequence(OutputSequence outputSequence) {
      super(outputSequence);
   }

   /**
    * Returns true for exactly the two element-attribute pairs that convert rewrites.
    */
   @Override
   protected boolean shouldConvert(QName elementQName, QName attributeQName) {
      return (matchesCollectionParentDatabaseAttribute(elementQName, attributeQName) ||
             matchesDataSourceAttribute(elementQName, attributeQName));
   }
   /**
    * Tests the same predicates again and returns any other value unchanged.
    */
   @Override
   protected String convert(QName elementQName, QName attributeQName, String attributeValue) throws TLException {  
      if (matchesCollectionParentDatabaseAttribute(elementQName, attributeQName)) {
         return (handleDatabaseIdToNameConversion(attributeValue));
      } else if (matchesDataSourceAttribute(elementQName, attributeQName)) {
         return (handleDataSourceIdToNameConversion(attributeValue));
      } else {
         return (attributeValue);
      }
   }

   private boolean matchesCollectionParentDatabaseAttribute(QName elementQName, QName attributeQName) {
      return (elementQName.getLocalName().toString().equals(COLLECTION_ELEMENT) &&
              attributeQName.getLocalName().toString().equals(PARENT_DATABASE_ATTRIBUTE));
   }

   private boolean matchesDataSourceAttribute(QName elementQName, QName attributeQName) {
      return (elementQName.getLocalName().toString().equals(DATASOURCE_ELEMENT) &&
              attributeQName.getLocalName().toString().equals(DATASOURCE_NAME_ATTRIBUTE));
   }
   
   /**
    * Null or empty ids pass through untouched. A non-empty id is resolved through its associated
    * name, and any lookup failure is rethrown as DataSourceIdToNameException carrying the id as
    * its argument.
    */
   private String handleDataSourceIdToNameConversion(String id) throws DataSourceIdToNameException {
      if (id != null && !id.equals("")) {
         try {
            return (new DataSourceId(id).getAssociatedName().getName());
         } catch (TLException e) {
            DataSourceIdToNameException ex = new DataSourceIdToNameException(e);
            ex.setArguments(id);
            throw (ex);
         }
      } else {
         return (id);
      }
   }
   
   /**
    * Follows the same rules as the data source case, with failures reported as
    * DatabaseIdToNameException.
    */
   private String handleDatabaseIdToNameConversion(String id) throws DatabaseIdToNameException {
      if (id != null && !id.equals("")) {
         try {
            return (new DatabaseId(id).getAssociatedName().getName());            
         } catch (TLException e) {
            DatabaseIdToNameException ex = new DatabaseIdToNameException(e);
            ex.setArguments(id);
            throw (ex);
         }
      } else {
         return (id);
      }
   }
}
