/*
 * Carries the options a DataSourceFile uses when it hands out insert or update output: the query
 * runtime, a validation version, partial-update, overwrite, internal and index flags, a suggested
 * field limit, a unique id, tag access and two applied-index flags. Instances are filled by
 * constructors, the assign overloads, individual setters or copy, and are cleared by reset. Not
 * every path touches every field, so which values survive depends on how the object was filled.
 */
package com.drabenix.server.datasources;

import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.TagAccess;

/**
 * Parameters for DataSourceFile.
 */
public class DataSourceFileParameters {
	public static final int UNSET_TAG = -1;

	private QueryRuntime m_queryRuntime;
	private int m_validationVersion;
	private boolean m_isPartialUpdate;
	private boolean m_queryOverwrite;
	private boolean m_isInternal;
	private boolean m_isIndexPopulate;
	private boolean m_isIndexPatternPopulate;
	private boolean m_setForInsertOrReplace;
	private TagAccess m_tagAccess;
	private boolean m_appliedIndexRequired;
	private boolean m_appliedInMemoryIndex;
	private int m_maxFields;
	private XSString m_uniqueId;

  public DataSourceFileParameters() {
    // Uses the runtime singleton from ServerRuntime.getInstance(), so a parameter-less instance
    // starts on the server runtime.
    this(ServerRuntime.getInstance());
  }
    
  public DataSourceFileParameters(XSString uniqueId) {
    // uniqueId is set after delegating because the delegated constructor sets it to null.
    this(ServerRuntime.getInstance());
    m_uniqueId = uniqueId;
  }
    
	public DataSourceFileParameters(QueryRuntime queryRuntime) {
		m_queryRuntime = queryRuntime;
		// Defaults: version NO_VALIDATING_VERSION (0), queryOverwrite true, the other flags set
		// here false, maxFields 0, uniqueId null; the index-pattern and applied-index flags and
		// tagAccess keep the Java defaults false and null.
		m_validationVersion = DataSourceFile.NO_VALIDATING_VERSION;
		m_isPartialUpdate = false;
		m_queryOverwrite = true;
		
		m_isInternal = false;
		m_isIndexPopulate = false;
		m_setForInsertOrReplace = false;
		m_maxFields = 0;
		m_uniqueId = null;
	}

    public final QueryRuntime getQueryRuntime() {
        return m_queryRuntime;
    }

	public DataSourceFileParameters(DataSourceFileParameters dsfp) {
		// Fields that copy leaves out, tagAccess and the two applied-index flags, stay null and
		// false in the new instance.
		copy(dsfp);
	}


  public DataSourceFileParameters(QueryRuntime queryRuntime, int validationVersion, boolean partialUpdate,
		  boolean queryOverwrite, boolean internal, boolean indexPopulate, boolean indexPatternPopulate,
		  boolean setForInsertOrReplace, int maxFields) {
      // The runtime is stored here because the assign overload called next does not store its
      // runtime argument.
      m_queryRuntime = queryRuntime;
      assign(queryRuntime, validationVersion,
              partialUpdate, queryOverwrite, internal, indexPopulate, indexPatternPopulate, setForInsertOrReplace,  maxFields);
  }

	/**
	 * Copies every field except tagAccess, appliedIndexRequired and appliedInMemoryIndex, which
	 * keep this instance's current values.
	 */
	public void copy(DataSourceFileParameters dsfp) {
        m_queryRuntime = dsfp.m_queryRuntime;
		m_validationVersion = dsfp.m_validationVersion;
		m_isPartialUpdate = dsfp.m_isPartialUpdate;
		m_queryOverwrite = dsfp.m_queryOverwrite;
		m_isInternal = dsfp.m_isInternal;
		m_isIndexPopulate = dsfp.m_isIndexPopulate;
		m_isIndexPatternPopulate = dsfp.m_isIndexPatternPopulate;
		m_setForInsertOrReplace = dsfp.m_setForInsertOrReplace;
		m_maxFields = dsfp.m_maxFields;
		m_uniqueId = dsfp.m_uniqueId;
	}

	public void assign(int validationVersion, boolean partialUpdate) {
		// Chains down to the four-argument form with queryOverwrite true and internal false; for
		// example assign(3, true) yields version 3, partial update on, overwrite on, internal off,
		// and leaves the index flags untouched.
		assign(validationVersion, partialUpdate, true);
	}
	
