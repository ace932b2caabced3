/*
 * Runs tables of XQuery queries through an XQueryEngine and compares each serialized result, or an
 * error marker, with the expected string in the same row. setUp builds a fresh engine for every
 * test, wired to a Documents execution context that resolves doc('a') and doc('n') to the
 * in-memory XML in DOCUMENTS. Each query is compiled as a transient query, executed with a new
 * StandaloneQueryContext and serialized into a string buffer. check gathers every mismatch across
 * its tables into one message and asserts that the message is empty, so a single run reports all
 * failing rows instead of stopping at the first.
 */
package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.log.Log;
import com.drabenix.util.log.NullLog;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.parser.XMLParser;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.common.AbstractExecutionContext;
import com.drabenix.xquery.common.StandaloneQueryContext;
import com.drabenix.xquery.error.XQueryException;
import com.drabenix.xquery.functions.FunctionRegistry;
import com.drabenix.xquery.generic.GenericQueriable;
import com.drabenix.xquery.io.OutputSequenceProvider;

import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/**
 * XQuery 1.0 conformance of the engine, area by area: each row is a query and the serialized
 * result XQuery 1.0 and Functions and Operators define for it (atomic values separated by a space),
 * or "!" and the engine's error code with the W3C code it maps. Documents are read through a
 * GenericQueriable, results written by an OutputSequenceSerializer.
 */
public class ConformanceTest {

	/**
	 * Source XML keyed by the name a query passes to doc(). Documents.getQueriable and
	 * Document.provide both look names up here. In "a", r has four child nodes (two a elements, a
	 * comment and a processing instruction), which is why count(doc('a')/r/node()) is expected to
	 * be 4.
	 */
	private static final Map<String, String> DOCUMENTS = Map.of(
		"a", "<r xmlns:p='urn:p'><a id='1' x='3'>one<b>2</b><b>10</b></a><a id='2'>two<c/><p:b>pb</p:b></a><!--cm--><?pi data?></r>",
		"n", "<x xmlns='urn:d'><y>1</y></x>");

	private static final String[][] PATHS = {
		{ "doc('a')/r/a/@id/string(), doc('a')//a[@id = '2']/c/name(), count(doc('a')/r/node())", "1 2 c 4" },
		{ "doc('a')//c/(ancestor::*/name(), preceding-sibling::node()/string(), following-sibling::*/name())", "r a two p:b" },
		{ "doc('a')//c/preceding::*/name(), doc('a')//c/following::node()/string()", "a b b pb pb cm data" },
		{ "doc('a')//c/ancestor::*[1]/name(), doc('a')//b[2]/preceding-sibling::*[1]/string(), (doc('a')//c/ancestor::*)[1]/name(), "
			+ "doc('a')//c/(ancestor::*)[1]/name(), doc('a')//c/preceding::*[last()]/name(), doc('a')//c/string-join(ancestor::*/name(), '/')",
			"a 2 r r a r/a" },
		{ "doc('a')//b[1]/string(), (doc('a')//b)[last()]/string(), doc('a')//a[b][1]/@id/string()", "2 10 1" },
		{ "declare namespace q = 'urn:p'; doc('a')//q:b/string(), doc('a')//q:*/name(), doc('a')//*:b/string()", "pb p:b 2 10 pb" },
		{ "doc('a')//p:b", "!xq-static-10081 XPST0081" },
		{ "declare default element namespace 'urn:d'; doc('n')/x/y/string(), count(doc('n')/*:x/*:y)", "1 1" },
		{ "doc('a')/r/comment()/string(), doc('a')/r/processing-instruction(pi)/string(), count(doc('a')//text()), "
			+ "doc('a')//element(b)/string(), doc('a')//attribute(id)/string(), doc('a')/self::document-node()/r/name()", "cm data 5 2 10 1 2 r" },
		{ "doc('a')//@x/following::*/name(), count(doc('a')//@x/preceding::node())", "b b a c p:b 0" },
		{ "(doc('a')//b | doc('a')//c)/name(), (doc('a')//a/* except doc('a')//b)/name(), "
			+ "(doc('a')//* intersect doc('a')//a[1]//*)/name()", "b b c c p:b b b" },
		{ "count(doc('a')//node()/..), count(doc('a')//b/../b), count(doc('a')//a | doc('a')//a)", "7 2 2" },
		{ "let $s := ('a', 'b', 'c'), $i := 2 return ($s[$i], $s[position() = (1, 3)], $s[last()], $s[2.5], $s[xs:decimal(1)])", "b a c c a" },
		{ "(1 to 3000000000)[2], (1 to 5)[. mod 2 = 0][last()]", "2 4" },
		{ "(1, 2)/.", "!xq-type-10019 XPTY0019" },
		{ "(1, 2) | (3)", "!xq-type-10004 XPTY0004" },
		{ "doc('a')//a/(@id, 1)", "!xq-type-10018 XPTY0018" },
		{ "/r", "!xq-dynamic-20002 XPDY0002" },
	};

