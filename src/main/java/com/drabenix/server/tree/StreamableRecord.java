package com.drabenix.server.tree;

/**
 * Supplies a record's transaction and entry header bytes.
 */
public interface StreamableRecord
{
    byte[] getTransactionHeaderContent();
 
    byte[] getEntryHeaderContent();
}
