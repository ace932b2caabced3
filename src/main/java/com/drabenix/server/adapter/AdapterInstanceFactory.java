package com.drabenix.server.adapter;

import com.drabenix.error.TLException;
import com.drabenix.error.server.AdapterAddException;
import com.drabenix.error.server.AdapterException;
import com.drabenix.error.server.AdapterGetInstanceException;
import com.drabenix.error.server.AdapterRemoveException;
import com.drabenix.error.server.AdapterUpdateException;
import com.drabenix.error.server.CacheErrorException;
import com.drabenix.error.server.DataSourceException;
import com.drabenix.server.caches.CacheManager;
import com.drabenix.server.caches.CacheType;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.AdapterId;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.Id;
import com.drabenix.server.query.tlx.TLXNativeHandle;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.xquery.tlx.jni.JXQuery;

/**
 * Factory for obtaining/storing Adapter instances.
 * <p>
 */
public class AdapterInstanceFactory {

	/**
	 * Created eagerly when the class loads.
	 */
	private static final AdapterInstanceFactory INSTANCE = new AdapterInstanceFactory();

	/**
	 * Returns instance of singleton (static) class <code>AdapterInstanceFactory</code>.
	 * @return AdapterInstanceFactory.INSTANCE
	 */
	public static AdapterInstanceFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns requested Adapter load. If none is found or it requires to be loaded, then it is triggered here.
	 * @param adapterId -- the Id of the Adapter to load or given an un-named one, obtain it anyway
	 */
	public Adapter getAdapter(Id adapterId) throws AdapterException, DataSourceException {
		
		// See if it's Cached. Since cache manager will do so for multiple accesses for the same ID,
		// it's no use to write intermediary work in each AdapterImpl instance. That is:
		// the forced order is:
		// instance of AdapterImpl --> CacheManager --> Acess by pipeline/factory/...?

		Adapter fetchedAdapter = null;
		try {
			// Fast path without locking; the lock is taken only on a cache miss.
			Object adapterInstance = CacheManager.getInstance().get(adapterId, CacheType.ADAPTER_CACHETYPE);
			if (adapterInstance == null) {
				// intern() yields one shared String per id value. Requests for the same id are
				// serialised, while different ids do not block each other.
				synchronized(adapterId.getId().intern()) {	// Concurrency on requests for the same entry.
					// Checked again under the lock, because another thread may have cached the
					// adapter while this one waited.
					adapterInstance = CacheManager.getInstance().get(adapterId, CacheType.ADAPTER_CACHETYPE);
					if (adapterInstance == null) {	// ok is still null, and now the current thread has the envelope
						fetchedAdapter = new AdapterImpl(adapterId);		// resolve() it.
						// Errors collected while the adapter was built are raised before caching.
						// If raising throws, nothing is cached and the caller gets
						// AdapterGetInstanceException.
						fetchedAdapter.getFaultTolerant().handleError(ServerRuntime.getInstance());
						CacheManager.getInstance().add(fetchedAdapter, adapterId, CacheType.ADAPTER_CACHETYPE, false);
					} else  // adapterInstance was completed by another thread previously
						fetchedAdapter = (Adapter)adapterInstance;
					
				} // end-synchronized
			} else {
				fetchedAdapter = (Adapter)adapterInstance;
			}
		} catch (CacheErrorException e) {
			AdapterGetInstanceException age = new AdapterGetInstanceException(e);
			age.setArguments(adapterId.getId());
			throw age;
		} catch (TLException te)  {
			AdapterGetInstanceException age = new AdapterGetInstanceException(te);
			age.setArguments(adapterId.getId());
			throw age;
		}
		
		return fetchedAdapter;
	}

	
	public void addAdapter(Id adapterId, Adapter adapter) throws AdapterException {
		try {
			CacheManager.getInstance().add(adapter, adapterId, CacheType.ADAPTER_CACHETYPE, false);
		} catch (CacheErrorException cee) {
			AdapterAddException aae = new AdapterAddException(cee);
			aae.setArguments(adapterId.getId());
			throw aae;
		}
	}

	public void updateAdapter(Id adapterId, Adapter adapter) throws AdapterException {
		try {
			CacheManager.getInstance().add(adapter, adapterId, CacheType.ADAPTER_CACHETYPE, true);
		} catch (CacheErrorException cee) {
			AdapterUpdateException aue = new AdapterUpdateException(cee);
			aue.setArguments(adapterId.getId());
			throw aue;
		}
	}

	public void removeAdapter(Id adapterId) throws AdapterException {
		try {
			CacheManager.getInstance().remove(adapterId, CacheType.ADAPTER_CACHETYPE);
		} catch (CacheErrorException e) {
			AdapterRemoveException are = new AdapterRemoveException(e);
			are.setArguments(adapterId.getId());
			throw are;
		}
	}
	
	/**
	 * @param adapterId the internal adapter Id
	 * @return true only if an entry exists in the adapter collection with this id ! - the user-name for the adapter does not matter.
	 */
	public boolean exists(AdapterId adapterId) {
		boolean exists = false;
		try {
			InternalEntryId ad = new InternalEntryId(CollectionId.ADAPTER_COLLECTION);
			TLXNativeHandle tlxNativeHandle = new TLXNativeHandle(ad);
			// Existence is checked by the stored document named after the internal id, not by the
			// adapter's user-facing name.
			exists = JXQuery.documentExists(tlxNativeHandle.getHandle(), adapterId.toString());
		} catch (TLException e) {
			// Any lookup failure is logged at debug level and reported as "does not exist".
			TraceLogMessage.debug(e);			
			// exists at this point is false!
		}
		return exists;
	}

}
