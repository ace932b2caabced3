package com.drabenix.server.xml.exceptions;

import com.drabenix.util.exception.ChainableException;

/**
 * This exception encapsulates exceptions that are thrown when creating or rebuilding a sample XML document based on a DTD or a DTD stored out to a file
 */

public class DTDException extends ChainableException
{
/**
 * Creates a <code>DTDException</code>
 */
public DTDException(String pMessage, Exception pParent)
	{
	super(pMessage, pParent);
	}

/**
 * Separate overload so a ChainableException parent reaches the matching superclass constructor
 * rather than the Exception one.
 */
public DTDException(String pMessage, ChainableException pParent)
	{
	super(pMessage, pParent);
	}

public DTDException(String pMessage) {
	super(pMessage);
}}
