package com.drabenix.server.customfunction;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.SchemaType;

/** 
 * Base adapter class for developing a new custom function. 
 */
public abstract class BaseCustomFunctionFactory
    implements CustomFunctionFactory 
{
    /**
     * Constructor
     * 
     * @param customFunction The custom function. Cannot be <code>null</code>.
     * @param namespace The namespace of this custom function. Cannot be <code>null</code>
	 * or empty.
     */
    public BaseCustomFunctionFactory(
        CustomFunction customFunction, String namespace) 
   	{
        assert customFunction != null;
        assert namespace != null && namespace.length() > 0;

        // The constructor calls getFunctionName below before any subclass constructor body runs.
        // An override must therefore not depend on subclass instance fields.
        m_namespace         = namespace;
        m_customFunction    = customFunction;
        
        // Provides the QName used to look up this custom function at runtime.
        
        m_customFunctionName = new QName(
                                      new CharString(m_namespace),
                                      new CharString(getFunctionName()));
    }

    /**
     * Returns the namespace of this custom function.
     * 
     * @return The namespace as a <code>String</code>.
     * 
     * @exception TLException Thrown when a <code>String</code>
     *        representing a namespace cannot be created.
     */
    public String getNamespace()
        throws TLException 
    {
        // Declared to throw TLException, but this implementation only returns the stored
        // namespace.
        return m_namespace;
    }

   /**
    * Return the fully qualified name for this custom call
    * 
    * @return The fully qualified name.
    */
    public QName getFunctionQName() 
    {
        return m_customFunctionName;
    }

    /**
     * Returns the custom function.
     * 
     * @return The custom function. 
     * 
     * @exception TLException Exception is thrown when Custom function can not
     *        be retrieved.
     */
    public CustomFunction getCustomFunction() 
    	throws TLException 
    {
        return m_customFunction;
    }

    /**
     * Returns the custom function signature.
     * 
     * @return The custom function signature.
     */
    public CustomFunctionSignature[]  getSignatures()
    {
    	// Always returns exactly one signature. It has one argument per parameter type; for
    	// example, [STRING, STRING] gives two arguments. By default it has no arguments and an
    	// ANY_TYPE return.
    	CustomFunctionReturnType returnType = new CustomFunctionReturnType(getReturnType());
        
        SchemaType[] parameterTypes = getParameterTypes();
        
        CustomFunctionArgument[] arguments = new CustomFunctionArgument[parameterTypes.length];
        
		for( int i = 0; i < parameterTypes.length; i++ )
		{
			arguments[i] = new CustomFunctionArgument(parameterTypes[i]);
		}
        
        return new CustomFunctionSignature[]{new CustomFunctionSignature(returnType, arguments)};
    }

    /**
     * Returns an array of <code>SchemaType</code> instances representing the data
     * that must be passed as parameters to this custom function implementation. This
     * method must be overriden to support parameters.
     * 
     * @return An array of <code>SchemaType</code> instances. must be overridden to support parameters
     */
    protected SchemaType[] getParameterTypes()
    {
        // The default takes no parameters.
        return new SchemaType[0];
    }
    
    /**
     * Returns the return type for this custom function implementation. This method
     * must be overriden to support other return types.
     * 
     * @return A <code>SchemaType</code> instance used for supplying the return type. must be overriden to support other return types.
     */
    protected SchemaType getReturnType()
    {
    	return SchemaType.ANY_TYPE;
    }
	
    /**
     * Returns the custom function name.
	 * 
     * @return The custom function name. That name cannot be null or empty string.
     */
    public abstract String getFunctionName(); 

	/**
	 * These fields are set only in the constructor. They are protected so subclasses can read
	 * them.
	 */
	protected QName       	       m_customFunctionName;
	protected CustomFunction  	   m_customFunction;
	protected String		       m_namespace;
}
