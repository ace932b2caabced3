package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.XQueryVersion;
import com.drabenix.xquery.parser.Parser;

/**
 * Compiles query text into a {@link Module}: parses it in the given language version and
 * analyses it against the engine's functions and modules.
 */
public final class Compiler {

	private Compiler() {
	}

	public static Module compile(String text, XQueryVersion version, XQueryEngine engine) throws TLException {
		Module module = new Parser(text, version).parseModule();
		module.analyze(engine);
		return module;
	}
}
