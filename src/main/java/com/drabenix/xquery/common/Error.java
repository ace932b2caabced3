package com.drabenix.xquery.common;

import com.drabenix.error.TLException;
import com.drabenix.validation.compiler.BaseURIParserContextWrapper;
import com.drabenix.xml.parser.ParserContext;
import com.drabenix.xquery.QueryRuntime;

/**
 * Reports errors found while parsing or compiling through the context they happen in: a query
 * runtime's error handling, else by throwing.
 */
public final class Error {
	private Error() {}

	public static void error(ParserContext context, TLException exception) throws TLException {
		ParserContext target = context;
		while (target instanceof BaseURIParserContextWrapper)
			target = ((BaseURIParserContextWrapper)target).getContext();
		if (target instanceof QueryRuntime)
			((QueryRuntime)target).error(exception);
		else
			throw exception;
	}
}
