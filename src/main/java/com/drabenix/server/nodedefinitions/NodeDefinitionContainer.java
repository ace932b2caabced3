package com.drabenix.server.nodedefinitions;

/**
 * Base for objects that expose their node definitions as an array.
 */
public abstract class NodeDefinitionContainer
{

	/**
	 * Retrieve the list of node definitions contained in this thing.
	 */
	public abstract NodeDefinition[] getNodeDefinitions();

}
