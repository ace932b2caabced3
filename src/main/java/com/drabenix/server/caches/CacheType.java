/*
 * Defines a fixed set of typed cache-category constants, each identified by an integer id from 1
 * to 18 and flagged as either an object type or a name type. The type parameter is never stored;
 * it only ties each constant at compile time to the kind of value cached under it. The id also
 * indexes a name table, so getName, hashCode and toString all derive from the same integer, while
 * equality is by reference.
 */
package com.drabenix.server.caches;

import com.drabenix.server.adapter.Adapter;
import com.drabenix.server.backup.Backup;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.database.Database;
import com.drabenix.server.datasources.RulesDataSource;
import com.drabenix.server.groups.Group;
import com.drabenix.server.names.AdapterName;
import com.drabenix.server.names.BackupName;
import com.drabenix.server.names.CollectionName;
import com.drabenix.server.names.DataSourceName;
import com.drabenix.server.names.DatabaseName;
import com.drabenix.server.names.GroupName;
import com.drabenix.server.names.PathAliasName;
import com.drabenix.server.names.UserName;
import com.drabenix.server.pathalias.PathAlias;
import com.drabenix.server.security.pki.module.PKIInfoCachedObj;
import com.drabenix.server.user.User;

import java.io.Serializable;

public final class CacheType<T> implements Serializable {

   public final static CacheType<Database> DATABASE_CACHETYPE = new CacheType<Database>(1);
   public final static CacheType<Collection> COLLECTION_CACHETYPE = new CacheType<Collection>(2);
   public final static CacheType<User> USER_CACHETYPE = new CacheType<User>(3);
   public final static CacheType<Group> GROUP_CACHETYPE = new CacheType<Group>(4);
   public final static CacheType<PathAlias> PATHALIAS_CACHETYPE = new CacheType<PathAlias>(5);
   public final static CacheType<Backup> BACKUP_CACHETYPE = new CacheType<Backup>(6);

   /**
    * Passing true marks a name type; among these constants the flag is true only for ids 7 to 12,
    * 15 and 17, and isId returns it.
    */
   public final static CacheType<DatabaseName> DATABASE_NAME_CACHETYPE = new CacheType<DatabaseName>(7, true);
   public final static CacheType<CollectionName> COLLECTION_NAME_CACHETYPE = new CacheType<CollectionName>(8, true);
   public final static CacheType<UserName> USER_NAME_CACHETYPE = new CacheType<UserName>(9, true);
   public final static CacheType<GroupName> GROUP_NAME_CACHETYPE = new CacheType<GroupName>(10, true);
   public final static CacheType<PathAliasName> PATHALIAS_NAME_CACHETYPE = new CacheType<PathAliasName>(11, true);
   public final static CacheType<BackupName> BACKUP_NAME_CACHETYPE = new CacheType<BackupName>(12, true);

   public final static CacheType<PKIInfoCachedObj> PKI_INFO_CACHETYPE = new CacheType<PKIInfoCachedObj>(13);
   /**
    * Declared with a wildcard because it is built as CacheType<Object> rather than for a specific
    * cached class; its name entry sits at index 14.
    */
   public final static CacheType<?> CACHE_MONITOR_CACHETYPE = new CacheType<Object>(14);

   public final static CacheType<DataSourceName> DATASOURCE_NAME_CACHETYPE = new CacheType<DataSourceName>(15, true);
   public final static CacheType<RulesDataSource> DATASOURCE_CACHETYPE = new CacheType<RulesDataSource>(16);

   public final static CacheType<AdapterName> ADAPTER_NAME_CACHETYPE = new CacheType<AdapterName>(17, true);
   public final static CacheType<Adapter> ADAPTER_CACHETYPE = new CacheType<Adapter>(18);
   
   private final int m_typeId;
   private final boolean m_idType;
   /**
    * Indexed directly by m_typeId, so entry 0 is a placeholder and each name must sit at the
    * position equal to its constant's id. For example, ADAPTER_CACHETYPE has id 18 and getName
    * returns NAME_TYPE[18], "adapter-descriptor". A constant whose id has no entry here makes
    * getName throw ArrayIndexOutOfBoundsException.
    */
   private static String[] NAME_TYPE = { "",
                                         "database-descriptor",
                                         "collection-descriptor",
                                         "user-descriptor",
                                         "group-descriptor",
                                         "pathalias-descriptor",
                                         "backup-descriptor",
                                         "database-name",
                                         "collection-name",
                                         "user-name",
                                         "group-name",
                                         "pathalias-name",
                                         "backup-name",
                                         "pki-descriptor",
                                         "cache-monitor",
                                         "datasource-name",
                                         "datasource-descriptor",
                                         "adapter-name",
                                         "adapter-descriptor"};
 
   private CacheType(int typeId) {
      this(typeId, false);
   }
   
   private CacheType(int typeId, boolean idType) {
      m_typeId = typeId;
      m_idType = idType;
   }
   
   /**
    * Reference equality works among the constants because the constructors are private and each id
    * is created once, in the static fields above.
    */
   @Override
   public boolean equals(Object obj) {
      return (this == obj);
   }

   /**
    * Consistent with equals: distinct constants carry distinct ids, so the id serves as a
    * collision-free hash.
    */
   @Override
   public int hashCode() {
      return m_typeId;
   }

   /**
    * Prints the numeric id, for example "16" for DATASOURCE_CACHETYPE; getName gives the readable
    * label.
    */
   @Override
   public String toString() {
      return String.valueOf(m_typeId);
   }

   public boolean isId() {
      return m_idType;
   }
   
   public String getName() {
      return (NAME_TYPE[m_typeId]);
   }
   
   public int getId() {
      return (m_typeId);
   }
}