	/**
	 * Ordering keys taken from untyped element content compare as strings, so the first row sorts
	 * "10" < "100" < "9". The second row converts with number() and so sorts numerically. An empty
	 * key sorts first by default, which makes the output start with an empty token and hence a
	 * leading space, as in " 1 2".
	 */
	private static final String[][] FLWOR = {
		{ "for $x in (<a>10</a>, <a>9</a>, <a>100</a>) order by $x return string($x)", "10 100 9" },
		{ "for $x in (<a>10</a>, <a>9</a>, <a>100</a>) order by number($x) descending return string($x)", "100 10 9" },
		{ "for $x in (1, 2, 3, 4) order by $x mod 2, $x descending return $x", "4 2 3 1" },
		{ "for $x in (<a k='2'/>, <a/>, <a k='1'/>) order by $x/@k return string($x/@k)", " 1 2" },
		{ "for $x in (<a k='2'/>, <a/>, <a k='1'/>) order by $x/@k empty greatest return string($x/@k)", "1 2 " },
		{ "declare default order empty greatest; for $x in (<a k='2'/>, <a/>, <a k='1'/>) order by $x/@k return "
			+ "string($x/@k), for $x in (<a k='2'/>, <a/>, <a k='1'/>) order by $x/@k descending empty least return "
			+ "string($x/@k)", "1 2  2 1 " },
		{ "for $x in (xs:double('NaN'), 2, 1) order by $x return $x, for $x in (xs:double('NaN'), 1) order by $x "
			+ "empty greatest return $x", "NaN 1 2 1 NaN" },
		{ "for $x in (<p n='b' v='2'/>, <p n='a' v='1'/>, <p n='b' v='1'/>) stable order by $x/@n "
			+ "return concat($x/@n, $x/@v)", "a1 b2 b1" },
		{ "for $x at $i in ('c', 'a', 'b') where $i > 1 order by $x return concat($x, $i)", "a2 b3" },
		{ "for $x in (1, 2), $y in ('a', 'b') let $z := concat($x, $y) where $z != '2a' return $z", "1a 1b 2b" },
		{ "for $x in (1, 'a') order by $x return $x", "!xq-type-10005 XPTY0004" },
		{ "for $x as xs:string in (1, 2) return $x", "!xq-type-10004 XPTY0004" },
		{ "some $x in (1, 2) satisfies $x > 1, every $x in (1, 2) satisfies $x > 1, some $x in () satisfies true(), "
			+ "every $x in () satisfies false(), some $x in (1, 2), $y in (2, 3) satisfies $x = $y", "true false false true true" },
	};

	private static final String[][] COMPARISONS = {
		{ "doc('a')//a[1]/@x < 10, doc('a')//a[1]/@x < doc('a')//b[2], xs:untypedAtomic('10') < xs:untypedAtomic('9')", "true false true" },
		{ "doc('a')//a/@id = 2, (1, 2) = (2, 3), (1, 2) != (1, 2), () = ()", "true true true false" },
		{ "<d>2020-01-01</d> = xs:date('2020-01-01'), <d>PT1H</d> = xs:dayTimeDuration('PT60M'), <d>0</d> = false()", "true true true" },
		{ "doc('a')//a[1]/@id eq '1', () eq 1, 1 eq 1e0, xs:anyURI('a') eq 'a'", "true true true" },
		{ "doc('a')//a[1]/@id eq 1", "!xq-type-10005 XPTY0004" },
		{ "(1, 2) eq 1", "!xq-dynamic-20003 XPTY0004" },
		{ "<d>x</d> = 1", "!xq-dynamic-20001 FORG0001" },
		{ "0.1 + 0.2 = 0.3, 0.1e0 + 0.2e0 = 0.3e0, xs:float('NaN') = xs:float('NaN'), 0e0 = -0e0", "true false false true" },
		{ "'\uFB00' lt '\uD834\uDD1E', compare('\uFB00', '\uD834\uDD1E'), compare('b', 'a')", "true -1 1" },
		{ "doc('a')//a[1] is doc('a')//a[1], doc('a')//a[1] << doc('a')//a[2], <a/> is <a/>, () is <a/>", "true true false" },
		{ "xs:dateTime('2020-01-01T00:00:00Z') = xs:dateTime('2020-01-01T01:00:00+01:00'), "
			+ "xs:date('2020-01-01+01:00') lt xs:date('2020-01-01Z')", "true true" },
		{ "xs:duration('P1Y') < xs:duration('P13M')", "!xq-type-10005 XPTY0004" },
	};

