/*
 * Describes a data-source-level function named lock-for-owner that takes two string arguments and
 * yields a boolean. The function's behaviour lives in the CustomFunction passed to the
 * constructor, which this factory only hands to its base class along with the namespace. It
 * reports no collection URL, is not a collection function and does not return XML.
 */
package com.drabenix.server.customfunction.lock;

import com.drabenix.error.TLException;
import com.drabenix.server.customfunction.BaseCustomFunctionFactory;
import com.drabenix.server.customfunction.CustomFunction;
import com.drabenix.server.customfunction.CustomFunctionFactory;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.SchemaType;

public class LongtermLockForOwnerCustomFunctionFactory extends BaseCustomFunctionFactory implements CustomFunctionFactory
{
   private static final CharString DESCRIPTION = new CharString("This lock-for-owner provides the ability set a long-term lock that will be owned by a specified user.");

   public LongtermLockForOwnerCustomFunctionFactory(CustomFunction customFunction, String namespaceUri)
   {
      super(customFunction, namespaceUri);
   }

   /**
    * A null URL means no collection is tied to this function.
    */
   public String getCollectionURL() throws TLException
   {
      return null;
   }

   /* (non-Javadoc)
    * @see com.drabenix.server.customfunction.CustomFunctionFactory#getFunctionName()
    */
   public String getFunctionName()
   {
      return "lock-for-owner";
   }

   /* (non-Javadoc)
    * @see com.drabenix.server.customfunction.BaseCustomFunctionFactory#getParameterTypes()
    */
   public SchemaType[] getParameterTypes()
   {
     // The array fixes the arity at two, and each argument is typed as a string.
     return new SchemaType[]{SchemaType.STRING, SchemaType.STRING};
   }

   /* (non-Javadoc)
    * @see com.drabenix.server.customfunction.BaseCustomFunctionFactory#getReturnType()
    */
   public SchemaType getReturnType()
   {
      return SchemaType.BOOLEAN;
   }

   /* (non-Javadoc)
    * @see com.drabenix.server.customfunction.CustomFunctionFactory#isCollectionFunction()
    */
   public boolean isCollectionFunction()
   {
      return false;
   }

   /* (non-Javadoc)
    * @see com.drabenix.server.customfunction.CustomFunctionFactory#isDataSourceFunction()
    */
   public boolean isDataSourceFunction()
   {
      // True marks the function as acting on a data source rather than on a collection, which
      // matches the false from isCollectionFunction.
      return true;
   }

   /* (non-Javadoc)
    * @see com.drabenix.server.customfunction.CustomFunctionFactory#isXmlReturnType()
    */
   public boolean isXmlReturnType()
   {
      return false;
   }

   /* (non-Javadoc)
    * @see com.drabenix.server.customfunction.CustomFunctionFactory#getDescription()
    */
   public CharString getDescription()
   {
      return DESCRIPTION;
    }

}
