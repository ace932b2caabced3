package com.drabenix.server.nodedefinitions.obfuscation;

import com.drabenix.error.TLException;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.query.tlx.TLXNativeQueriable;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.DelegatingQueriable;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;
import com.drabenix.xquery.tlx.TLXInputSequence;

public class ObfuscatedQueriable extends DelegatingQueriable {

  private final com.drabenix.xquery.tlx.obfuscation.ObfuscationModel m_obfuscationModel;
  private boolean m_lastWasAdminOrSystem;
  private int m_versionDelta;

  public ObfuscatedQueriable(TLXNativeQueriable queriable,com.drabenix.xquery.tlx.obfuscation.ObfuscationModel model) {
    super(queriable);
    m_obfuscationModel = model;
  }

  public Queriable refresh(QueryRuntime rt,ExecutionContext ec) throws TLException {
    Queriable queriable = super.refresh(rt,ec);
    // The same underlying queriable means nothing changed, so this wrapper and its version delta
    // are kept; otherwise a new wrapper starts with a delta of 0.
    if(queriable == getQueriable()) {
      return this;
    } else {
      return new ObfuscatedQueriable((TLXNativeQueriable) queriable,m_obfuscationModel);
    }
  }

  public synchronized int getVersion() {
    boolean isAuthorized = RequestStateManager.getInstance().isSystemOrAdminUser();
    // XOR is true only when the admin status flipped since the last call; e.g. a non-admin call,
    // then admin, then non-admin raises the delta from 0 to 2.
    if(isAuthorized ^ m_lastWasAdminOrSystem) {
      m_versionDelta++;
      m_lastWasAdminOrSystem = isAuthorized;
    }
    return m_versionDelta + super.getVersion();
  }

  public InputSequence loadCollection(QueryRuntime rt,LoadOptions o) throws TLException {
    TLXInputSequence sequence = (TLXInputSequence) super.loadCollection(rt,o);
    //
    // if admin or system user then there is no obfuscation
    //
    if( ! RequestStateManager.getInstance().isSystemOrAdminUser()) {
        sequence.obfuscate(m_obfuscationModel);
    }
    return sequence;
  }

  public InputSequence loadDocument(QueryRuntime rt,LoadOptions o) throws TLException {
    TLXInputSequence sequence = (TLXInputSequence) super.loadDocument(rt,o);
    //
    // if admin or system user then there is no obfuscation
    //
    if( ! RequestStateManager.getInstance().isSystemOrAdminUser()) {
        sequence.obfuscate(m_obfuscationModel);
    }
    return sequence;
  }

  public SchemaDefinition getSchemaDefinition() {
    // Unlike the loads, no admin check happens here; the model decides, e.g. AdminOnlyModel
    // returns the schema unchanged for system or admin users.
    return m_obfuscationModel.obfuscate(super.getSchemaDefinition());
  }

}
