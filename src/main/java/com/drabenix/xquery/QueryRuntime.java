package com.drabenix.xquery;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.ExecutionStack;
import com.drabenix.util.buffer.BufferAllocator;
import com.drabenix.util.log.Log;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.ParserContext;
import com.drabenix.xml.parser.PrefixMapping;
import com.drabenix.xquery.streaming.ParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

/**
 * The service handle the engine passes to every callback of a query: names, prefixes, logging
 * (levels 1 fatal, 2 error, 4 warning, 8 info, 16 debug), URI resolution to Queriable and
 * Writeable, options and the system log.
 */
public interface QueryRuntime extends ParserContext {
	int FATAL = 1;
	int ERROR = 2;
	int WARNING = 4;
	int INFO = 8;
	int DEBUG = 16;

	QNameTable getNameTable();

	PrefixMapping getPrefixMapping();

	BufferAllocator getBufferAllocator();

	/** The value of an engine option, or null. */
	CharArrayReference getOption(QName name);

	XQueryEngine getXQueryEngine();

	void log(int level, TLMessageEnabled message) throws TLException;

	void fatal(TLException exception) throws TLException;

	void error(TLException exception) throws TLException;

	void warning(TLException exception) throws TLException;

	void info(TLException exception) throws TLException;

	void debug(TLException exception) throws TLException;

	Log getSystemLog();

	/** Resolves a URI (relative ones against the base URI) to the data source it names. */
	Queriable getQueriable(CharArrayReference uri) throws TLException;

	Writeable getWriteable(CharArrayReference uri) throws TLException;

	ParserFactory getParserFactory(CharArrayReference contentType);

	/** The queriable of values that live only in the query (constructed nodes, virtual documents). */
	Queriable getVirtualQueriable();

	/** The execution stack of the current request, or null. */
	ExecutionStack getExecutionStack();

	CharArrayReference getBaseURI() throws TLException;

	/** Schema types in scope of the query, by type id. */
	List<SchemaComponent> getInScopeSchemas();

	/** Opens the resource a URI names as a byte stream. */
	InputStream read(CharArrayReference uri) throws IOException, TLException;

	/** Writes every document of a collection into the output. */
	void read(CharArrayReference collectionUri, OutputSequence results) throws IOException, TLException;

	/** Writes the named documents of a collection into the output. */
	void read(CharArrayReference collectionUri, Iterator<CharArrayReference> documentNames, OutputSequence results)
		throws IOException, TLException;
}
