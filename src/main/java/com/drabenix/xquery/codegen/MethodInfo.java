package com.drabenix.xquery.codegen;

import com.drabenix.error.TLException;
import com.drabenix.xquery.error.DynamicException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection handle of a static Java method a plan step calls: its class, name, return type and
 * parameter types.
 */
public class MethodInfo {

	private final ClassInfo m_owner;
	private final String m_name;
	private final Class<?> m_returnType;
	private final Class<?>[] m_parameterTypes;
	private Method m_method;

	/**
	 * @param owner the class declaring the method
	 * @param name the method name
	 * @param parameterType the type of the single parameter
	 * @param returnType the return type
	 */
	public MethodInfo(ClassInfo owner, String name, Class<?> parameterType, Class<?> returnType) {
		m_owner = owner;
		m_name = name;
		m_returnType = returnType;
		m_parameterTypes = new Class<?>[] { parameterType };
	}

	public String getName() {
		return m_name;
	}

	public Class<?> getReturnType() {
		return m_returnType;
	}

	/** The method itself, looked up on first use. */
	public synchronized Method getMethod() throws TLException {
		if (m_method == null) {
			try {
				m_method = m_owner.getType().getMethod(m_name, m_parameterTypes);
			} catch (NoSuchMethodException e) {
				throw DynamicException.function(toString(), e);
			}
		}
		return m_method;
	}

	/** Calls the (static) method with the arguments; errors it throws pass through. */
	public Object invoke(Object... arguments) throws TLException {
		try {
			return getMethod().invoke(null, arguments);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof TLException)
				throw (TLException) e.getCause();
			throw DynamicException.function(toString(), e.getCause());
		} catch (IllegalAccessException e) {
			throw DynamicException.function(toString(), e);
		}
	}

	public String toString() {
		return m_owner + "." + m_name;
	}
}
