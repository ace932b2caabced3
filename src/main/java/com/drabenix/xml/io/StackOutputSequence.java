package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;

import java.util.ArrayList;

/**
 * An {@link OutputSequence} that keeps the stack of open elements, each with a state object of type
 * {@code D} made by the subclass. Element ends, which the event stream leaves implicit, are reported
 * through {@link #endElement}: when an event of the same or a smaller depth, a new document, the end of
 * the document or the end of the sequence arrives.
 */
public abstract class StackOutputSequence<D> extends AbstractOutputSequence {

	private final ArrayList<QName> m_names = new ArrayList<>();
	private final ArrayList<Integer> m_depths = new ArrayList<>();
	private final ArrayList<D> m_states = new ArrayList<>();

	/**
	 * An element start, after the elements it ends were reported; {@code type} is the name of its
	 * annotated schema type, or null.
	 */
	protected abstract void storeElementImpl(int nodeId, CharArrayReference prefix, QName type, QName name, int depth,
		ElementAnnotation annotation, boolean isNill) throws TLException;

	/** Text, after the elements it ends were reported. */
	protected abstract void storeTextImpl(int nodeId, CharArrayReference value, int depth, boolean isComplete)
		throws TLException;

	/** A CDATA section, after the elements it ends were reported. */
	protected abstract void storeCDataImpl(int nodeId, CharArrayReference value, int depth, boolean isComplete)
		throws TLException;

	/** The state of a new element {@code name} inside an element with state {@code parent} (null at the top). */
	protected abstract D getUserObject(QName name, D parent);

	/** The end of element {@code name}. */
	protected abstract void endElement(QName name, D parent, D state) throws TLException;

	/** The name of the innermost open element, or null. */
	protected QName getParentName() {
		return m_names.isEmpty() ? null : m_names.get(m_names.size() - 1);
	}

	/** The state of the innermost open element, or null. */
	protected D getParentState() {
		return m_states.isEmpty() ? null : m_states.get(m_states.size() - 1);
	}

	/** Reports the end of every open element of depth {@code depth} or more. */
	protected void endElements(int depth) throws TLException {
		for (int last = m_depths.size() - 1; last >= 0 && m_depths.get(last) >= depth; last--) {
			QName name = m_names.remove(last);
			m_depths.remove(last);
			D state = m_states.remove(last);
			endElement(name, last == 0 ? null : m_states.get(last - 1), state);
		}
	}

	public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth,
		ElementAnnotation annotation, boolean isNill) throws TLException {
		endElements(depth);
		QName type = annotation == null || annotation.getSchemaType() == null ? null : annotation.getSchemaType().getName();
		storeElementImpl(nodeId, prefix, type, name, depth, annotation, isNill);
		D state = getUserObject(name, getParentState());
		m_names.add(name);
		m_depths.add(depth);
		m_states.add(state);
	}

	public void storeText(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException {
		endElements(depth);
		storeTextImpl(nodeId, value, depth, isComplete);
	}

	public void storeCData(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException {
		endElements(depth);
		storeCDataImpl(nodeId, value, depth, isComplete);
	}

	public void storeDocument(CharArrayReference uri, PropertyAccessor properties) throws TLException {
		endElements(Integer.MIN_VALUE);
	}

	public void endDocument() throws TLException {
		endElements(Integer.MIN_VALUE);
	}

	public void setComplete() throws TLException {
		endElements(Integer.MIN_VALUE);
	}
}