	public void assign(int validationVersion, boolean partialUpdate, boolean queryOverwrite) {
		assign(validationVersion, partialUpdate, queryOverwrite, false);
	}
	
	public void assign(int validationVersion, boolean partialUpdate,
			boolean queryOverwrite, boolean internal) {
		m_validationVersion = validationVersion;
		m_isPartialUpdate = partialUpdate;
		m_queryOverwrite = queryOverwrite;
		m_isInternal = internal;
	}

	public void assign(int validationVersion, boolean partialUpdate,
			boolean queryOverwrite, boolean internal, boolean indexPopulate) {
		// Delegates the first four values, then sets only indexPopulate; indexPatternPopulate is
		// left as it was.
		assign(validationVersion, partialUpdate, queryOverwrite, internal);
		m_isIndexPopulate = indexPopulate;
	}

	public void assign(QueryRuntime queryRuntime,int validationVersion,
			boolean partialUpdate, boolean queryOverwrite,
			boolean internal, boolean indexPopulate, boolean indexPatternPopulate,
			boolean setForInsertOrReplace, int maxFields) {
		// The QueryRuntime argument is not stored, so m_queryRuntime keeps its previous value;
		// tagAccess and the applied-index flags are also left as they were.
		m_validationVersion = validationVersion;
		m_isPartialUpdate = partialUpdate;
		m_queryOverwrite = queryOverwrite;
		m_isInternal = internal;
		m_isIndexPopulate = indexPopulate;
		m_isIndexPatternPopulate = indexPatternPopulate;
		m_setForInsertOrReplace = setForInsertOrReplace;
		m_maxFields = maxFields;
	}

	public int getValidationVersion() {
		return m_validationVersion;
	}

	public boolean isPartialUpdate() {
		return m_isPartialUpdate;
	}

	public boolean isQueryOverwrite() {
		return m_queryOverwrite;
	}
	
	public boolean isInternal() {
		return m_isInternal;
	}
	
	public boolean isIndexPopulate() {
		return m_isIndexPopulate;
	}

	public void setIsIndexPopulate(boolean indexPopulate) {
		m_isIndexPopulate = indexPopulate;
	}
	
	public boolean isIndexPatternPopulate() {
		return m_isIndexPatternPopulate;
	}

	public void setIsIndexPatternPopulate(boolean indexPatternPopulate) {
		m_isIndexPatternPopulate = indexPatternPopulate;
	}

	public void setValidationVersion(int validationVersion) {
		m_validationVersion = validationVersion;
	}

	public void reset() {
		// Sets the version to -1, not the constructor default NO_VALIDATING_VERSION (0), and
		// leaves queryRuntime, tagAccess and indexPatternPopulate unchanged.
		m_validationVersion = -1;
		m_isPartialUpdate = false;
		m_queryOverwrite = true;
		m_isInternal = false;
		m_isIndexPopulate = false;
		m_setForInsertOrReplace = false;
		m_maxFields = 0;
		m_uniqueId = null;
		m_appliedIndexRequired = false;
		m_appliedInMemoryIndex = false;
	}

	/**
	 * There is no matching clear; only reset, copy or the nine-argument assign can set this flag
	 * back to false.
	 */
	public void setForInsertOrReplace() {
		m_setForInsertOrReplace = true;
	}

	public boolean isSetForInsertOrReplace() {
		return m_setForInsertOrReplace;
	}
	
	public void setSuggestedMaxFields(int maxFields) {
		m_maxFields = maxFields;
	}

	public int getSuggestedMaxFields() {
		return m_maxFields;
	}

	public XSString getUniqueId() {
		return m_uniqueId;
	}

	public void setUniqueId(XSString uniqueId) {
		m_uniqueId = uniqueId;
	}

	public void setTagAccess(TagAccess tagAccess) {
		m_tagAccess = tagAccess;
	}

	public final TagAccess getTagAccess() {
		return m_tagAccess;
	}

	/**
	 * One-way as well; only reset clears it, since copy and assign do not touch it.
	 */
	public void setAppliedGlobalIndexRequired() {
		m_appliedIndexRequired = true;
	}
	
	public boolean isAppliedGlobalIndexRequired() {
		return m_appliedIndexRequired;
	}

	public void setAppliedInMemoryIndex(boolean appliedInMemoryIndexOn) {
		m_appliedInMemoryIndex = appliedInMemoryIndexOn;
	}

	public boolean isAppliedInMemoryIndex() {
		return m_appliedInMemoryIndex;
	}
}
