package com.drabenix.server.customfunction.tlx;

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

/**
 * Factory definition used by the custom function that create an index on a node by specifying its full path.
 */
public class CreateIndexFromPathCustomFunctionFactory extends BaseCustomFunctionFactory implements CustomFunctionFactory
{

   /**
    * Kept distinct from "create-index-by-id", which takes an int in place of this function's path
    * string.
    */
   private static final String FUNCTION_NAME = "create-index";
   /**
    * Data-source-level function; the path is passed as a string, not resolved here.
    */
   private static final CharString DESCRIPTION = new CharString("Creates a native index on a node by specifying its full path.");

   public CreateIndexFromPathCustomFunctionFactory(CustomFunction customFunction, String namespaceUri)
   {
      super(customFunction, namespaceUri);
   }

   public String getCollectionURL() throws TLException
   {

      return null;
   }

   /* (non-Javadoc)
    * @see com.drabenix.server.customfunction.CustomFunctionFactory#getFunctionName()
    */
   public String getFunctionName()
   {
      return FUNCTION_NAME;
   }

   /* (non-Javadoc)
    * @see com.drabenix.server.customfunction.CustomFunctionFactory#isCollectionFunction()
    */
   public boolean isCollectionFunction()
   {
      return false;
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.drabenix.server.customfunction.CustomFunctionFactory#isDataSourceFunction()
    */
   public boolean isDataSourceFunction()
   {
      // Data-source level, not collection level.
      return true;
   }

   /**
    * Creates the following signatures for the custom function:
    * <code> create-index($documentId as xs:string, $pathExpression as xs:string) as xs:boolean</code><BR/>
    * <code> create-index($documentId as xs:string, $pathExpression as xs:string, $autoIndex as xs:boolean) as xs:boolean</code><BR/>
    * <code> create-index($documentId as xs:string, $pathExpression as xs:string, $autoIndex as xs:boolean,$nonRepeat as xs:boolean) as xs:boolean</code><BR/>
    * <code> create-index($documentId as xs:string, $pathExpression as xs:string,$type as xs:string) as xs:boolean</code><BR/>
    * <code> create-index($documentId as xs:string, $pathExpression as xs:string,$type as xs:string, $nonRepeat as xs:boolean) as xs:boolean</code><BR/>
    * <code> create-index($documentId as xs:string, $pathExpression as xs:string,$type as xs:string, $nonRepeat as xs:boolean, onDemand as xs:boolean) as xs:boolean</code><BR/>
    * 
    * @return the custom function signatures as described above.
    */
   public CustomFunctionSignature[] getSignatures()
   {
      // There are six overloads, all returning boolean, in the same order as the list above. For 3
      // and 4 arguments two signatures share the arity, and only the third argument's type
      // separates them: boolean autoIndex or string type. For example, create-index(id, path,
      // true()) matches the third-position boolean form. Any new overload at an existing arity
      // must keep the third argument's type distinct, or the two forms collide. The 2- and
      // 5-argument forms are the only ones at their arity.
      return new CustomFunctionSignature[]
      { new CustomFunctionSignature(new CustomFunctionReturnType(SchemaType.BOOLEAN), new CustomFunctionArgument[]
      { new CustomFunctionArgument(SchemaType.STRING, SequenceType.EXACTLY_ONE),
            new CustomFunctionArgument(SchemaType.STRING, SequenceType.EXACTLY_ONE) }),
            new CustomFunctionSignature(new CustomFunctionReturnType(SchemaType.BOOLEAN), new CustomFunctionArgument[]
            { new CustomFunctionArgument(SchemaType.STRING, SequenceType.EXACTLY_ONE),
                  new CustomFunctionArgument(SchemaType.STRING, SequenceType.EXACTLY_ONE),
                  new CustomFunctionArgument(SchemaType.BOOLEAN, SequenceType.EXACTLY_ONE) }),
            new CustomFunctionSignature(new CustomFunctionReturnType(SchemaType.BOOLEAN), new CustomFunctionArgument[]
            { new CustomFunctionArgument(SchemaType.STRING, SequenceType.EXACTLY_ONE),
                  new CustomFunctionArgument(SchemaType.STRING, SequenceType.EXACTLY_ONE),
                  new CustomFunctionArgument(SchemaType.BOOLEAN, SequenceType.EXACTLY_ONE),
                  new CustomFunctionArgument(SchemaType.BOOLEAN, SequenceType.EXACTLY_ONE) }),
            new CustomFunctionSignature(new CustomFunctionReturnType(SchemaType.BOOLEAN), new CustomFunctionArgument[]
            { new CustomFunctionArgument(SchemaType.STRING, SequenceType.EXACTLY_ONE),
                  new CustomFunctionArgument(SchemaType.STRING, SequenceType.EXACTLY_ONE),
                  new CustomFunctionArgument(SchemaType.STRING, SequenceType.ZERO_OR_ONE) }),
            new CustomFunctionSignature(new CustomFunctionReturnType(SchemaType.BOOLEAN), new CustomFunctionArgument[]
            { new CustomFunctionArgument(SchemaType.STRING, SequenceType.EXACTLY_ONE),
                  new CustomFunctionArgument(SchemaType.STRING, SequenceType.EXACTLY_ONE),
                  new CustomFunctionArgument(SchemaType.STRING, SequenceType.EXACTLY_ONE),
                  new CustomFunctionArgument(SchemaType.BOOLEAN, SequenceType.EXACTLY_ONE) }),
            new CustomFunctionSignature(new CustomFunctionReturnType(SchemaType.BOOLEAN), new CustomFunctionArgument[]
            { new CustomFunctionArgument(SchemaType.STRING, SequenceType.EXACTLY_ONE),
                  new CustomFunctionArgument(SchemaType.STRING, SequenceType.EXACTLY_ONE),
                  new CustomFunctionArgument(SchemaType.STRING, SequenceType.ZERO_OR_ONE),
                  new CustomFunctionArgument(SchemaType.BOOLEAN, SequenceType.EXACTLY_ONE),
                  new CustomFunctionArgument(SchemaType.BOOLEAN, SequenceType.EXACTLY_ONE) }) };
   }

   /* (non-Javadoc)
    * @see com.drabenix.server.customfunction.CustomFunctionFactory#isXmlReturnType()
    */
   public boolean isXmlReturnType()
   {
      // The result is a plain boolean, not XML.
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
