package com.drabenix.server.query.customfunction;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CustomFunctionException;
import com.drabenix.error.server.DataSourceNotAvailableException;
import com.drabenix.error.server.IdLookupException;
import com.drabenix.server.Server;
import com.drabenix.server.customfunction.CollectionCustomCallFacade;
import com.drabenix.server.customfunction.CustomFunctionFactory;
import com.drabenix.server.customfunction.CustomFunctionReturnType;
import com.drabenix.server.customfunction.CustomFunctionSignature;
import com.drabenix.server.customfunction.DataSourceCustomCallFactory;
import com.drabenix.server.names.DataSourceId;
import com.drabenix.server.names.DataSourceName;
import com.drabenix.server.names.DataSourceNameInstanceFactory;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.SchemaType;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.ResolvableItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.compile.types.SimpleNode;
import com.drabenix.xquery.functions.CustomCall;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.io.InputSequence;

/**
 * The common function for doing the custom function call in compile or
 * runtime.
 * 
 */
public final class QueryCustomCall {

	/** Separator indicating the boundary between namespace and function name */
	private static final String NAMESPACE_SEPARATOR = ",";

	/** The implementation name for doing a custom function in datasource */
	private static final String DATASOURCE_CUSTOM_FUNCTION_IMPLEMENTATION = "callDataSourceCustomFunction";

	/** The implementation name for doing a custom function in collection */
	private static final String COLLECTION_CUSTOM_FUNCTION_IMPLEMENTATION = "callCollectionCustomFunction";

	/**
	 * Constructor. Declared private because this is an all static class.
	 */
	private QueryCustomCall() {
	}

	/**
	 * The function to be called by the FunctionDescriptor that
	 * registerCustomFunction creates.
	 * 
	 * The fullName will be used to retrieve CustomCall object. The arguments
	 * will bind with custom call. The sequence will return out from call
	 * function.
	 * 
	 * @param queryRuntime
	 *            the query runtime
	 * @param fullName
	 *            The full custom function name
	 * @param arguments
	 *            The arguments of call
	 * @param sequence
	 *            The return sequence of call
	 * @return the OutputSequence which contains the result of this custom call
	 */

	public static OutputSequence callDataSourceCustomFunction(
			QueryRuntime queryRuntime, XSString fullName, Object[] arguments,
			OutputSequence sequence) throws TLException {
		// These asserts only run with assertions enabled; otherwise a null fullName fails later.
		assert fullName != null;
		assert sequence != null;

		// fullName has the form namespace,function, e.g. "sales,total" gives namespace "sales" and
		// function "total"; the namespace names the datasource whose factory supplies the call.
		CustomCall customCall = getCustomCall(getNamespace(fullName
				.asString()), getFunctionName(fullName.asString()), true);

		// With a sync object, binding and the call run under one lock, so another thread locking
		// the same object cannot rebind arguments between them.
		Object syncObject = customCall.getSyncObject();
		if (syncObject != null) {
			synchronized (syncObject) {
				bindParameters(queryRuntime, customCall, arguments);
				customCall.call(queryRuntime, sequence);
			}
		} else {
			bindParameters(queryRuntime, customCall, arguments);
			customCall.call(queryRuntime, sequence);
		}

		return sequence;
	}

	/**
	 * The function to be called by the FunctionDescriptor that
	 * registerCustomFunction creates.
	 * 
	 * The fullName will be used to retrieved CustomCall object. The arguments
	 * will bind with custom call. The sequence will return out from call
	 * function.
	 * 
	 * @param queryRuntime
	 *            the query runtime
	 * @param fullName
	 *            The full custom function name
	 * @param arguments
	 *            The arguments of call
	 * @param sequence
	 *            The return sequence of call
	 * @return the OutputSequence which contains the result of this custom call
	 */
	public static OutputSequence callCollectionCustomFunction(
			QueryRuntime queryRuntime, XSString fullName, Object[] arguments,
			OutputSequence sequence) throws TLException {
		assert fullName != null;
		assert sequence != null;

		// Collection functions always get a new facade from getCustomCall, so no locking is
		// applied here.
		CustomCall customCall = getCustomCall(getNamespace(fullName
				.asString()), getFunctionName(fullName.asString()), false);
		bindParameters(queryRuntime, customCall, arguments);
		customCall.call(queryRuntime, sequence);

		return sequence;
	}

	/**
	 * Turns the CustomFunctionFactory[] into XQuery functions.
	 * 
	 * @param customCallFactories
	 * @throws TLException
	 */
	public static void registryCustomFunctions(
			CustomFunctionFactory[] customCallFactories) throws TLException {
		// A null or empty array registers nothing.
		if (customCallFactories != null && customCallFactories.length > 0) {
			int length = customCallFactories.length;
			for (int i = 0; i < length; i++) {
				registerCustomFunction(customCallFactories[i]);
			}
		}
	}

