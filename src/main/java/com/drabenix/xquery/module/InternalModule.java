package com.drabenix.xquery.module;

import com.drabenix.util.CharArrayReference;

import java.io.InputStream;

/**
 * A built-in module for the product's own diagnostics: callable when imported, never listed.
 */
public abstract class InternalModule extends BuiltInModule {
	protected InternalModule(CharArrayReference namespace, InputStream descriptor) {
		super(namespace, descriptor);
	}

	protected InternalModule(String namespace, InputStream descriptor) {
		super(namespace, descriptor);
	}

	@Override
	public boolean isVisible() {
		return false;
	}
}