	/**
	 * idiv truncates toward zero and mod takes the sign of the dividend, so -7 idiv 2 is -3 and -7
	 * mod 3 is -1. The double rows fix the serialized forms of doubles, such as 1.0E6 for 1e6 and
	 * 0.000001 for 0.000001e0.
	 */
	private static final String[][] ARITHMETIC = {
		{ "7 div 2, 10 div 5, 7 idiv 2, -7 idiv 2, -7 mod 3, 7.5 mod 2, 7.5e0 mod -2, 2 * 3.5", "3.5 2 3 -3 -1 1.5 1.5 7" },
		{ "1e0 div 0, -1e0 div 0, 0e0 div 0, -(0e0)", "INF -INF NaN -0" },
		{ "1 div 0", "!xq-dynamic-20004 FOAR0001" },
		{ "5 idiv 0e0", "!xq-dynamic-20004 FOAR0001" },
		{ "(1 + 1.5) instance of xs:decimal, (1 + 1e0) instance of xs:double, (xs:float(1) + 1) instance of xs:float, "
			+ "(xs:int(1) + xs:short(1)) instance of xs:integer, 9223372036854775807 + 1", "true true true true 9223372036854775808" },
		{ "<a>2</a> + 1, <a>2</a> * <b>3</b>, () + 1, -xs:untypedAtomic('1')", "3 6 -1" },
		{ "<a>x</a> + 1", "!xq-dynamic-20001 FORG0001" },
		{ "'a' + 1", "!xq-type-10005 XPTY0004" },
		{ "(1, 2) + 1", "!xq-dynamic-20003 XPTY0004" },
		{ "1e6, 1234567e0, 1e-7, 0.000001e0, 123456.7e0, 1e20, xs:float('1e7'), 1.50, 100.0, xs:decimal(1e-7)",
			"1.0E6 1.234567E6 1.0E-7 0.000001 123456.7 1.0E20 1.0E7 1.5 100 0.0000001" },
		{ "true() and false(), true() or error(), not(()), not(0), not(''), not('a'), boolean(doc('a')//a), "
			+ "boolean(xs:double('NaN')), if (doc('a')//zz) then 1 else 2", "false true true true true false true false 2" },
		{ "boolean((1, 2))", "!xq-type-10006 FORG0006" },
	};

	/**
	 * substring rounds its arguments and keeps positions p with round(start) <= p < round(start) +
	 * round(length). For ('12345', 1.5, 2.6) that is 2 <= p < 5, which gives "234". Functions that
	 * return an empty string still contribute a token, so they show up as doubled spaces in the
	 * expected text.
	 */
	private static final String[][] STRINGS = {
		{ "concat('a', 1, (), 2.5), string-join(('a', 'b', 'c'), '-'), string-join((), '-'), string-join((1, 2), '')", "a12.5 a-b-c  12" },
		{ "concat('a')", "!xq-static-10017 XPST0017" },
		{ "substring('12345', 1.5, 2.6), substring('12345', 0, 3), substring('12345', -3, 5), substring('12345', 5, -3), "
			+ "substring('abc', 2), substring((), 1)", "234 12 1  bc " },
		{ "substring('12345', 0 div 0e0, 3), substring('12345', -42, 1 div 0e0), substring('12345', -1 div 0e0, 1 div 0e0)", " 12345 " },
		{ "string-length('\uD834\uDD1Ex'), string-length(()), contains('abc', ''), contains((), ''), starts-with('abc', 'ab'), "
			+ "ends-with((), 'a')", "2 0 true true true false" },
		{ "substring-before('a=b=c', '='), substring-after('a=b=c', '='), substring-before('abc', 'x'), substring-after('abc', '')",
			"a b=c  abc" },
		{ "normalize-space('  a \t b\n'), string-to-codepoints(normalize-space(' a&#xA0;b ')), upper-case('abc\u00DF'), "
			+ "lower-case('ABI'), translate('--aaa--', 'abc-', 'ABC'), translate('abc', 'ab', 'BAx')", "a b 97 160 98 ABCSS abi AAA BAc" },
		{ "tokenize('a, b,c', ',\\s*'), count(tokenize(' a b ', '\\s+')), tokenize('aXbxc', 'x', 'i'), tokenize('', ',')", "a b c 4 a b c" },
		{ "matches('abc', 'B', 'i'), matches('a\nb', '^b$', 'm'), matches('a\nb', 'a.b'), matches('a\nb', 'a.b', 's'), "
			+ "matches('abc', 'a b c', 'x'), matches('a', '^a#b$', 'x'), matches(concat('a', codepoints-to-string(10)), 'a$')",
			"true true false true true false false" },
		{ "matches('\u00E9\u0663', '^\\w\\d$'), matches('x', '[a-z-[x]]'), matches('y', '[a-z-[x]]'), matches('-', '[\\W]'), "
			+ "matches('x', '\\p{IsBasicLatin}'), matches('_a', '^\\i\\c$')", "true false true true true true" },
		{ "replace('abcbd', 'b(.)', '$1$1'), replace('abc', '(a)(b)?', '[$2$1$0]'), replace('abab', '(ab)', '$10'), "
			+ "replace('abc', 'b', '$2'), replace('a-b', '-', '\\\\'), replace('a.b', '\\.', '\\$'), replace('AbC', 'b', 'x', 'i')",
			"accdd [baab]c ab0ab0 ac a\\b a$b AxC" },
		{ "replace('abc', 'b', 'x\\')", "!xq-dynamic-20015 FORX0004" },
		{ "replace('abc', 'x*', '-')", "!xq-dynamic-20014 FORX0003" },
		{ "matches('abc', '(')", "!xq-dynamic-20010 FORX0002" },
		{ "matches('abc', 'b', 'q')", "!xq-dynamic-20017 FORX0001" },
		{ "contains('ABC', 'b', 'http://example.com/case-blind')", "!xq-dynamic-20020 FOCH0002" },
		{ "encode-for-uri('a b/c~'), iri-to-uri('http://a/b c'), escape-html-uri('http://a/\u00E9'), "
			+ "codepoints-to-string((65, 66)), string-to-codepoints('AB'), codepoint-equal('a', 'a')",
			"a%20b%2Fc~ http://a/b%20c http://a/%C3%A9 AB 65 66 true" },
		{ "codepoints-to-string('a')", "!xq-type-10004 XPTY0004" },
	};

