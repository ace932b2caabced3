package com.drabenix.server.plugin;

import com.drabenix.error.TLException;
import com.drabenix.server.Server;
import com.drabenix.server.action.Action;
import com.drabenix.server.action.SynchronousAction;
import com.drabenix.server.action.SystemAction;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.datasources.DataSource;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.Id;
import com.drabenix.server.xquery.ServerRuntime;

/**
 * This abstract class is used for implementing connectors; it provides suppport
 * for deploying schemas in a standardized way during plugin startup. To use
 * this class simply implement getDeploymentXQuery (see below) to return the
 * xquery you want executed as part of plugin startup.
 */
public abstract class AbstractAdapterPlugin extends AbstractPlugin {

	public AbstractAdapterPlugin() {
		super();
	}

	/**
	 * Return the xquery to execute during startup deploy configuration schemas.
	 * To deploy schemas, simply declare a collection, and then declare
	 * adapters/datasource schemas inside.
	 */
	public abstract String getDeploymentXQuery();

	/**
	 * Implements startup by deploying the schemas declared in xquery returned
	 * from getDeploymentXQuery().
	 */
	public void startup() {

		// Do both adapter and datasource deployment as system actions.
		Action action = new Action() {
			// The deployment xquery must run first, so that the adapter collection's children
			// include the adapters it just declared.
			public void doExecute() throws TLException {
				try {
					ServerRuntime.getInstance().getXQueryEngine().xquery(
							getDeploymentXQuery());
					// Reload after deployment for both adapter and datasource.
					Id[] ids = CollectionInstanceFactory.getInstance()
							.getCollection(
									CollectionId.ADAPTER_COLLECTION)
							.getChildren();
					for (int i = 0; i < ids.length; i++) {
						// Adapters are matched to this plugin by case-insensitive name, and only
						// the first match is reloaded.
						if (AbstractAdapterPlugin.this.getName().equalsIgnoreCase(
								ids[i].getAssociatedName().getName())) {
							Server.getInstance().reloadAdapter(ids[i]);
							// Preload server caches with the data source
							// instances of this adapter.
							Server.getAdapter(ids[i]).listDataSourceInstances();
							break;
						}
					}
				} catch (TLException e) {
					// The error is logged here and then rethrown, so the surrounding action still
					// sees the failure.
					TraceLogMessage.error(e);
					throw e;
				}
			}
		};
		SystemAction systemAction = new SystemAction(action, true);
		new SynchronousAction(systemAction).execute();
	}

	/**
	 * Overrides AbstractPlugin.getExtendedFeatures to do nothing by default.
	 */
	public void getExtendedFeatures(PluginExtendedFeatures features) {
	}

	/**
	 * Nothing is done to shutdown.
	 */
	public void shutdown() throws TLException {
	}

	/**
	 * Overrides AbstractPlugin.decorate() to do nothing by default.
	 */
	public DataSource decorate(DataSource datasource) {
		return datasource;
	}
}
