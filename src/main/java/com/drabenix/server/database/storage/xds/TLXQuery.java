/*
 * Declares a query that is assembled with addCondition and addSelection, using the operator and
 * data-type codes inherited from TLXQueryConstants, then run with prepare, execute and next, with
 * getFieldDataAsString and getString reading the results. deleteObject frees the query, and
 * TLXResourceManager calls it when releasing one.
 */
package com.drabenix.server.database.storage.xds;

import com.drabenix.error.TLException;
import com.drabenix.server.jni.FieldData;
import com.drabenix.server.jni.JXQueryException;

public interface TLXQuery extends TLXQueryConstants {
  
  // XDF specific operators
  
  void addCondition(int flag1, TLXField field, String coordinates, int operator, int datatype, String securityString, String i4) throws JXQueryException;
  
  int addSelection(TLXField field, int flag, int datatype) throws JXQueryException;
  
  FieldData getFieldDataAsString(int flag1, int flag2) throws JXQueryException;
  
  void prepare() throws JXQueryException;
  
  void execute() throws JXQueryException;
  
  boolean next() throws JXQueryException;
  
  // xds specific operators
  
  public void deleteObject() throws TLException, JXQueryException;
  
  /**
   * This overload takes a String flag and returns nothing, unlike the int-returning addSelection
   * above.
   */
  public void addSelection(TLXField field, String flag, int securityString) throws JXQueryException;
  
  public String[] getString(int flag) throws JXQueryException;
  
    
}
