package com.drabenix.xquery.web;

import com.drabenix.xquery.semantic.SemanticInfo;

/**
 * Web meanings: a hyperlink starts (HYPERLINK_BEGIN, its text follows) and is complete with its
 * URL (HYPERLINK); both come with a Hyperlink value.
 */
public final class WebConcepts {
	private static final String NS = "http://www.tigerlogic.com/namespaces/xdms/web";

	public static final SemanticInfo HYPERLINK = SemanticInfo.getInstance(NS, "hyperlink", "A hyperlink with its URL.", Hyperlink.class);
	public static final SemanticInfo HYPERLINK_BEGIN = SemanticInfo.getInstance(NS, "hyperlink-begin", "The start of a hyperlink.", Hyperlink.class);

	private WebConcepts() {}
}
