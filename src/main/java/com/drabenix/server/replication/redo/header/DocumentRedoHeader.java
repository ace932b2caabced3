/*
 * Adds no fields of its own, so its reading, writing and length all come from the base header.
 */
package com.drabenix.server.replication.redo.header;

public class DocumentRedoHeader
  extends AbstractRedoLogEntryHeader
{
  public DocumentRedoHeader() {}
  
  public DocumentRedoHeader(byte type, byte subType)
  {
    super(type, subType);
  }
}
