/*
 * Wraps a queriable and forwards every Queriable call to the current target, returning its results
 * unchanged. The target is a plain field that target() may replace at any time. Callers keep
 * holding the same delegate while later calls reach the new queriable. No method checks for a null
 * target, so with none set each forwarding call fails with NullPointerException; only target and
 * getQueriable still work.
 */
package com.drabenix.xquery.common;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.DocumentStatus;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryFeatureSupport;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;

/**
 * A Queriable forwarding every call to a target that can be set later (target()).
 */
public class DelegatingQueriable implements Queriable {
	/**
	 * This is the delegate's only state. Each forwarding method reads it at call time, so a
	 * replacement takes effect on the next call.
	 */
	private Queriable m_target;

	public DelegatingQueriable(Queriable target) {
		m_target = target;
	}

	/**
	 * The target is replaced in place; calls already under way on the old target are not affected.
	 */
	public void target(Queriable target) {
		m_target = target;
	}

	/**
	 * Returns the current target, not this delegate, for code that needs the underlying queriable.
	 */
	public Queriable getQueriable() {
		return m_target;
	}

	public CharArrayReference getURI() { return m_target.getURI(); }

	public InputSequence loadCollection(QueryRuntime runtime, LoadOptions options) throws TLException {
		return m_target.loadCollection(runtime, options);
	}

	public InputSequence loadDocument(QueryRuntime runtime, LoadOptions options) throws TLException {
		return m_target.loadDocument(runtime, options);
	}

	public InputSequence targetDocument(QueryRuntime runtime, InputSequence sequence, CharArrayReference documentId,
		QueryTargetOptions options) throws TLException {
		return m_target.targetDocument(runtime, sequence, documentId, options);
	}

	public void getProperty(QueryRuntime runtime, TypedValue value, QName property) throws TLException {
		m_target.getProperty(runtime, value, property);
	}

	public XQueryFeatureSupport isFeatureSupported(QName feature, QName subFeature, Object context) {
		return m_target.isFeatureSupported(feature, subFeature, context);
	}

	public Object discover(QName capability) throws TLException { return m_target.discover(capability); }

	/** Refreshes the target; the delegate itself stays the queriable to use. */
	public Queriable refresh(QueryRuntime runtime, ExecutionContext context) throws TLException {
		// Returns whatever the target's refresh gives, which may differ from both this delegate
		// and the target. The field is not updated here, so later calls still go to the old target
		// unless target() is called.
		return m_target.refresh(runtime, context);
	}

	public DocumentStatus documentExists(QueryRuntime runtime, CharArrayReference documentId) throws TLException {
		return m_target.documentExists(runtime, documentId);
	}

	public SchemaDefinition getSchemaDefinition() { return m_target.getSchemaDefinition(); }
	public boolean isDocument(QueryRuntime runtime) throws TLException { return m_target.isDocument(runtime); }
	public boolean isCollection(QueryRuntime runtime) throws TLException { return m_target.isCollection(runtime); }
	public int getVersion() { return m_target.getVersion(); }
	public void saveState(OutputSequence buffer, int mode) throws TLException { m_target.saveState(buffer, mode); }
	/**
	 * Saved state is the target's alone; the delegate adds nothing to it, and loading state does
	 * not change which target is held.
	 */
	public OutputSequence loadState(QueryEnvironment environment) throws TLException { return m_target.loadState(environment); }
}
