/*
 * Describes a datasource-level custom function named drop-index to the custom function framework;
 * it takes two strings and returns a boolean. Its arguments are declared through getSignatures,
 * not a flat list of parameter types, with one signature in which each string is required exactly
 * once. Every answer is a constant. The only state is what the base class keeps from the
 * constructor, and no collection URL is given because the function is not collection-bound.
 */
package com.drabenix.server.customfunction.tlx;

import com.drabenix.error.TLException;
import com.drabenix.server.customfunction.BaseCustomFunctionFactory;
import com.drabenix.server.customfunction.CustomFunction;
import com.drabenix.server.customfunction.CustomFunctionArgument;
import com.drabenix.server.customfunction.CustomFunctionFactory;
import com.drabenix.server.customfunction.CustomFunctionReturnType;
import com.drabenix.server.customfunction.CustomFunctionSignature;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.SchemaType;
import com.drabenix.xquery.compile.types.SequenceType;

public class DropIndexFromPathCustomFunctionFactory
	extends BaseCustomFunctionFactory
	implements CustomFunctionFactory
{

	private static final String FUNCTION_NAME = "drop-index";

	private static final CharString DESCRIPTION =
			new CharString("This datasource level custom function "
                    + " drop-index is used to drop a native index from a "
                    + "node by specifying its full path.");

	/**
	 * @param customFunction The parent custom function.
	 * @param qualifiedName  The fully qualified name of this custom function.
	 */
	public DropIndexFromPathCustomFunctionFactory(
		CustomFunction customFunction,
		String qualifiedName)
	{
		// Nothing beyond the base class is initialised; all answers below come from constants.
		super(customFunction, qualifiedName);
	}

	/**
	 * @see com.drabenix.server.customfunction.CustomFunctionFactory#getCollectionURL()
	 */
	public String getCollectionURL() throws TLException
	{
		// Null, because the function is not bound to a collection, as isCollectionFunction
		// reports.
		return null;
	}

	/**
	 * @see com.drabenix.server.customfunction.CustomFunctionFactory#getFunctionName()
	 */
	public String getFunctionName()
	{
		return FUNCTION_NAME;
	}

	/**
	 * @see com.drabenix.server.customfunction.CustomFunctionFactory#isCollectionFunction()
	 */
	public boolean isCollectionFunction()
	{
		return false;
	}

	/**
	 * @see com.drabenix.server.customfunction.CustomFunctionFactory#isDataSourceFunction()
	 */
	public boolean isDataSourceFunction()
	{
		// Together with isCollectionFunction returning false, this makes the function
		// datasource-level.
		return true;
	}

	/**
	 * @see com.drabenix.server.customfunction.CustomFunctionFactory#getSignatures()
	 */
	public CustomFunctionSignature[] getSignatures()
	{		
		// The array holds a single signature: a boolean return and two string arguments. Each
		// argument carries SequenceType.EXACTLY_ONE, so neither may be an empty sequence or a
		// sequence of several items.
		return new CustomFunctionSignature[] {
			new CustomFunctionSignature(
				new CustomFunctionReturnType(SchemaType.BOOLEAN),
				new CustomFunctionArgument[] {					
					new CustomFunctionArgument(
						SchemaType.STRING,
						SequenceType.EXACTLY_ONE),
					new CustomFunctionArgument(
						SchemaType.STRING,
						SequenceType.EXACTLY_ONE), 					
				})
		};
	}
	

	/**
	 * @see com.drabenix.server.customfunction.CustomFunctionFactory#isXmlReturnType()
	 */
	public boolean isXmlReturnType()
	{
		// The boolean result is a typed value, not XML, matching the BOOLEAN return type in the
		// signature.
		return false;
	}

	/**
	 * @see com.drabenix.server.customfunction.CustomFunctionFactory#getDescription()
	 */
	public CharString getDescription()
	{
		return DESCRIPTION;
	}

}
