/*
 * Registers the fn: string, regular-expression and URI functions with Library, each body
 * evaluating its own argument expressions. Positions and lengths are counted in code points rather
 * than UTF-16 chars, as substring, string-length and translate show. The regex functions share
 * pattern(), which reads the flag letters and rewrites the XPath expression through toJava() for
 * java.util.regex, and fn:replace then expands its own replacement syntax in replace(). The URI
 * functions percent-encode through escape(), which works on UTF-8 bytes, and substring reuses the
 * rounding and number casting of FnCore.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.dynamic.Atomic;
import com.drabenix.xquery.dynamic.Atomizer;
import com.drabenix.xquery.dynamic.Env;
import com.drabenix.xquery.dynamic.Iter;
import com.drabenix.xquery.dynamic.Operations;
import com.drabenix.xquery.error.DynamicException;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The fn: functions on strings, regular expressions and URIs (codepoint collation).
 */
final class FnText {

	private FnText() {
	}

	/**
	 * Defines an fn: function taking min to max arguments, the body evaluating them itself.
	 */
	private static void fn(String local, int min, int max, Library.Body body) {
		Library.define(Namespaces.FN_URI, local, min, max, body);
	}

	/**
	 * Same as fn() but through Library.defineCollated; these bodies read only the arguments before
	 * the optional last one.
	 */
	private static void collated(String local, int min, int max, Library.Body body) {
		Library.defineCollated(Namespaces.FN_URI, local, min, max, body);
	}

	/**
	 * Wraps a string as the single xs:string result.
	 */
	private static Iter str(String s) {
		return Library.one(Atomic.of(s));
	}

	/** The string argument, or the string value of the context item when it is absent. */
	private static String contextString(Env env, Expression[] a, String function) throws TLException {
		// With no argument the context item is atomized and its string value used; contextItem
		// gets "name()" for its message.
		if (a.length > 0)
			return Library.string(env, a[0]);
		return Atomizer.toAtomic(env.contextItem(function + "()")).stringValue();
	}