	/**
	 * round takes ties toward positive infinity, so round(-2.5) is -2. round-half-to-even takes
	 * ties to the even neighbour, so 2.5 becomes 2 and 3.5 becomes 4. round(()) yields nothing and
	 * so adds no token.
	 */
	private static final String[][] NUMBERS = {
		{ "round(2.5), round(-2.5), round(-2.5e0), round(-0.4e0), round(0.49999999999999994e0), round(xs:float('2.5')), round(())",
			"3 -2 -2 -0 0 3" },
		{ "round-half-to-even(2.5), round-half-to-even(3.5), round-half-to-even(1.2345, 2), round-half-to-even(35612.25, -2)",
			"2 4 1.23 35600" },
		{ "floor(-2.7), floor(2.7e0), ceiling(-2.1), ceiling(-0.5e0), abs(-3.5), abs(<a>-2</a>), floor(5)", "-3 2 -2 -0 3.5 2 5" },
		{ "number('12'), number('abc'), number(()), number(' 1.5 '), number(true())", "12 NaN NaN 1.5 1" },
		{ "sum(()), sum((), ()), sum((1, 2.5, <a>1</a>)), sum((xs:dayTimeDuration('PT1H'), xs:dayTimeDuration('PT30M')))",
			"0 4.5 PT1H30M" },
		{ "avg(()), avg((1, 2)), avg((xs:yearMonthDuration('P1Y'), xs:yearMonthDuration('P2Y'))), max(()), "
			+ "max((1, 2.5, 2)), min(('b', 'a')), max(doc('a')//b), max((1, xs:double('NaN')))", "1.5 P1Y6M 2.5 a 10 NaN" },
		{ "min((1, 2)) instance of xs:integer, max((1, 2.0)) instance of xs:decimal, max((1, 2e0)) instance of xs:double",
			"true true true" },
		{ "sum(('1', '2'))", "!xq-type-10006 FORG0006" },
		{ "max((1, 'a'))", "!xq-type-10006 FORG0006" },
	};

	/**
	 * Empty results add no token. index-of((), 1) adds nothing, so "1 3 2" holds only the matches
	 * of the first two calls.
	 */
	private static final String[][] SEQUENCES = {
		{ "distinct-values((1, 1.0, 1e0, '1', 'a', xs:untypedAtomic('a'))), count(distinct-values((xs:double('NaN'), "
			+ "xs:float('NaN'))))", "1 1 a 1" },
		{ "index-of((1, 2, 1), 1), index-of((1, 'a'), 'a'), index-of((), 1)", "1 3 2" },
		{ "insert-before((1, 2, 3), 2, ('x', 'y')), insert-before((1, 2), 0, 'x'), insert-before((1, 2), 10, 'x')",
			"1 x y 2 3 x 1 2 1 2 x" },
		{ "remove((1, 2, 3), 2), remove((1, 2), 0), reverse((1, 2, 3)), reverse(())", "1 3 1 2 3 2 1" },
		{ "subsequence((1, 2, 3, 4, 5), 1.5, 2.6), subsequence((1, 2, 3), 0, 2), subsequence((1, 2, 3), -1), "
			+ "subsequence((1, 2, 3), 0 div 0e0, 2), subsequence((1, 2, 3), 2, 0 div 0e0)", "2 3 4 1 1 2 3" },
		{ "exists(()), exists(0), empty(()), empty(''), count((1, (), (2, 3))), 5 to 3, -1 to 1, () to 2", "false true true false 3 -1 0 1" },
		{ "deep-equal((1, 2), (1, 2.0)), deep-equal(<a x='1'><!--c-->t</a>, <a x='1'>t</a>), deep-equal(<a x='1'/>, "
			+ "<a x='2'/>), deep-equal(<a><b/>t</a>, <a>t<b/></a>), deep-equal('a', xs:untypedAtomic('a')), deep-equal(1, 'a')",
			"true true false false true false" },
		{ "deep-equal(text {'a'}, comment {'a'}), deep-equal(<a>x</a>/text(), <a><!--x--></a>/comment())", "false false" },
		{ "zero-or-one((1, 2))", "!xq-dynamic-20003 FORG0003" },
		{ "one-or-more(())", "!xq-dynamic-20003 FORG0004" },
		{ "exactly-one(())", "!xq-dynamic-20003 FORG0005" },
	};

