/*
 * Registers the unlock function implemented by LongtermUnlock, taking the name from
 * LongtermUnlock.FUNCTION_NAME so both classes always use the same string. getSignatures offers
 * two overloads, each returning xs:boolean. The one-argument form takes the document URI, and the
 * two-argument form adds the lock token, matching the argument positions 0 and 1 that
 * LongtermUnlock accepts. Like the other factories here, it is a data-source function that is not
 * collection-level and does not return XML.
 */
package com.drabenix.server.customfunction.lock;

import com.drabenix.error.TLException;
import com.drabenix.server.customfunction.BaseCustomFunctionFactory;
import com.drabenix.server.customfunction.CustomFunction;
import com.drabenix.server.customfunction.CustomFunctionArgument;
import com.drabenix.server.customfunction.CustomFunctionFactory;
import com.drabenix.server.customfunction.CustomFunctionReturnType;
import com.drabenix.server.customfunction.CustomFunctionSignature;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.SchemaType;
import com.drabenix.xquery.compile.types.SequenceType;

public class LongtermUnlockCustomFunctionFactory extends BaseCustomFunctionFactory implements CustomFunctionFactory
{
   private static final CharString DESCRIPTION = new CharString(
         "This unlock provides the ability remove long-term lock on a document.");

   public LongtermUnlockCustomFunctionFactory(CustomFunction customFunction, String namespaceUri)
   {
      super(customFunction, namespaceUri);
   }

   public String getCollectionURL() throws TLException
   {
      // A null URL means no collection is tied to this function.
      return null;
   }

   public String getFunctionName()
   {
      return LongtermUnlock.FUNCTION_NAME;
   }

   /* (non-Javadoc)
    * @see com.drabenix.server.customfunction.BaseCustomFunctionFactory#getSignatures()
    */
   public CustomFunctionSignature[] getSignatures()
   {
      // Every argument is EXACTLY_ONE string, so an empty sequence or a sequence of several items
      // matches neither overload.
      return new CustomFunctionSignature[]
      {new CustomFunctionSignature(new CustomFunctionReturnType(SchemaType.BOOLEAN),
            new CustomFunctionArgument[]
            {new CustomFunctionArgument(SchemaType.STRING, SequenceType.EXACTLY_ONE)}),
            new CustomFunctionSignature(new CustomFunctionReturnType(SchemaType.BOOLEAN),
                  new CustomFunctionArgument[]
                  {new CustomFunctionArgument(SchemaType.STRING, SequenceType.EXACTLY_ONE),
                        new CustomFunctionArgument(SchemaType.STRING, SequenceType.EXACTLY_ONE)})};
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
      // True marks the function as acting on a data source, which LongtermUnlock relies on when it
      // opens the document's data source file.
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