	static void register() {
		fn("codepoints-to-string", 1, 1, (env, a) -> {
			StringBuilder s = new StringBuilder();
			Iter items = a[0].iterate(env);
			for (Object item = items.next(); item != null; item = items.next()) {
				// Each item's value is read as a Number and narrowed with intValue(); values
				// outside 0..0x10FFFF raise FOCH0001, while 65, 66 gives "AB".
				int cp = ((Number) ((Atomic) item).getValue()).intValue();
				if (!Character.isValidCodePoint(cp))
					throw new DynamicException(20012, "FOCH0001", "invalid code point " + cp);
				s.appendCodePoint(cp);
			}
			return str(s.toString());
		});
		fn("string-to-codepoints", 1, 1, (env, a) -> {
			List<Object> result = new ArrayList<Object>();
			// codePoints() joins surrogate pairs, so a character outside the BMP gives one number,
			// not two.
			Library.string(env, a[0]).codePoints().forEach(cp -> result.add(Atomic.of(cp)));
			return Iter.of(result);
		});
		collated("compare", 2, 3, (env, a) -> {
			Atomic x = a[0].evaluateAtomic(env), y = a[1].evaluateAtomic(env);
			return x == null || y == null ? Iter.EMPTY
				: Library.one(Atomic.of(Operations.compareStrings(x.stringValue(), y.stringValue())));
		});
		fn("codepoint-equal", 2, 2, (env, a) -> {
			Atomic x = a[0].evaluateAtomic(env), y = a[1].evaluateAtomic(env);
			return x == null || y == null ? Iter.EMPTY : Library.bool(x.stringValue().equals(y.stringValue()));
		});
		fn("concat", 2, -1, (env, a) -> {
			StringBuilder s = new StringBuilder();
			// Each argument is turned into a string by Library.string and appended in order.
			for (Expression argument : a)
				s.append(Library.string(env, argument));
			return str(s.toString());
		});
		fn("string-join", 1, 2, (env, a) -> {
			String separator = a.length > 1 ? Library.string(env, a[1]) : "";
			StringBuilder s = new StringBuilder();
			Iter items = Atomizer.atomize(a[0].iterate(env));
			boolean first = true;
			for (Object item = items.next(); item != null; item = items.next()) {
				// The separator goes only between items, so one item gives no separator and ()
				// gives the zero-length string.
				if (!first)
					s.append(separator);
				s.append(((Atomic) item).stringValue());
				first = false;
			}
			return str(s.toString());
		});
		fn("substring", 2, 3, (env, a) -> {
			String s = Library.string(env, a[0]);
			// Start and length are rounded with FnCore.round and code points are kept at 1-based i
			// with start <= i < start + length; e.g. ("12345", 1.5, 2.6) rounds to start 2, length
			// 3 and gives "234". A NaN start keeps nothing, as every comparison with NaN is false.
			double start = FnCore.round(FnCore.number(env, a[1]));
			double length = a.length > 2 ? FnCore.round(FnCore.number(env, a[2])) : Double.POSITIVE_INFINITY;
			int[] cps = s.codePoints().toArray();
			StringBuilder r = new StringBuilder();
			for (int i = 1; i <= cps.length; i++)
				if (i >= start && i < start + length)
					r.appendCodePoint(cps[i - 1]);
			return str(r.toString());
		});
		fn("string-length", 0, 1, (env, a) -> {
			String s = contextString(env, a, "string-length");
			// Counts code points, so a surrogate pair counts once.
			return Library.one(Atomic.of(s.codePointCount(0, s.length())));
		});
		// Runs of space, tab, CR and LF collapse to one space, then a single leading and trailing
		// space are removed, e.g. "  a \n b " gives "a b".
		fn("normalize-space", 0, 1, (env, a) -> str(contextString(env, a, "normalize-space").replaceAll("[ \\t\\r\\n]+", " ")
			.replaceAll("^ | $", "")));
		fn("normalize-unicode", 1, 2, (env, a) -> {
			String s = Library.string(env, a[0]);
			// The form name is trimmed, uppercased and must name a Normalizer.Form constant; an
			// empty name returns the string unchanged, and any other unknown name raises FOCH0003
			// through the IllegalArgumentException of valueOf.
			String form = a.length > 1 ? Library.string(env, a[1]).trim().toUpperCase() : "NFC";
			if (form.isEmpty())
				return str(s);
			try {
				return str(Normalizer.normalize(s, Normalizer.Form.valueOf(form)));
			} catch (IllegalArgumentException e) {
				throw new DynamicException(20013, "FOCH0003", "unsupported normalization form " + form);
			}
		});
		fn("upper-case", 1, 1, (env, a) -> str(Library.string(env, a[0]).toUpperCase(Locale.ROOT)));
		fn("lower-case", 1, 1, (env, a) -> str(Library.string(env, a[0]).toLowerCase(Locale.ROOT)));
		fn("translate", 3, 3, (env, a) -> {
			String s = Library.string(env, a[0]);
			int[] from = Library.string(env, a[1]).codePoints().toArray(), to = Library.string(env, a[2]).codePoints().toArray();
			StringBuilder r = new StringBuilder();
			s.codePoints().forEach(cp -> {
				// Each code point is looked up at its first index in from; a match past the end of
				// to deletes it and no match keeps it, so ("abcd", "abc", "x") gives "xd".
				int index = -1;
				for (int i = 0; i < from.length && index < 0; i++)
					if (from[i] == cp)
						index = i;
				if (index < 0)
					r.appendCodePoint(cp);
				else if (index < to.length)
					r.appendCodePoint(to[index]);
			});
			return str(r.toString());
		});
		// ASCII letters, digits and -_.~ stay; every other UTF-8 byte becomes %XX, so a space
		// gives %20.
		fn("encode-for-uri", 1, 1, (env, a) -> str(escape(Library.string(env, a[0]), "-_.~")));
		// Both encode control characters and non-ASCII code points; iri-to-uri also encodes space
		// and the characters listed in escapeNonAscii, which escape-html-uri keeps.
		fn("iri-to-uri", 1, 1, (env, a) -> str(escapeNonAscii(Library.string(env, a[0]), false)));
		fn("escape-html-uri", 1, 1, (env, a) -> str(escapeNonAscii(Library.string(env, a[0]), true)));
		collated("contains", 2, 3, (env, a) -> Library.bool(Library.string(env, a[0]).contains(Library.string(env, a[1]))));
		collated("starts-with", 2, 3, (env, a) -> Library.bool(Library.string(env, a[0]).startsWith(Library.string(env, a[1]))));
		collated("ends-with", 2, 3, (env, a) -> Library.bool(Library.string(env, a[0]).endsWith(Library.string(env, a[1]))));
		collated("substring-before", 2, 3, (env, a) -> {
			String s = Library.string(env, a[0]), t = Library.string(env, a[1]);
			int i = s.indexOf(t);
			// When the search string is not found or is empty, the result is the zero-length
			// string.
			return str(i < 0 || t.isEmpty() ? "" : s.substring(0, i));
		});
		collated("substring-after", 2, 3, (env, a) -> {
			String s = Library.string(env, a[0]), t = Library.string(env, a[1]);
			int i = s.indexOf(t);
			// An empty search string is found at index 0, so the whole input is returned.
			return str(i < 0 ? "" : s.substring(i + t.length()));
		});
		// find() rather than matches(), so an unanchored pattern may match anywhere in the input.
		fn("matches", 2, 3, (env, a) -> Library.bool(pattern(env, a, 1, 2).matcher(Library.string(env, a[0])).find()));
		fn("replace", 3, 4, (env, a) -> {
			Pattern pattern = pattern(env, a, 1, 3);
			// A pattern that matches the zero-length string is rejected before any replacement, as
			// tokenize does below.
			if (pattern.matcher("").matches())
				throw new DynamicException(20014, "FORX0003", "the pattern matches the empty string");
			return str(replace(Library.string(env, a[0]), pattern, Library.string(env, a[2])));
		});
		fn("tokenize", 2, 3, (env, a) -> {
			String s = Library.string(env, a[0]);
			Pattern pattern = pattern(env, a, 1, 2);
			if (pattern.matcher("").matches())
				throw new DynamicException(20014, "FORX0003", "the pattern matches the empty string");
			List<Object> tokens = new ArrayList<Object>();
			// An empty input gives () without splitting; the limit -1 keeps trailing empty
			// strings, so ("a,b,", ",") gives "a", "b" and "".
			if (!s.isEmpty())
				for (String token : pattern.split(s, -1))
					tokens.add(Atomic.of(token));
			return Iter.of(tokens);
		});
		fn("resolve-uri", 1, 2, (env, a) -> {
			Atomic relative = a[0].evaluateAtomic(env);
			if (relative == null)
				return Iter.EMPTY;
			// Without a second argument the static base URI is used; with no base at all the
			// relative string is only parsed and returned as given.
			String base = a.length > 1 ? Library.string(env, a[1])
				: env.getExecution().getBaseURI() == null ? null : env.getExecution().getBaseURI().toString();
			try {
				// URI.resolve(String) reports a bad relative reference as
				// IllegalArgumentException, so both exception types become FORG0002.
				String resolved = base == null ? new URI(relative.stringValue()).toString()
					: new URI(base).resolve(relative.stringValue()).toString();
				return Library.one(new Atomic(DataTypes.ANY_URI, resolved));
			} catch (URISyntaxException | IllegalArgumentException e) {
				throw new DynamicException(20016, "FORG0002", "invalid URI " + relative.stringValue());
			}
		});
	}

