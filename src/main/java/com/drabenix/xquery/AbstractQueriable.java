package com.drabenix.xquery;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.common.QueryTargetOptions;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;
import com.drabenix.xquery.io.QueryIOException;

/**
 * Base Queriable: a queriable is a document when it can load one and a collection otherwise; it
 * supports no optional feature, keeps no state and does not change.
 */
public abstract class AbstractQueriable implements Queriable {

	protected AbstractQueriable() {}

	/** True when the URI names a document: it does not end with '/' and has a last path step. */
	public boolean isDocument(QueryRuntime runtime) {
		final CharArrayReference uri = getURI();
		if (uri == null || uri.length() == 0)
			return false;
		final String s = uri.toString();
		return !s.endsWith("/") && s.lastIndexOf('/') < s.length() - 1;
	}

	public boolean isCollection(QueryRuntime runtime) {
		return !isDocument(runtime);
	}

	/** Answers BASIS_URI and URI with getURI(); anything else is empty. */
	public void getProperty(QueryRuntime runtime, TypedValue value, QName property) throws TLException {
		final CharArrayReference uri = getURI();
		if ((property == QueriableProperties.BASIS_URI || property == QueriableProperties.URI) && uri != null)
			value.attach(uri);
		else
			value.makeEmpty();
	}

	public XQueryFeatureSupport isFeatureSupported(QName feature, QName subFeature, Object context) {
		return XQueryFeatureSupport.NO_SUPPORT;
	}

	public Object discover(QName capability) throws TLException {
		return null;
	}

	public Queriable refresh(QueryRuntime runtime, ExecutionContext context) throws TLException {
		return this;
	}

	public int getVersion() {
		return 0;
	}

	public void saveState(OutputSequence buffer, int mode) throws TLException {
	}

	public OutputSequence loadState(QueryEnvironment environment) throws TLException {
		return null;
	}

	/** Loads the document and checks that it is the one asked for. */
	public InputSequence targetDocument(QueryRuntime runtime, InputSequence sequence, CharArrayReference documentId,
		QueryTargetOptions options) throws TLException {
		if (documentExists(runtime, documentId) != DocumentStatus.AVAILABLE)
			throw QueryIOException.uriNotLoaded(null, String.valueOf(documentId));
		return loadDocument(runtime, LoadOptions.DEFAULT);
	}

	/** A document exists when it is this queriable's own document and this is a document. */
	public DocumentStatus documentExists(QueryRuntime runtime, CharArrayReference documentId) throws TLException {
		final CharArrayReference uri = getURI();
		final boolean same = documentId == null || (uri != null && URI.names(uri, documentId));
		return same && isDocument(runtime) ? DocumentStatus.AVAILABLE : DocumentStatus.DOES_NOT_EXIST;
	}
}
