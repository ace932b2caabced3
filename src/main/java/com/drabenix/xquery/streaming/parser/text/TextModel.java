package com.drabenix.xquery.streaming.parser.text;

/**
 * How plain text breaks into paragraphs.
 */
public interface TextModel {
	/** Whether a paragraph ends at the line break at index (a '\n'). */
	boolean isParagraphBreak(CharSequence text, int index);
}