	/** The regular expression of argument index with the flags of argument flags (XQuery syntax). */
	private static Pattern pattern(Env env, Expression[] a, int index, int flagsIndex) throws TLException {
		String regex = Library.string(env, a[index]);
		String flags = a.length > flagsIndex ? Library.string(env, a[flagsIndex]) : "";
		// s, m and i map to DOTALL, MULTILINE and case-insensitive matching with Unicode case
		// folding; x only makes toJava drop white space, and any other letter raises FORX0001.
		int f = 0;
		for (char c : flags.toCharArray()) {
			switch (c) {
			case 's': f |= Pattern.DOTALL; break;
			case 'm': f |= Pattern.MULTILINE; break;
			case 'i': f |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE; break;
			case 'x': break;
			default: throw new DynamicException(20017, "FORX0001", "invalid regular expression flags " + flags);
			}
		}
		try {
			// A regex ending in a lone backslash makes toJava read past its end and throw
			// StringIndexOutOfBoundsException, reported here as a regex error.
			return Pattern.compile(toJava(regex, f, flags.indexOf('x') >= 0), f);
		} catch (PatternSyntaxException | StringIndexOutOfBoundsException e) {
			throw DynamicException.regex(regex, e instanceof PatternSyntaxException
				? ((PatternSyntaxException) e).getDescription() : "it ends with an escape");
		}
	}

