/*
 * Holds a document's metadata in four mutable fields: an int validating version, an original URI
 * string, and two long timestamps, one for the source and one for the cache. Each getter returns
 * its field as last set, and each setter overwrites it without checks, so a field that was never
 * set reads as 0 or null.
 */
package com.drabenix.server.dsa.tlx.fieldtypes.contents;

public class DocumentMetaDataFieldContents
{
  private int    m_validatingVersion;
  private String m_orignalUri;
  private long   m_sourceLastUpdateTimestamp;
  private long   m_cacheLastUpdateTimestamp;


  public int getValidatingVersion()
  {
    return m_validatingVersion;
  }


  public void setValidatingVersion(int validatingVersion)
  {
    this.m_validatingVersion = validatingVersion;
  }


  public String getOriginalUri()
  {
    return m_orignalUri;
  }


  public void setOriginalUri(String originalUri)
  {
    this.m_orignalUri = originalUri;
  }


  public long getSourceLastUpdateTimestamp()
  {
    return m_sourceLastUpdateTimestamp;
  }


  public void setSourceLastUpdateTimestamp(long sourceLastUpdateTimestamp)
  {
    this.m_sourceLastUpdateTimestamp = sourceLastUpdateTimestamp;
  }


  public long getCacheLastUpdateTimestamp()
  {
    return m_cacheLastUpdateTimestamp;
  }


  public void setCacheLastUpdateTimestamp(long cacheLastUpdateTimestamp)
  {
    this.m_cacheLastUpdateTimestamp = cacheLastUpdateTimestamp;
  }
}
