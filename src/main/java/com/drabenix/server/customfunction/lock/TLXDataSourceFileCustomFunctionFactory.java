/*
 * Describes an internal carrier function rather than one callable by name from queries. It
 * declares no parameters, no return type and no namespace. It reports itself as neither a
 * collection nor a data-source function. Its function name is the fully qualified class name,
 * which differs from short query names such as unlock.
 */
package com.drabenix.server.customfunction.lock;

import com.drabenix.error.TLException;
import com.drabenix.server.customfunction.BaseCustomFunctionFactory;
import com.drabenix.server.customfunction.CustomFunction;
import com.drabenix.server.customfunction.CustomFunctionFactory;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.SchemaType;

/**
 * Used to pass the TLXDataSourceFile to Document-level custom functions
 */
public class TLXDataSourceFileCustomFunctionFactory extends BaseCustomFunctionFactory implements CustomFunctionFactory
{

   /**
    * The namespace passed here is this package's name (the base refuses an empty one), while
    * getNamespace below reports null.
    */
   public TLXDataSourceFileCustomFunctionFactory(CustomFunction customFunction)
   {
      super(customFunction, TLXDataSourceFileCustomFunctionFactory.class.getPackage().getName());
   }

   public String getCollectionURL() throws TLException
   {
      return null;
   }

   public String getFunctionName()
   {
      // getClass() returns the runtime class, so a subclass would report its own name instead of
      // this one.
      return getClass().getName();
   }

   public String getNamespace() throws TLException
   {
      return null;
   }

   public SchemaType[] getParameterTypes()
   {
      // An empty array declares zero parameters.
      return new SchemaType[] {};
   }

   public SchemaType getReturnType()
   {
      // Null declares no return type.
      return null;
   }

   public boolean isCollectionFunction()
   {
      return false;
   }

   public boolean isDataSourceFunction()
   {
      return false;
   }

   public boolean isXmlReturnType()
   {
      return false;
   }

   public CharString getDescription()
   {
      return new CharString("The tlx data source file at file level.");
   }

}