	/**
	 * Retrieves the namespace from the full function name. The full function
	 * name must in the format: namespace,function_name.
	 * 
	 * The namespace is the datasource's name.
	 * 
	 * @param fullName
	 *            The full function name
	 * @return The namespace name
	 * @throws CustomFunctionException
	 *             if the function name is invalid
	 */
	private static String getNamespace(String fullName)
			throws CustomFunctionException {
		validateFullFunctionName(fullName);
		// Splits at the first comma, so "a,b,c" gives namespace "a" and function name "b,c".
		return fullName.substring(0, fullName.indexOf(NAMESPACE_SEPARATOR));
	}

	/**
	 * Retrieves the function name from the full function name. The full
	 * function name must in the format: namespace,function_name.
	 * 
	 * The namespace is the datasource's name.
	 * 
	 * @param fullName
	 *            The full function name
	 * @return The function name
	 * @throws CustomFunctionException
	 *             if the function name is invalid
	 */
	private static String getFunctionName(String fullName)
			throws CustomFunctionException {
		validateFullFunctionName(fullName);
		return fullName.substring(fullName.indexOf(NAMESPACE_SEPARATOR) + 1);
	}

	/**
	 * Validates that the full function name must in the format:
	 * namespace,function_name.
	 * 
	 * The namespace is the datasource's name.
	 * 
	 * @param fullName
	 *            The full function name
	 * @throws CustomFunctionException
	 *             if the function name is invalid
	 */
	private static void validateFullFunctionName(String fullName)
			throws CustomFunctionException {
		// Rejects null, empty, a name without a comma (index -1) and one starting with a comma
		// (empty namespace); a trailing comma still passes with an empty function name.
		if (fullName == null || fullName.length() < 1
				|| fullName.indexOf(NAMESPACE_SEPARATOR) < 1) {
			CustomFunctionException ie = new CustomFunctionException();
			ie.setArguments("Invalid full function name = " + fullName);
			throw ie;
		}
	}

	/**
	 * Retrieves the DataSourceCustomCallFactory
	 * 
	 * @param dataSourceName
	 *            The data datasource name
	 * @return DataSourceCustomCallFactory
	 * @throws DataSourceNotAvailableException
	 *             will throw if the datasource is invalid
	 */
	private static DataSourceCustomCallFactory getDataSourceCustomCallFactory(
			String dataSourceName) throws TLException {
		assert dataSourceName != null;

		DataSourceId dataSourceId = null;
		DataSourceName dsName = DataSourceNameInstanceFactory.getInstance()
				.getName(dataSourceName);
		String id = null;
		try {
			// A failed id lookup is reported as DataSourceNotAvailableException carrying only the
			// datasource name.
			id = dsName.getAssociatedId().getId();
		} catch (IdLookupException e) {
			DataSourceNotAvailableException dnae = new DataSourceNotAvailableException();
			dnae.setArguments(dataSourceName);
			throw dnae;
		}
		dataSourceId = new DataSourceId(id);

		return Server.getDatasource(dataSourceId).getCustomCallFactory();
	}

	/**
	 * Retrieves the CustomCall from the datasource.
	 * 
	 * @param namespace
	 *            The namespace
	 * @param functionName
	 *            The function name
	 * @param datasource
	 *            Is the function is datasource based
	 * @return The CustomCall
	 */
	private static CustomCall getCustomCall(String namespace,
			String functionName, boolean datasource) throws TLException {
		assert namespace != null;
		assert functionName != null;

		DataSourceCustomCallFactory customCallFactory = getDataSourceCustomCallFactory(namespace);
		CustomCall customCall = null;
		// Datasource functions take the call object from the factory; collection functions wrap
		// the factory and function name in a facade.
		if (datasource) {
			customCall = customCallFactory.getCustomCall(functionName);
		} else {
			customCall = new CollectionCustomCallFacade(customCallFactory,
					functionName);
		}
		return customCall;
	}

	/**
	 * Binds InputSequence and TypedValue into CustomCall
	 * 
	 * @param queryRuntime
	 * @param customCall
	 *            The custom call
	 * @param arguments
	 *            The arguments
	 * @throws TLException
	 */
	private static void bindParameters(QueryRuntime queryRuntime,
			CustomCall customCall, Object[] arguments) throws TLException {
		if (arguments != null && arguments.length > 0) {
			int length = arguments.length;
			// Bind positions are 1-based: arguments[0] binds at position 1, arguments[1] at 2.
			int bindIndex = 1;
			for (int i = 0; i < length; i++) {
				if (arguments[i] instanceof InputSequence) {
					customCall.bindArgument(queryRuntime, bindIndex++,
							(InputSequence) arguments[i]);
				} else {
					// Anything that is not an InputSequence is cast to TypedValue; a null goes to
					// this overload, any other type throws ClassCastException.
					customCall.bindArgument(queryRuntime, bindIndex++,
							(TypedValue) arguments[i]);
				}
			}
		}
	}

