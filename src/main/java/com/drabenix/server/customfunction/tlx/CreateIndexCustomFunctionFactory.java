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
 * Creates a custom function <code>create-index-by-id</code> that can be used to
 * create an native index on the document.
 * 
 * <code>true()  = tlm:create-index-by-id("/path/to/node/definition", 64, false(), true(), true())</code>
 */
public class CreateIndexCustomFunctionFactory extends BaseCustomFunctionFactory implements CustomFunctionFactory
{

   /**
    * Kept distinct from "create-index", which identifies the node by path rather than by this
    * form's arguments.
    */
   private static final String FUNCTION_NAME = "create-index-by-id";
   /**
    * The description embeds FUNCTION_NAME, so renaming the function changes this text too.
    */
   private static final CharString DESCRIPTION = new CharString(
         "This datasource level custom function  " + FUNCTION_NAME
               + " used to create an TLX index on a node definition.");

   public CreateIndexCustomFunctionFactory(CustomFunction customFunction, String namespaceUri)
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
    * Creates the following three signatures for the custom function:
    * <code> create-index-by-id($documentId as xs:string, $nodeDefinitionId as xs:int, $autoIndex as xs:boolean) as xs:boolean</code><BR/>
    * <code> create-index-by-id($documentId as xs:string, $nodeDefinitionId as xs:int, $autoIndex as xs:boolean, $nonRepeat as xs:boolean) as xs:boolean</code><BR/>
    * <code> create-index-by-id($documentId as xs:string, $nodeDefinitionId as xs:int, $autoIndex as xs:boolean,$nonRepeat as xs:boolean,$onDemand as xs:boolean) as xs:boolean</code><BR/>
    * 
    * @return the three signatures as described above.
    */
   public CustomFunctionSignature[] getSignatures()
   {
      // There are three overloads, one per arity. The first two arguments are always a string and
      // an int, followed by one, two or three booleans. A call's argument count alone picks the
      // signature. For example, a 4-argument call matches the second entry and supplies autoIndex
      // and nonRepeat.
      return new CustomFunctionSignature[]
      { new CustomFunctionSignature(new CustomFunctionReturnType(SchemaType.BOOLEAN), new CustomFunctionArgument[]
      { new CustomFunctionArgument(SchemaType.STRING, SequenceType.EXACTLY_ONE),
            new CustomFunctionArgument(SchemaType.INT, SequenceType.EXACTLY_ONE),
            new CustomFunctionArgument(SchemaType.BOOLEAN, SequenceType.EXACTLY_ONE) }),
            new CustomFunctionSignature(new CustomFunctionReturnType(SchemaType.BOOLEAN), new CustomFunctionArgument[]
            { new CustomFunctionArgument(SchemaType.STRING, SequenceType.EXACTLY_ONE),
                  new CustomFunctionArgument(SchemaType.INT, SequenceType.EXACTLY_ONE),
                  new CustomFunctionArgument(SchemaType.BOOLEAN, SequenceType.EXACTLY_ONE),
                  new CustomFunctionArgument(SchemaType.BOOLEAN, SequenceType.EXACTLY_ONE) }),
            new CustomFunctionSignature(new CustomFunctionReturnType(SchemaType.BOOLEAN), new CustomFunctionArgument[]
            { new CustomFunctionArgument(SchemaType.STRING, SequenceType.EXACTLY_ONE),
                  new CustomFunctionArgument(SchemaType.INT, SequenceType.EXACTLY_ONE),
                  new CustomFunctionArgument(SchemaType.BOOLEAN, SequenceType.EXACTLY_ONE),
                  new CustomFunctionArgument(SchemaType.BOOLEAN, SequenceType.EXACTLY_ONE),
                  new CustomFunctionArgument(SchemaType.BOOLEAN, SequenceType.EXACTLY_ONE) }) };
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
