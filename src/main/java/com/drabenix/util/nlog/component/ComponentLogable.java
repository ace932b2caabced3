package com.drabenix.util.nlog.component;

/**
 * A server component whose detailed trace can be switched on and off while the server runs.
 */
public interface ComponentLogable {

	int getId();

	String getName();

	String getDescription();

	boolean isEnabled();
}
