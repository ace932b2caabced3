package com.drabenix.server.query.resultsets;

/**
 * A result set class that adds no storage behavior of its own beyond
 * that of ResultSet.
 */
public class EmptyResultSet extends ResultSet
{
}
