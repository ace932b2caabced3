package com.drabenix.xquery;

import com.drabenix.util.xml.QName;

/**
 * How far a Queriable supports a feature (Queriable.isFeatureSupported).
 */
public enum XQueryFeatureSupport {
	NO_SUPPORT, PARTIAL_SUPPORT, FULL_SUPPORT;

	/** True when the queriable fully supports the feature. */
	public static boolean isFullySupported(Queriable queriable, QName feature) {
		return queriable != null && queriable.isFeatureSupported(feature, null, null) == FULL_SUPPORT;
	}
}
