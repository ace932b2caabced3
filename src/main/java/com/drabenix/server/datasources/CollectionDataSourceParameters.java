/*
 * Mutable pair of flags, publisher and reusable, handed to CollectionDataSource.openFile; both are
 * false unless set through the two-argument constructor or assign.
 */
package com.drabenix.server.datasources;

public class CollectionDataSourceParameters {
  private boolean m_isPublisher;
  private boolean m_isReuseable;
  
  public static final CollectionDataSourceParameters DEFAULT_COLLECTION_DATASOURCE_PARAMS = new DefaultCollectionDataSourceParameter();

  public CollectionDataSourceParameters() {
    m_isPublisher = false;
    m_isReuseable = false;
  }

  public CollectionDataSourceParameters(boolean isPublisher, boolean isReuseable) {
    m_isPublisher = isPublisher;
    m_isReuseable = isReuseable;
  }

  /**
   * Overwrites both flags at once, so a single instance can be refilled between openFile calls.
   */
  public void assign(boolean publisher, boolean reusable) {
    m_isPublisher = publisher;
    m_isReuseable = reusable;
  }

  public boolean isPublisher() {
    return m_isPublisher;
  }

  public boolean isReusable() {
    return m_isReuseable;
  }
}
