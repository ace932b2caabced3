package com.drabenix.server.index;

/**
 * An interface that provide indexing configuration information.
 */
public interface IndexConfigurable
{
	/**
	 * Returns true when indexing configuration includes full-text.
	 */
	public boolean hasFulltext();
}
