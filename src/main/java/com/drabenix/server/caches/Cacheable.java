/*
 * Contract for a cacheable object: it exposes its cache key and the value stored under that key.
 */
package com.drabenix.server.caches;

public interface Cacheable<T> {
 
   public CacheId<T> getCacheId();
   
   public T getCache();
   
   /**
    * Shared sentinel whose key and value are both null.
    */
   static public Cacheable<?> MARK_DELETED_CACHEABLE = new Cacheable<Object>() {

      public CacheId<Object> getCacheId() {
         return (null);
      }

      public Object getCache() {
         return (null);
      }
   };

}
