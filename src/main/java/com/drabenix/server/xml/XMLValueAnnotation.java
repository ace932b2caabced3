package com.drabenix.server.xml;

/**
 * Defines a container that uniquely identifies the name of a XMLValue supported
 * by the server. Each Attribute or Element within the Schema will be tagged
 * with an annotation using this mapping that will specify the XMLValue to use
 * within the document creation.
 */
public interface XMLValueAnnotation
{
	/**
	 * Retrieve the name of the XMLValue that this definition represents.
	 * 
	 * @return The name of the XMLValue.
	 */
	public abstract String getXMLValueName();
}
