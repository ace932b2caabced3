/*
 * Provides one shared FTConsumer that ignores all text and boundary calls and reports no interest
 * in semantic information. It can be used wherever a consumer is required but nothing should be
 * kept.
 */
package com.drabenix.xquery.fulltext;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.fulltext.quality.FTQualityModel;
import com.drabenix.xquery.metadata.NodeLocation;
import com.drabenix.xquery.semantic.SemanticInfo;

/**
 * An FTConsumer that discards all text and takes no interest in any information.
 */
public final class NullFTConsumer implements FTConsumer {
	/**
	 * Stateless, so one instance serves all callers; the private constructor keeps it the only
	 * one.
	 */
	private static final NullFTConsumer m_instance = new NullFTConsumer();

	private NullFTConsumer() {}

	public static FTConsumer getInstance() {
		return m_instance;
	}

	public void beginPlainText(FTLanguage language, NodeLocation location) {}
	public void endPlainText() {}
	public void assign(CharArrayReference text, FTQualityModel.Type type) {}
	public void markWordBoundary() {}
	public void markParagraphBoundary(boolean isParagraph, NodeLocation location) {}
	/**
	 * Returns false for every info.
	 */
	public boolean isOfInterest(SemanticInfo info) { return false; }
	public void onSemanticInfo(SemanticInfo info, Object value) {}
}
