package com.drabenix.xquery;

import com.drabenix.error.TLMessageEnabled;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;

import java.util.Iterator;

/**
 * The client's side of one execution of a statement: the messages the query logs, the context item
 * it starts with, the values of its external variables and the options it declares.
 * The log methods return true when the message was taken.
 */
public interface QueryContext {
	boolean log(int level, String message);

	boolean log(int level, CharArrayReference message);

	boolean log(int level, TLMessageEnabled message);

	/** The initial context item, or null to use the execution context's. */
	Queriable getImplicitContext();

	/** Names (local names or Clark names "{uri}local") of the bound external variables. */
	Iterator<String> getVariableNames();

	/** The declared type of a bound variable, e.g. "xs:string", or null. */
	String getVariableType(String name);

	/** The value of a bound variable (a String, TypedValue, InputSequence, Queriable...), or null. */
	Object getVariable(String name);

	/** The value of an option the query or the client set, or null. */
	CharArrayReference getOption(QName name);

	/** Sets an option (declare option in the prolog). */
	void setOption(QName name, CharArrayReference value);
}
