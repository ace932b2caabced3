package com.drabenix.server.plugin;

import com.drabenix.error.TLException;
import com.drabenix.server.collections.Collection;
import com.drabenix.util.IntObjectMap;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryFeatureSupport;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class is used for an optional set of plugin defined actions that
 * override default server behavior. It has 2 primary functions.
 * 
 * <ul>
 * 
 * <li>Facillitate determining if a given ICM call will/would succeed. Doing
 * this ahead of time allows the instantiating xquery to have a "plan B" if the
 * needed ICM call will/would fail.
 * 
 * <li>Allow arbitrary transformations of the input sequence before it is passed
 * to SP2X instantiation.
 * 
 * </ul>
 * 
 * You will get a FeaturesHandler instance when plugins are initiallized by
 * registering classes that implement this interface with this class.
 */
public final class PluginExtendedFeatures {

	public interface FeatureHandler {
		
		/**
		 * Implementation should return XQueryFeatureSupport.NO if call would
		 * fail or XQueryFeatureSupport.YES if call would succeed.
		 * XQueryFeatureSupport.NO_SUPPORT means this plugin doesn't "feel
		 * comfortable" answering the question.
		 */
		public XQueryFeatureSupport isSupported(Collection collection,
				QName function, QName parameters, Object parameterValues);

		/**
		 * Implementation should do any transfromation of the source needed and
		 * can return a completely new sequence if desired.
		 */
		public InputSequence decorate(QueryRuntime qr, Collection collection,
				Queriable queriable, InputSequence source,
				LoadOptions loadOptions, boolean supportsLazy)
				throws TLException;
	}

	/**
	 * Handlers are keyed by the function's unique id. Registering a second handler for the same
	 * function replaces the first one.
	 */
	private final IntObjectMap m_features = new IntObjectMap();

	/**
	 * Facillitates determining support for an ICM function.
	 */
	public final void register(QName function, FeatureHandler feature) {
		m_features.put(function.getUniqueId(), feature);
	}

	/**
	 * Implementation should return XQueryFeatureSupport.NO if call would fail or
	 * XQueryFeatureSupport.YES if call would succeed. NO_SUPPORT means this
	 * plugin doesn't "feel comfortable" answering the question.
	 */
	public XQueryFeatureSupport isSupported(Collection collection,
			QName function, QName parameterNames, Object parameterValues) {
		XQueryFeatureSupport support = XQueryFeatureSupport.NO_SUPPORT;
		// A function with no registered handler yields NO_SUPPORT.
		FeatureHandler feature = (FeatureHandler) m_features.get(function
				.getUniqueId());
		if (feature != null) {
			support = feature.isSupported(collection, function, parameterNames,
					parameterValues);
		}
		return support;
	}

	/**
	 * Iterates over the registered features, calling decorate for each one
	 * against the resulting input sequence. This pipelining has potentially bad
	 * side effects for large queries when there are multiple features and the
	 * underlying input sequence supports lazy materialization. The only fix for
	 * this is going to be when the FeatureHandler has a flag indicating whether
	 * or not it can accept lazy sequences as inputs.
	 */
	public final InputSequence decorate(QueryRuntime qr, Collection collection,
			Queriable queriable, InputSequence sequence,
			LoadOptions loadOptions, boolean supportsLazy) throws TLException {
		// Reads m_featuresList, which stays null until markAsConstructed has run. Calling this
		// method before then throws NullPointerException.
		InputSequence decorated = sequence;
		int commonsSize = m_featuresList.size();
		for(int i=0; i<commonsSize;i++) {
			// Each handler receives the previous handler's output, in the order the list was
			// filled from m_features.
			decorated = ((FeatureHandler)m_featuresList.get(i)).decorate(qr, collection, queriable, decorated, loadOptions, supportsLazy);
		}
		return decorated;
	}

	/**
	 * Should be used to determine decorate overhead.
	 */
	public final boolean isEmpty() {
		// Checks the map rather than the frozen list, so the result also counts handlers
		// registered after markAsConstructed.
		return m_features.size() == 0;
	}

	/**
	 * Optimization hack.
	 */
	private List m_featuresList;
	/**
	 * Copies the current handlers into a list used by decorate. Handlers registered later are not
	 * used until this method is called again, and each call rebuilds the list.
	 */
	public final void markAsConstructed() {
		m_featuresList = new ArrayList();
		Iterator iterator = m_features.iterator();
		while(iterator.hasNext()) {
			m_featuresList.add(iterator.next());
		}
	}
}
