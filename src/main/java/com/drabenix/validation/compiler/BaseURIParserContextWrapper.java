package com.drabenix.validation.compiler;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.xml.parser.ParserContext;
import com.drabenix.xml.parser.PrefixMapping;
import com.drabenix.xquery.QueryRuntime;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * A parser context (wrapping another) that also knows the base URI of the validating document being compiled, so that the
 * document and what it includes, imports or references are read relative to it. Without a base URI of its
 * own it falls back to the query runtime's. URIs the JDK can open are read directly; others (documents
 * stored in the server) through the query runtime.
 */
public class BaseURIParserContextWrapper implements ParserContext {

	private final ParserContext m_context;
	private URI m_baseURI;

	public BaseURIParserContextWrapper(ParserContext context) {
		m_context = context;
	}

	/** The wrapped context. */
	public ParserContext getContext() {
		return m_context;
	}

	public QNameTable getNameTable() {
		return m_context.getNameTable();
	}

	public PrefixMapping getPrefixMapping() {
		return m_context.getPrefixMapping();
	}

	/** Takes the base URI from the location of a validating document, resolved against the runtime's. */
	public void extractBaseURI(CharSequence documentURI) throws TLException {
		m_baseURI = null;
		m_baseURI = toURI(resolve(documentURI));
	}

	/** The base URI, or null when none is known. */
	public String getBaseURI() throws TLException {
		if (m_baseURI != null)
			return m_baseURI.toString();
		if (m_context instanceof QueryRuntime) {
			CharArrayReference base = ((QueryRuntime) m_context).getBaseURI();
			if (base != null && base.length() > 0)
				return base.toString();
		}
		return null;
	}

	/** Resolves a URI against the base URI; a relative base (or none) leaves it as it is. */
	public String resolve(CharSequence uri) throws TLException {
		String base = getBaseURI();
		URI location = toURI(uri.toString());
		return base == null || location.isAbsolute() || !toURI(base).isAbsolute() ? location.toString() : toURI(base).resolve(location).toString();
	}

	/** Opens the document at a URI, resolved against the base URI. */
	public InputStream read(CharSequence uri) throws TLException {
		String location = resolve(uri);
		try {
			URI resolved = toURI(location);
			if (!resolved.isAbsolute())
				return new FileInputStream(location);
			try {
				return resolved.toURL().openStream();
			} catch (MalformedURLException e) {
				if (m_context instanceof QueryRuntime)
					return ((QueryRuntime) m_context).read(new CharString(location));
				throw e;
			}
		} catch (IOException | IllegalArgumentException e) {
			throw ValidationConstraint.unreadable(location, e.toString());
		}
	}

	/** A URI for the text; a local file path that is no URI becomes a file: URI. */
	private static URI toURI(String uri) {
		try {
			return new URI(uri);
		} catch (URISyntaxException e) {
			return new File(uri).toURI();
		}
	}
}
