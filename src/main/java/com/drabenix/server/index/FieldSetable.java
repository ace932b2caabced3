package com.drabenix.server.index;

/**
 * An interface that allows its facets to set a field number.
 */
public interface FieldSetable
{
	/**
	 * FullTextIndexListener stores this value and writes it with each word.
	 */
	public void setFieldNumber( int fieldNumber );
}
