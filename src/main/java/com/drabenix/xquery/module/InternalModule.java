package com.drabenix.xquery.module;

import com.drabenix.util.CharArrayReference;

import java.io.InputStream;

/**
 * A built-in module for the product's own diagnostics: callable when imported, never listed. A
 * query imports it only in diagnostic mode: its prolog declares the option diagnostic-mode (the
 * server's own diagnostic queries declare it with differing values, so any value will do).
 */
public abstract class InternalModule extends BuiltInModule {
	/** The local name (no namespace) of the option a query declares to import an internal module. */
	public static final String DIAGNOSTIC_MODE = "diagnostic-mode";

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
