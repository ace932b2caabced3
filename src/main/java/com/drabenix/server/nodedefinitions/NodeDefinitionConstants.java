/*
 * Groups shared string values naming three indexing modes, plus an empty string, all reached
 * through static fields.
 */
package com.drabenix.server.nodedefinitions;

public class NodeDefinitionConstants
{
	public static String DEFAULT_INDEXING = "Default";

	public static String WORD_INDEXING = "Word";

	public static String DISABLED_INDEXING= "Disabled";
	
	public static String EMPTY_STRING = "";
	
	/**
	 * Private, so no instance of this class can be created.
	 */
	private NodeDefinitionConstants()
	{
                
        }

}
