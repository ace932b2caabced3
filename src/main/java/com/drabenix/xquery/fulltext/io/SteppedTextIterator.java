package com.drabenix.xquery.fulltext.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xquery.fulltext.FTConsumer;
import com.drabenix.xquery.fulltext.FTLanguage;
import com.drabenix.xquery.fulltext.model.CustomFullTextModel;
import com.drabenix.xquery.fulltext.quality.FTQualityModel;
import com.drabenix.xquery.metadata.NodeLocation;
import com.drabenix.xquery.semantic.SemanticConsumer;
import com.drabenix.xquery.semantic.SemanticInfo;

/**
 * The words of text that arrives in pieces: a full-text model feeds it as an FTConsumer and the
 * words are read as they complete (a word at the end of the text waits for more text or a word
 * boundary). Semantic information goes to the given consumer.
 */
public class SteppedTextIterator extends AbstractTextIterator implements FTConsumer {
	private final SemanticConsumer m_consumer;
	private final boolean m_sentences;

	/**
	 * @param model the model of the document the text comes from
	 * @param properties the properties of that document
	 * @param consumer receives the semantic information, or null
	 * @param sentences whether sentence and paragraph marks are kept
	 */
	public SteppedTextIterator(CustomFullTextModel model, PropertyAccessor properties, SemanticConsumer consumer,
		boolean sentences) {
		m_consumer = consumer;
		m_sentences = sentences;
	}

	protected boolean isOpen() {
		return true;
	}

	public void beginPlainText(FTLanguage language, NodeLocation location) {
		markWordBoundary();
	}

	public void endPlainText() {
		markWordBoundary();
	}

	public void assign(CharArrayReference text, FTQualityModel.Type type) {
		if (text != null)
			m_text.append(text);
	}

	public void markWordBoundary() {
		m_text.append(' ');
	}

	public void markParagraphBoundary(boolean isParagraph, NodeLocation location) {
		m_text.append(m_sentences ? (isParagraph ? PARAGRAPH : SENTENCE) : ' ');
	}

	public boolean isOfInterest(SemanticInfo info) {
		return m_consumer != null && m_consumer.isOfInterest(info);
	}

	public void onSemanticInfo(SemanticInfo info, Object value) throws TLException {
		if (m_consumer != null)
			m_consumer.onSemanticInfo(info, value);
	}
}
