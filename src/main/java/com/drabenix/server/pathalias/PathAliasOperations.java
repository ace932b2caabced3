/*
 * Hooks called by PathAlias: createPathAlias after the first write, updatePathAlias before a save
 * writes, and deletePathAlias before the file is deleted.
 */
package com.drabenix.server.pathalias;

import com.drabenix.error.TLException;

public interface PathAliasOperations {
    public void createPathAlias(PathAlias pathAlias) throws TLException;
    public void deletePathAlias(PathAlias pathAlias) throws TLException;
    public void updatePathAlias(PathAlias pathAlias) throws TLException;
}
