/*
 * Wraps a jni Field built from a field number and, optionally, a multivalue coordinate; the number
 * is either given directly or read from a node definition's storage annotation.
 */
package com.drabenix.server.database.storage.xds;

import com.drabenix.server.dsa.tlx.TLXStorageAnnotation;
import com.drabenix.server.jni.Field;
import com.drabenix.server.nodedefinitions.NodeDefinition;

public class TLXField {
  // Field coordinates.  
  public static final int ALL = 0;
  public static final int ANY = -3;
  // Special constant interpreted by JFile as ItemField.
  public static final TLXField ITEM_FIELD = new TLXField(-5);
  // Special constant interpreted by JFile as ItemId.
  public static final TLXField ITEM_ID = new TLXField(-99);
  public static final TLXField CREATED_FIELD = new TLXField(-7);
  public static final TLXField UPDATED_FIELD = new TLXField(-8);
  /**
   * Uses the same number, -99, as ITEM_ID but is a separate instance, so reference comparisons
   * between the two are false.
   */
  public static final TLXField ITEMID_FIELD = new TLXField(-99);
  public static final TLXField VALVERSION_FIELD = new TLXField(1);
  
  private Field m_thisField;

  public TLXField(int fieldNumber) {
    m_thisField = new Field(fieldNumber);
  }

  /**
   * The node definition must carry a TLXStorageAnnotation, because getFieldNumber casts to it.
   */
  public TLXField(NodeDefinition nodeDefinition, int multivalueCoordinate) {
      int fieldNum = getFieldNumber(nodeDefinition);
    m_thisField = new Field(fieldNum, multivalueCoordinate);
  }
  
  public TLXField(int fieldNumber, int multivalueCoordinate) {
    m_thisField = new Field(fieldNumber, multivalueCoordinate);
  }
  
  public final int[] getCoordinates() {
    return m_thisField.getCoordinates();
  }

  public Field getField() {
    return m_thisField;
  }
  
  private int getFieldNumber(NodeDefinition node) {
      // A node whose storage annotation has another type makes this cast throw ClassCastException;
      // a null annotation makes the next line throw NullPointerException.
      TLXStorageAnnotation ann = (TLXStorageAnnotation)node.getStorageAnnotation();
      return ann.getFieldNumber();
  }
}
