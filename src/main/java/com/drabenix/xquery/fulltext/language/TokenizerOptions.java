package com.drabenix.xquery.fulltext.language;

/**
 * How text is split into words: with REDUCE_HYPHENATED a hyphen between word characters joins
 * them into one word ("e-mail" gives "email"); by default it separates words.
 */
public final class TokenizerOptions {
	public static final TokenizerOptions DEFAULT = new TokenizerOptions(false);
	public static final TokenizerOptions REDUCE_HYPHENATED = new TokenizerOptions(true);

	private final boolean m_reduceHyphenated;

	private TokenizerOptions(boolean reduceHyphenated) {
		m_reduceHyphenated = reduceHyphenated;
	}

	public boolean isReducingHyphenated() {
		return m_reduceHyphenated;
	}
}
