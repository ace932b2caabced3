package com.drabenix.xquery.compile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * The schema nodes an expression's result is based on, as references; the base of an
 * fn:collection call also records the collection's URI.
 */
public class MetaReferenceSet {

	private final List<MetaReference> m_references = new ArrayList<MetaReference>();
	private final String m_uri;

	public MetaReferenceSet() {
		this(null);
	}

	/** The base of the collection of the URI. */
	public MetaReferenceSet(String uri) {
		m_uri = uri;
	}

	/** The URI of the collection the references are in, or null. */
	public String getURI() {
		return m_uri;
	}

	public void add(MetaReference reference) {
		m_references.add(reference);
	}

	/** The references in the order of their schema node handles. */
	public Iterator<MetaReference> orderedIterator() {
		List<MetaReference> ordered = new ArrayList<MetaReference>(m_references);
		ordered.sort(Comparator.comparingInt(MetaReference::getHandle));
		return ordered.iterator();
	}
}
