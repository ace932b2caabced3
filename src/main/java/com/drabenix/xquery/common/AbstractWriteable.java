package com.drabenix.xquery.common;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.update.DefaultUpdateProcessor;
import com.drabenix.xquery.update.UpdateProcessor;

/**
 * Base Writeable: no optional capability or feature, nothing to release or end, and updates
 * applied by rewriting each changed document through this writeable (DefaultUpdateProcessor).
 */
public abstract class AbstractWriteable implements Writeable {

	protected AbstractWriteable() {}

	public UpdateProcessor getUpdateProcessor(QueryRuntime runtime, Queriable queriable) throws TLException {
		return new DefaultUpdateProcessor(queriable, this);
	}

	public Object discover(QName capability) throws TLException {
		return null;
	}

	public boolean isFeatureSupported(QName feature, QName subFeature, Object context) {
		return false;
	}

	public void release(QueryRuntime runtime, OutputSequence output) {
	}

	public void end(QueryRuntime runtime) {
	}
}
