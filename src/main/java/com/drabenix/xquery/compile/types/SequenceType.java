package com.drabenix.xquery.compile.types;

import java.util.List;

/**
 * An item type with an occurrence: the declared type of a variable, a parameter or a function
 * result. Occurrences are {@link #ZERO_OR_MORE}, {@link #ONE_OR_MORE}, {@link #ZERO_OR_ONE},
 * {@link #EXACTLY_ONE} and {@link #EMPTY} (empty-sequence()).
 */
public class SequenceType {

	public static final int ZERO_OR_MORE = -1;
	public static final int ONE_OR_MORE = -2;
	public static final int ZERO_OR_ONE = -3;
	public static final int EXACTLY_ONE = -4;
	public static final int EMPTY = 0;

	private final ItemType m_itemType;
	private final int m_occurrence;

	public SequenceType(ItemType itemType, int occurrence) {
		m_itemType = itemType;
		m_occurrence = occurrence;
	}

	public SequenceType(ResolvableItemType itemType, int occurrence) {
		this(itemType.resolve(), occurrence);
	}

	public ItemType getItemType() {
		return m_itemType;
	}

	/** Whether the number of items fits the occurrence. */
	public boolean allows(int count) {
		switch (m_occurrence) {
		case EMPTY: return count == 0;
		case EXACTLY_ONE: return count == 1;
		case ZERO_OR_ONE: return count <= 1;
		case ONE_OR_MORE: return count >= 1;
		default: return true;
		}
	}

	/** Whether the engine items (nodes and atomic values) are an instance of this type. */
	public boolean matches(List<Object> items) {
		if (!allows(items.size()))
			return false;
		for (Object item : items)
			if (m_itemType != null && !m_itemType.matches(item))
				return false;
		return true;
	}

	public String toString() {
		if (m_occurrence == EMPTY)
			return "empty-sequence()";
		String suffix = m_occurrence == ZERO_OR_MORE ? "*" : m_occurrence == ONE_OR_MORE ? "+"
			: m_occurrence == ZERO_OR_ONE ? "?" : "";
		return m_itemType + suffix;
	}
}