	/**
	 * namespace-uri(doc('a')/r) and name(()) both return empty strings. That is why three spaces
	 * sit between "urn:p" and "pi".
	 */
	private static final String[][] NODES = {
		{ "name(doc('a')//*:b[. = 'pb']), local-name(doc('a')//*:b[. = 'pb']), namespace-uri(doc('a')//*:b[. = 'pb']), "
			+ "namespace-uri(doc('a')/r), name(()), local-name(doc('a')//processing-instruction())", "p:b b urn:p   pi" },
		{ "node-name(doc('a')//a[1]/@id), node-name((doc('a')//text())[1]), name(doc('a')), root(doc('a')//c) is doc('a'), "
			+ "root(<a><b/></a>/b)/name()", "id  true a" },
		{ "string(doc('a')/r/a[1]), data(doc('a')/r/a[1]/@id) instance of xs:untypedAtomic, data((1, 'a'))", "one210 true 1 a" },
		{ "in-scope-prefixes(doc('a')/r), namespace-uri-for-prefix('p', doc('a')//a[1]), namespace-uri-for-prefix('', "
			+ "doc('n')/*), in-scope-prefixes(<a xmlns:z='urn:z'><b/></a>/b)", "xml p urn:p urn:d xml z" },
		{ "QName('urn:x', 'p:l'), prefix-from-QName(QName('urn:x', 'p:l')), namespace-uri-from-QName(resolve-QName('p:b', "
			+ "doc('a')/r)), QName('urn:x', 'a:l') eq QName('urn:x', 'b:l'), local-name-from-QName(xs:QName('xs:integer'))",
			"p:l p urn:p true integer" },
		{ "resolve-QName('q:b', doc('a')/r)", "!xq-dynamic-20011 FONS0004" },
		{ "QName('', 'a:b')", "!xq-dynamic-20006 FOCA0002" },
		{ "lang('en', <a xml:lang='en-US'/>), lang('de', <a xml:lang='en'/>), id('x', <r><a id='x'/><b id='y'/></r>)/name(), "
			+ "doc-available('a'), doc-available('nosuch')", "true false a true false" },
		{ "document-uri(doc('a')), base-uri(doc('a')//c), document-uri(<a/>)", "a a" },
		{ "doc('nosuch')", "!xq-dynamic-40003 FODC0002" },
	};

	/**
	 * Adding P1M to 2020-01-31 clamps the day to the last day of February, which is the 29th
	 * because 2020 is a leap year. Subtracting P1M from 2021-03-31 clamps to the 28th.
	 */
	private static final String[][] DATES = {
		{ "xs:date('2020-01-31') + xs:yearMonthDuration('P1M'), xs:date('2021-03-31') - xs:yearMonthDuration('P1M'), "
			+ "xs:dateTime('2020-02-28T23:30:00Z') + xs:dayTimeDuration('PT1H'), xs:date('2020-01-01') - xs:dayTimeDuration('PT1S')",
			"2020-02-29 2021-02-28 2020-02-29T00:30:00Z 2019-12-31" },
		{ "xs:date('2020-03-01') - xs:date('2020-02-01'), xs:time('10:00:00') - xs:time('09:15:30.5'), "
			+ "xs:time('23:00:00') + xs:dayTimeDuration('PT2H'), xs:dateTime('2020-01-01T00:00:00Z') - "
			+ "xs:dateTime('2019-12-31T00:00:00+01:00')", "P29D PT44M29.5S 01:00:00 P1DT1H" },
		{ "xs:dayTimeDuration('P1DT2H') * 2, xs:dayTimeDuration('PT1H') div xs:dayTimeDuration('PT30M'), "
			+ "xs:yearMonthDuration('P1Y') div 2, xs:yearMonthDuration('P1Y2M') + xs:yearMonthDuration('P10M'), "
			+ "xs:dayTimeDuration('PT1H') - xs:dayTimeDuration('PT2H')", "P2DT4H 2 P6M P2Y -PT1H" },
		{ "xs:duration('P1Y') div xs:duration('P1M')", "!xq-type-10005 XPTY0004" },
		{ "xs:dayTimeDuration('PT1H') div xs:dayTimeDuration('PT0S')", "!xq-dynamic-20004 FOAR0001" },
		{ "xs:dayTimeDuration('PT24H'), xs:dayTimeDuration('PT90M'), xs:yearMonthDuration('P14M'), xs:duration('-PT0S'), "
			+ "xs:yearMonthDuration('-P0Y'), xs:dateTime('2020-01-01T24:00:00'), xs:time('12:00:00.100'), "
			+ "xs:dateTime('2020-01-01T00:00:00+00:00')", "P1D PT1H30M P1Y2M PT0S P0M 2020-01-02T00:00:00 12:00:00.1 2020-01-01T00:00:00Z" },
		{ "years-from-duration(xs:yearMonthDuration('P14M')), months-from-duration(xs:yearMonthDuration('-P14M')), "
			+ "days-from-duration(xs:dayTimeDuration('P3DT25H')), seconds-from-duration(xs:duration('-PT1M30.5S'))", "1 -2 4 -30.5" },
		{ "for $d in xs:dateTime('2020-05-06T07:08:09.5+02:00') return (year-from-dateTime($d), month-from-dateTime($d), "
			+ "hours-from-dateTime($d), seconds-from-dateTime($d), timezone-from-dateTime($d)), timezone-from-date(xs:date('2020-01-01'))",
			"2020 5 7 9.5 PT2H" },
		{ "adjust-dateTime-to-timezone(xs:dateTime('2020-01-01T10:00:00+02:00'), xs:dayTimeDuration('-PT5H')), "
			+ "adjust-dateTime-to-timezone(xs:dateTime('2020-01-01T10:00:00+01:00'), ()), adjust-date-to-timezone("
			+ "xs:date('2020-01-01+10:00'), xs:dayTimeDuration('-PT10H')), dateTime(xs:date('2020-01-01'), xs:time('10:00:00Z'))",
			"2020-01-01T03:00:00-05:00 2020-01-01T10:00:00 2019-12-31-10:00 2020-01-01T10:00:00Z" },
		{ "current-dateTime() instance of xs:dateTime, current-date() instance of xs:date, current-dateTime() eq "
			+ "current-dateTime(), implicit-timezone()", "true true true PT0S" },
		{ "xs:date('2020-02-30')", "!xq-dynamic-20001 FORG0001" },
	};

