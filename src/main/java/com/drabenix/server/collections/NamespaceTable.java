package com.drabenix.server.collections;

import com.drabenix.error.server.NamespaceTableDuplicateURIException;
import com.drabenix.error.server.NamespaceTableException;
import com.drabenix.server.dataobjects.Namespace;
import com.drabenix.server.dataobjects.NamespaceTableData;

import java.net.URI;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class is used as an interface between the Collection and the persistent NamespaceTableData object
 * 
 */

public class NamespaceTable
{
	//the persistent representation of the Table Data
	NamespaceTableData m_NamespaceTableData;

	/** 
	 * this method creates a namespace table by passing an existing
	 * NamespaceTableData object into the method.
	 * @param namespaceTableData
	 * @throws NamespaceTableException
	 */
	public NamespaceTable(NamespaceTableData namespaceTableData) throws NamespaceTableException
	{
		//check if there are two Namespace objects with the same content
		Enumeration elements = namespaceTableData.enumerateNamespace();
		// Content must be unique on construction, or NamespaceTableDuplicateURIException is
		// thrown. addNamespace does no such check.
		Set<String> uris = new TreeSet<String>();
		while (elements.hasMoreElements())
		{
			if (!uris.add(((Namespace) elements.nextElement()).getContent()))
				throw new NamespaceTableDuplicateURIException();
		}
		this.m_NamespaceTableData = namespaceTableData;
	}

	public void addNamespace(Namespace namespace)
	{
		m_NamespaceTableData.addNamespace(namespace);
	}

	public void addNamespace(int index, Namespace namespace)
	{
		m_NamespaceTableData.addNamespace(index, namespace);
	}

	public Enumeration getEnumeration()
	{
		return m_NamespaceTableData.enumerateNamespace();
	}

	public int getCount()
	{
		return m_NamespaceTableData.getNamespaceCount();
	}

	public Namespace getNamespace(int idx)
	{
		return m_NamespaceTableData.getNamespace(idx);
	}

	public Namespace getNamespace(URI content)
	{
		// Linear search on the content string; returns the first match, or null when none matches.
		Enumeration elements = m_NamespaceTableData.enumerateNamespace();
		Namespace namespace = null;
		while (elements.hasMoreElements())
		{
			namespace = (Namespace) elements.nextElement();
			if (namespace.getContent().equals(content.toString()))
				break;
			namespace = null;
		}
		return namespace;
	}

	public boolean removeNamespace(Namespace namespace)
	{
		return m_NamespaceTableData.removeNamespace(namespace);
	}

	/**
	 * Returns the backing data object itself, so changes to it change this table.
	 */
	public NamespaceTableData getTableData()
	{
		return m_NamespaceTableData;
	}
}
