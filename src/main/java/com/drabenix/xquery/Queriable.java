package com.drabenix.xquery;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.common.QueryTargetOptions;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;

/**
 * A data source the engine reads: a document or a collection of documents named by a URI.
 * fn:doc loads it with loadDocument, fn:collection with loadCollection; each gives an
 * InputSequence of document nodes.
 */
public interface Queriable {
	CharArrayReference getURI();

	/** The documents of a collection, one document node per item. */
	InputSequence loadCollection(QueryRuntime runtime, LoadOptions options) throws TLException;

	/** The document (one document node). */
	InputSequence loadDocument(QueryRuntime runtime, LoadOptions options) throws TLException;

	/**
	 * Positions a sequence of this queriable on the document with the given id, or returns a new
	 * sequence over that document.
	 */
	InputSequence targetDocument(QueryRuntime runtime, InputSequence sequence, CharArrayReference documentId,
		QueryTargetOptions options) throws TLException;

	/** Attaches the value of a property (QueriableProperties) to the value, or makes it empty. */
	void getProperty(QueryRuntime runtime, TypedValue value, QName property) throws TLException;

	/** How far a feature (XQueryFeatures) is supported, with an optional sub-feature and context. */
	XQueryFeatureSupport isFeatureSupported(QName feature, QName subFeature, Object context);

	/** An optional capability object of this queriable, or null. */
	Object discover(QName capability) throws TLException;

	/** A queriable reflecting the current state of the source (this one when nothing changed). */
	Queriable refresh(QueryRuntime runtime, ExecutionContext context) throws TLException;

	/** Whether the named document (or this one when the name is null) exists. */
	DocumentStatus documentExists(QueryRuntime runtime, CharArrayReference documentId) throws TLException;

	SchemaDefinition getSchemaDefinition();

	boolean isDocument(QueryRuntime runtime) throws TLException;

	boolean isCollection(QueryRuntime runtime) throws TLException;

	/** Changes whenever the source changes. */
	int getVersion();

	/** Saves the state a prepared statement needs to reload this queriable. */
	void saveState(OutputSequence buffer, int mode) throws TLException;

	OutputSequence loadState(QueryEnvironment environment) throws TLException;
}
