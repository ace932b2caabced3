package com.drabenix.xquery.tlx.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.io.pushdown.FieldSet;

/**
 * Decides which resources, documents and nodes reach the query engine. FilteredRootSequence calls
 * filterAll once per start and filterNext for each document. FilteredNativeStream calls filter for
 * each node, with a null name, after joining the value when areWholeValuesRequired says so.
 */
public interface FilterSelector
{
  /**
   * @param field
   * @param typedValue
   * @return
   */
  TypedValue restrictOn(FieldSet field, TypedValue typedValue) throws TLException;

  /**
   * @param documentURI
   * @return <code>true</code> if the document specified by <tt>documentURI</tt> has to be
   * processed.
   */
  boolean filterAll(CharArrayReference documentURI) throws TLException;

  /**
   * @param documentURI
   * @return <code>true</code> if the document at which the current cursor of the input sequence
   * points to should be processed;
   * <code>false</code> if it can be skipped.
   */
  boolean filterNext(CharArrayReference documentURI);

  /**
   * A filter may not be able to decide whether or not to return a field to the query engine based
   * on only a part of the value.
   * @param fieldNumber
   * @return <code>true</code> if <tt>filter()</tt> can be used only if the whole field value is
   * present in the native layer.
   */
  boolean areWholeValuesRequired(int fieldNumber);

  /**
   * @param name
   * @param node
   * @return <code>true</code> if the field should be processed; <code>false</code> if it can be
   * skipped.
   */
  boolean filter(QName name, MutableNode node) throws TLException;

  CharArrayReference filterDocumentURI(CharArrayReference documentURI) throws TLException;

  void inspect(QName name);

}
