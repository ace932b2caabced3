/*
 * Turns XQuery source text into a Module that holds the prolog declarations and a body expression
 * tree. It reads characters directly with the single cursor m_pos and has no separate lexer.
 * parseModule reads the optional version declaration, then the prolog, which fills m_module and
 * the namespace context, and then the body. There is one method per precedence level, from
 * exprSingle down through logic, comparison, range, arithmetic, set and type operators to path
 * steps and primaries, and each calls the next tighter level. Many productions try a keyword and
 * rewind m_pos to a saved position when the rest does not match.
 */
package com.drabenix.xquery.parser;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.XQueryVersion;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Module;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.compile.expr.Arithmetic;
import com.drabenix.xquery.compile.expr.Comparison;
import com.drabenix.xquery.compile.expr.Constructor;
import com.drabenix.xquery.compile.expr.ContextItem;
import com.drabenix.xquery.compile.expr.FLWOR;
import com.drabenix.xquery.compile.expr.FilterExpr;
import com.drabenix.xquery.compile.expr.FunctionCall;
import com.drabenix.xquery.compile.expr.IfExpr;
import com.drabenix.xquery.compile.expr.Literal;
import com.drabenix.xquery.compile.expr.LogicExpr;
import com.drabenix.xquery.compile.expr.PathExpr;
import com.drabenix.xquery.compile.expr.Quantified;
import com.drabenix.xquery.compile.expr.RangeExpr;
import com.drabenix.xquery.compile.expr.SequenceExpr;
import com.drabenix.xquery.compile.expr.SetExpr;
import com.drabenix.xquery.compile.expr.Step;
import com.drabenix.xquery.compile.expr.Transform;
import com.drabenix.xquery.compile.expr.TypeExpr;
import com.drabenix.xquery.compile.expr.Typeswitch;
import com.drabenix.xquery.compile.expr.UpdateExpr;
import com.drabenix.xquery.compile.expr.VarRef;
import com.drabenix.xquery.compile.extension.Extension;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.Item;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.KindType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.Atomic;
import com.drabenix.xquery.dynamic.QNameValue;
import com.drabenix.xquery.language.XQueryExpression;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Recursive-descent parser of XQuery 1.0 with the update expressions and extension expressions. In
 * every version a built-in type may be named without prefix ("declare variable $x as string
 * external", as the server's own queries do); the working drafts (Nov2003, Nov2005) also accept
 * "define function" and "declare variable $x {expr}". It resolves namespace prefixes as it goes,
 * the prolog's declarations preceding their uses.
 */
public final class Parser {

	private final String m_text;
	private final XQueryVersion m_version;
	/**
	 * Grows as prolog declarations and direct element constructors bind prefixes. Names are
	 * resolved against it while parsing goes on, and the module is handed this object once the
	 * prolog is done.
	 */
	private final NamespaceContext m_namespaces = new NamespaceContext();
	private final Module m_module = new Module();
	/**
	 * Cursor into m_text. Every token helper advances it, and backtracking code restores it to a
	 * saved value.
	 */
	private int m_pos;

	public Parser(String text, XQueryVersion version) {
		m_text = text;
		m_version = version;
	}

	/** Parses a main module: its prolog and body. */
	public Module parseModule() throws TLException {
		skip();
		// lookAhead checks the word after "xquery", so a body that starts with a name "xquery" is
		// not taken for a version declaration.
		if (lookKeyword("xquery") && lookAhead("version")) {
			keyword("xquery");
			keyword("version");
			m_module.setVersion(stringLiteral());
			// The encoding string is read and dropped. Only the version is stored.
			if (tryKeyword("encoding"))
				stringLiteral();
			separator();
		}
		// The prolog must be parsed before the body, because its namespace declarations are what
		// the body's prefixed names resolve against as they are read.
		prolog();
		m_module.setNamespaces(m_namespaces);
		Expression body = expr();
		skip();
		// After the body, only white space and comments may remain. Anything else, such as a stray
		// ')', becomes a syntax error here.
		if (m_pos < m_text.length())
			throw error("unexpected text");
		m_module.setBody(body);
		return m_module;
	}

	// ------------------------------------------------------------------ prolog

	private void prolog() throws TLException {
		while (true) {
			int start = m_pos;
			if (tryKeyword("declare") || m_version.isDraft() && tryKeyword("define")) {
				boolean define = m_text.startsWith("define", start);
				if (tryKeyword("namespace")) {
					String prefix = ncname();
					expect("=");
					m_namespaces.declare(prefix, stringLiteral());
				} else if (tryKeyword("default")) {
					if (tryKeyword("element")) {
						keyword("namespace");
						m_namespaces.declare("", stringLiteral());
					} else if (tryKeyword("function")) {
						keyword("namespace");
						m_namespaces.setDefaultFunctionNamespace(stringLiteral());
					} else if (tryKeyword("collation")) {
						m_module.setCollation(stringLiteral());
					} else if (tryKeyword("order")) {
						keyword("empty");
						// "greatest" gives true and "least" gives false. If neither word follows,
						// nothing is consumed and the value is true.
						m_module.setEmptyGreatest(tryKeyword("greatest") || !tryKeyword("least"));
					} else
						throw error("unknown default declaration");
				} else if (tryKeyword("boundary-space")) {
					// "preserve" gives true and "strip" gives false. With neither word present,
					// nothing is consumed and the value is true.
					m_module.setBoundarySpacePreserve(tryKeyword("preserve") || !tryKeyword("strip"));
				} else if (tryKeyword("ordering") || tryKeyword("construction")) {
					// The ordering or construction mode is read as one name and discarded. Which
					// word it is is not checked.
					name();
				} else if (tryKeyword("copy-namespaces")) {
					// Both copy-namespaces modes are read as names and discarded.
					name();
					expect(",");
					name();
				} else if (tryKeyword("base-uri")) {
					m_module.setBaseURI(stringLiteral());
				} else if (tryKeyword("option")) {
					QName option = qname(false, null);
					m_module.addOption(option, stringLiteral());
				} else if (tryKeyword("variable")) {
					variableDeclaration();
				} else if (tryKeyword("updating")) {
					keyword("function");
					functionDeclaration();
				} else if (tryKeyword("function") || define && lookKeyword("function") && tryKeyword("function")) {
					functionDeclaration();
				} else {
					// Any other word after declare ends the prolog. The cursor is rewound to
					// before "declare", so the body parser reads that text again.
					m_pos = start;
					return;
				}
				// Every declaration handled above must end in ';'.
				separator();
			} else if (tryKeyword("import")) {
				if (tryKeyword("schema")) {
					// A schema import may bind a prefix or set the default element namespace.
					// Otherwise its target namespace string is read and dropped.
					if (tryKeyword("namespace")) {
						String prefix = ncname();
						expect("=");
						m_namespaces.declare(prefix, stringLiteral());
					} else if (tryKeyword("default")) {
						keyword("element");
						keyword("namespace");
						m_namespaces.declare("", stringLiteral());
					} else
						stringLiteral();
					locations();
				} else {
					keyword("module");
					String prefix = null;
					if (tryKeyword("namespace")) {
						prefix = ncname();
						expect("=");
					}
					String uri = stringLiteral();
					// Only an import with "namespace prefix =" binds a prefix. The module URI is
					// recorded as an import in either case.
					if (prefix != null)
						m_namespaces.declare(prefix, uri);
					m_module.addImport(uri);
					locations();
				}
				separator();
			} else
				return;
		}
	}

	private void locations() throws TLException {
		// Location hints are a comma-separated list of string literals after "at". They are read
		// and discarded.
		if (tryKeyword("at")) {
			stringLiteral();
			while (tryToken(","))
				stringLiteral();
		}
	}

	private void separator() throws TLException {
		expect(";");
	}

	private void variableDeclaration() throws TLException {
		expect("$");
		QName name = qname(false, null);
		// A missing "as" leaves the type null.
		SequenceType type = tryKeyword("as") ? sequenceType() : null;
		Expression value = null;
		// ':=' takes a single expression, while the draft form '{...}' takes a full comma
		// expression. Otherwise "external" is required, and the value stays null.
		if (tryToken(":="))
			value = exprSingle();
		else if (m_version.isDraft() && tryToken("{")) {
			value = expr();
			expect("}");
		} else
			keyword("external");
		m_module.addVariable(name, type, value);
	}

	private void functionDeclaration() throws TLException {
		// The function name resolves against the default function namespace. Parameter names take
		// no namespace.
		QName name = qname(false, m_namespaces.getDefaultFunctionNamespace());
		expect("(");
		List<QName> params = new ArrayList<QName>();
		List<SequenceType> types = new ArrayList<SequenceType>();
		if (!tryToken(")")) {
			do {
				expect("$");
				params.add(qname(false, null));
				// A parameter without "as" adds a null type, so params and types always have the
				// same length.
				types.add(tryKeyword("as") ? sequenceType() : null);
			} while (tryToken(","));
			expect(")");
		}
		SequenceType result = tryKeyword("as") ? sequenceType() : null;
		Expression body = null;
		// "external" leaves the body null. An empty body '{}' becomes Expression.EMPTY instead of
		// a parse error.
		if (!tryKeyword("external")) {
			expect("{");
			body = lookToken("}") ? Expression.EMPTY : expr();
			expect("}");
		}
		m_module.addFunction(name, params, types, result, body);
	}

	// ------------------------------------------------------------------ expressions

	private Expression expr() throws TLException {
		Expression first = exprSingle();
		// A single expression is returned as it is; only a comma creates a SequenceExpr. For
		// example, '(1)' yields the literal itself and '(1, 2)' a two-item sequence.
		if (!lookToken(","))
			return first;
		List<Expression> items = new ArrayList<Expression>();
		items.add(first);
		while (tryToken(","))
			items.add(exprSingle());
		return new SequenceExpr(items.toArray(new Expression[items.size()]));
	}

	private Expression exprSingle() throws TLException {
		skip();
		// Keywords count only when the token after them fits, as in "for $" or "if (". This lets
		// an element named for, let or some still parse as a path step.
		if ((lookKeyword("for") || lookKeyword("let")) && lookAhead("$"))
			return flwor();
		if ((lookKeyword("some") || lookKeyword("every")) && lookAhead("$")) {
			// "every" is tried first. If it is absent, "some" must be there, which lookKeyword has
			// already confirmed.
			boolean every = tryKeyword("every");
			if (!every)
				keyword("some");
			List<FLWOR.Clause> bindings = new ArrayList<FLWOR.Clause>();
			do {
				expect("$");
				QName var = qname(false, null);
				SequenceType type = tryKeyword("as") ? sequenceType() : null;
				keyword("in");
				// Quantifier bindings reuse FLWOR.Clause as for-style bindings (true) with no
				// positional variable.
				bindings.add(new FLWOR.Clause(true, var, type, null, exprSingle()));
			} while (tryToken(","));
			keyword("satisfies");
			return new Quantified(every, bindings, exprSingle());
		}
		if (lookKeyword("typeswitch") && lookAhead("("))
			return typeswitch();
		if (lookKeyword("if") && lookAhead("(")) {
			keyword("if");
			expect("(");
			Expression condition = expr();
			expect(")");
			keyword("then");
			Expression then = exprSingle();
			keyword("else");
			return new IfExpr(condition, then, exprSingle());
		}
		// Update expressions are tried before the operator chain. updateExpr rewinds and returns
		// null when none starts here.
		Expression update = updateExpr();
		return update != null ? update : or();
	}

	private Expression flwor() throws TLException {
		List<FLWOR.Clause> clauses = new ArrayList<FLWOR.Clause>();
		while (true) {
			// for and let clauses may alternate in any number. Each comma inside a clause adds
			// another binding of the same kind.
			if (tryKeyword("for")) {
				do {
					expect("$");
					QName var = qname(false, null);
					SequenceType type = tryKeyword("as") ? sequenceType() : null;
					QName at = null;
					if (tryKeyword("at")) {
						expect("$");
						at = qname(false, null);
					}
					keyword("in");
					// true marks an iterating for binding, and false (below) a let binding. at
					// holds the positional variable or null.
					clauses.add(new FLWOR.Clause(true, var, type, at, exprSingle()));
				} while (tryToken(","));
			} else if (tryKeyword("let")) {
				do {
					expect("$");
					QName var = qname(false, null);
					SequenceType type = tryKeyword("as") ? sequenceType() : null;
					expect(":=");
					clauses.add(new FLWOR.Clause(false, var, type, null, exprSingle()));
				} while (tryToken(","));
			} else
				break;
		}
		Expression where = tryKeyword("where") ? exprSingle() : null;
		List<FLWOR.OrderSpec> order = new ArrayList<FLWOR.OrderSpec>();
		boolean ordered = false;
		// "stable order by" and "order by" produce the same specs, because stability is not
		// recorded. A lone "order" is not consumed unless "by" follows.
		if (tryKeyword("stable")) {
			keyword("order");
			ordered = true;
		} else if (lookKeyword("order") && lookAhead("by")) {
			keyword("order");
			ordered = true;
		}
		if (ordered) {
			keyword("by");
			do {
				Expression key = exprSingle();
				boolean descending = tryKeyword("descending");
				if (!descending)
					tryKeyword("ascending");
				// emptyGreatest stays null when the spec has no "empty" clause. "empty" with
				// neither word after it gives true.
				Boolean emptyGreatest = null;
				if (tryKeyword("empty"))
					emptyGreatest = tryKeyword("greatest") || !tryKeyword("least");
				// Only the codepoint collation is accepted, and any other URI raises XQST0076. A
				// spec without "collation" skips the check because && short-circuits.
				if (tryKeyword("collation") && !stringLiteral().equals("http://www.w3.org/2005/xpath-functions/collation/codepoint"))
					throw new StaticException(10076, "XQST0076", "unknown collation in order by");
				order.add(new FLWOR.OrderSpec(key, descending, emptyGreatest));
			} while (tryToken(","));
		}
		keyword("return");
		return new FLWOR(clauses, where, order, exprSingle());
	}

	private Expression typeswitch() throws TLException {
		keyword("typeswitch");
		expect("(");
		Expression operand = expr();
		expect(")");
		List<Typeswitch.Case> cases = new ArrayList<Typeswitch.Case>();
		while (tryKeyword("case")) {
			QName var = null;
			// A case that binds a variable must have "as" before its type.
			if (tryToken("$")) {
				var = qname(false, null);
				keyword("as");
			}
			SequenceType type = sequenceType();
			keyword("return");
			cases.add(new Typeswitch.Case(var, type, exprSingle()));
		}
		keyword("default");
		QName var = null;
		if (tryToken("$"))
			var = qname(false, null);
		keyword("return");
		// The mandatory default branch is added last, as a Case with a null type.
		cases.add(new Typeswitch.Case(var, null, exprSingle()));
		return new Typeswitch(operand, cases);
	}

	/** The XQuery Update Facility expressions, or null when none starts here. */
	private Expression updateExpr() throws TLException {
		// Each update form is tried from start, and the cursor is reset after a failed try. Text
		// such as "insert" used as an element name therefore falls through to the ordinary
		// operator chain.
		int start = m_pos;
		if (tryKeyword("insert") && (tryKeyword("nodes") || tryKeyword("node"))) {
			Expression source = exprSingle();
			int position;
			if (tryKeyword("as")) {
				// "as first into" and "as last into" place the nodes at an end of the target's
				// children. Any other word after "as" is an error.
				position = tryKeyword("first") ? UpdateExpr.INTO_FIRST : tryKeyword("last") ? UpdateExpr.INTO_LAST : -1;
				if (position < 0)
					throw error("'first' or 'last' expected");
				keyword("into");
			} else if (tryKeyword("into"))
				position = UpdateExpr.INTO;
			else if (tryKeyword("before"))
				position = UpdateExpr.BEFORE;
			else {
				keyword("after");
				position = UpdateExpr.AFTER;
			}
			// The target is the expression after the position word. The source, parsed earlier, is
			// passed last.
			return new UpdateExpr(UpdateExpr.INSERT, position, exprSingle(), source);
		}
		m_pos = start;
		if (tryKeyword("delete") && (tryKeyword("nodes") || tryKeyword("node")))
			return new UpdateExpr(UpdateExpr.DELETE, 0, exprSingle(), null);
		m_pos = start;
		if (tryKeyword("replace")) {
			boolean value = tryKeyword("value");
			if (value)
				keyword("of");
			// "replace value of node" gives REPLACE_VALUE. "replace" not followed by "node" is
			// rewound below.
			if (tryKeyword("node")) {
				Expression target = exprSingle();
				keyword("with");
				return new UpdateExpr(value ? UpdateExpr.REPLACE_VALUE : UpdateExpr.REPLACE, 0, target, exprSingle());
			}
		}
		m_pos = start;
		if (tryKeyword("rename") && tryKeyword("node")) {
			Expression target = exprSingle();
			keyword("as");
			return new UpdateExpr(UpdateExpr.RENAME, 0, target, exprSingle());
		}
		m_pos = start;
		// "copy" counts only when '$' follows, so a step named copy still parses as a path.
		if (tryKeyword("copy") && lookToken("$")) {
			List<FLWOR.Clause> copies = new ArrayList<FLWOR.Clause>();
			do {
				expect("$");
				QName var = qname(false, null);
				expect(":=");
				// Copy bindings reuse let-style clauses (false) with no type.
				copies.add(new FLWOR.Clause(false, var, null, null, exprSingle()));
			} while (tryToken(","));
			keyword("modify");
			Expression modify = exprSingle();
			keyword("return");
			return new Transform(copies, modify, exprSingle());
		}
		m_pos = start;
		return null;
	}

	private Expression or() throws TLException {
		Expression left = and();
		// Left-associative, so "a or b or c" builds or(or(a, b), c). false marks or and true marks
		// and.
		while (tryKeyword("or"))
			left = new LogicExpr(false, left, and());
		return left;
	}

	private Expression and() throws TLException {
		Expression left = comparison();
		while (tryKeyword("and"))
			left = new LogicExpr(true, left, comparison());
		return left;
	}

	/**
	 * Two-character operators come before the one-character operators they start with, so "<=" or
	 * "<<" is not read as '<' followed by more text. GENERAL_OPS is parallel by index.
	 */
	private static final String[] GENERAL = { "=", "!=", "<=", ">=", "<<", ">>", "<", ">" };
	private static final int[] GENERAL_OPS = { Comparison.EQ, Comparison.NE, Comparison.LE, Comparison.GE,
		Comparison.PRECEDES, Comparison.FOLLOWS, Comparison.LT, Comparison.GT };
	private static final String[] VALUE = { "eq", "ne", "lt", "le", "gt", "ge", "is" };
	private static final int[] VALUE_OPS = { Comparison.EQ, Comparison.NE, Comparison.LT, Comparison.LE, Comparison.GT,
		Comparison.GE, Comparison.IS };

	private Expression comparison() throws TLException {
		Expression left = range();
		// A comparison does not chain. After one operator the right side is a range and the result
		// returns, so in "a = b = c" the "= c" is left unconsumed.
		skip();
		for (int i = 0; i < GENERAL.length; i++)
			if (m_text.startsWith(GENERAL[i], m_pos)) {
				m_pos += GENERAL[i].length();
				int op = GENERAL_OPS[i];
				// << and >> compare document order, so they become NODE comparisons like "is". The
				// other symbols are general comparisons.
				int kind = op == Comparison.PRECEDES || op == Comparison.FOLLOWS ? Comparison.NODE : Comparison.GENERAL;
				return new Comparison(kind, op, left, range());
			}
		for (int i = 0; i < VALUE.length; i++)
			if (tryKeyword(VALUE[i]))
				return new Comparison(VALUE_OPS[i] == Comparison.IS ? Comparison.NODE : Comparison.VALUE, VALUE_OPS[i], left,
					range());
		return left;
	}

	private Expression range() throws TLException {
		Expression left = additive();
		// "to" applies once. In "1 to 3 to 5" the second "to" is left unconsumed.
		if (tryKeyword("to"))
			return new RangeExpr(left, additive());
		return left;
	}

	private Expression additive() throws TLException {
		Expression left = multiplicative();
		while (true) {
			// Left-associative, so "10 - 3 - 2" builds (10 - 3) - 2, which gives 5. A hyphen
			// inside a name such as a-b has already been taken by the name reader.
			if (tryToken("+"))
				left = new Arithmetic(Arithmetic.PLUS, left, multiplicative());
			else if (tryToken("-"))
				left = new Arithmetic(Arithmetic.MINUS, left, multiplicative());
			else
				return left;
		}
	}

	private Expression multiplicative() throws TLException {
		Expression left = union();
		while (true) {
			if (tryToken("*"))
				left = new Arithmetic(Arithmetic.TIMES, left, union());
			else if (tryKeyword("div"))
				left = new Arithmetic(Arithmetic.DIV, left, union());
			else if (tryKeyword("idiv"))
				left = new Arithmetic(Arithmetic.IDIV, left, union());
			else if (tryKeyword("mod"))
				left = new Arithmetic(Arithmetic.MOD, left, union());
			else
				return left;
		}
	}

	private Expression union() throws TLException {
		Expression left = intersect();
		// "union" and '|' build the same node.
		while (tryKeyword("union") || tryToken("|"))
			left = new SetExpr(SetExpr.UNION, left, intersect());
		return left;
	}

	private Expression intersect() throws TLException {
		Expression left = instanceOf();
		while (true) {
			if (tryKeyword("intersect"))
				left = new SetExpr(SetExpr.INTERSECT, left, instanceOf());
			else if (tryKeyword("except"))
				left = new SetExpr(SetExpr.EXCEPT, left, instanceOf());
			else
				return left;
		}
	}

	/**
	 * Each type operator applies at most once at its level, and the levels nest in the order
	 * instance of, treat, castable, cast, unary.
	 */
	private Expression instanceOf() throws TLException {
		Expression left = treat();
		if (lookKeyword("instance") && lookAhead("of")) {
			keyword("instance");
			keyword("of");
			return new TypeExpr(TypeExpr.INSTANCE_OF, left, sequenceType());
		}
		return left;
	}

	private Expression treat() throws TLException {
		Expression left = castable();
		if (lookKeyword("treat") && lookAhead("as")) {
			keyword("treat");
			keyword("as");
			return new TypeExpr(TypeExpr.TREAT, left, sequenceType());
		}
		return left;
	}

	private Expression castable() throws TLException {
		Expression left = cast();
		if (lookKeyword("castable") && lookAhead("as")) {
			keyword("castable");
			keyword("as");
			return new TypeExpr(TypeExpr.CASTABLE, left, singleType());
		}
		return left;
	}

	private Expression cast() throws TLException {
		Expression left = unary();
		if (lookKeyword("cast") && lookAhead("as")) {
			keyword("cast");
			keyword("as");
			SequenceType type = singleType();
			// A string literal cast to xs:QName is folded into a literal now. Its prefix is
			// resolved against the namespaces in scope at this point, while other casts stay
			// TypeExpr nodes.
			if (left instanceof Literal && type.getItemType() == BaseAtomicType.getBaseAtomicType(DataTypes.QNAME)
				&& ((Literal) left).getValue().isStringLike())
				return new Literal(new Atomic(DataTypes.QNAME, qnameValue(((Literal) left).getValue().stringValue())));
			return new TypeExpr(TypeExpr.CAST, left, type);
		}
		return left;
	}

	private Expression unary() throws TLException {
		int sign = 1;
		boolean any = false;
		// Signs are counted. "--x" gives sign 1 and "---x" gives -1, and the node is kept even
		// when the signs cancel.
		while (true) {
			if (tryToken("-")) {
				sign = -sign;
				any = true;
			} else if (tryToken("+"))
				any = true;
			else
				break;
		}
		Expression value = valueExpr();
		if (!any)
			return value;
		return sign < 0 ? new Arithmetic(Arithmetic.NEGATE, value, null) : new Arithmetic(Arithmetic.PLUS_UNARY, value, null);
	}

	private Expression valueExpr() throws TLException {
		skip();
		// A validate expression returns only its inner expression, so no validation node is built.
		// "lax" or "strict" is read and dropped.
		if (lookKeyword("validate") && (lookAhead("{") || lookAhead("lax") || lookAhead("strict"))) {
			keyword("validate");
			if (!tryKeyword("lax"))
				tryKeyword("strict");
			expect("{");
			Expression e = expr();
			expect("}");
			return e;
		}
		if (m_text.startsWith("(#", m_pos))
			return extension();
		return path();
	}

	private Expression extension() throws TLException {
		Extension outer = null;
		List<Object[]> pragmas = new ArrayList<Object[]>();
		while (tryToken("(#")) {
			skip();
			QName name = qname(false, null);
			int start = m_pos;
			int end = m_text.indexOf("#)", m_pos);
			if (end < 0)
				throw error("unterminated pragma");
			m_pos = end + 2;
			pragmas.add(new Object[] { name, m_text.substring(start, end) });
			skip();
		}
		expect("{");
		int bodyStart = m_pos;
		Expression body = lookToken("}") ? null : expr();
		// The body's source text between the braces is kept so each extension receives it with the
		// parsed expression.
		String bodyText = m_text.substring(bodyStart, m_pos);
		expect("}");
		// An empty body raises XQST0079, because there is no fallback expression to evaluate.
		if (body == null)
			throw new StaticException(10079, "XQST0079", "an extension expression has no fallback expression");
		Expression result = body;
		for (int i = pragmas.size() - 1; i >= 0; i--) {
			QName name = (QName) pragmas.get(i)[0];
			Extension.ExtensionFactory factory = Extension.getFactory(name);
			if (factory == null)
				continue;
			outer = factory.create(null, new XQueryExpression(bodyText, result), name,
				new CharString((String) pragmas.get(i)[1]));
			result = outer;
		}
		return result;
	}

	private Expression path() throws TLException {
		skip();
		// '//x' expands to root / descendant-or-self::node() / x.
		if (m_text.startsWith("//", m_pos)) {
			m_pos += 2;
			Expression root = new PathExpr(new Step(Step.ROOT, null), descendantOrSelf());
			return relative(new PathExpr(root, step()));
		}
		if (m_text.startsWith("/", m_pos)) {
			m_pos++;
			Expression root = new Step(Step.ROOT, null);
			skip();
			// A lone '/' is the root itself. A step follows only when startsStep sees a possible
			// start, so '/' before ')' or ',' yields just the root step.
			if (startsStep())
				return relative(new PathExpr(root, step()));
			return root;
		}
		return relative(step());
	}

	private static Expression descendantOrSelf() {
		return new Step(Step.DESCENDANT_OR_SELF, new KindType(KindType.ANY_NODE, null));
	}

	private Expression relative(Expression left) throws TLException {
		Expression path = left;
		while (true) {
			skip();
			// '//' must be tested before '/', since both begin with '/'. 'a//b' becomes (a /
			// descendant-or-self::node()) / b.
			if (m_text.startsWith("//", m_pos)) {
				m_pos += 2;
				path = new PathExpr(new PathExpr(path, descendantOrSelf()), step());
			} else if (m_text.startsWith("/", m_pos)) {
				m_pos++;
				path = new PathExpr(path, step());
			} else
				return path;
		}
	}

	/** Whether a relative path step can start at the current position (after a leading '/'). */
	private boolean startsStep() {
		if (m_pos >= m_text.length())
			return false;
		char c = m_text.charAt(m_pos);
		return c == '@' || c == '*' || c == '.' || c == '$' || c == '(' || c == '"' || c == '\'' || c == '<'
			|| Character.isDigit(c) || isNameStart(c);
	}

	/**
	 * Each axis counts only with '::' after it. lookKeyword rejects a match that continues with a
	 * name character, so "descendant" does not match "descendant-or-self". AXIS_CODES is parallel
	 * by index.
	 */
	private static final String[] AXES = { "child", "descendant", "attribute", "self", "descendant-or-self",
		"following-sibling", "following", "namespace", "parent", "ancestor", "preceding-sibling", "preceding",
		"ancestor-or-self" };
	private static final int[] AXIS_CODES = { Step.CHILD, Step.DESCENDANT, Step.ATTRIBUTE, Step.SELF,
		Step.DESCENDANT_OR_SELF, Step.FOLLOWING_SIBLING, Step.FOLLOWING, Step.NAMESPACE, Step.PARENT, Step.ANCESTOR,
		Step.PRECEDING_SIBLING, Step.PRECEDING, Step.ANCESTOR_OR_SELF };

	private Expression step() throws TLException {
		skip();
		Expression step;
		// '..' is caught here, before primary would read '.' as the context item.
		if (m_text.startsWith("..", m_pos)) {
			m_pos += 2;
			step = new Step(Step.PARENT, new KindType(KindType.ANY_NODE, null));
		} else if (m_text.startsWith("@", m_pos)) {
			m_pos++;
			// '@' is the abbreviated attribute axis, so unprefixed names here get no default
			// element namespace.
			step = new Step(Step.ATTRIBUTE, nodeTest(NodeTypes.ATTRIBUTE));
		} else {
			int axis = -1;
			for (int i = 0; i < AXES.length && axis < 0; i++)
				if (lookKeyword(AXES[i]) && lookAhead("::")) {
					keyword(AXES[i]);
					expect("::");
					axis = AXIS_CODES[i];
				}
			if (axis >= 0)
				step = new Step(axis, nodeTest(axis == Step.ATTRIBUTE ? NodeTypes.ATTRIBUTE : NodeTypes.ELEMENT));
			else if (startsNodeTest()) {
				KindType test = nodeTest(NodeTypes.ELEMENT);
				// Without an explicit axis, an attribute() kind test selects the attribute axis
				// and anything else the child axis.
				step = new Step(test.getNodeType() == NodeTypes.ATTRIBUTE ? Step.ATTRIBUTE : Step.CHILD, test);
			} else
				step = primary();
		}
		List<Expression> predicates = new ArrayList<Expression>();
		// Predicates bind only to this step or primary, so in "a/b[1]" the filter applies to b.
		while (tryToken("[")) {
			predicates.add(expr());
			expect("]");
		}
		if (predicates.isEmpty())
			return step;
		return new FilterExpr(step, predicates.toArray(new Expression[predicates.size()]));
	}

	private static final String[] KIND_TESTS = { "node", "text", "comment", "processing-instruction", "element",
		"attribute", "document-node", "schema-element", "schema-attribute" };

	/** Whether a name test or kind test (not a function call or another primary) starts here. */
	private boolean startsNodeTest() {
		// The cursor is restored to save on every path after the name is read, so the caller
		// parses the name again. The skip before save is not undone.
		skip();
		if (m_pos >= m_text.length())
			return false;
		char c = m_text.charAt(m_pos);
		if (c == '*')
			return true;
		if (!isNameStart(c))
			return false;
		int save = m_pos;
		String name;
		try {
			name = lexicalQName();
		} catch (TLException e) {
			m_pos = save;
			return false;
		}
		skip();
		boolean paren = m_pos < m_text.length() && m_text.charAt(m_pos) == '(';
		boolean brace = m_pos < m_text.length() && m_text.charAt(m_pos) == '{';
		m_pos = save;
		// A name followed by '(' is a node test only for kind tests such as text(). "count(" is
		// left for primary as a function call.
		if (paren) {
			for (String kind : KIND_TESTS)
				if (kind.equals(name))
					return true;
			return false;
		}
		// One of these words followed by '{' is a computed constructor or an ordered, unordered or
		// validate expression, not a name test.
		if (brace && (name.equals("element") || name.equals("attribute") || name.equals("text") || name.equals("comment")
			|| name.equals("document") || name.equals("processing-instruction") || name.equals("ordered")
			|| name.equals("unordered") || name.equals("validate")))
			return false;
		// "element foo {" is a computed constructor with a literal name, so it also goes to
		// primary.
		if ((name.equals("element") || name.equals("attribute") || name.equals("processing-instruction"))
			&& constructorNameFollows())
			return false;
		return true;
	}

	/** After a computed constructor keyword: a name and then '{'. */
	private boolean constructorNameFollows() {
		// Reads the keyword and then the constructor name from save. The finally block restores
		// the cursor whether the check succeeds, fails or throws.
		int save = m_pos;
		try {
			lexicalQName();
			skip();
			if (m_pos >= m_text.length() || !isNameStart(m_text.charAt(m_pos)))
				return false;
			lexicalQName();
			skip();
			return m_pos < m_text.length() && m_text.charAt(m_pos) == '{';
		} catch (TLException e) {
			return false;
		} finally {
			m_pos = save;
		}
	}

	/** A name test or kind test; principal is the node kind of the axis. */
	private KindType nodeTest(int principal) throws TLException {
		skip();
		int save = m_pos;
		// A kind-test name followed by '(' is parsed as a kind test. Otherwise the cursor rewinds
		// and the same text is read as a name test.
		if (m_pos < m_text.length() && isNameStart(m_text.charAt(m_pos))) {
			String name = lexicalQName();
			if (lookToken("(")) {
				for (String kind : KIND_TESTS)
					if (kind.equals(name))
						return kindTest(name);
			}
		}
		m_pos = save;
		// principal == ELEMENT decides whether an unprefixed name takes the default element
		// namespace.
		return new KindType(principal, nameTest(principal == NodeTypes.ELEMENT));
	}

	private QName nameTest(boolean element) throws TLException {
		skip();
		// '*' alone matches any name. '*:local' matches that local name in any namespace, carried
		// as the namespace "*".
		if (tryToken("*")) {
			if (m_pos < m_text.length() && m_text.charAt(m_pos) == ':' && m_pos + 1 < m_text.length()
				&& isNameStart(m_text.charAt(m_pos + 1))) {
				m_pos++;
				return new QName("*", ncname());
			}
			return QName.ANY;
		}
		String prefix = ncname();
		if (m_pos < m_text.length() && m_text.charAt(m_pos) == ':' && m_pos + 1 < m_text.length()
			&& m_text.charAt(m_pos + 1) == '*') {
			m_pos += 2;
			return new QName(uri(prefix), "*");
		}
		// ncname returned exactly the characters it consumed, so subtracting its length puts the
		// cursor back at the name's start before the full QName is read.
		m_pos -= prefix.length();
		return qname(element, null);
	}

	private KindType kindTest(String kind) throws TLException {
		expect("(");
		KindType test;
		switch (kind) {
		case "node": test = new KindType(KindType.ANY_NODE, null); break;
		case "text": test = new KindType(NodeTypes.TEXT, null); break;
		case "comment": test = new KindType(NodeTypes.COMMENT, null); break;
		case "processing-instruction":
			QName target = null;
			skip();
			if (!lookToken(")"))
				target = new QName(null, m_pos < m_text.length() && (m_text.charAt(m_pos) == '"' || m_text.charAt(m_pos) == '\'') ? stringLiteral().trim() : ncname());
			test = new KindType(NodeTypes.PROCESSING_INSTRUCTION, target);
			break;
		case "document-node":
			skip();
			// An inner element or schema-element test is parsed for syntax and then discarded, so
			// the result matches any document node.
			if (!lookToken(")")) {
				String inner = lexicalQName();
				kindTest(inner);
			}
			test = new KindType(NodeTypes.DOCUMENT, null);
			break;
		default:
			// element, attribute, schema-element and schema-attribute all land here.
			// endsWith("element") sends schema-element to the element kind as well.
			boolean element = kind.endsWith("element");
			QName name = null;
			skip();
			if (!lookToken(")")) {
				// '*' and an empty argument list both leave the name null, which matches any name.
				name = tryToken("*") ? null : qname(element, null);
				// A type name after ',' and an optional '?' are read and dropped.
				if (tryToken(",")) {
					qname(false, null);
					tryToken("?");
				}
			}
			test = new KindType(element ? NodeTypes.ELEMENT : NodeTypes.ATTRIBUTE, name);
			break;
		}
		expect(")");
		return test;
	}

	// ------------------------------------------------------------------ primary expressions

	private Expression primary() throws TLException {
		skip();
		if (m_pos >= m_text.length())
			throw error("an expression is expected");
		char c = m_text.charAt(m_pos);
		if (c == '$') {
			m_pos++;
			return new VarRef(qname(false, null));
		}
		if (c == '(') {
			m_pos++;
			// '()' is the empty sequence.
			if (tryToken(")"))
				return Expression.EMPTY;
			Expression e = expr();
			expect(")");
			// (reverse-axis::x)[n] counts in document order, not from the context node
			return e instanceof Step ? new SequenceExpr(new Expression[] { e }) : e;
		}
		if (c == '"' || c == '\'')
			return new Literal(Atomic.of(stringLiteral()));
		// A digit, or '.' followed by a digit as in '.5', starts a number. Any other '.' is the
		// context item.
		if (Character.isDigit(c) || c == '.' && m_pos + 1 < m_text.length() && Character.isDigit(m_text.charAt(m_pos + 1)))
			return numericLiteral();
		if (c == '.') {
			m_pos++;
			return new ContextItem();
		}
		if (c == '<')
			return directConstructor();
		if (!isNameStart(c))
			throw error("an expression is expected");
		int save = m_pos;
		String name = lexicalQName();
		skip();
		char next = m_pos < m_text.length() ? m_text.charAt(m_pos) : 0;
		// The name is read first to decide what follows. '{' after it, or a further name after
		// element, attribute or processing-instruction, points to a computed constructor.
		if (next == '{' || isNameStart(next) && computedKeyword(name)) {
			int afterName = m_pos;
			Expression computed = computedConstructor(name);
			if (computed != null)
				return computed;
			// computedConstructor gave null because no '{' followed. next cannot be '(' on this
			// path, so the parse ends in "an expression is expected".
			m_pos = afterName;
		}
		if (next == '(') {
			// Names reserved by the grammar are rejected as function names.
			if (name.equals("if") || name.equals("typeswitch") || name.equals("item") || name.equals("empty-sequence"))
				throw error(name + " cannot be a function name");
			// Rewinds so the name is read again as a QName in the default function namespace.
			m_pos = save;
			QName fname = qname(false, m_namespaces.getDefaultFunctionNamespace());
			expect("(");
			List<Expression> args = new ArrayList<Expression>();
			if (!tryToken(")")) {
				do
					args.add(exprSingle());
				while (tryToken(","));
				expect(")");
			}
			return new FunctionCall(fname, args.toArray(new Expression[args.size()]));
		}
		m_pos = save;
		throw error("an expression is expected");
	}

	private static boolean computedKeyword(String name) {
		return name.equals("element") || name.equals("attribute") || name.equals("processing-instruction");
	}

	/** A computed constructor or ordered/unordered expression, or null. */
	private Expression computedConstructor(String keyword) throws TLException {
		switch (keyword) {
		case "ordered":
		case "unordered":
			// ordered{} and unordered{} return the enclosed expression as it is, and no node
			// records the mode.
			return enclosed();
		case "document":
			return new Constructor(NodeTypes.DOCUMENT, null, null, enclosed());
		case "text":
			return new Constructor(NodeTypes.TEXT, null, null, enclosed());
		case "comment":
			return new Constructor(NodeTypes.COMMENT, null, null, enclosed());
		case "element":
		case "attribute":
		case "processing-instruction":
			int kind = keyword.equals("element") ? NodeTypes.ELEMENT
				: keyword.equals("attribute") ? NodeTypes.ATTRIBUTE : NodeTypes.PROCESSING_INSTRUCTION;
			Expression nameExpr = null;
			QName name = null;
			String lexical = null;
			// The name is either an enclosed expression evaluated later or a literal. A processing
			// instruction takes an NCName target, and elements and attributes take a QName, where
			// only elements get the default element namespace.
			if (lookToken("{"))
				nameExpr = enclosed();
			else if (kind == NodeTypes.PROCESSING_INSTRUCTION)
				name = new QName(null, ncname());
			else
				name = resolve(lexical = lexicalQName(),
					kind == NodeTypes.ELEMENT ? m_namespaces.getDefaultElementNamespace() : null);
			skip();
			// No '{' after the name means this was not a constructor, and null lets primary fall
			// back.
			if (!lookToken("{"))
				return null;
			Expression content = enclosed();
			Constructor constructor = new Constructor(kind, name, nameExpr, content);
			if (lexical != null)
				constructor.setPrefix(prefixOf(lexical));
			// A name computed at run time needs the bindings in scope here, so it gets a snapshot;
			// the live context changes as parsing continues.
			if (nameExpr != null)
				constructor.setNamespaces(m_namespaces.snapshot());
			return constructor;
		default:
			return null;
		}
	}

	private Expression enclosed() throws TLException {
		expect("{");
		// '{}' yields the empty sequence.
		if (tryToken("}"))
			return Expression.EMPTY;
		Expression e = expr();
		expect("}");
		return e;
	}

	/**
	 * The literal's form picks its type: '12' becomes an integer via BigInteger, '1.5' or '.5' a
	 * decimal via BigDecimal, and anything with an exponent, such as '1e3' or '2.5E-1', a double.
	 */
	private Expression numericLiteral() throws TLException {
		int start = m_pos;
		while (m_pos < m_text.length() && Character.isDigit(m_text.charAt(m_pos)))
			m_pos++;
		boolean decimal = false;
		if (m_pos < m_text.length() && m_text.charAt(m_pos) == '.') {
			decimal = true;
			m_pos++;
			while (m_pos < m_text.length() && Character.isDigit(m_text.charAt(m_pos)))
				m_pos++;
		}
		if (m_pos < m_text.length() && (m_text.charAt(m_pos) == 'e' || m_text.charAt(m_pos) == 'E')) {
			m_pos++;
			if (m_pos < m_text.length() && (m_text.charAt(m_pos) == '+' || m_text.charAt(m_pos) == '-'))
				m_pos++;
			int digits = m_pos;
			while (m_pos < m_text.length() && Character.isDigit(m_text.charAt(m_pos)))
				m_pos++;
			// An exponent mark with no digits after it, as in '1e', is malformed.
			if (digits == m_pos)
				throw error("malformed number");
			return new Literal(Atomic.of(Double.parseDouble(m_text.substring(start, m_pos))));
		}
		// A letter directly after the number, as in '12px', is rejected instead of being split
		// into a number and a name.
		if (m_pos < m_text.length() && isNameStart(m_text.charAt(m_pos)))
			throw error("malformed number");
		String number = m_text.substring(start, m_pos);
		return new Literal(decimal ? new Atomic(DataTypes.DECIMAL, new BigDecimal(number)) : Atomic.of(new BigInteger(number)));
	}

	// ------------------------------------------------------------------ direct constructors

	private Expression directConstructor() throws TLException {
		if (m_text.startsWith("<!--", m_pos)) {
			// A direct comment keeps its text exactly as written between '<!--' and '-->'.
			int end = m_text.indexOf("-->", m_pos + 4);
			if (end < 0)
				throw error("unterminated comment");
			String content = m_text.substring(m_pos + 4, end);
			m_pos = end + 3;
			return new Constructor(NodeTypes.COMMENT, null, null, new Literal(Atomic.of(content)));
		}
		if (m_text.startsWith("<?", m_pos)) {
			m_pos += 2;
			String target = ncname();
			int end = m_text.indexOf("?>", m_pos);
			if (end < 0)
				throw error("unterminated processing instruction");
			// Only leading white space after the target is dropped from the instruction's content.
			String content = m_text.substring(m_pos, end).replaceFirst("^\\s+", "");
			m_pos = end + 2;
			return new Constructor(NodeTypes.PROCESSING_INSTRUCTION, new QName(null, target), null,
				new Literal(Atomic.of(content)));
		}
		expect("<");
		String lexical = lexicalQName();
		// The element's scope opens before its attributes are read, so xmlns attributes are
		// visible when its name, its other attributes and its content are resolved. The finally
		// block closes the scope even on error.
		m_namespaces.push();
		try {
			List<Object[]> attributes = new ArrayList<Object[]>();
			List<String> declared = new ArrayList<String>();
			while (true) {
				skip();
				// '/>' ends an empty element and is consumed. '>' is only looked at, which lets
				// the line below tell the two apart.
				if (tryToken("/>") || lookToken(">"))
					break;
				String attribute = lexicalQName();
				expect("=");
				skip();
				List<Object> value = attributeValue();
				if (attribute.equals("xmlns") || attribute.startsWith("xmlns:")) {
					StringBuilder uri = new StringBuilder();
					for (Object part : value) {
						// A namespace declaration must be literal text, so an enclosed expression
						// in it raises XQST0022.
						if (!(part instanceof String))
							throw new StaticException(10022, "XQST0022", "a namespace declaration must be a literal");
						uri.append(part);
					}
					// 'xmlns' sets the default element namespace and 'xmlns:p' binds p. The pairs
					// are also collected in declared for the constructor.
					String prefix = attribute.equals("xmlns") ? "" : attribute.substring(6);
					m_namespaces.declare(prefix, uri.toString());
					declared.add(prefix);
					declared.add(uri.toString());
				} else
					attributes.add(new Object[] { attribute, value });
			}
			// empty is true after '/>' because that token was consumed and the cursor no longer
			// sits on '>'.
			boolean empty = m_text.startsWith(">", m_pos) ? false : true;
			QName name = elementName(lexical);
			List<Expression> attributeNodes = new ArrayList<Expression>();
			List<QName> names = new ArrayList<QName>();
			for (Object[] attribute : attributes) {
				String attributeName = (String) attribute[0];
				// Unprefixed attributes take no namespace, unlike the element name.
				QName qname = attributeName.indexOf(':') < 0 ? new QName(null, attributeName) : resolve(attributeName, null);
				// Two attributes with the same resolved name raise XQST0040.
				if (names.contains(qname))
					throw new StaticException(10040, "XQST0040", "two attributes of <" + lexical + "> are named " + qname);
				names.add(qname);
				attributeNodes.add(Constructor.directAttribute(qname, prefixOf(attributeName), parts((List<?>) attribute[1])));
			}
			Expression content = Expression.EMPTY;
			if (!empty) {
				expect(">");
				content = elementContent(lexical);
			}
			return Constructor.directElement(name, prefixOf(lexical), declared, attributeNodes, content);
		} finally {
			m_namespaces.pop();
		}
	}

	/**
	 * 'p:x' gives "p", and an unprefixed name gives null.
	 */
	private static String prefixOf(String lexical) {
		int colon = lexical.indexOf(':');
		return colon < 0 ? null : lexical.substring(0, colon);
	}

	private QName elementName(String lexical) throws TLException {
		return resolve(lexical, m_namespaces.getDefaultElementNamespace());
	}

	/** The parts of an attribute value: Strings and enclosed expressions. */
	private List<Object> attributeValue() throws TLException {
		char quote = m_pos < m_text.length() ? m_text.charAt(m_pos) : 0;
		if (quote != '"' && quote != '\'')
			throw error("attribute value expected");
		m_pos++;
		List<Object> parts = new ArrayList<Object>();
		StringBuilder text = new StringBuilder();
		while (true) {
			if (m_pos >= m_text.length())
				throw error("unterminated attribute value");
			char c = m_text.charAt(m_pos);
			if (c == quote) {
				// A doubled quote stands for one quote character, so 'a''b' reads as a'b.
				if (m_pos + 1 < m_text.length() && m_text.charAt(m_pos + 1) == quote) {
					text.append(quote);
					m_pos += 2;
					continue;
				}
				m_pos++;
				break;
			}
			if (c == '{') {
				// '{{' is a literal brace. A single '{' flushes the pending text and opens an
				// enclosed expression, where '{}' gives the empty sequence.
				if (m_text.startsWith("{{", m_pos)) {
					text.append('{');
					m_pos += 2;
					continue;
				}
				if (text.length() > 0) {
					parts.add(text.toString());
					text.setLength(0);
				}
				m_pos++;
				parts.add(lookToken("}") ? Expression.EMPTY : expr());
				expect("}");
				continue;
			}
			if (c == '}') {
				if (!m_text.startsWith("}}", m_pos))
					throw error("'}' must be written '}}' in an attribute value");
				text.append('}');
				m_pos += 2;
				continue;
			}
			if (c == '&') {
				text.append(reference());
				continue;
			}
			if (c == '<')
				throw error("'<' in an attribute value");
			// Tab, newline and carriage return become spaces. References are expanded before this
			// step, so '&#10;' stays a newline.
			text.append(c == '\t' || c == '\n' || c == '\r' ? ' ' : c);
			m_pos++;
		}
		// Trailing text after the last expression is added here. An empty value such as "" still
		// gets one empty string, so the attribute always has a part.
		if (text.length() > 0 || parts.isEmpty())
			parts.add(text.toString());
		return parts;
	}

	private static Expression[] parts(List<?> parts) {
		Expression[] result = new Expression[parts.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = parts.get(i) instanceof String ? Constructor.text((String) parts.get(i)) : (Expression) parts.get(i);
		return result;
	}

	private Expression elementContent(String lexical) throws TLException {
		List<Expression> parts = new ArrayList<Expression>();
		StringBuilder text = new StringBuilder();
		// literal marks buffered text that came from CDATA, a reference or an escaped brace. Such
		// text is kept even when it is all white space.
		boolean literal = false;
		while (true) {
			if (m_pos >= m_text.length())
				throw error("unterminated element <" + lexical + ">");
			char c = m_text.charAt(m_pos);
			if (m_text.startsWith("</", m_pos)) {
				flushText(parts, text, literal);
				m_pos += 2;
				String end = lexicalQName();
				// The end tag must repeat the start tag's lexical name exactly, prefix included.
				if (!end.equals(lexical))
					throw error("</" + end + "> does not close <" + lexical + ">");
				expect(">");
				break;
			}
			if (m_text.startsWith("<![CDATA[", m_pos)) {
				int end = m_text.indexOf("]]>", m_pos);
				if (end < 0)
					throw error("unterminated CDATA section");
				// CDATA content is copied as is, with no reference expansion.
				text.append(m_text, m_pos + 9, end);
				literal = true;
				m_pos = end + 3;
				continue;
			}
			if (c == '<') {
				// Nested elements, comments and processing instructions all go back through
				// directConstructor.
				flushText(parts, text, literal);
				literal = false;
				parts.add(directConstructor());
				continue;
			}
			if (c == '{') {
				if (m_text.startsWith("{{", m_pos)) {
					text.append('{');
					literal = true;
					m_pos += 2;
					continue;
				}
				flushText(parts, text, literal);
				literal = false;
				m_pos++;
				// An empty enclosed expression '{}' adds nothing.
				if (!tryToken("}")) {
					parts.add(Constructor.enclosed(expr()));
					expect("}");
				}
				continue;
			}
			if (c == '}') {
				if (!m_text.startsWith("}}", m_pos))
					throw error("'}' must be written '}}' in element content");
				text.append('}');
				literal = true;
				m_pos += 2;
				continue;
			}
			if (c == '&') {
				text.append(reference());
				literal = true;
				continue;
			}
			text.append(c);
			m_pos++;
		}
		// A single part is returned alone, and several become a sequence.
		return parts.isEmpty() ? Expression.EMPTY
			: parts.size() == 1 ? parts.get(0) : new SequenceExpr(parts.toArray(new Expression[parts.size()]));
	}

	/** Adds the text collected so far; boundary white space is dropped unless declared preserved. */
	private void flushText(List<Expression> parts, StringBuilder text, boolean literal) {
		if (text.length() == 0)
			return;
		String s = text.toString();
		text.setLength(0);
		// Text that is only white space and has no literal part is dropped unless boundary-space
		// preserve was declared. '<a> </a>' therefore has no content, while '<a>&#32;</a>' keeps
		// its space.
		if (!literal && !m_module.isBoundarySpacePreserve() && s.trim().isEmpty())
			return;
		parts.add(Constructor.text(s));
	}

	/** A character or entity reference at the current position. */
	private String reference() throws TLException {
		// The reference runs to the next ';'. The five predefined entities and decimal or '#x'
		// hexadecimal character references are understood.
		int end = m_text.indexOf(';', m_pos);
		if (end < 0)
			throw error("unterminated reference");
		String ref = m_text.substring(m_pos + 1, end);
		m_pos = end + 1;
		switch (ref) {
		case "lt": return "<";
		case "gt": return ">";
		case "amp": return "&";
		case "quot": return "\"";
		case "apos": return "'";
		default:
			// A bad number or an out-of-range code point throws IllegalArgumentException, of which
			// NumberFormatException is a subtype. Execution then falls through to the
			// unknown-reference error below.
			try {
				if (ref.startsWith("#x"))
					return new String(Character.toChars(Integer.parseInt(ref.substring(2), 16)));
				if (ref.startsWith("#"))
					return new String(Character.toChars(Integer.parseInt(ref.substring(1))));
			} catch (IllegalArgumentException e) {
				// reported below
			}
			throw error("unknown reference &" + ref + ";");
		}
	}

	// ------------------------------------------------------------------ types

	private SequenceType sequenceType() throws TLException {
		skip();
		int save = m_pos;
		String name = lexicalQName();
		// 'empty-sequence()' and the older 'empty()' both give the empty sequence type. 'empty'
		// without '(' is rewound and read as a type name.
		if (name.equals("empty-sequence") || name.equals("empty") && lookToken("(")) {
			expect("(");
			expect(")");
			return new SequenceType((ItemType) null, SequenceType.EMPTY);
		}
		m_pos = save;
		ItemType item = itemType();
		int occurrence = SequenceType.EXACTLY_ONE;
		// The occurrence indicator is read without skipping, so it must follow the type directly.
		// 'xs:string*' is zero-or-more, while in 'xs:string *' the '*' is left unread.
		if (m_pos < m_text.length()) {
			char c = m_text.charAt(m_pos);
			if (c == '?')
				occurrence = SequenceType.ZERO_OR_ONE;
			else if (c == '*')
				occurrence = SequenceType.ZERO_OR_MORE;
			else if (c == '+')
				occurrence = SequenceType.ONE_OR_MORE;
			if (occurrence != SequenceType.EXACTLY_ONE)
				m_pos++;
		}
		return new SequenceType(item, occurrence);
	}

	private ItemType itemType() throws TLException {
		skip();
		int save = m_pos;
		String name = lexicalQName();
		// item() and kind tests need '('. Any other name is rewound and read as an atomic type.
		if (lookToken("(")) {
			if (name.equals("item")) {
				expect("(");
				expect(")");
				return Item.ITEM;
			}
			for (String kind : KIND_TESTS)
				if (kind.equals(name))
					return kindTest(name);
		}
		m_pos = save;
		return atomicType();
	}

	/** An atomic type name; an unprefixed name of a built-in type is taken in the xs namespace. */
	private BaseAtomicType atomicType() throws TLException {
		skip();
		String lexical = lexicalQName();
		int colon = lexical.indexOf(':');
		String local = colon < 0 ? lexical : lexical.substring(colon + 1);
		// An unprefixed name is looked up in the default element namespace. A null, xs or xdt
		// namespace is accepted, so 'string' works when no default is declared.
		String uri = colon < 0 ? m_namespaces.getDefaultElementNamespace() : uri(lexical.substring(0, colon));
		BaseAtomicType type = BaseAtomicType.forName(local);
		boolean xs = uri == null || uri.equals(Namespaces.XS_URI.toString()) || uri.equals(Namespaces.XDT_URI.toString());
		// The type is found by local name alone. Only a prefixed name must map to xs or xdt, so an
		// unprefixed name passes even under a declared default element namespace.
		if (type == null || colon >= 0 && !xs)
			throw StaticException.unknownType(lexical);
		return type;
	}

	private SequenceType singleType() throws TLException {
		BaseAtomicType type = atomicType();
		return new SequenceType((ItemType) type, tryToken("?") ? SequenceType.ZERO_OR_ONE : SequenceType.EXACTLY_ONE);
	}

	// ------------------------------------------------------------------ names

	private static boolean isNameStart(char c) {
		// Only letters and '_' may start a name. Digits, '-', '.' and the middle dot may follow.
		return Character.isLetter(c) || c == '_';
	}

	private static boolean isNameChar(char c) {
		// ':' is not a name character, so lexicalQName splits prefixes itself.
		return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == '\u00B7';
	}

	private String ncname() throws TLException {
		skip();
		int start = m_pos;
		if (m_pos >= m_text.length() || !isNameStart(m_text.charAt(m_pos)))
			throw error("a name is expected");
		while (m_pos < m_text.length() && isNameChar(m_text.charAt(m_pos)))
			m_pos++;
		return m_text.substring(start, m_pos);
	}

	/** A lexical QName (prefix:local or local) at the current position. */
	private String lexicalQName() throws TLException {
		String name = ncname();
		// A colon joins a prefix only when a name start follows directly. 'a:*' and 'a :b' leave
		// the colon unread, and 'a::' is left for the axis check.
		if (m_pos + 1 < m_text.length() && m_text.charAt(m_pos) == ':' && isNameStart(m_text.charAt(m_pos + 1))) {
			m_pos++;
			name += ":" + ncname();
		}
		return name;
	}

	/** A name token (a keyword argument such as "preserve"). */
	private String name() throws TLException {
		return ncname();
	}

	/**
	 * A QName resolved against the namespaces in scope; an unprefixed name takes defaultUri (or
	 * the default element namespace when element is true).
	 */
	private QName qname(boolean element, String defaultUri) throws TLException {
		String lexical = lexicalQName();
		return resolve(lexical, element ? m_namespaces.getDefaultElementNamespace() : defaultUri);
	}

	private QName resolve(String lexical, String defaultUri) throws TLException {
		int colon = lexical.indexOf(':');
		if (colon < 0)
			return new QName(defaultUri, lexical);
		return new QName(uri(lexical.substring(0, colon)), lexical.substring(colon + 1));
	}

	private String uri(String prefix) throws TLException {
		String uri = m_namespaces.lookup(prefix);
		// An unknown prefix fails. So does a non-empty prefix bound to the empty URI, which marks
		// it undeclared, while the empty prefix may map to the empty URI.
		if (uri == null || uri.isEmpty() && !prefix.isEmpty())
			throw StaticException.undefinedName("the name with prefix", prefix);
		return uri;
	}

	/** The xs:QName value of a lexical QName (cast of a literal). */
	private QNameValue qnameValue(String lexical) throws TLException {
		// White space around the literal is trimmed first, so ' p:x ' resolves like 'p:x'.
		String s = lexical.trim();
		return new QNameValue(prefixOf(s), resolve(s, m_namespaces.getDefaultElementNamespace()));
	}

	// ------------------------------------------------------------------ tokens

	/** Skips white space and comments "(: ... :)", which nest. */
	private void skip() {
		while (m_pos < m_text.length()) {
			char c = m_text.charAt(m_pos);
			if (Character.isWhitespace(c))
				m_pos++;
			else if (m_text.startsWith("(:", m_pos)) {
				// Comments nest by depth: '(: a (: b :) c :)' ends only at the last ':)'. An
				// unterminated comment consumes the rest of the text.
				int depth = 0;
				while (m_pos < m_text.length()) {
					if (m_text.startsWith("(:", m_pos)) {
						depth++;
						m_pos += 2;
					} else if (m_text.startsWith(":)", m_pos)) {
						m_pos += 2;
						if (--depth == 0)
							break;
					} else
						m_pos++;
				}
			} else
				return;
		}
	}

	private boolean lookToken(String token) {
		// Every token test skips white space and comments first. That skip moves m_pos even when
		// the test fails.
		skip();
		return m_text.startsWith(token, m_pos);
	}

	private boolean tryToken(String token) {
		if (!lookToken(token))
			return false;
		m_pos += token.length();
		return true;
	}

	private void expect(String token) throws TLException {
		if (!tryToken(token))
			throw error("'" + token + "' expected");
	}

	private boolean lookKeyword(String keyword) {
		skip();
		if (!m_text.startsWith(keyword, m_pos))
			return false;
		int end = m_pos + keyword.length();
		// A keyword must end at a non-name character, and not at ':' unless '::' follows. 'for'
		// therefore does not match 'format' or the prefix in 'for:x', but 'child' matches
		// 'child::'.
		return end >= m_text.length() || !isNameChar(m_text.charAt(end)) && m_text.charAt(end) != ':'
			|| m_text.startsWith("::", end);
	}

	private boolean tryKeyword(String keyword) {
		if (!lookKeyword(keyword))
			return false;
		m_pos += keyword.length();
		return true;
	}

	private void keyword(String keyword) throws TLException {
		if (!tryKeyword(keyword))
			throw error("'" + keyword + "' expected");
	}

	/** Whether the token after the keyword at the current position is the given one. */
	private boolean lookAhead(String token) {
		// Steps over the keyword by consuming name characters, tests the next token, then restores
		// the cursor, so both 'if (' and 'if(' pass.
		int save = m_pos;
		skip();
		while (m_pos < m_text.length() && isNameChar(m_text.charAt(m_pos)))
			m_pos++;
		boolean result = lookToken(token);
		m_pos = save;
		return result;
	}

	private String stringLiteral() throws TLException {
		skip();
		if (m_pos >= m_text.length())
			throw error("a string literal is expected");
		char quote = m_text.charAt(m_pos);
		if (quote != '"' && quote != '\'')
			throw error("a string literal is expected");
		m_pos++;
		StringBuilder s = new StringBuilder();
		while (true) {
			if (m_pos >= m_text.length())
				throw error("unterminated string literal");
			char c = m_text.charAt(m_pos);
			if (c == quote) {
				// A doubled quote stands for one quote character inside the literal.
				if (m_pos + 1 < m_text.length() && m_text.charAt(m_pos + 1) == quote) {
					s.append(quote);
					m_pos += 2;
					continue;
				}
				m_pos++;
				return s.toString();
			}
			// References are expanded in string literals too, so "a&amp;b" gives a&b.
			if (c == '&') {
				s.append(reference());
				continue;
			}
			s.append(c);
			m_pos++;
		}
	}

	private StaticException error(String message) {
		int line = 1, column = 1;
		for (int i = 0; i < m_pos && i < m_text.length(); i++) {
			if (m_text.charAt(i) == '\n') {
				line++;
				column = 1;
			} else
				column++;
		}
		String near = m_text.substring(Math.min(m_pos, m_text.length()), Math.min(m_pos + 20, m_text.length()));
		return StaticException.syntax(message + " near [" + near + "]", line, column);
	}
}
