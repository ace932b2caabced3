package com.drabenix.xquery.fulltext.quality;

/**
 * The quality of the text a full-text model extracts (how reliable it is as text).
 */
public interface FTQualityModel {
	enum Type {
		/** Text as written in the document. */
		RAW_TEXT
	}
}