	/**
	 * Casting a double to xs:integer truncates, so -12.9e0 becomes -12. The error rows pair each
	 * failing cast with the engine code and the W3C code expected for it.
	 */
	private static final String[][] TYPES = {
		{ "xs:integer(' 12 '), xs:integer(-12.9e0), xs:decimal('.5'), xs:double(' 1.5e3 '), xs:boolean('1'), xs:boolean(0e0), "
			+ "xs:string(true()), xs:hexBinary('0aFF'), xs:base64Binary('AQI='), xs:token(' a  b ')", "12 -12 0.5 1500 true false true 0AFF AQI= a b" },
		{ "xs:integer('1.0')", "!xq-dynamic-20001 FORG0001" },
		{ "xs:byte(200)", "!xq-dynamic-20001 FORG0001" },
		{ "xs:base64Binary('!!!')", "!xq-dynamic-20001 FORG0001" },
		{ "xs:integer(xs:double('NaN'))", "!xq-dynamic-20006 FOCA0002" },
		{ "1 cast as xs:date", "!xq-type-10004 XPTY0004" },
		{ "() cast as xs:integer", "!xq-type-10004 XPTY0004" },
		{ "'12' cast as xs:integer, 'x' castable as xs:integer, () castable as xs:integer?, () cast as xs:integer?, "
			+ "xs:dateTime('2020-01-01T10:00:00Z') cast as xs:date, xs:duration('P1Y2M3D') cast as xs:yearMonthDuration",
			"12 false true 2020-01-01Z P1Y2M" },
		{ "(xs:integer(doc('a')//b[1]) div 0) castable as xs:integer", "!xq-dynamic-20004 FOAR0001" },
		{ "1 instance of xs:decimal, 1.0 instance of xs:integer, (1, 2) instance of xs:integer+, () instance of empty-sequence(), "
			+ "<a/> instance of element(b), xs:byte(1) instance of xs:short, document {<a/>} instance of document-node(element(a))",
			"true false true true false true true" },
		{ "1 instance of integer, 'a' cast as string, (1, 2) treat as xs:integer+", "true a 1 2" },
		{ "1 treat as xs:string", "!xq-dynamic-20050 XPDY0050" },
		{ "typeswitch ((1, 2)) case xs:integer return 'one' case xs:integer+ return 'many' default return 'd', "
			+ "typeswitch (<a/>) case $e as element() return name($e) default return 'd', "
			+ "typeswitch ('x') case xs:integer return 1 default $v return concat($v, '!')", "many a x!" },
	};

