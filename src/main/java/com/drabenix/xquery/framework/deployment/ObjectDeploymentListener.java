package com.drabenix.xquery.framework.deployment;

/**
 * Receives the objects deployed with the engine (XQueryEngine.getDeploymentProperties) whose
 * deployment keys start with the listener's prefix.
 */
public abstract class ObjectDeploymentListener {
	/** The key prefix of the deployments the listener takes. */
	public abstract String getPrefix();

	/** Takes one deployed object. */
	protected abstract void onProperty(String key, Object value);

	/** Hands a deployed object to the listener. */
	public final void deploy(String key, Object value) {
		onProperty(key, value);
	}
}