	/** The Java forms of the XML Schema multi-character escapes \d \s \w \i \c and their negations. */
	private static final String ESCAPES = "dswic";
	/**
	 * Indexed by the position of the escape letter in ESCAPES; the \w slot is null because toJava
	 * builds that class itself.
	 */
	private static final String[] CLASSES = { "\\p{Nd}", " \\t\\n\\r", null, "\\p{L}_:",
		"\\p{L}\\p{Nd}\\p{Mn}\\p{Mc}._:\\-\\u00B7" };

	/**
	 * The Java regular expression of an XPath one: its multi-character escapes as XML Schema
	 * defines them, \p{IsBlock} as \p{InBlock}, class subtraction [a-[b]] as [a&amp;&amp;[^b]], '.'
	 * and '$' as XPath reads them without the s and m flags, and white space dropped by the x flag.
	 */
	private static String toJava(String regex, int flags, boolean dropSpace) {
		StringBuilder r = new StringBuilder();
		// depth counts open brackets, since escapes, '.', '$' and white space are rewritten
		// differently inside a class. Outside classes, '.' becomes [^\n\r] unless s is set, '$'
		// becomes \z unless m is set (so it no longer matches before a final newline), and with x
		// the space, tab, CR and LF are dropped.
		int depth = 0;
		for (int i = 0; i < regex.length(); i++) {
			char c = regex.charAt(i);
			if (c == '\\') {
				// The next character is the escape letter; its lowercase form is looked up in
				// ESCAPES and uppercase means the negated class.
				char e = regex.charAt(++i);
				int k = ESCAPES.indexOf(Character.toLowerCase(e));
				boolean negated = Character.isUpperCase(e);
				// \w becomes everything outside punctuation, separators and other categories,
				// while \W inside a class is left bare to merge into it. Other ESCAPES letters use
				// their CLASSES text, bracketed at top level, bare inside a class and always as
				// [^...] when negated; e.g. \d gives [\p{Nd}] and \D gives [^\p{Nd}].
				if (k == 2)
					r.append(!negated ? "[^\\p{P}\\p{Z}\\p{C}]" : depth > 0 ? "\\p{P}\\p{Z}\\p{C}" : "[\\p{P}\\p{Z}\\p{C}]");
				else if (k >= 0)
					r.append(negated ? "[^" : depth > 0 ? "" : "[").append(CLASSES[k]).append(negated || depth == 0 ? "]" : "");
				else if ((e == 'p' || e == 'P') && regex.startsWith("{Is", i + 1)) {
					// \p{IsGreek} becomes \p{InGreek}: the three characters {Is are skipped and
					// the rest of the name is copied as it comes.
					r.append('\\').append(e).append("{In");
					i += 3;
				} else
					r.append('\\').append(e);
			} else if (depth > 0 && c == '-' && regex.startsWith("[", i + 1)) {
				// Inside a class, -[ starts a subtraction written as an intersection with a
				// negated class, so [a-z-[aeiou]] becomes [a-z&&[^aeiou]], and depth rises for the
				// inner bracket; a plain [ or & inside a class is escaped next, since Java reads
				// both as class syntax.
				r.append("&&[^");
				depth++;
				i++;
			} else if (depth > 0 && (c == '[' || c == '&'))
				r.append('\\').append(c);
			else if (c == '[') {
				// A leading ^ is copied right after the bracket so it keeps negating the class
				// instead of reaching the later branches.
				depth++;
				r.append('[');
				if (regex.startsWith("^", i + 1))
					r.append(regex.charAt(++i));
			} else if (c == ']' && depth > 0) {
				// A ] outside any class is not counted and is copied as a literal by the last
				// branch.
				depth--;
				r.append(']');
			} else if (depth == 0 && c == '.' && (flags & Pattern.DOTALL) == 0)
				r.append("[^\\n\\r]");
			else if (depth == 0 && c == '$' && (flags & Pattern.MULTILINE) == 0)
				r.append("\\z");
			else if (!(dropSpace && depth == 0 && (c == ' ' || c == '\t' || c == '\n' || c == '\r')))
				r.append(c);
		}
		return r.toString();
	}

