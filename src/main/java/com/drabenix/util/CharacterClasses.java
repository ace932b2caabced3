package com.drabenix.util;

/**
 * Classification of characters by the XML 1.0 rules. {@link #isOfType(char, short)} takes a mask of
 * the class bits below (callers pass the name bits as the literals 64 and 128).
 */
public final class CharacterClasses {

	/** XML white space: space, tab, CR, LF. */
	public static final short WHITESPACE = 1;
	/** A character that may appear in an xs:anyURI value as written in a Clark name. */
	public static final short ANY_URI = 2;
	/** A character that may start an NCName. */
	public static final short NAME_START = 64;
	/** A character that may appear in a name after its first character (':' too). */
	public static final short NAME_CHARACTER = 128;

	private CharacterClasses() {
	}

	public static boolean isWhitespace(char c) {
		return c == ' ' || c == '\t' || c == '\n' || c == '\r';
	}

	/** Whether {@code c} may start an NCName (a name without ':'). */
	public static boolean isLegalNameStart(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_'
			|| (c >= 0xC0 && c <= 0xD6) || (c >= 0xD8 && c <= 0xF6) || (c >= 0xF8 && c <= 0x2FF)
			|| (c >= 0x370 && c <= 0x37D) || (c >= 0x37F && c <= 0x1FFF) || (c >= 0x200C && c <= 0x200D)
			|| (c >= 0x2070 && c <= 0x218F) || (c >= 0x2C00 && c <= 0x2FEF) || (c >= 0x3001 && c <= 0xD7FF)
			|| (c >= 0xF900 && c <= 0xFDCF) || (c >= 0xFDF0 && c <= 0xFFFD)
			|| Character.isSurrogate(c);
	}

	/** Whether {@code c} may appear in a name after its first character (XML 1.0 NameChar: ':' too). */
	public static boolean isNameCharacter(char c) {
		return isLegalNameStart(c) || (c >= '0' && c <= '9') || c == '-' || c == '.' || c == ':' || c == 0xB7
			|| (c >= 0x300 && c <= 0x36F) || (c >= 0x203F && c <= 0x2040);
	}

	/** Whether {@code c} may appear in a URI between the braces of a Clark name. */
	public static boolean isAnyURICharacter(char c) {
		return c > ' ' && c != '{' && c != '}' && c != '<' && c != '>' && c != '"' && c != 0x7F
			&& c != 0xFFFE && c != 0xFFFF;
	}

	/** Whether {@code c} belongs to any of the classes in {@code mask}. */
	public static boolean isOfType(char c, short mask) {
		return ((mask & WHITESPACE) != 0 && isWhitespace(c))
			|| ((mask & ANY_URI) != 0 && isAnyURICharacter(c))
			|| ((mask & NAME_START) != 0 && isLegalNameStart(c))
			|| ((mask & NAME_CHARACTER) != 0 && isNameCharacter(c));
	}
}
