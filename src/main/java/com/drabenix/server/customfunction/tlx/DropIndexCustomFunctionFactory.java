/*
 * Describes a datasource-level custom function named drop-index-by-id to the custom function
 * framework through the CustomFunctionFactory callbacks. Every method returns a constant. The name
 * and description come from static fields, the declared inputs are a string followed by an int,
 * and the result is a single non-XML boolean. The function is declared as not bound to a
 * collection, so no collection URL is supplied. The only other state is what the base class keeps
 * from the constructor.
 */
package com.drabenix.server.customfunction.tlx;

import com.drabenix.error.TLException;
import com.drabenix.server.customfunction.BaseCustomFunctionFactory;
import com.drabenix.server.customfunction.CustomFunction;
import com.drabenix.server.customfunction.CustomFunctionFactory;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.SchemaType;

/**
 * <code>DropIndexCustomFunctionFactory</code>
 */
public class DropIndexCustomFunctionFactory
        extends BaseCustomFunctionFactory
        implements CustomFunctionFactory
{
    // ------------------------------------------------------------------------
    // Class attributes
    // ------------------------------------------------------------------------

    /** This custom function's name. */
    private static final String FUNCTION_NAME = "drop-index-by-id";

    /** This custom function's description. */
    private static final CharString DESCRIPTION =
            new CharString("This datasource level custom function  "
                    + "drop-index-by-id used to create "
                    + "drop an index on a node definition.");


    /**
     * Creates a new <code>DropIndexCustomFunctionFactory</code>.
     *
     * @param customFunction The parent custom function.
     * @param qualifiedName  The fully qualified name of this custom function.
     */
    public DropIndexCustomFunctionFactory(CustomFunction customFunction,
            String qualifiedName)
    {
        // The parent function and qualified name are handed straight to the base class; this
        // factory keeps no fields of its own.
        super(customFunction, qualifiedName);
    }

    // ------------------------------------------------------------------------
    // CustomFunctionFactory Implementation
    // ------------------------------------------------------------------------

    /**
     * @see com.drabenix.server.customfunction.CustomFunctionFactory#getCollectionURL()
     */
    public String getCollectionURL()
            throws TLException
    {
        // Null, because the function is not bound to any collection, as isCollectionFunction and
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
        // Paired with isCollectionFunction returning false, this marks the function as working at
        // datasource level.
        return true;
    }

	/**
	 * @see com.drabenix.server.customfunction.BaseCustomFunctionFactory#getParameterTypes()
	 */
	public SchemaType[] getParameterTypes()
	{
	    // Order matters: position 0 is the string argument and position 1 the int. A new array is
	    // built on each call, so a caller that alters the returned array does not affect later
	    // calls.
	    return new SchemaType[] { SchemaType.STRING, SchemaType.INT };
	}
    

    /**
     * @see com.drabenix.server.customfunction.BaseCustomFunctionFactory#getReturnType()
     */
    public SchemaType getReturnType()
    {
        // A single boolean result, consistent with isXmlReturnType below returning false.
        return SchemaType.BOOLEAN;
    }

    /**
     * @see com.drabenix.server.customfunction.CustomFunctionFactory#isXmlReturnType()
     */
    public boolean isXmlReturnType()
    {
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
