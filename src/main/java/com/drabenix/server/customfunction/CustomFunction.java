package com.drabenix.server.customfunction;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;

/**
 * Defines the protocol used for implementing custom functions.
 */
public interface CustomFunction
{
    /**
     * Initializes a custom function parameter represented by a string.
     * 
     * @param queryRuntime The Query runtime.
     * @param ordinalInFunctionCall The ordinal position of the parameter while calling this
     *        function.
     * @param parameterAsString The value of the parameter, converted to a <code>String</code>.
     */
    void addStringParameter(QueryRuntime queryRuntime, int ordinalInFunctionCall, String parameterAsString)
    	throws TLException;
    
    /**
     * Initializes a custom function parameter represented by a boolean.
     * 
     * @param ordinalInFunctionCall The ordinal position of the parameter while calling this
     *        function.
     * @param parameterAsBoolean The value of the parameter, converted to a <code>boolean</code>.
     */
    void addBooleanParameter(int ordinalInFunctionCall, boolean parameterAsBoolean)
    	throws TLException;

    /**
     * Initializes a custom function parameter represented by a float.
     * 
     * @param ordinalInFunctionCall The ordinal position of the parameter while calling this
     *        function.
     * @param parameterAsFloat The value of the parameter, converted to a <code>float</code>.
     */
    void addFloatParameter(int ordinalInFunctionCall, float parameterAsFloat)
    	throws TLException;

    /**
     * Initializes a custom function parameter represented by an integer.
     * 
     * @param ordinalInFunctionCall The ordinal position of the parameter while calling this
     *        function.
     * @param parameterAsInt The value of the parameter, converted to an <code>int</code>
     */
    void addIntParameter(int ordinalInFunctionCall, int parameterAsInt) throws TLException;

    /**
     * Initializes a custom function parameter represented by a long.
     * 
     * @param ordinalInFunctionCall The ordinal position of the parameter while calling this
     *        function.
     * @param parameterAsLong The value of the parameter, converted to a <code>long</code>.
     */
    void addLongParameter(int ordinalInFunctionCall, long parameterAsLong)
    	throws TLException;

    /**
     * Initializes a custom function parameter represented by a short.
     * 
     * @param ordinalInFunctionCall The ordinal position of the parameter while calling this
    *         function.
     * @param parameterAsShort The value of the parameter, converted to a <code>short</code>.
     */
    void addShortParameter(int ordinalInFunctionCall, short parameterAsShort)
    	throws TLException;

    /**
     * Initializes a custom function parameter represented by a byte.
     * 
     * @param ordinalInFunctionCall The ordinal position of the parameter while calling this
     *        function.
     * @param parameterAsByte The value of the parameter, converted to a <code>byte</code>.
     */
    void addByteParameter(int ordinalInFunctionCall, byte parameterAsByte)
    	throws TLException;
    
    /**
     * Initializes a custom function parameter represented by an input sequence.
     * 
     * @param queryRuntime Reference to the current query session.
     * 
     * @param ordinalInFunctionCall Ordinal of this parameter passed in during the custom
     *        function call.
     * 
     * @param inputSequence The value for the argument in an <code>InputSequence</code>.
     * 
	 * @exception TLException for failure to bind.
     */
    void addInputSequenceParameter(
        QueryRuntime queryRuntime,
        int ordinalInFunctionCall,
        InputSequence inputSequence)
    	throws TLException;
        
    /**
     * Executes the custom function, writing its result to the output sequence.
     * 
     * @param queryRuntime Query runtime
     * @param outputSequence The output sequence.
     */
    void execute (QueryRuntime queryRuntime, OutputSequence outputSequence)
        throws TLException;

}
