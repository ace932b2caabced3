package com.drabenix.server.dynamicinheritance;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;

public class DynamicInheritance
{
	private static Map m_invocationMap = new Hashtable();
	
	/**
	 * Keeps one handler per base object, looked up by equals and hashCode, so proxies for the same
	 * object share it. Hashtable rejects a null key, so baseObject must not be null.
	 */
	public static Object cast(Object baseObject, Class[] interfaces)
	{
		//Get the InvocationHandler for this object if it already exists
		InvocationHandler invocationHandler = (InvocationHandler)m_invocationMap.get(baseObject);
		
		//If an InvocationHandler did not already exist, create one, and store
		//in the m_invocationMap 
		if (invocationHandler == null)
		{
			invocationHandler = new DelegatingInvocationHandler(baseObject);
			m_invocationMap.put(baseObject, invocationHandler);
		}
		
		// The interfaces must be visible to the current thread's context class loader, which
		// defines the proxy class.
		return Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), 
												interfaces, 
												invocationHandler);
	}
}
