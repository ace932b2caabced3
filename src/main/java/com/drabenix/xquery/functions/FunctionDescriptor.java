package com.drabenix.xquery.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.util.ByteArraySequence;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSBase64Binary;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dom.BinaryNode;
import com.drabenix.xquery.fulltext.FTOperandFactory;
import com.drabenix.xquery.fulltext.operand.FTOperand;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputSequenceWrapper;
import com.drabenix.xquery.io.ValueSequence;
import com.drabenix.xquery.module.BuiltInModule;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * An extension function: its name, its signatures (one per arity) and the public Java method that
 * implements it (implementor class and method name; a static method, or one of the module object).
 * <p>
 * Module and Java functions are called with the XQuery arguments in order; a method parameter of
 * type Object receives the call context of the function's module (BuiltInModule.begin), a
 * parameter of type OutputSequence the caller's output (the method then writes its result there)
 * and a QueryRuntime parameter the runtime. A first argument parameter of the method's own
 * (non-boolean) XS return type is a result holder: it receives a new empty value, which the method
 * fills and returns. Custom calls are called as
 * method(runtime, XSString "namespace,local-name", Object[] arguments, output).
 * Arguments are TypedValue (one atomic value), InputSequence (any sequence) or null (empty). A
 * method receives them as the server's functions read them: an empty argument as an empty value
 * of the parameter's XS type, a sequence positioned on its first item (see Argument); a search
 * text becomes an FTOperand parameter, the binary content of a node a BinaryNode.
 */
public class FunctionDescriptor {

	/** One signature: arity, optional static types and the lexical form from a descriptor. */
	public static final class Signature {
		private final int m_arity;
		private final SequenceType m_returnType;
		private final SequenceType[] m_argumentTypes;
		private final String m_text;

		Signature(int arity, SequenceType returnType, SequenceType[] argumentTypes, String text) {
			m_arity = arity;
			m_returnType = returnType;
			m_argumentTypes = argumentTypes;
			m_text = text;
		}

		public int getArity() { return m_arity; }

		/** The return type, or null when the signature is only known lexically. */
		public SequenceType getReturnType() { return m_returnType; }

		/** The argument types, or null when the signature is only known lexically. */
		public SequenceType[] getArgumentTypes() { return m_argumentTypes; }

		/** The lexical signature, e.g. "(xs:string, node()*) as xs:boolean", or null. */
		public String getText() { return m_text; }
	}

	private QName m_name;
	private CharArrayReference m_prefix;
	private Class<?> m_implementor;
	private String m_implementation;
	private boolean m_isCustomCall;
	private CharArrayReference m_description;
	private int m_levelOfSupport;
	private BuiltInModule m_module;
	private final List<Signature> m_signatures = new ArrayList<Signature>();

	public void setName(CharArrayReference prefix, QName name) {
		m_prefix = prefix;
		m_name = name;
	}

	public QName getName() { return m_name; }

	public CharArrayReference getPrefix() { return m_prefix; }

	public void setImplementor(Class<?> implementor) { m_implementor = implementor; }

	public Class<?> getImplementor() { return m_implementor; }

	/** The name of the implementing static method. */
	public void setImplementation(String method) { m_implementation = method; }

	public String getImplementation() { return m_implementation; }

	public void setIsCustomCall(boolean isCustomCall) { m_isCustomCall = isCustomCall; }

	public boolean isJavaFunction() { return false; }

	public void setDescription(CharArrayReference description) { m_description = description; }

	public CharArrayReference getDescription() { return m_description; }

	/** 0 full support; higher values mark partial or deprecated functions. */
	public void setLevelOfSupport(int level) { m_levelOfSupport = level; }

	/** The module whose begin/end bracket each call (null for plain Java functions). */
	public void setModule(BuiltInModule module) { m_module = module; }

	public BuiltInModule getModule() { return m_module; }

	/** Adds a signature with static types. */
	public void addArgumentTypes(SequenceType returnType, SequenceType[] argumentTypes) {
		m_signatures.add(new Signature(argumentTypes == null ? 0 : argumentTypes.length, returnType, argumentTypes, null));
	}

	/** Adds a signature known by its lexical form "(type, ...) as type". */
	public void addSignature(String text) {
		m_signatures.add(new Signature(arityOf(text), null, null, text));
	}

	public List<Signature> getSignatures() { return m_signatures; }

	/** The signature of the given arity, or null. */
	public Signature getSignature(int arity) {
		for (Signature signature : m_signatures)
			if (signature.getArity() == arity)
				return signature;
		return null;
	}

