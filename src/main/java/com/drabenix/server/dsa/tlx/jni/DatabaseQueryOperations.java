/*
 * Declares creation of a database from an id and path alias, returning a string, and deletion by
 * id.
 */
package com.drabenix.server.dsa.tlx.jni;

import com.drabenix.error.tlx.DatabaseCreateException;
import com.drabenix.error.tlx.DatabaseDeleteException;

public interface DatabaseQueryOperations
{
   String create(String databaseId, String pathAlias)
      throws DatabaseCreateException;
   void delete(String databaseId) throws DatabaseDeleteException;
}
