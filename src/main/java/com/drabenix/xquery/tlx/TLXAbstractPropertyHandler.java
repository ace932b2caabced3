package com.drabenix.xquery.tlx;

import com.drabenix.xquery.tlx.jni.JXQuery;

/** Base class to share functionality among TLXPropertyHandler implementations.
  *
  * @see TLXPropertyHandler
  */
public abstract class TLXAbstractPropertyHandler
    implements TLXPropertyHandler
{
   public final void setNativeQuery( final JXQuery jxQuery ) {

       // Null is rejected only when assertions are enabled; otherwise m_jxQuery may end up null.
       assert (jxQuery != null):
           "TLXAbstractPropertyHandler::setNativeQuery(): jxQuery is null.";

       m_jxQuery = jxQuery;
   }

    /**  The native query.
      */
   protected JXQuery m_jxQuery;
}
