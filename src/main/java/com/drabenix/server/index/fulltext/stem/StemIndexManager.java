/*
 * Keeps one StemIndex per collection Id in a process-wide singleton whose map is synchronized. The
 * create method builds new index files under the given language, while initialize reopens existing
 * files and reloads their data. Both return null outside embedded mode, or when the StemIndex
 * constructor throws IOException, which is logged.
 */
package com.drabenix.server.index.fulltext.stem;

import com.drabenix.server.Server;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.names.Id;
import com.drabenix.xquery.fulltext.FTLanguage;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Manages the stemming indexes for all database collections.
 * 
 * This class supports only EMBEDDED SERVER MODE.
 */
public class StemIndexManager {

	private final Map<Id, StemIndex> m_stemmings = Collections.synchronizedMap(new HashMap<Id, StemIndex>());
	
	private static final StemIndexManager INSTANCE = new StemIndexManager();
	
	private StemIndexManager() {}
	
	public StemIndex lookup(Id collectionIdObject) {
		return m_stemmings.get(collectionIdObject);
	}
	
	public StemIndex create(Id collectionIdObject, FTLanguage ftlanguage) {
		return getStemmingIndex(collectionIdObject, true, ftlanguage);
	}
	
	/**
	 * No language is passed, because a reopened index reads it back from its journal header.
	 */
	public StemIndex initialize(Id collectionIdObject) {
		return getStemmingIndex(collectionIdObject, false, null);
	}
	
	public void delete(Id collectionIdObject) {
		// The index is removed from the map before it is destroyed, so lookup no longer returns it
		// while its writer and reader threads shut down.
		StemIndex stemming = m_stemmings.remove(collectionIdObject);
		if (stemming != null) {
			stemming.destroy();
		}
	}
	
	public static StemIndexManager getInstance() {
		return INSTANCE;
	}
	
	private StemIndex getStemmingIndex(Id collectionIdObject, boolean creating, FTLanguage ftlanguage) {
		StemIndex stemmingIndex = null;
		try {
			if (!Server.isInEmbeddedMode()) return null;
			stemmingIndex = new StemIndex(collectionIdObject, creating, ftlanguage);
			m_stemmings.put(collectionIdObject, stemmingIndex);
		} catch (IOException e) {
			TraceLogMessage.error("StemIndexManager::getStemmingIndex() error.", e);
		}
		return stemmingIndex;
	}
}
