/*
 * Adapts a CustomFunctionFactory to the query engine's CustomCall contract. At construction it
 * takes one CustomFunction instance from the factory, then feeds it the arguments the engine binds
 * by 1-based position, and finally runs it against an output sequence. Whole input sequences are
 * passed straight through. Single typed values are dispatched on their type id to the matching
 * typed add method. Each index is shifted to 0-based before it reaches the function, and the same
 * function instance accumulates the bound arguments until call runs it.
 */
package com.drabenix.server.customfunction;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CustomFunctionException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSByte;
import com.drabenix.xml.types.XSFloat;
import com.drabenix.xml.types.XSInt;
import com.drabenix.xml.types.XSLong;
import com.drabenix.xml.types.XSShort;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.functions.CustomCall;
import com.drabenix.xquery.io.InputSequence;

/**
 * not thread safe
 * 
 */
public class TLCustomCall implements CustomCall {

	private CustomFunctionFactory m_customFunctionFactory;

	/**
	 * Obtained once from the factory; every bind and the final call go to this same instance,
	 * which holds the bound arguments.
	 */
	private CustomFunction m_customFunction;

	public TLCustomCall(CustomFunctionFactory customFunctionFactory)
			throws TLException {
		assert customFunctionFactory != null;

		m_customFunctionFactory = customFunctionFactory;

		m_customFunction = m_customFunctionFactory.getCustomFunction();
	}

	public void bindArgument(QueryRuntime queryRuntime, int oneBasedIndex,
			InputSequence inputSequence) throws TLException {
		// Only the lower bound is checked here. An index past the function's arity is left to the
		// function itself, which may throw; for example, AlterTLSBackupSchedule rejects index 2.
		validateOneBasedIndexRequest(oneBasedIndex);

		setParameterFromInputSequence(queryRuntime, oneBasedIndex - 1,
				inputSequence);
	}

	public void bindArgument(QueryRuntime queryRuntime, int oneBasedIndex,
			TypedValue typedValue) throws TLException {
		assert typedValue != null;

		validateOneBasedIndexRequest(oneBasedIndex);

		// Engine index 1 becomes 0 for the function, index 2 becomes 1, and so on.
		setParameterFromTypedValue(queryRuntime, oneBasedIndex - 1, typedValue);

	}

	public void call(QueryRuntime queryRuntime, OutputSequence outputSequence)
			throws TLException {

		m_customFunction.execute(queryRuntime, outputSequence);
	}

	/**
	 * The object handed out for synchronization is the function instance itself, the same object
	 * that holds the bound arguments.
	 */
	public Object getSyncObject() {
		return m_customFunction;
	}

	private static void validateOneBasedIndexRequest(int oneBasedIndex)
			throws CustomFunctionException {

		// Zero and negative indexes are rejected; the message carries the offending value.
		if (oneBasedIndex <= 0) {
			CustomFunctionException e = new CustomFunctionException();

			e.setArguments("Invalid 1-based index = " + oneBasedIndex);

			throw e;
		}
	}

	private void setParameterFromTypedValue(QueryRuntime queryRuntime,
			int zeroBasedIndex, TypedValue typedValue) throws TLException {

		CustomFunction customFunction = m_customFunction;

		// type ids of the supported schema types
		switch (typedValue.getTypeId()) {
		// The first branch reads the value through the generic asString(); every other branch
		// casts to its concrete XS class before extracting the primitive.
		case 48:
			customFunction.addStringParameter(queryRuntime, zeroBasedIndex,
					typedValue.asString());

			break;
		case 12:
			customFunction.addBooleanParameter(zeroBasedIndex,
					((XSBoolean) typedValue).getBooleanValue());

			break;
		case 13:
			// The integer value is narrowed with a cast to byte, which keeps only its low 8 bits.
			customFunction.addByteParameter(zeroBasedIndex, (byte) ((XSByte) typedValue)
					.getIntegerValue());

			break;
		case 22:
			customFunction.addFloatParameter(zeroBasedIndex, ((XSFloat) typedValue)
					.getFloatValue());

			break;
		case 32:
			customFunction.addIntParameter(zeroBasedIndex, ((XSInt) typedValue)
					.getIntegerValue());

			break;
		case 35:
			customFunction.addLongParameter(zeroBasedIndex, ((XSLong) typedValue)
					.getIntegerValue());

			break;
		case 47:
			// The cast to short keeps only the low 16 bits of the integer value.
			customFunction.addShortParameter(zeroBasedIndex, (short) ((XSShort) typedValue)
					.getIntegerValue());
			break;
		// Any other type id is rejected, and the exception message includes the value's text.
		default:
			CustomFunctionException e = new CustomFunctionException();
			e
					.setArguments("Attempted to convert unsupported SchemaType to Object = "
							+ typedValue.toString());

			throw e;
		}
	}

	private void setParameterFromInputSequence(QueryRuntime queryRuntime,
			int zeroBasedIndex, InputSequence inputSequence)
			throws TLException {
		// The sequence is not converted; the function decides how to consume it.
		m_customFunction.addInputSequenceParameter(queryRuntime, zeroBasedIndex,
				inputSequence);
	}

}
