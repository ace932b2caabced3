/*
 * Wraps an input sequence so that every store pass writes through the collection id-to-name
 * conversion output.
 */
package com.drabenix.server.collections;

import com.drabenix.error.TLException;
import com.drabenix.server.InputSequenceWrapper;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.io.InputSequence;

public class CollectionIdToNameConversionInputSequenceWrapper extends InputSequenceWrapper {

   public CollectionIdToNameConversionInputSequenceWrapper(InputSequence inputSequence) {
      super(inputSequence);
   }

   @Override
   public void storeAll(OutputSequence output, int level) throws TLException {
      super.storeAll(new CollectionIdToNameConversionOutputSequence(output), level);
   }
   
   /**
    * The loaded sequence is wrapped again so that sequences obtained through load keep the
    * conversion when they are stored.
    */
   @Override
   public InputSequence load(String lexical, int steps, int mode, boolean documentNodeIncluded, boolean forUpdate) throws TLException {
      return(new CollectionIdToNameConversionInputSequenceWrapper(super.load(lexical, steps, mode, documentNodeIncluded, forUpdate)));
   }
}
