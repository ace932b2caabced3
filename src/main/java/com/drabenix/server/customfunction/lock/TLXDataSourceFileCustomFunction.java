package com.drabenix.server.customfunction.lock;

import com.drabenix.server.customfunction.AbstractCustomFunctionAdapter;
import com.drabenix.server.datasources.tlx.TLXDataSourceFile;

/**
 * This class is used by custom functions that act on TLXDataSourceFile
 * objects. The DataSource-level custom functions return this object from
 * their getCustomFunction() and the Document-level functions that act on the
 * TLXDataSourceFile cast the object to this class.
 */
public abstract class TLXDataSourceFileCustomFunction extends AbstractCustomFunctionAdapter
{
   /**
    * Set once at construction. Every caller that casts to this class works on this same file
    * object.
    */
   final private TLXDataSourceFile m_datasourceFile;

   public TLXDataSourceFileCustomFunction(TLXDataSourceFile tlxDataSourceFile)
   {
      m_datasourceFile = tlxDataSourceFile;
   }

   public TLXDataSourceFile getTLXDataSourceFile()
   {
      return m_datasourceFile;
   }
}
