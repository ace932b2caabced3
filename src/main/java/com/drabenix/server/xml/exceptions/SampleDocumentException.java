package com.drabenix.server.xml.exceptions;

import com.drabenix.util.exception.ChainableException;

/**
 * This exception is thrown when there is a failure to create an XML Document or parser to use to create a sample document
 */

public class SampleDocumentException extends ChainableException
{
	public SampleDocumentException(String pMessage, Exception pParent)
	{
		super(pMessage, pParent);
	}

	/**
	 * Separate overload so a ChainableException parent reaches the matching superclass constructor
	 * rather than the Exception one.
	 */
	public SampleDocumentException(String pMessage, ChainableException pParent)
	{
		super(pMessage, pParent);
	}

	public SampleDocumentException(String pMessage)
	{
		super(pMessage);
	}
}
