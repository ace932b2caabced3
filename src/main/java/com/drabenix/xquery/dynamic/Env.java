package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.xquery.error.DynamicException;

import java.util.List;

/**
 * The dynamic environment an expression is evaluated in: the execution it belongs to, the frame
 * of variable values of the current function body (slots numbered at compile time, each holding a
 * materialised List of items) and the focus (context item, position and size; size 0 when not
 * known). A new focus makes a new Env sharing the frame. Each new focus, frame or binding is a
 * step at which a cancelled execution stops.
 */
public final class Env {

	private final Execution m_execution;
	private final Object[] m_frame;
	private final Object m_item;
	private final int m_position;
	private final int m_size;

	public Env(Execution execution, Object[] frame, Object item, int position, int size) {
		m_execution = execution;
		m_frame = frame;
		m_item = item;
		m_position = position;
		m_size = size;
	}

	public Execution getExecution() {
		return m_execution;
	}

	/** The context item, or null when there is none. */
	public Object getItem() {
		return m_item;
	}

	/**
	 * The context item; outside any focus the query's initial context item. An error names what
	 * needed it when there is none.
	 */
	public Object contextItem(String what) throws TLException {
		if (m_item != null)
			return m_item;
		if (m_position == 0) {
			Object initial = m_execution.getInitialContextItem();
			if (initial != null)
				return initial;
		}
		throw DynamicException.noContext(what);
	}

	public int getPosition() {
		return m_position;
	}

	/** The context size, or 0 when it is not known. */
	public int getSize() {
		return m_size;
	}

	/** This environment with another focus. */
	public Env focus(Object item, int position, int size) {
		m_execution.checkCancelled();
		return new Env(m_execution, m_frame, item, position, size);
	}

	/** A new frame of the given size (a function call), without a focus. */
	public Env newFrame(int slots) {
		m_execution.checkCancelled();
		return new Env(m_execution, new Object[slots], null, 0, 0);
	}

	@SuppressWarnings("unchecked")
	public List<Object> get(int slot) {
		return (List<Object>) m_frame[slot];
	}

	public void set(int slot, List<Object> value) {
		m_execution.checkCancelled();
		m_frame[slot] = value;
	}

	/** A copy of the frame (to keep the bindings of a FLWOR tuple). */
	public Object[] saveFrame() {
		return m_frame.clone();
	}

	public void restoreFrame(Object[] saved) {
		System.arraycopy(saved, 0, m_frame, 0, saved.length);
	}
}