	/**
	 * Registers the CustomFunctionFactory to XQuery function
	 * 
	 * @param customCallFactory
	 * @throws TLException
	 */
	private static void registerCustomFunction(
			CustomFunctionFactory customCallFactory) throws TLException {
		assert customCallFactory != null;
		// Factories whose getFunctionQName is already in the registry are skipped, so repeated
		// registration adds each function once; that QName must match the name set from
		// getNamespace and getFunctionName below.
		if (!isCustomFunctionAlreadyRegistered(customCallFactory)) {
			FunctionDescriptor unitfunction = new FunctionDescriptor();
			// The descriptor dispatches by class and method name, so the implementation constants
			// must match the static method names in this class.
			unitfunction.setImplementor(QueryCustomCall.class);
			if (customCallFactory.isDataSourceFunction()) {
				unitfunction
						.setImplementation(DATASOURCE_CUSTOM_FUNCTION_IMPLEMENTATION);
			} else {
				unitfunction
						.setImplementation(COLLECTION_CUSTOM_FUNCTION_IMPLEMENTATION);
			}
			unitfunction.setIsCustomCall(true);
			CharString namespace = new CharString(customCallFactory
					.getNamespace());
			unitfunction.setName(namespace, new QName(namespace,
					new CharString(customCallFactory.getFunctionName())));
			CustomFunctionSignature[] signatures = customCallFactory
					.getSignatures();
			// One argument-type entry is added per signature, allowing overloads; getSignatures
			// must not return null.
			for (int i = 0; i < signatures.length; i++) {
				unitfunction
						.addArgumentTypes(
								convertSchemaReturnTypeIntoSequenceType(signatures[i]
										.getReturnType()), signatures[i]
										.getArgumentTypes());
			}
			unitfunction.setDescription(customCallFactory.getDescription());
			unitfunction.setLevelOfSupport(0);
			registry(unitfunction);
			System.out.println("[INFO]: Registering custom function: " + customCallFactory.getFunctionName());
		}
	}

	/**
	 * Registers the FunctionDescriptor in the server's function registry
	 * 
	 * @param unitfunction
	 * @throws TLException
	 */
	private static void registry(FunctionDescriptor unitfunction)
			throws TLException {
		Server.getInstance().getFunctionRegistry().register(unitfunction);
	}

	/**
	 * If the function is already registered. This function check the registry.
	 * 
	 * @param customCallFactory
	 *            The function factory
	 * @return True if the function already registered
	 */
	private static boolean isCustomFunctionAlreadyRegistered(
			CustomFunctionFactory customCallFactory) {
		return Server.getInstance().getFunctionRegistry().getFunction(
				customCallFactory.getFunctionQName(), false) != null;
	}

	/**
	 * Due to the type, the Zeus and XQuery engine use different Type System.
	 * Both have their own type. This function is to convert the SchemaType into
	 * SequenceType.
	 * 
	 * @param returnType
	 *            The schema type
	 * @return SequenceType
	 * @throws CustomFunctionException
	 */
	private static SequenceType convertSchemaReturnTypeIntoSequenceType(
			CustomFunctionReturnType returnType)
			throws CustomFunctionException, TLException {
		SchemaType type = returnType.getType();

		SequenceType sequenceType = null;
		// int value 1 denotes a node type
		if (1 == type.getIntValue()) {
			sequenceType = new SequenceType(SimpleNode.NODE, returnType
					.getCardinality());
		} else {
			// Every other type code is mapped through the base atomic types and then checked
			// against the schema type name.
			ResolvableItemType itemType = BaseAtomicType.getBaseAtomicType(type
					.getIntValue());

			verifyTypeMatchedConversion(itemType.resolve(), type);

			sequenceType = new SequenceType(itemType, returnType
					.getCardinality());
		}
		return sequenceType;
	}

	/**
	 * Verify the SchemaType is resolved to ItemType correctly
	 * 
	 * @param itemType
	 *            XQuery ItemType
	 * @param schemaType
	 *            Zeus SchemaType
	 * @throws CustomFunctionException
	 */
	private static void verifyTypeMatchedConversion(ItemType itemType,
			SchemaType schemaType) throws CustomFunctionException {
		// The resolved item type must carry the same QName as the schema type, otherwise the
		// conversion is rejected.
		if (!schemaType.getQName().equals(itemType.getTypeName())) {
			String name = itemType.getTypeName().getLocalName().toString();
			CustomFunctionException ie = new CustomFunctionException();
			ie.setArguments("Incompatible type at conversion. \ntype expect = "
					+ schemaType.toString() + "\ntype result = " + name);
			throw ie;
		}
	}
}
