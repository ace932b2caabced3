package com.drabenix.xml.types;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;

/**
 * A mutable, reusable atomic value. Its characters (as a {@link CharArrayReference}) are the lexical
 * form of the value; {@link #getTypeId()} gives its built-in type ({@code util.xml.DataTypes}).
 * An empty value stands for the empty sequence. {@link #compareTo(Object)} compares by value when both
 * are typed values of comparable types (numeric promotion, time zones), otherwise by characters.
 */
public interface TypedValue extends CharArrayReference {

	/** The built-in type id of the value. */
	int getTypeId();

	/** The name of the value's type: the annotation's if one was set, else the built-in type's. */
	QName getTypeName();

	/** Whether the value holds nothing (the empty sequence). */
	boolean isEmpty();

	void makeEmpty();

	/** Takes a lexical form (copied); null makes the value empty. */
	void attach(CharSequence lexical);

	/** Takes {@code length} characters of {@code array} from {@code offset} as the lexical form (copied). */
	void attach(char[] array, int offset, int length);

	/** An independent value of the same type holding the same value. */
	TypedValue copyValue(boolean shared);

	/** Sets this value to {@code value} cast to this value's type (XQuery cast rules). */
	void castFrom(TypedValue value);

	/** Replaces the lexical form by the canonical one. */
	void canonicalize();

	/** Whether the lexical form is valid for the type. */
	boolean validate();

	String asString();

	/** Annotates the value with a user-defined type derived from its built-in type. */
	void annotate(SchemaComponent type);

	/** The annotation set by {@link #annotate}, or null. */
	SchemaComponent getAnnotation();
}
