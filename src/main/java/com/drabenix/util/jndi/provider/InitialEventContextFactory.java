package com.drabenix.util.jndi.provider;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

/**
 * The JNDI provider of the server: every initial context it hands out is a view of one in-memory
 * naming service shared by the whole process ({@link MemoryEventContext}).
 */
public final class InitialEventContextFactory implements InitialContextFactory {

	private static final MemoryEventContext.Namespace m_namespace = new MemoryEventContext.Namespace();

	public Context getInitialContext(Hashtable<?, ?> environment) {
		return getRootContext(environment);
	}

	/** A root view of the shared namespace carrying the given environment. */
	public static MemoryEventContext getRootContext(Hashtable<?, ?> environment) {
		return new MemoryEventContext(m_namespace, "", environment);
	}

	/** Drops every binding and listener of the shared namespace. */
	public static void clear() {
		m_namespace.clear();
	}
}
