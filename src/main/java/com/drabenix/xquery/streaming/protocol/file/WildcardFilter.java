package com.drabenix.xquery.streaming.protocol.file;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Selects the files whose names match a wildcard pattern: '*' any run of characters, '?' one
 * character.
 */
public class WildcardFilter implements FileFilter {
	private final Pattern m_pattern;

	public WildcardFilter(String pattern) {
		final StringBuilder regex = new StringBuilder();
		for (String part : pattern.split("(?=[*?])|(?<=[*?])"))
			regex.append(part.equals("*") ? ".*" : part.equals("?") ? "." : Pattern.quote(part));
		m_pattern = Pattern.compile(regex.toString());
	}

	/** True when the name holds a wildcard character. */
	public static boolean isWildcard(CharSequence name) {
		for (int i = 0; name != null && i < name.length(); i++)
			if (name.charAt(i) == '*' || name.charAt(i) == '?')
				return true;
		return false;
	}

	public boolean accept(File file) {
		return file.isFile() && m_pattern.matcher(file.getName()).matches();
	}
}
