package com.drabenix.xquery.io;

/**
 * Tag-level access to the document being written, handed to a data source file with its write
 * parameters (a marker: the data sources that use it know its implementation).
 */
public interface TagAccess {
}
