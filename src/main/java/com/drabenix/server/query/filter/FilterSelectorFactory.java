package com.drabenix.server.query.filter;

import com.drabenix.error.TLException;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.query.FilterSelectorBuilder;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.tlx.filter.FilterSelector;

/**
 * The factory that provides Filter Selectors for the admin collections.
 */
public final class FilterSelectorFactory implements FilterSelectorBuilder {
  private static final FilterSelectorBuilder INSTANCE = new FilterSelectorFactory();

  /**
   * The field is public and mutable. It is null if construction failed, and the assert below only
   * fires when assertions are enabled.
   */
  public static DefaultFilterSelector DEFAULT_FILTER_SELECTOR;

  static {
    try {
      DEFAULT_FILTER_SELECTOR = new DefaultFilterSelector();
    } catch (TLException e) {
      DEFAULT_FILTER_SELECTOR = null;
      assert false : e.getMessage();
    }
  }

  /**
   * @return a factory
   */
  public static FilterSelectorBuilder getInstance() {
    return INSTANCE;
  }

  /**
   * Provides the Filter Selector for the collection of the given entry id.
   *
   * @param queryRuntime the query runtime object
   * @param id the internal entry id
   * @return a FilterSelector, or null if the collection has none
   * @throws TLException if any error occurred from the constructor
   */
  public FilterSelector getFilterSelector(QueryRuntime queryRuntime, InternalEntryId id) throws TLException {
    // The cast requires the entry id's collection id to be a CollectionId.
    final CollectionId collectionId = (CollectionId) id.getCollectionId();
    AbstractFilterSelector filterSelector;
    // Each call builds a new selector, so restriction and filter caches and the recorded
    // datasource id are never shared between calls.
    if ((CollectionId.USER_COLLECTION.equals(collectionId))) {
      filterSelector = new UserFilterSelector(queryRuntime);
    } else if (CollectionId.ADAPTER_COLLECTION.equals(collectionId)) {
      filterSelector = new AdapterFilterSelector(queryRuntime);
    } else if (CollectionId.DATASOURCE_COLLECTION.equals(collectionId)) {
      filterSelector = new DatasourceFilterSelector(queryRuntime);
    } else if (CollectionId.COLLECTION_COLLECTION.equals(collectionId)) {
      filterSelector = new CollectionFilterSelector(queryRuntime);
    } else if (CollectionId.DATABASE_COLLECTION.equals(collectionId)) {
      filterSelector = new DatabaseFilterSelector(queryRuntime);
    } else if (CollectionId.GROUP_COLLECTION.equals(collectionId)) {
      filterSelector = new GroupFilterSelector();
    } else if (CollectionId.PATHALIAS_COLLECTION.equals(collectionId)) {
      filterSelector = new PathAliasFilterSelector();
    } else {
      // Any other collection gets no selector. DocumentFilterSelector and DefaultFilterSelector
      // are never returned from here.
      filterSelector = null;
    }

    return filterSelector;
  }
}
