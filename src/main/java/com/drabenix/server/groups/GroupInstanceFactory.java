package com.drabenix.server.groups;

import com.drabenix.error.server.CacheErrorException;
import com.drabenix.error.server.GroupGetNewInstanceException;
import com.drabenix.error.server.GroupLookupException;
import com.drabenix.error.server.GroupNotFoundException;
import com.drabenix.error.server.GroupReadException;
import com.drabenix.error.server.IdLookupException;
import com.drabenix.error.server.NameCreationException;
import com.drabenix.server.caches.CacheManager;
import com.drabenix.server.caches.CacheType;
import com.drabenix.server.names.GroupNameInstanceFactory;
import com.drabenix.server.names.Id;

/**
 * Hands out Group instances shared through the group cache, so at most one is created per id.
 */
public class GroupInstanceFactory {

  /**
   * This allows retrieval of the singleton object.
   *
   * @return the group instance factory singleton
   */
  public static GroupInstanceFactory getInstance() {
    return INSTANCE;
  }

  /**
   * Gets the group with the given name.
   *
   * @param fullyQualifiedName the group name
   *
   * @return cached or newly created group
   *
   * @throws GroupReadException if the group cannot be found or read
   */
  public static Group getGroup(String fullyQualifiedName) throws GroupReadException {

    try {
      // The name is resolved to its id first. A failed id lookup becomes GroupLookupException, and
      // an unknown name becomes GroupNotFoundException.
      return getGroup(GroupNameInstanceFactory.getInstance().getName(fullyQualifiedName).getAssociatedId());
    } catch (IdLookupException e) {
      throw new GroupLookupException(e);
    } catch (NameCreationException e) {
      throw new GroupNotFoundException(e);
    }
  }

  /**
   * Returns a cached or newly created instance of the group identified by the id.
   *
   * @param id the id of the group document
   *
   * @return A cached or newly created instance of the group.
   *
   * @throws GroupReadException if the group cannot be read or cached
   */
  public static Group getGroup(Id id) throws GroupReadException {

    try {
      Group result = CacheManager.get(id, CacheType.GROUP_CACHETYPE);

      // Locking on the interned id string makes threads loading the same id wait for each other,
      // while different ids do not block. The second lookup inside the lock picks up a group
      // another thread added meanwhile.
      if (result == null) {

        // use sync so only one thread creates the group
        synchronized (id.getId().intern()) {

          // double checked locking
          Group newResult = CacheManager.get(id, CacheType.GROUP_CACHETYPE);

          if (newResult == null) {
            newResult = new Group(id);
            CacheManager.add(newResult, id, CacheType.GROUP_CACHETYPE, false);
            result = newResult;
          } else {
            result = newResult;
          }
        }
      }

      return result;
    } catch (CacheErrorException e) {
      GroupGetNewInstanceException e2 = new GroupGetNewInstanceException(e);
      e2.setArguments(id.getId());
      throw e2;
    }
  }

  /** Singleton instance of the group instance factory. */
  private static final GroupInstanceFactory INSTANCE = new GroupInstanceFactory();
}
