package com.drabenix.server.customfunction.tlx;

import com.drabenix.error.TLException;
import com.drabenix.server.customfunction.BaseCustomFunctionFactory;
import com.drabenix.server.customfunction.CustomFunction;
import com.drabenix.server.customfunction.CustomFunctionFactory;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.SchemaType;

/**
 * This class provides the description for the create-untyped-index-by-id custom function.
 */
public class CreateUntypedIndexCustomFunctionFactory extends BaseCustomFunctionFactory
	implements CustomFunctionFactory
{
    /**
     * Constant for the name of the function.
     */
    private static final String FUNCTION_NAME = "create-untyped-index-by-id";

    /**
     * Constant for the description of the function.
     */
    private static final CharString DESCRIPTION = new CharString("This datasource level custom function " +
    			" create-untyped-index-by-id used to create n TLX index on a node definition.");
    
    /**
     * Constructs an instance of this factory class.
     * 
     * @param the_functionInstance The function for this factory.
     * @param the_namespace The namespace for this function.
     */
    public CreateUntypedIndexCustomFunctionFactory(CustomFunction the_functionInstance, String the_namespace)
    {
        super(the_functionInstance, the_namespace);
    }

    /**
     * @see com.drabenix.server.customfunction.CustomFunctionFactory#getCollectionURL()
     */
    public String getCollectionURL() throws TLException
    {
        // No collection URL is returned because this function is registered at data source level,
        // not on a collection.
        return null;
    }

    /**
     * @see com.drabenix.server.customfunction.CustomFunctionFactory#getFunctionName()
     */
    @Override
    public String getFunctionName()
    {
        return FUNCTION_NAME;
    }

    /**
     * @see com.drabenix.server.customfunction.CustomFunctionFactory#isCollectionFunction()
     */
    public boolean isCollectionFunction()
    {
        // The function is not offered on collections; isDataSourceFunction below returns true
        // instead.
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
     * @see com.drabenix.server.customfunction.CustomFunctionFactory#getParameterTypes()
     */
    @Override
    public SchemaType[] getParameterTypes()
    {
        // The parameters are given in call order: the collection URI string, then two integers.
        // The two integers are the node number and the untyped index type, which must be string,
        // float or decimal.
        return new SchemaType[]{SchemaType.STRING, SchemaType.INTEGER, SchemaType.INTEGER};
    }

    /**
     * @see com.drabenix.server.customfunction.CustomFunctionFactory#getReturnType()
     */
    @Override
    public SchemaType getReturnType()
    {
        // The function always returns an xs:boolean, not XML, which matches isXmlReturnType
        // returning false.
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
