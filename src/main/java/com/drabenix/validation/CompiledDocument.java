package com.drabenix.validation;

import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The validation document the compilers build: components by kind, global ones also by name, and the
 * errors met while compiling. Its validator checks documents against the component model itself (see
 * {@link ModelValidator}); the schema compiler's document hands validation to Xerces instead.
 */
public class CompiledDocument implements ValidationDocument {

	private final QNameTable m_names = new QNameTable();
	private final Map<Integer, Map<QName, SchemaComponent>> m_globals = new HashMap<Integer, Map<QName, SchemaComponent>>();
	private final Map<Integer, List<SchemaComponent>> m_components = new HashMap<Integer, List<SchemaComponent>>();
	private final List<String> m_errors = new ArrayList<String>();

	/** Adds a component under its class id; a global one is also found by name. */
	public void add(SchemaComponent component, boolean global) {
		Integer kind = Integer.valueOf(component.getClassId());
		List<SchemaComponent> all = m_components.get(kind);
		if (all == null)
			m_components.put(kind, all = new ArrayList<SchemaComponent>());
		all.add(component);
		if (global) {
			Map<QName, SchemaComponent> named = m_globals.get(kind);
			if (named == null)
				m_globals.put(kind, named = new LinkedHashMap<QName, SchemaComponent>());
			named.put(component.getName(), component);
		}
	}

	public void addError(String message) {
		m_errors.add(message);
	}

	public boolean containsErrors() {
		return !m_errors.isEmpty();
	}

	public Map getAllComponents(int kind) {
		Map<QName, SchemaComponent> named = m_globals.get(Integer.valueOf(kind));
		return named == null ? Collections.emptyMap() : Collections.unmodifiableMap(named);
	}

	public Iterator getComponents(int kind, boolean globalsOnly) {
		if (globalsOnly)
			return getAllComponents(kind).values().iterator();
		List<SchemaComponent> all = m_components.get(Integer.valueOf(kind));
		return all == null ? Collections.emptyIterator() : Collections.unmodifiableList(all).iterator();
	}

	public QNameTable getQNameTable() {
		return m_names;
	}

	public SchemaComponent getType(QName name) {
		SchemaComponent type = (SchemaComponent) getAllComponents(SchemaComponent.COMPLEX_TYPE).get(name);
		if (type == null)
			type = (SchemaComponent) getAllComponents(SchemaComponent.SIMPLE_TYPE).get(name);
		BasicTypes basicTypes = BasicTypes.getInstance();
		return type != null || this == basicTypes ? type : basicTypes.getType(name);
	}

	public DocumentValidator newValidator() {
		return new ModelValidator(this);
	}
}