	/** Counts the top-level parameters of "(a, b) as c". */
	static int arityOf(String text) {
		final int open = text.indexOf('(');
		int depth = 0, count = 0;
		boolean any = false;
		for (int i = open + 1; i < text.length(); i++) {
			final char c = text.charAt(i);
			if (c == '(') depth++;
			else if (c == ')') {
				if (depth-- == 0) break;
			}
			else if (c == ',' && depth == 0) count++;
			else if (!Character.isWhitespace(c)) any = true;
		}
		return any ? count + 1 : 0;
	}

	/**
	 * Calls the function. Returns the method's result (a TypedValue, InputSequence or other
	 * object), or null when the result was written to the output.
	 */
	public Object invoke(QueryRuntime runtime, Object[] arguments, OutputSequence output) throws TLException {
		final Object[] args = arguments == null ? new Object[0] : arguments;
		try {
			if (m_isCustomCall) {
				final Method method = m_implementor.getMethod(m_implementation, QueryRuntime.class, XSString.class,
					Object[].class, OutputSequence.class);
				method.invoke(null, runtime,
					new XSString(m_name.getNamespaceURI() + "," + m_name.getLocalName()), args, output);
				return null;
			}
			final Method method = findMethod(args);
			if (method == null)
				throw QueryException.noSuchMethod(m_implementor.getName() + "." + m_implementation, args.length);
			Object context = null;
			boolean hasContext = false;
			final Class<?>[] types = method.getParameterTypes();
			final Object[] javaArgs = new Object[types.length];
			final int holder = resultHolder(method);
			int next = 0;
			try {
				for (int i = 0; i < types.length; i++) {
					if (i == holder)
						javaArgs[i] = newValue(types[i]);
					else if (types[i] == Object.class && i == 0) {
						context = m_module != null ? m_module.begin(runtime, m_prefix == null ? null : m_prefix.toString(), m_name) : runtime;
						hasContext = true;
						javaArgs[i] = context;
					}
					else if (types[i] == OutputSequence.class)
						javaArgs[i] = output;
					else if (types[i] == QueryRuntime.class)
						javaArgs[i] = runtime;
					else
						javaArgs[i] = convert(args[next++], types[i]);
				}
				final Object result = method.invoke(Modifier.isStatic(method.getModifiers()) ? null : m_module, javaArgs);
				return result == output ? null : result;
			}
			finally {
				if (hasContext && m_module != null)
					m_module.end(context);
			}
		}
		catch (InvocationTargetException e) {
			final Throwable cause = e.getCause();
			if (cause instanceof TLException)
				throw (TLException)cause;
			if (cause instanceof RuntimeException)
				throw (RuntimeException)cause;
			throw new TLException(cause);
		}
		catch (NoSuchMethodException | IllegalAccessException e) {
			throw new TLException(e);
		}
	}

	/** The number of XQuery arguments a Java method takes. */
	public static int xqueryArity(Method method) {
		int arity = 0;
		final Class<?>[] types = method.getParameterTypes();
		for (int i = 0; i < types.length; i++)
			if (!isImplicit(types, i))
				arity++;
		return resultHolder(method) < 0 ? arity : arity - 1;
	}

	/** Whether a parameter is filled by the call rather than by an XQuery argument. */
	private static boolean isImplicit(Class<?>[] types, int i) {
		return (types[i] == Object.class && i == 0) || types[i] == OutputSequence.class || types[i] == QueryRuntime.class;
	}

	/** The index of the method's result-holder parameter, or -1. */
	static int resultHolder(Method method) {
		final Class<?> result = method.getReturnType();
		if (!TypedValue.class.isAssignableFrom(result) || result == XSBoolean.class)
			return -1;
		final Class<?>[] types = method.getParameterTypes();
		for (int i = 0; i < types.length; i++)
			if (!isImplicit(types, i))
				return types[i] == result ? i : -1;
		return -1;
	}

	private static Object newValue(Class<?> type) throws TLException {
		try {
			return type.getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e) {
			throw new TLException(e);
		}
	}

	/**
	 * The implementing overload for the arguments: of those of that arity whose parameters can take
	 * them, the one taking most of them as they are (so an xs:string goes to an XSString parameter
	 * rather than an XSBase64Binary one, and of two that take as many the one whose last parameter
	 * takes its argument as it is); the first of that arity when none can.
	 */
	private Method findMethod(Object[] args) {
		Method first = null, best = null;
		int bestScore = -1;
		for (Method method : m_implementor.getMethods()) {
			if (!method.getName().equals(m_implementation) || xqueryArity(method) != args.length
				|| !(Modifier.isStatic(method.getModifiers()) || m_implementor.isInstance(m_module)))
				continue;
			if (first == null)
				first = method;
			final int score = score(method, args);
			if (score > bestScore) {
				best = method;
				bestScore = score;
			}
		}
		return best != null ? best : first;
	}

