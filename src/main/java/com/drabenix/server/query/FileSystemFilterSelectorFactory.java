/*
 * Chooses a file-system filter selector for a query entry based on the collection that the entry's
 * id belongs to, through one shared builder instance. getInstance returns the single factory
 * created when the class loads. getFilterSelector reads the entry's collection id and compares it
 * with seven collection constants in turn. It returns a new selector for the first match, or null
 * if none match. Because each call builds its own selector, the factory keeps no per-query state.
 */
package com.drabenix.server.query;

import com.drabenix.error.TLException;
import com.drabenix.server.datasources.file.filter.FileSystemAbstractFilterSelector;
import com.drabenix.server.datasources.file.filter.FileSystemAdapterFilterSelector;
import com.drabenix.server.datasources.file.filter.FileSystemCollectionFilterSelector;
import com.drabenix.server.datasources.file.filter.FileSystemDataSourceFilterSelector;
import com.drabenix.server.datasources.file.filter.FileSystemDatabaseFilterSelector;
import com.drabenix.server.datasources.file.filter.FileSystemGroupFilterSelector;
import com.drabenix.server.datasources.file.filter.FileSystemPathaliasFilterSelector;
import com.drabenix.server.datasources.file.filter.FileSystemUserFilterSelector;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.CollectionId;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.tlx.filter.FilterSelector;

public class FileSystemFilterSelectorFactory implements FilterSelectorBuilder {

	/**
	 * Created once when the class loads; the private constructor keeps other code from creating
	 * more.
	 */
	private static FilterSelectorBuilder INSTANCE = new FileSystemFilterSelectorFactory();

	private FileSystemFilterSelectorFactory() {
	}

	public static FilterSelectorBuilder getInstance() {
		return INSTANCE;
	}

	public FilterSelector getFilterSelector(QueryRuntime runtime, InternalEntryId id) throws TLException {

		// The cast assumes the entry's collection id is a CollectionId; any other type throws
		// ClassCastException before a selector is chosen.
		CollectionId collectionID = (CollectionId) id.getCollectionId();
		FileSystemAbstractFilterSelector selector;

		// Each constant sits on the left of equals, so a null collection id falls through every
		// branch to the null result instead of throwing.
		if (CollectionId.USER_COLLECTION.equals(collectionID)) {

			selector = new FileSystemUserFilterSelector();

		} else if (CollectionId.ADAPTER_COLLECTION.equals(collectionID)) {

			selector = new FileSystemAdapterFilterSelector();

		} else if (CollectionId.DATASOURCE_COLLECTION.equals(collectionID)) {

			selector = new FileSystemDataSourceFilterSelector();

		} else if (CollectionId.COLLECTION_COLLECTION.equals(collectionID)) {

			selector = new FileSystemCollectionFilterSelector();

		} else if (CollectionId.DATABASE_COLLECTION.equals(collectionID)) {

			selector = new FileSystemDatabaseFilterSelector();

		} else if (CollectionId.GROUP_COLLECTION.equals(collectionID)) {

			selector = new FileSystemGroupFilterSelector();

		} else if (CollectionId.PATHALIAS_COLLECTION.equals(collectionID)) {

			selector = new FileSystemPathaliasFilterSelector();

		} else {

			// Any collection other than the seven listed, or a null id, gives null, so callers
			// must check the result.
			selector = null;

		}
		return selector;
	}

}
