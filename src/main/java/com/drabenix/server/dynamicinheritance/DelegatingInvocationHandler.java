/*
 * Forwards each proxy call to the wrapped object's public method with the same name and parameter
 * types, caching each lookup in a synchronized Hashtable keyed by interface method, and rethrows
 * the target's own exception unwrapped.
 */
package com.drabenix.server.dynamicinheritance;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Map;

public class DelegatingInvocationHandler implements InvocationHandler
{
	private Object m_baseObject;
	private Map 	m_methodMap = new Hashtable();
	
	public DelegatingInvocationHandler(Object baseObject)
	{
		m_baseObject = baseObject;
	}
	
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		Method baseMethod = (Method)m_methodMap.get(method);
		if (baseMethod == null)
		{
			// getMethod throws NoSuchMethodException when the base object has no matching public
			// method.
			baseMethod = m_baseObject.getClass().getMethod(method.getName(), method.getParameterTypes());
			m_methodMap.put(method, baseMethod);
		}
		try
		{
			return baseMethod.invoke(m_baseObject, args);
		}
		catch (InvocationTargetException e)
		{
			throw e.getCause();
		}
	}	
}
