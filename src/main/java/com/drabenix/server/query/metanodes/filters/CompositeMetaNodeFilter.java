package com.drabenix.server.query.metanodes.filters;

import com.drabenix.xquery.common.MetaNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Logical AND of the chained filters, tested in insertion order. An empty chain accepts every
 * node.
 */
public class CompositeMetaNodeFilter implements MetaNodeFilter {

	private final List m_chainedFilters;

	public CompositeMetaNodeFilter() {
		m_chainedFilters = new ArrayList();
	}

	/* (non-Javadoc)
	 * @see com.drabenix.server.query.metanodes.filters.MetaNodeFilter#passesFilter(com.drabenix.xquery.common.MetaNode)
	 */
	public boolean passesFilter(final MetaNode metaNode) {
		Iterator iterator = m_chainedFilters.iterator();

		while (iterator.hasNext()) {
			final MetaNodeFilter curFilter = (MetaNodeFilter) iterator.next();
			// Stops at the first rejection, so later filters are never consulted for that node.
			if (!curFilter.passesFilter(metaNode)) {
				return false;
			}
		}

		return true;
	}

	/** 
	 * Add a MetaNodeFilter to this chain of filters. 
	 * @param metaNodeFilter The MetaNodeFilter to chain to this filter. This may
	 * not be <code>null</code>.
	 */
	public void addMetaNodeFilter(final MetaNodeFilter metaNodeFilter) {
		// Checked only when assertions are enabled.
		assert(metaNodeFilter != null);
		m_chainedFilters.add(metaNodeFilter);
	}

}
