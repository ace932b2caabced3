package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.io.InputSequence;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversions between the engine's items and the server's value types: TypedValue for atomic
 * values, InputSequence for sequences.
 */
public final class Values {

	private Values() {
	}

	public static TypedValue toTypedValue(Atomic value) {
		if (value.getValue() instanceof QNameValue) {
			XSQName name = new XSQName();
			QNameValue qname = (QNameValue) value.getValue();
			name.attach(qname.getPrefix(), qname.getName());
			return name;
		}
		return TypedValueFactory.typedValueFor(value.getType(), value.toString());
	}

	/** The engine value of a typed value; null for an empty one. */
	public static Atomic toAtomic(TypedValue value) throws TLException {
		if (value == null || value.isEmpty())
			return null;
		int type = value.getTypeId();
		if (value instanceof XSQName) {
			XSQName name = (XSQName) value;
			return new Atomic(DataTypes.QNAME, new QNameValue(name.getPrefix() == null ? null : name.getPrefix().toString(),
				new QName(name.getNamespaceURI(), name.getLocalName())));
		}
		if (type < DataTypes.ANY_URI)
			return Atomic.untyped(value.toString());
		return Casting.fromLexical(type, value.toString());
	}

	/** The engine items of a sequence: atomic values, and nodes built into trees. */
	public static List<Object> toItems(InputSequence sequence, String sourceURI) throws TLException {
		if (sequence instanceof ItemSequence)
			return ((ItemSequence) sequence).rest();
		return iterate(sequence, sourceURI).toList();
	}

	/**
	 * The engine items of a sequence, read one by one as they are asked for (a document of a
	 * collection is built when the query reaches it); the sequence is ended after its last item.
	 *
	 * @param sourceURI the URI the sequence was loaded from (for updates), or null
	 */
	public static Iter iterate(final InputSequence sequence, String sourceURI) {
		if (sequence == null)
			return Iter.EMPTY;
		final TreeBuilder builder = new TreeBuilder(sourceURI);
		final EventReader reader = new EventReader(builder);
		final XSString uri = new XSString();
		return new Iter() {
			private final List<Object> m_pending = new ArrayList<Object>();
			private boolean m_ended;

			public Object next() throws TLException {
				while (m_pending.isEmpty()) {
					if (m_ended)
						return null;
					if (!sequence.next()) {
						m_ended = true;
						sequence.end();
						return null;
					}
					if (sequence.isAtomic()) {
						Atomic value = toAtomic(sequence.getTypedValue());
						if (value != null)
							m_pending.add(value);
						continue;
					}
					if (sequence.getItemType() != null && sequence.getItemType().getNodeType() == NodeTypes.DOCUMENT) {
						sequence.getDocumentURI(uri);
						reader.openDocument(uri.isEmpty() ? null : uri.toString(), new PropertySnapshot(sequence));
					}
					sequence.store(0, reader, 0);
					reader.setComplete();
					m_pending.addAll(builder.takeItems());
				}
				return m_pending.remove(0);
			}
		};
	}

	/** The items as an InputSequence. */
	public static InputSequence toInputSequence(List<Object> items) {
		return new ItemSequence(items);
	}

	/** The argument form module functions take: null (empty), one TypedValue, or an InputSequence. */
	public static Object toArgument(List<Object> items) {
		if (items.isEmpty())
			return null;
		if (items.size() == 1 && items.get(0) instanceof Atomic)
			return toTypedValue((Atomic) items.get(0));
		return toInputSequence(items);
	}
}
