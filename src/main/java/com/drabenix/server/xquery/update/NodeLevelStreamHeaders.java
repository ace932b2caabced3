package com.drabenix.server.xquery.update;

/**
 * Sizes in bytes of the node-level stream headers.
 */
public interface NodeLevelStreamHeaders {

  int SIZEOF_DELETE_NODE_HEADER = 16;

  /**
   * Must equal 2 + 2 + 4 + 8 + 4, the fields beginDocumentInsert writes.
   */
  int SIZEOF_ADD_NODES_HEADER   = 20;
  int SIZEOF_ADD_NODE_HEADER    = 8;
  int SIZEOF_LOCK_NODE_HEADER   = 18;

  /**
   * Size of the largest header.
   */
  int SIZEOF_MAX_HEADER         = 20;
}
