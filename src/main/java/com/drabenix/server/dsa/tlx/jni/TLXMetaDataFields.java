package com.drabenix.server.dsa.tlx.jni;

/**
 * Every number from 1 to FIRST_DATA_FIELD - 1 is selected as a meta field on open, so meta fields
 * must stay contiguous below it.
 */
public interface TLXMetaDataFields
{
  /** Meta field that holds meta fields (structured). */
  int DOCUMENT_LEVEL_META_DATA_FIELD = 1;
  /**
   * Field to store few controls regarding document content (for internal
   * usage).
   */
  int DOCUMENT_CONTENT_META_DATA_FIELD = 2;
  /** Junk field. */
  int JUNK_FIELD = 3;
  /** Field that contains the offset table for dynamic field. */
  int OFFSET_TABLE_FIELD = 4;
  /** Field that contains the prefix for namespace information. */
  int PREFIX_TABLE_FIELD = 5;
  /**
   * Indicates the first field recommended to write data into after metadata
   * fields. <br>
   * <br>
   * <b><i>NOTE:</i></b> META fields is intended for internal usage
   * of <b>DSA</b>,
   * while data fields are for implementer's needs.
   */
  int FIRST_DATA_FIELD = 6;
}
