package com.drabenix.xquery.framework;

import com.drabenix.util.CharArrayReference;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads the classes of deployed Java functions from the bytes deployed with them; each deployment
 * (by id) adds its classes and can be removed as a whole.
 */
public final class XQueryClassLoader extends ClassLoader {
	private static final XQueryClassLoader m_instance = new XQueryClassLoader();

	/** Class bytes by class name, per deployment id. */
	private final Map<String, Map<String, byte[]>> m_resources = new ConcurrentHashMap<String, Map<String, byte[]>>();

	private XQueryClassLoader() {
		super(XQueryClassLoader.class.getClassLoader());
	}

	public static XQueryClassLoader getInstance() {
		return m_instance;
	}

	/** Forgets the classes of a deployment (classes already loaded stay in use). */
	public static void removeResources(CharArrayReference deploymentId) {
		m_instance.m_resources.remove(deploymentId.toString());
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		for (Map<String, byte[]> classes : m_resources.values()) {
			final byte[] bytes = classes.get(name);
			if (bytes != null)
				return defineClass(name, bytes, 0, bytes.length);
		}
		throw new ClassNotFoundException(name);
	}
}
