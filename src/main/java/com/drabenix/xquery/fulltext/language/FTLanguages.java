/*
 * Resolves a language identifier or full name to an FTLanguage through a map filled once in the
 * static block: English first, then one Snowball language per table row. Lookup trims and
 * lowercases the input, tries the base code of a regional tag, and falls back to English.
 */
package com.drabenix.xquery.fulltext.language;

import com.drabenix.xquery.fulltext.FTLanguage;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The languages of full-text indexes, by identifier ("en", "en-US") or full name ("English").
 */
public final class FTLanguages {
	private static final String[][] LANGUAGES = { { "da", "Danish" }, { "nl", "Dutch" }, { "fi", "Finnish" },
		{ "fr", "French" }, { "de", "German" }, { "hu", "Hungarian" }, { "it", "Italian" }, { "no", "Norwegian" },
		{ "pt", "Portuguese" }, { "ro", "Romanian" }, { "ru", "Russian" }, { "es", "Spanish" }, { "sv", "Swedish" },
		{ "tr", "Turkish" } };

	private static final Map<String, FTLanguage> m_languages = new ConcurrentHashMap<String, FTLanguage>();

	static {
		add(English.getInstance());
		for (String[] language : LANGUAGES)
			add(new SnowballLanguage(language[0], language[1]));
	}

	private FTLanguages() {}

	private static void add(FTLanguage language) {
		// Each language is found under two keys, its identifier as given and its lowercased full
		// name, so "fr" and "French" reach the same object.
		m_languages.put(language.getDefaultIdentifier().toString(), language);
		m_languages.put(language.getFullName().toString().toLowerCase(Locale.ROOT), language);
	}

	/** The language of the identifier or name; English when it is unknown or empty. */
	public static FTLanguage getLanguage(CharSequence identifier) {
		if (identifier == null)
			return English.getInstance();
		String key = identifier.toString().trim().toLowerCase(Locale.ROOT);
		FTLanguage language = m_languages.get(key);
		// "en-US" becomes "en-us", misses, and is retried as "en"; a hyphen at index 0 is not
		// split off.
		if (language == null && key.indexOf('-') > 0)
			language = m_languages.get(key.substring(0, key.indexOf('-')));
		return language == null ? English.getInstance() : language;
	}
}
