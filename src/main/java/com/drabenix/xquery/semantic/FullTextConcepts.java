package com.drabenix.xquery.semantic;

/**
 * How a document part takes part in full-text indexing: its text is indexed (plain text), left
 * out (ignored), ends a sentence or paragraph, or is inline formatting that does not split words.
 */
public final class FullTextConcepts {
	private static final String NS = "http://www.tigerlogic.com/namespaces/xdms/full-text";

	public static final SemanticInfo PLAIN_TEXT = SemanticInfo.getInstance(NS, "plain-text", "Text that is indexed.", null);
	public static final SemanticInfo IGNORED = SemanticInfo.getInstance(NS, "ignored", "Text that is not indexed.", null);
	public static final SemanticInfo SENTENCE_BOUNDARY = SemanticInfo.getInstance(NS, "sentence-boundary", "A part that ends a sentence.", null);
	public static final SemanticInfo PARAGRAPH_BOUNDARY = SemanticInfo.getInstance(NS, "paragraph-boundary", "A part that ends a paragraph.", null);
	public static final SemanticInfo FORMATTING = SemanticInfo.getInstance(NS, "formatting", "Inline formatting that does not split words.", null);

	private FullTextConcepts() {}
}