	/** The input with each match of the pattern replaced as fn:replace does ($n groups, \\ and \$ escapes). */
	private static String replace(String input, Pattern pattern, String replacement) throws TLException {
		// A first pass only validates: \ must be followed by \ or $, and $ by a digit, so "$1x"
		// passes while "\n" or a trailing lone $ fails.
		for (int i = 0; i < replacement.length(); i++) {
			char c = replacement.charAt(i);
			if (c != '\\' && c != '$')
				continue;
			char next = ++i < replacement.length() ? replacement.charAt(i) : ' ';
			if (c == '\\' ? next != '\\' && next != '$' : !Character.isDigit(next))
				throw new DynamicException(20015, "FORX0004", "invalid replacement string " + replacement);
		}
		Matcher m = pattern.matcher(input);
		StringBuilder r = new StringBuilder();
		int last = 0;
		// Text between matches is copied as it is and the replacement is expanded again for every
		// match.
		while (m.find()) {
			r.append(input, last, m.start());
			for (int i = 0; i < replacement.length(); i++) {
				char c = replacement.charAt(i);
				if (c == '\\')
					r.append(replacement.charAt(++i));
				else if (c == '$') {
					// After $ the first digit is always taken, and each further digit only while
					// the number stays within groupCount; with 3 groups $12 is group 1 followed by
					// "2", with 12 groups it is group 12. A group out of range or not taking part
					// adds nothing.
					int group = replacement.charAt(++i) - '0';
					while (i + 1 < replacement.length() && Character.isDigit(replacement.charAt(i + 1))
						&& group * 10 + replacement.charAt(i + 1) - '0' <= m.groupCount())
						group = group * 10 + replacement.charAt(++i) - '0';
					if (group <= m.groupCount() && m.group(group) != null)
						r.append(m.group(group));
				} else
					r.append(c);
			}
			last = m.end();
		}
		return r.append(input, last, input.length()).toString();
	}

	private static String escape(String s, String unreserved) {
		StringBuilder r = new StringBuilder();
		// Works on UTF-8 bytes, so every byte of 128 or more is encoded; é is the two bytes C3 A9
		// and gives %C3%A9.
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (b & 0xFF);
			if (c < 128 && (Character.isLetterOrDigit(c) || unreserved.indexOf(c) >= 0))
				r.append(c);
			else
				r.append('%').append(String.format("%02X", b & 0xFF));
		}
		return r.toString();
	}

	private static String escapeNonAscii(String s, boolean html) {
		StringBuilder r = new StringBuilder();
		for (int c : s.codePoints().toArray()) {
			// Printable ASCII from space to ~ is kept, except that without html the characters
			// space < > " { } | \ ^ ` are encoded too; anything else goes one code point at a time
			// through escape with no extra unreserved characters, so a tab gives %09.
			if (c >= 32 && c < 127 && (html || " <>\"{}|\\^`".indexOf(c) < 0))
				r.appendCodePoint(c);
			else
				r.append(escape(new String(Character.toChars(c)), ""));
		}
		return r.toString();
	}
}
