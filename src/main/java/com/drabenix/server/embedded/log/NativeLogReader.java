package com.drabenix.server.embedded.log;

import com.drabenix.error.TLException;
import com.drabenix.server.names.CollectionId;
import com.drabenix.util.CharString;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.io.SerializationOptions;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.io.LoadOptions;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Reads the contents of a log collection and returns them serialized.
 */
public class NativeLogReader {

    private static final NativeLogReader INSTANCE = new NativeLogReader();
    
    public static NativeLogReader getInstance() {return INSTANCE;}
    
    /**
     * Synchronized on the single shared instance, so only one read runs at a time.
     */
    public synchronized String getLogs(QueryRuntime runtime,CollectionId collectionId)
        throws TLException,
               UnsupportedEncodingException {
    	//build the uri of the log document to read
    	String uri = "tiginternal:///" + collectionId.getParentId() + "/" + collectionId.getId();
    	
    	//load the collection and open it for reading
    	InputSequence is = InputUtility.setupForRead(runtime.getQueriable(new CharString(uri)).loadCollection(runtime,LoadOptions.DEFAULT),true);
    	
    	//serialize the log documents into a byte stream
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
    	//The input sequence can be seen as a stack of documents; each one is serialized in turn.
        try {
        while (is.next()){
        	// Each document gets a new serializer, but all of them write to the same byte stream.
        	// The result is the documents concatenated in sequence order.
        	OutputSequence os = new OutputSequenceSerializer(baos, SerializationOptions.DEFAULT);
        	is.storeAll(os,0);
        	os.setComplete();
        }
        } finally {
        is.end();
        }
        
        // Decodes the bytes with the platform default charset.
        return baos.toString();
    }

}
