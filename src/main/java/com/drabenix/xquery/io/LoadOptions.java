package com.drabenix.xquery.io;

import com.drabenix.util.xml.QName;

import java.util.BitSet;

/**
 * Options of Queriable.loadDocument/loadCollection: whether the sequence is read to be updated and
 * which optional features (XQueryFeatures ids) the reader requires of it.
 */
public class LoadOptions {
	/** Plain reading. Shared: never enhance it. */
	public static final LoadOptions DEFAULT = new LoadOptions();
	/** Reading the documents an update will change. */
	public static final LoadOptions FOR_UPDATE = new LoadOptions(true);

	private final boolean m_forUpdate;
	private final BitSet m_required = new BitSet();

	public LoadOptions() {
		this(false);
	}

	public LoadOptions(boolean forUpdate) {
		m_forUpdate = forUpdate;
	}

	public boolean isForUpdate() {
		return m_forUpdate;
	}

	/** Requires the feature with the given unique id (XQueryFeatures.X.getUniqueId()). */
	public void enhance(int featureId) {
		if (this == DEFAULT || this == FOR_UPDATE)
			throw new IllegalStateException("shared load options cannot be changed");
		m_required.set(featureId);
	}

	public boolean isRequired(QName feature) {
		return feature != null && m_required.get(feature.getUniqueId());
	}
}
