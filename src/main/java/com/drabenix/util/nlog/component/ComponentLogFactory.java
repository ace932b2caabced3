package com.drabenix.util.nlog.component;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Switches the component traces on and off, by id or by name (case ignored). Unknown ids and
 * names change nothing.
 */
public final class ComponentLogFactory {

	private static final List<AbstractComponentLog> m_components = Collections.unmodifiableList(Arrays.asList(
		DynamicNodeComponentLog.getInstance(), LockComponentLog.getInstance(),
		NativeReaderComponentLog.getInstance(), NativeWriterComponentLog.getInstance(),
		PartialUpdateComponentLog.getInstance(), ScheduleComponentLog.getInstance(),
		SessionComponentLog.getInstance(), TransactionComponentLog.getInstance()));

	private ComponentLogFactory() {
	}

	/** Turns the component's trace on when enable is true, off when false. */
	public static void enableComponentLog(int id, boolean enable) {
		for (AbstractComponentLog component : m_components) {
			if (component.getId() == id) {
				component.setEnabled(enable);
			}
		}
	}

	/** Turns the component's trace on when enable is true, off when false. */
	public static void enableComponentLog(String name, boolean enable) {
		for (AbstractComponentLog component : m_components) {
			if (component.getName().equalsIgnoreCase(name)) {
				component.setEnabled(enable);
			}
		}
	}

	/** Turns the component's trace off when disable is true, on when false. */
	public static void disableComponentLog(int id, boolean disable) {
		enableComponentLog(id, !disable);
	}

	/** Turns the component's trace off when disable is true, on when false. */
	public static void disableComponentLog(String name, boolean disable) {
		enableComponentLog(name, !disable);
	}

	/** The {@link ComponentLogable}s. */
	public static Iterator<? extends ComponentLogable> getSupportedComponents() {
		return m_components.iterator();
	}
}
