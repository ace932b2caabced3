/*
 * Stands for an unnamed child position under a parent metanode: it borrows the parent's handle,
 * sits one level deeper, is named QName.ANY and reports no indexes. Setters and notifications do
 * nothing, so its state never changes after construction.
 */
package com.drabenix.server.query.metanodes;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.tlx.TLXMetaNode;

public class TLXChildMetaNode implements TLXMetaNode {

	private final MetaNode m_selfParent;

	public TLXChildMetaNode ( MetaNode parent ) {
		m_selfParent = parent;
	}

	public int getFieldNumber() {
		// Derived from the parent's handle, e.g. a parent with handle 10 gives field number 15.
		return m_selfParent.getHandle() + 5;
	}

	public boolean isIndexed() {
		return false;
	}

	public boolean isWordIndexed() {
		return false;
	}

	public boolean isFullTextIndexed() {
		return false;
	}

	public String getIndex() {
		return null;
	}

	public String getWordIndex() {
		return null;
	}

	public int getIndexType() {
		return 0;
	}

	public boolean isWordListCaseSensitive() {
		return false;
	}

	public QName getName ( ) {
		return QName.ANY;
	}

	public boolean isComplex ( ) {
		return false;
	}

	public void setComplex ( boolean complex ) {
	}

	public int getDepth ( ) {
		// Always one below the parent, e.g. parent depth 2 gives 3.
		return m_selfParent.getDepth() + 1;
	}

	public int getNodeType ( ) {
		return 17;
	}

	public int getDataType ( ) {
		return 0;
	}

	public CharArrayReference getContentType ( ) {
		return null;
	}

	public int getHandle ( ) {
		return m_selfParent.getHandle();
	}

	public void setHandle ( int handle ) {
	}

	public MetaNode getParent ( ) {
		return m_selfParent;
	}

	public void setParent ( MetaNode parent ) {
	}

	public void childNotification ( int index, MetaNode child ) {
	}

	public void attributeNotification ( int index, MetaNode attribute ) {
	}

}
