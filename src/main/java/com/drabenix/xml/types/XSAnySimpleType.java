package com.drabenix.xml.types;

import com.drabenix.util.nio.NativeBuffer;
import com.drabenix.util.AbstractCharArrayReference;
import com.drabenix.util.ByteArraySequence;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.SchemaTypeFactory;
import com.drabenix.validation.SchemaComponent;

import java.nio.charset.StandardCharsets;

/**
 * Shared base of the XS* value classes. Keeps the lexical form in an own buffer and the parsed value
 * (parsed on first use, so attaching a lexical form is cheap and an invalid one only fails when its
 * value is needed). Subclasses give {@link #parse}, and may give {@link #format}, {@link #convert}
 * (casts that do not go through the lexical form) and {@link #compareValue}.
 */
public abstract class XSAnySimpleType extends AbstractCharArrayReference implements XSAnyType {

	private static final char[] NO_CHARS = new char[0];

	private char[] m_buffer = NO_CHARS;
	private boolean m_empty = true;
	private boolean m_frozen;
	private Object m_value;
	private SchemaComponent m_annotation;

	protected XSAnySimpleType() {
		super(NO_CHARS, 0, 0);
	}

	/** Parses a whitespace-normalised lexical form; throws IllegalArgumentException if it is invalid. */
	protected abstract Object parse(String lexical);

	/** The canonical lexical form of a parsed value. */
	protected String format(Object value) {
		return value.toString();
	}

	/** The value of {@code source} converted to this type without going through its lexical form, or null. */
	protected Object convert(XSAnySimpleType source) {
		return source.getTypeId() == getTypeId() ? source.value() : null;
	}

	/** The value order against {@code other}, or null when the two types are not comparable. */
	protected Integer compareValue(XSAnySimpleType other) {
		return null;
	}

	/** Applies the type's whitespace rule (collapse by default). */
	protected String normalize(String lexical) {
		return lexical.trim();
	}

	public QName getTypeName() {
		return m_annotation != null && m_annotation.getName() != null ? m_annotation.getName()
			: SchemaTypeFactory.getInstance().getSchemaType(getTypeId()).getQName();
	}

	public boolean isEmpty() {
		return m_empty;
	}

	public void makeEmpty() {
		checkMutable();
		m_empty = true;
		m_value = null;
		m_length = 0;
	}

	public void attach(CharSequence lexical) {
		if (lexical == null)
			makeEmpty();
		else
			attach(lexical, 0, lexical.length());
	}

	/** Takes {@code length} characters of {@code lexical} from {@code offset}. */
	public void attach(CharSequence lexical, int offset, int length) {
		char[] buffer = reserve(length);
		for (int i = 0; i < length; i++)
			buffer[i] = lexical.charAt(offset + i);
		m_value = null;
	}

	public void attach(char[] array, int offset, int length) {
		System.arraycopy(array, offset, reserve(length), 0, length);
		m_value = null;
	}

	/** Sets a parsed value; the lexical form becomes its canonical form. */
	protected final void setValue(Object value) {
		attach(format(value));
		m_value = value;
	}

	/** Sets a parsed value together with its lexical form. */
	protected final void setValue(Object value, CharSequence lexical) {
		attach(lexical);
		m_value = value;
	}

	/** The parsed value; throws IllegalStateException when empty, IllegalArgumentException when invalid. */
	protected final Object value() {
		if (m_empty)
			throw new IllegalStateException("empty xs:" + DataTypes.NAMES[getTypeId()] + " value");
		if (m_value == null)
			m_value = parse(normalize(toString()));
		return m_value;
	}

	private char[] reserve(int length) {
		checkMutable();
		if (m_buffer.length < length)
			m_buffer = new char[Math.max(length, 16)];
		m_array = m_buffer;
		m_offset = 0;
		m_length = length;
		m_empty = false;
		return m_buffer;
	}

	private void checkMutable() {
		if (m_frozen)
			throw new UnsupportedOperationException("shared constant value");
	}

	/** Makes this instance read-only (for shared constants). */
	protected final <T extends XSAnySimpleType> T freeze() {
		m_frozen = true;
		@SuppressWarnings("unchecked")
		T self = (T) this;
		return self;
	}

	/** The canonical lexical form of the value. */
	final String canonicalForm() {
		return format(value());
	}

	public boolean validate() {
		try {
			value();
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	public void canonicalize() {
		if (!m_empty)
			setValue(value());
	}

	/** The typed value of an atomic value: the value itself. */
	public TypedValue getTypedValue() {
		return this;
	}

	public String asString() {
		return toString();
	}

	public void castFrom(TypedValue value) {
		if (value == null || value.isEmpty()) {
			makeEmpty();
			return;
		}
		Object converted = value instanceof XSAnySimpleType ? convert((XSAnySimpleType) value) : null;
		if (converted != null)
			setValue(converted);
		else {
			attach(value);
			setValue(value());
		}
	}

	public TypedValue copyValue(boolean shared) {
		XSAnySimpleType copy = (XSAnySimpleType) TypedValueFactory.typedValueFor(getTypeId());
		if (!m_empty) {
			copy.attach(m_array, m_offset, m_length);
			copy.m_value = m_value;
		}
		copy.m_annotation = m_annotation;
		return copy;
	}

	public void annotate(SchemaComponent type) {
		checkMutable();
		m_annotation = type;
	}

	public SchemaComponent getAnnotation() {
		return m_annotation;
	}

	/** By value when both are comparable non-empty typed values, else by characters. */
	public int compareTo(Object other) {
		if (other instanceof XSAnySimpleType && !m_empty && !((XSAnySimpleType) other).m_empty) {
			Integer c = compareValue((XSAnySimpleType) other);
			if (c != null)
				return c;
		}
		return toString().compareTo(String.valueOf(other));
	}

	public byte[] toNativeBytes() {
		return toString().getBytes(StandardCharsets.UTF_16BE);
	}

	public void writeNativeFormat(NativeBuffer writer) {
		writer.appendBytes(new ByteArraySequence(toNativeBytes()));
	}
}
