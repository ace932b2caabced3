package com.drabenix.server.query.filter;

import com.drabenix.error.TLException;
import com.drabenix.error.server.InvalidUriException;
import com.drabenix.server.query.metanodes.MetaNodeList;
import com.drabenix.server.query.metanodes.TLSMetaNode;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.io.pushdown.FieldSet;
import com.drabenix.xquery.tlx.filter.FilterSelector;
import com.drabenix.xquery.tlx.filter.MutableNode;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements the <link>FilterSelector</link> interface. Base implementation of {@code FilterSelector}.
 * 
 */
public abstract class AbstractFilterSelector implements FilterSelector {
  protected static final String TIG_EXTERNAL_ADM = "admin://";
  protected static final String TIG_EXTERNAL = "tig:///";
  protected static final String MIX_FORM_EID_HDR = "tig:///admin";

  protected static final int PARENT_DATABASE_NODE_NUMBER = 2;

  protected MetaNodeList m_metaNodeList;

  /** Cache of information to perform various filtering steps. */
  protected Map<String, CharArrayReference> m_filterCaches;

  /** Cache of values to be restricted on. */
  protected Map<TypedValue, TypedValue> m_restrictCaches;

  protected TLSMetaNode m_metaNode;

  /**
   * Constructor.
   * 
   * @throws TLException
   */
  protected AbstractFilterSelector() throws TLException {
    // init() runs before the two caches below are created and before any subclass constructor body
    // or field initializer, so an init() implementation must not touch m_filterCaches,
    // m_restrictCaches or subclass fields such as the query runtime.
    init();

    m_filterCaches = new HashMap<String, CharArrayReference>();
    m_restrictCaches = new HashMap<TypedValue, TypedValue>();
  }

  /**
   * {@inheritDoc} Returns {@code false}.
   */
  public boolean areWholeValuesRequired(int fieldNumber) {
    return false;
  }

  /**
   * {@inheritDoc} Returns {@code value}.
   */
  public TypedValue restrictOn(FieldSet fieldSet, TypedValue value) throws TLException {
    return value;
  }

  /**
   * {@inheritDoc} Returns {@code true}.
   */
  public boolean filterAll(CharArrayReference datasourceId) throws TLException {
    return true;
  }

  /**
   * {@inheritDoc} Returns {@code true}.
   */
  public boolean filter(QName tagName, MutableNode node) throws TLException {
    return true;
  }

  /**
   * {@inheritDoc} Returns {@code true}.
   */
  public boolean filterNext(CharArrayReference eid) {
    return true;
  }

  /**
   * {@inheritDoc} Does nothing.
   */
  public void inspect(QName tagName) {
  }

  /**
   * {@inheritDoc}.
   */
  public abstract CharArrayReference filterDocumentURI(CharArrayReference eid) throws TLException;

  /**
   * A null or empty eid throws InvalidUriException rather than returning false, so every
   * filterDocumentURI built on this rejects such input too.
   */
  protected static boolean isMixedFormOfEntryIdGiven(CharArrayReference eid) throws InvalidUriException {
    /**
     * First, the nullness check.
     */
    if (isCharArrayReferenceParameterNotNullAndNotEmpty(eid)) {
      return eid.toString().startsWith(MIX_FORM_EID_HDR);
    } else {
      InvalidUriException invalidUriException = new InvalidUriException();
      invalidUriException.setArguments("This parameter uri cannot be null, or emptied");
      throw invalidUriException;
    }
  }

  /**
   * Check if this parameter is neither null nor empty.
   * 
   * @param parameter
   * @return true if <var>parameter</var> is not null or empty, otherwise false.
   */
  protected static boolean isCharArrayReferenceParameterNotNullAndNotEmpty(CharArrayReference parameter) {
    // A NULL_REFERENCE or other zero-length reference counts as empty here.
    return null != parameter && parameter.length() > 0;
  }

  /**
   * Check if this parameter is neither null nor empty.
   * 
   * @param parameter
   * @return true if <var>parameter</var> is not null or empty, otherwise false
   */
  protected static boolean isTypedValueNotNullAndNotEmpty(TypedValue parameter) {
    return null != parameter && !parameter.isEmpty();
  }

  /**
   * Setup this filter.
   * 
   * @throws TLException
   *           if a problem occurs.
   */
  protected abstract void init() throws TLException;
}