	/**
	 * Node results are serialized as markup, with nothing between consecutive nodes. Adjacent
	 * atomic values inside one enclosed expression are joined by a space, so t{1, 2}u yields "t1
	 * 2u". The last row applies copy/modify update primitives to a copy and expects the combined
	 * result.
	 */
	private static final String[][] CONSTRUCTORS = {
		{ "<a x='{1 + 1}' y='a{'b'}c{()}d'>t{1, 2}u{'v'}<b/>{3}</a>, <a>{1}{2}</a>, <a>{'', ''}</a>, <a>x{{y}}&lt;&#65;</a>",
			"<a x=\"2\" y=\"abcd\">t1 2uv<b/>3</a><a>12</a><a> </a><a>x{y}&lt;A</a>" },
		{ "<a> {1} </a>, <a> x </a>", "<a>1</a><a> x </a>" },
		{ "declare boundary-space preserve; <a> {1} </a>, <a><![CDATA[<x>]]></a>", "<a> 1 </a><a>&lt;x&gt;</a>" },
		{ "element {'e'} {attribute a {'1'}, 'x'}, attribute {'a'} {1, 2}, text {'t'}, comment {'c'}, "
			+ "processing-instruction p {'d'}, document {<a/>}", "<e a=\"1\">x</e>a=\"1 2\"t<!--c--><?p d?><a/>" },
		{ "declare namespace p = 'urn:p'; element p:c {attribute p:x {1}}, element {QName('urn:x', 'q:e')} {}, "
			+ "<e xmlns:n='urn:1'>{attribute {QName('urn:2', 'n:x')} {1}}</e>", "<p:c xmlns:p=\"urn:p\" p:x=\"1\"/>"
			+ "<q:e xmlns:q=\"urn:x\"/><e xmlns:n=\"urn:1\" xmlns:ns0=\"urn:2\" ns0:x=\"1\"/>" },
		{ "<a>{doc('a')//a[1]/@*}{doc('a')//b[1]}</a>, <a xmlns='urn:d'>{element b {}}</a>, <e>{doc('a')//*:b[. = 'pb']}</e>",
			"<a id=\"1\" x=\"3\"><b>2</b></a><a xmlns=\"urn:d\"><b/></a><e><p:b xmlns:p=\"urn:p\">pb</p:b></e>" },
		{ "let $e := <a><b>1</b></a> return (<c>{$e/b}</c>/b is $e/b, $e/b/.. is $e), string(<a>{1, <b>2</b>, 3}</a>)",
			"false true 123" },
		{ "let $d := <a xmlns:p='urn:1'><b xmlns:p='urn:2'><c/></b></a> return $d//c", "<c xmlns:p=\"urn:2\"/>" },
		{ "<a>{doc('a')//b[1]}{doc('a')//a[1]/@id}</a>", "!xq-dynamic-30001 XQTY0024" },
		{ "<a b='1' b='2'/>", "!xq-static-10040 XQST0040" },
		{ "<a>{attribute b {1}, attribute b {2}}</a>", "!xq-dynamic-30001 XQDY0025" },
		{ "<e>{attribute {'xmlns'} {'x'}}</e>", "!xq-dynamic-30001 XQDY0044" },
		{ "element {'a b'} {}", "!xq-dynamic-30001 XQDY0074" },
		{ "copy $c := <a x='1'><b>1</b><b>2</b></a> modify (delete node $c/b[1], replace value of node $c/@x with 'y', "
			+ "insert node <n/> as first into $c, rename node $c/b[2] as 'z', insert node <q/> after $c/b[2]) return $c",
			"<a x=\"y\"><n/><z>2</z><q/></a>" },
	};

	/**
	 * Prolog declarations, user functions and static errors. local:fact(20) is
	 * 2432902008176640000, which still fits in a signed 64-bit integer.
	 */
	private static final String[][] PROLOG = {
		{ "xquery version '1.0'; declare option native-update-timeout '5'; declare base-uri 'http://b/'; resolve-uri('x')", "http://b/x" },
		{ "declare variable $v := 5; declare variable $w as xs:integer := $v * 2; declare function local:f($a as xs:double, "
			+ "$s as xs:string) as xs:double { $a + string-length($s) }; $w, local:f(1, <a>xy</a>) instance of xs:double",
			"10 true" },
		{ "declare function local:fact($n) { if ($n le 1) then 1 else $n * local:fact($n - 1) }; local:fact(20)", "2432902008176640000" },
		{ "declare function local:f($a as xs:integer) { $a }; local:f('x')", "!xq-type-10004 XPTY0004" },
		{ "declare function local:f() as element() { <a/>, <b/> }; local:f()", "!xq-type-10004 XPTY0004" },
		{ "declare function local:f() {1}; declare function local:f() {2}; 0", "!xq-static-10034 XQST0034" },
		{ "declare function local:f($a, $a) {1}; 0", "!xq-static-10039 XQST0039" },
		{ "declare variable $x := 1; declare variable $x := 2; 0", "!xq-static-10049 XQST0049" },
		{ "declare variable $x as string external; $x", "!xq-dynamic-20002 XPDY0002" },
		{ "for $x in (1, 2) return $y", "!xq-static-10008 XPST0008" },
		{ "fn:nosuch()", "!xq-static-10017 XPST0017" },
		{ "import module namespace m = 'urn:nosuch'; 1", "!xq-static-10059 XQST0059" },
		{ "1 = 1 = 1", "!xq-static-10003 XPST0003" },
		{ "error(QName('http://www.w3.org/2005/xqt-errors', 'err:FOER0001'), 'msg')", "!xq-dynamic-10000 FOER0001" },
		{ "error('x')", "!xq-type-10004 XPTY0004" },
	};

