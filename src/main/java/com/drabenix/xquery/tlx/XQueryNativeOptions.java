/*
 * Registers query option names through XQueryOptions.addOption when the class loads, and keeps the
 * returned QNames as constants.
 */
package com.drabenix.xquery.tlx;

import com.drabenix.util.xml.QName;
import com.drabenix.xquery.XQueryOptions;

/**
 * Set of options related to native query options.
 */
public final class XQueryNativeOptions {
    public static final String NAMESPACE = "xquery:native";

    /**
     * Each of these five options is registered under the NAMESPACE string.
     */
    public static final QName ENABLE_DEBUG = XQueryOptions.addOption(NAMESPACE, "enable-debug");
    public static final QName TRACE_BY_MODE = XQueryOptions.addOption(NAMESPACE, "trace-by-mode");
    public static final QName TRACE_BY_FIELD = XQueryOptions.addOption(NAMESPACE, "trace-by-field");
    public static final QName TRACE_STREAM = XQueryOptions.addOption(NAMESPACE, "trace-stream");
    public static final QName FULL_PUSHDOWN = XQueryOptions.addOption(NAMESPACE, "full-pushdown");

	/**
	 * These two are registered with a null namespace, unlike the ones above. The update input
	 * sequence reads UPDATE_TIMEOUT to work out how many lock retries to make.
	 */
	public static final QName UPDATE_TIMEOUT = XQueryOptions.addOption(null, "native-update-timeout");
	public static final QName NODE_LEVEL_UPDATE = XQueryOptions.addOption(null, "node-level-update");
}
