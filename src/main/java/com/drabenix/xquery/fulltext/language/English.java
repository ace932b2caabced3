/*
 * English as one shared Snowball language named "English" with identifier "en"; the private
 * constructor means getInstance always returns this same object.
 */
package com.drabenix.xquery.fulltext.language;

import com.drabenix.xquery.fulltext.FTLanguage;

/**
 * English, the default language of full-text indexes.
 */
public final class English extends SnowballLanguage {
	private static final English m_instance = new English();

	private English() {
		super("en", "English");
	}

	public static FTLanguage getInstance() {
		return m_instance;
	}
}
