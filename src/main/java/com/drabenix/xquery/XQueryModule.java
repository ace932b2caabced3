package com.drabenix.xquery;

import com.drabenix.util.CharArrayReference;

import java.util.Collection;

/**
 * A module of functions registrable with XQueryModules.
 */
public interface XQueryModule {
	/** The namespace URI the module's functions live in. */
	CharArrayReference getNamespaceURI();

	/** The module's function descriptors (FunctionDescriptor). */
	Collection<?> getFunctions();

	/** False for internal modules that are not listed to users. */
	boolean isVisible();
}
