package com.drabenix.server.security;

import com.drabenix.util.exception.ChainableException;

/**
 * class SecurityException
 */
public class SecurityException 
extends ChainableException
{

	//
	// Constructors
	//
	/**
	 * Creates a new <code>SecurityException</code> instance.
	 *
	 * @param s an <code>String</code> value
	 * @param ex an <code>Exception</code> value
	 */
	public SecurityException(String s, Exception ex)
	{
		super(s, ex);
	}
	/**
	 * Creates a new <code>SecurityException</code> instance.
	 *
	 * @param s an <code>String</code> value
	 * @param ex an <code>ChainableException</code> value
	 */
	public SecurityException(String s, ChainableException ex)
	{
		super(s, ex);
	}
	/**
	 * Creates a new <code>SecurityException</code> instance.
	 *
	 * @param s a <code>String</code> value
	 */
	public SecurityException(String s) { super(s); }
	/**
	 * Creates a new <code>SecurityException</code> instance.
	 *
	 */
	public SecurityException() {}
}