	/**
	 * How well the method's parameters take the arguments: -1 not at all; else each argument
	 * counts 2 taken as it is, 1 as a value of another XS type or as a sequence of one value, 0 as
	 * the first value of a sequence; twice that sum, plus 1 when the last is taken as it is.
	 */
	private static int score(Method method, Object[] args) {
		int next = 0, score = 0;
		boolean lastAsItIs = false;
		final Class<?>[] types = method.getParameterTypes();
		final int holder = resultHolder(method);
		for (int i = 0; i < types.length; i++) {
			if (i == holder || isImplicit(types, i))
				continue;
			final Object arg = args[next++];
			final boolean value = TypedValue.class.isAssignableFrom(types[i]);
			lastAsItIs = arg == null || types[i].isInstance(arg);
			if (lastAsItIs)
				score += 2;
			else if (arg instanceof TypedValue && (value || InputSequence.class.isAssignableFrom(types[i])))
				score++;
			else if (!(value && arg instanceof InputSequence))
				return -1;
		}
		return 2 * score + (lastAsItIs ? 1 : 0);
	}

	/**
	 * The binary content of the current item: its binary nodes, joined, then its text read as
	 * xs:base64Binary (the form in which stored binary content is listed).
	 */
	private static BinaryNode binary(InputSequence item) throws TLException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final StringBuilder text = new StringBuilder();
		item.store(0, new AbstractOutputSequence() {
			@Override
			public void storeBinary(int nodeId, CharArrayReference contentType, byte[] value, int offset, int length, int depth,
				boolean isComplete) {
				bytes.write(value, offset, length);
			}

			@Override
			public void storeText(int nodeId, CharArrayReference value, int depth, boolean isComplete) {
				text.append(value);
			}
		}, 0);
		final XSBase64Binary decoded = new XSBase64Binary();
		decoded.attach(text);
		bytes.writeBytes(decoded.getBinaryValue());
		final ByteArraySequence data = new ByteArraySequence(bytes.toByteArray());
		return () -> data;
	}

	/**
	 * Converts an XQuery argument to a parameter type: sequences and single values into each other,
	 * values into other XS types, an empty argument into an empty value of the type.
	 */
	private static Object convert(Object arg, Class<?> type) throws TLException {
		if (type == InputSequence.class)
			return new Argument(arg instanceof InputSequence ? (InputSequence)arg
				: arg == null ? EmptySequence.getInstance() : new ValueSequence((TypedValue)arg));
		if (arg instanceof InputSequence && !type.isInstance(arg)) {
			final InputSequence sequence = (InputSequence)arg;
			if (!sequence.next())
				arg = null;
			else if (type == BinaryNode.class)
				return binary(sequence);
			else
				arg = sequence.getTypedValue();
		}
		if (arg == null)
			return TypedValue.class.isAssignableFrom(type) && !Modifier.isAbstract(type.getModifiers()) ? newValue(type) : null;
		if (type.isInstance(arg))
			return arg;
		if (type == String.class)
			return arg.toString();
		if (type == FTOperand.class)
			return FTOperandFactory.getOperand(arg.toString());
		if (TypedValue.class.isAssignableFrom(type)) {
			final TypedValue value = (TypedValue)newValue(type);
			value.attach(arg.toString());
			return value;
		}
		throw QueryException.argumentType(type.getName(), arg.getClass().getName());
	}

	/**
	 * A sequence argument as the server's functions read it: positioned on its first item (they
	 * read the current item, then call next(), and storeAll stores that item), an empty one giving
	 * an empty value as its current item.
	 */
	private static final class Argument extends InputSequenceWrapper {
		private boolean m_isEmpty;

		Argument(InputSequence sequence) throws TLException {
			super(sequence);
			m_isEmpty = !sequence.next();
		}

		@Override
		public boolean isEmpty() {
			return m_isEmpty;
		}

		@Override
		public TypedValue getTypedValue() throws TLException {
			return m_isEmpty ? new XSString() : super.getTypedValue();
		}

		@Override
		public boolean next() throws TLException {
			return !m_isEmpty && super.next();
		}

		@Override
		public void reset() throws TLException {
			super.reset();
			m_isEmpty = !super.next();
		}
	}
}
