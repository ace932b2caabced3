package com.drabenix.xquery.update;

/**
 * Keeps the nodes of the listed kinds (INCLUDE) or all but them (EXCLUDE).
 */
public class NodeTypeFilter implements NodeFilter {
	public enum FilterType { INCLUDE, EXCLUDE }

	private final int[] m_types;
	private final FilterType m_filterType;

	public NodeTypeFilter(int[] types, FilterType filterType) {
		m_types = types.clone();
		m_filterType = filterType;
	}

	public boolean filter(int nodeId, int nodeType, int depth, boolean isComplete) {
		for (int type : m_types)
			if (type == nodeType)
				return m_filterType == FilterType.INCLUDE;
		return m_filterType == FilterType.EXCLUDE;
	}
}
