package com.drabenix.server.xquery.update;

import com.drabenix.error.TLException;
import com.drabenix.server.dsa.tlx.io.fieldwriters.PrefixWriter;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.CharArrayList;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.TypedValue;

/**
    provides node-representation agnostic access to write calls based on
    an abstraction of data.
*/
public interface NodeWriter
{
/**
    provides a destination-implementation to write to.

    @param dataWriter the DataWriter to write to.
    @param prefixWriter the PrefixWriter this NodeWriter will use.
*/
void target(DataWriter dataWriter, PrefixWriter prefixWriter);

/**
    begins writing the node described by the header.
*/
void beginWrite(NodeHeader nodeHeader)
   throws TLException;

/**
    ends writing the node described by the headers.
*/
void endWrite(NodeHeader startNodeHeader,
   NodeHeader endNodeHeader)
   throws TLException;


/**
   ends the data.
*/
void endData();

/**
    writes complete character data.
*/
void writeCompleteData(CharArrayReference value)
   throws TLException;

/**
    writes complete character data.
*/
void writeCompleteData(CharArrayList value)
   throws TLException;

/**
    writes incomplete character data.
*/
void writeInCompleteData(CharArrayReference value)
   throws TLException;

/**
    writes incomplete character data.
*/
void writeInCompleteData(CharArrayList value)
   throws TLException;

/**
    writes complete byte data.
*/
void writeCompleteData(ByteArrayReference value)
   throws TLException;

/**
    writes incomplete byte data.
*/
void writeInCompleteData(ByteArrayReference value)
   throws TLException;

/**
    writes typed data.
*/
void writeTypedData(TypedValue value)
   throws TLException;

}  //interface NodeWriter
