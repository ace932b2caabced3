/*
 * Describes a datasource-level custom function named list-index to the custom function framework.
 * It offers two signatures, one taking a collection URI and a node path and one taking the URI
 * alone, and both return an XML result of any type. Every method returns a constant. No collection
 * URL is supplied because the function is not bound to a collection.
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

/**
 * <code>ListTLIndexCustomFunctionFactory</code>
 */
public class ListTLIndexCustomFunctionFactory
        extends BaseCustomFunctionFactory
        implements CustomFunctionFactory
{
	
	/** This custom function's name. */
	private static final String FUNCTION_NAME = "list-index";

	/** This custom function's description. */
	private static final CharString DESCRIPTION =
			new CharString("List index status on the collection given via uri. Can be all or a index where full path is specified.");

	
	/**
	 * Creates a new <code>ListTLIndexCustomFunctionFactory</code>.
	 *
	 * @param customFunction The parent custom function.
	 * @param qualifiedName  The fully qualified name of this custom function.
	 */
	public ListTLIndexCustomFunctionFactory(CustomFunction customFunction,
	        String qualifiedName)
	{
	    // Only the base class is initialised; this factory holds no per-instance state.
	    super(customFunction, qualifiedName);
	}



	/**
	 * @see com.drabenix.server.customfunction.CustomFunctionFactory#getCollectionURL()
	 */
	public String getCollectionURL() throws TLException
	{
		// Null, because the function is not bound to a collection, as isCollectionFunction and
		// isDataSourceFunction below declare.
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
		return true;
	}

	/**
	 * @see com.drabenix.server.customfunction.CustomFunctionFactory#getSignatures()
	 */
	public CustomFunctionSignature[] getSignatures()
	{
		// The first signature takes the URI and a full path, each a single string; the second
		// takes only the URI, which leaves the path unset so that every definition is listed. Both
		// declare ANY_TYPE as the return type.
		return new CustomFunctionSignature[] {
			new CustomFunctionSignature(
				new CustomFunctionReturnType(SchemaType.ANY_TYPE),
				new CustomFunctionArgument[] {					
					new CustomFunctionArgument(
						SchemaType.STRING,
						SequenceType.EXACTLY_ONE),
					new CustomFunctionArgument(
						SchemaType.STRING,
						SequenceType.EXACTLY_ONE), 					
				}),
			new CustomFunctionSignature(
				new CustomFunctionReturnType(SchemaType.ANY_TYPE),
				new CustomFunctionArgument[] {					
					new CustomFunctionArgument(
						SchemaType.STRING,
						SequenceType.EXACTLY_ONE)
				})
		};
	}

	
	/**
	 * @see com.drabenix.server.customfunction.CustomFunctionFactory#isXmlReturnType()
	 */
	public boolean isXmlReturnType()
	{
		// True here, unlike the boolean drop functions, which pairs with the ANY_TYPE return
		// declared in getSignatures.
		return true;
	}

	/**
	 * @see com.drabenix.server.customfunction.CustomFunctionFactory#getDescription()
	 */
	public CharString getDescription()
	{
		return DESCRIPTION;
	}

}