	/**
	 * Replaced in every setUp, so no compiled state carries over between tests.
	 */
	private XQueryEngine m_engine;

	@Before
	public void setUp() {
		// initialize has to run before startup. It attaches the Documents context that every doc()
		// call in the tables resolves through.
		m_engine = new XQueryEngine();
		m_engine.initialize(new Documents(), new FunctionRegistry());
		m_engine.startup();
	}

	/** The serialized result of a query, or "!" and the error's codes. */
	private String run(String query, StandaloneQueryContext context) {
		// A fresh buffer per query keeps the output of earlier rows out of this result.
		UnsyncStringBuffer text = new UnsyncStringBuffer();
		try {
			// Compiles and executes in one step, and the serializer appends the result items to
			// text.
			m_engine.createTransientQuery(query).execute(context, new OutputSequenceSerializer(null, text));
			return text.toString();
		} catch (TLException e) {
			// An XQueryException yields, for example, "!xq-type-10004 XPTY0004" (engine code,
			// space, W3C code). Any other TLException yields "!" and the engine code alone.
			return "!" + e.getCode() + (e instanceof XQueryException ? " " + ((XQueryException) e).getW3CCode() : "");
		} catch (RuntimeException e) {
			// The double "!" keeps unexpected runtime exceptions apart from engine errors. No row
			// expects this form, so any such exception is reported as a failure.
			return "!!" + e;
		}
	}

	/**
	 * Runs every row of every table given, accumulating failures instead of asserting row by row.
	 */
	private void check(String[][]... tables) {
		StringBuilder failures = new StringBuilder();
		for (String[][] rows : tables)
			for (String[] row : rows) {
				// Each row gets a new context, so nothing bound or set by one query reaches the
				// next.
				String result = run(row[0], new StandaloneQueryContext());
				if (!result.equals(row[1]))
					failures.append("\n").append(row[0]).append("\n  expected ").append(row[1]).append("\n  got      ").append(result);
			}
		// Comparing against "" makes the assertion message list every failing query, with its
		// expected and actual text.
		assertEquals("", failures.toString());
	}

	@Test
	public void pathsAndFlwor() {
		check(PATHS, FLWOR);
	}

	@Test
	public void comparisonsArithmeticAndStrings() {
		check(COMPARISONS, ARITHMETIC, STRINGS);
	}

	@Test
	public void functionLibrary() {
		check(NUMBERS, SEQUENCES, NODES, DATES, TYPES);
	}

	@Test
	public void constructorsUpdatesAndProlog() {
		check(CONSTRUCTORS, PROLOG);
	}

	/**
	 * External variables are bound as strings. Declaring $n as xs:integer casts "5" to 5, so $n +
	 * 1 is 6, while the untyped declaration of $s keeps it an xs:string.
	 */
	@Test
	public void externalVariablesAndContextItem() {
		StandaloneQueryContext context = new StandaloneQueryContext();
		context.bind("n", "xs:string", "5");
		context.bind("s", "xs:string", "5");
		assertEquals("6 true", run("declare variable $n as xs:integer external; declare variable $s external; "
			+ "$n + 1, $s instance of xs:string", context));
		// The context item is document "a" itself, so //a and /r resolve without doc(). There are
		// two a elements, and the first has id 1.
		context = new StandaloneQueryContext(new GenericQueriable(new CharString("a"), new Document("a")));
		assertEquals("2 1", run("count(//a), /r/a[1]/@id/string()", context));
	}

	// ----------------------------------------------------------------- fixtures

	/** Writes one of the documents, parsed. */
	private static final class Document implements OutputSequenceProvider {
		/**
		 * Key into DOCUMENTS. The only callers pass names already present there.
		 */
		private final String m_name;

		Document(String name) {
			m_name = name;
		}

		/**
		 * Emits the document in the order storeDocument, parsed content, endDocument, setComplete.
		 * A read failure on the StringReader is rethrown unchecked.
		 */
		public void provide(QueryRuntime runtime, OutputSequence out) throws TLException {
			out.storeDocument(new CharString(m_name));
			try {
				new XMLParser(out, new StringReader(DOCUMENTS.get(m_name))).parseContent();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			out.endDocument();
			out.setComplete();
		}

		public boolean next(QueryRuntime runtime) {
			return false;
		}

		public boolean isAggregated() {
			return true;
		}

		public CharArrayReference getDocumentURI() {
			return null;
		}

		public void release() {
		}
	}

	/** Resolves the names of the documents. */
	private static final class Documents extends AbstractExecutionContext {
		/**
		 * NullLog discards everything the engine logs during these tests.
		 */
		public Log getLog() {
			return NullLog.getInstance();
		}

		/**
		 * Unknown names yield null. The doc('nosuch') error row and doc-available('nosuch')
		 * returning false both depend on this.
		 */
		public Queriable getQueriable(QueryRuntime runtime, CharArrayReference uri) {
			return DOCUMENTS.containsKey(uri.toString()) ? new GenericQueriable(uri, new Document(uri.toString())) : null;
		}
	}
}
