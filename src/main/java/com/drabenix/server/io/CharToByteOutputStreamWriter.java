/*
 * Writes characters to an OutputStream as two-byte values, packing them into a 4096-byte buffer
 * borrowed from a shared static pool. The stream is written and flushed each time the buffer fills
 * and again at the end of every write call, so nothing stays buffered between calls. The pool is
 * built once in the static block. A failure there is stored rather than thrown, and every
 * constructor call reports it to the QueryRuntime. close closes the stream and returns the buffer
 * to the pool, and only its first call does anything.
 */
package com.drabenix.server.io;

import com.drabenix.error.PoolException;
import com.drabenix.error.TLException;
import com.drabenix.error.pool.DuplicateContentException;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.util.ArrayPool;
import com.drabenix.util.jni.NativeShort;
import com.drabenix.util.npool.PoolFactory;
import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public class CharToByteOutputStreamWriter extends Writer
{
   private final OutputStream m_outputStream;
   
   private byte[]   m_bytes     = null;
   private boolean  m_isClosed  = false;
   
   private final static int DEFAULT_BUFFER_SIZE = 4096;
   
   private static ArrayPool m_byteArrayPool;
   private static final String BYTE_ARRAY_POOL_NAME = CharToByteOutputStreamWriter.class.getName()+"_BYTE";
   
   /**
    * Set by the static block so that class loading still succeeds when the pool cannot be built;
    * the constructor reads this flag together with m_error.
    */
   private static boolean m_errorOccuredDuringStaticInitialization = false;
   private static TLException m_error = null;
   
   static 
   {
       try
       {
           m_byteArrayPool =(ArrayPool) PoolFactory.getInstance().createPool(CharToByteOutputStreamWriter.BYTE_ARRAY_POOL_NAME, 
                   ArrayPool.class.getName() );
           
           m_byteArrayPool.initialize(byte.class,CharToByteOutputStreamWriter.DEFAULT_BUFFER_SIZE);
           m_byteArrayPool.setMaximumThreadWaitTime(30000);
       }
       catch(Exception e)
       {
           m_errorOccuredDuringStaticInitialization = true;
           m_error = new TLException(e);
       }
   }
	
	/**
	 * Create a CharToByteOutputStreamWriter that converts the characters
	 * to their two-byte representation and writes them to the given stream.
	 */
	public CharToByteOutputStreamWriter(QueryRuntime runtime, OutputStream outputStream, String encoding)
	{
		super();
		// Only encodings starting with UTF-16 pass, and only while assertions are enabled; the
		// encoding is not used for anything else.
		assert encoding.toUpperCase().startsWith("UTF-16"):"Encoding passed is not supported [" +encoding+ "]";
		this.m_outputStream = outputStream;
		try
        {
            m_bytes = (byte []) m_byteArrayPool.checkout();
        }
        catch (Exception e)
        {
            // When the static block failed, its stored error is reported to the runtime and
            // becomes the cause of the thrown exception in place of the checkout error.
            if(m_errorOccuredDuringStaticInitialization)
            {
                try
                {
                    runtime.fatal(m_error);
                }
                catch (TLException te)
                {
                    //do nothing after notifying...
                }
            }
            throw new RuntimeException("Could not retrieve pools for byte arrays!",
                    m_errorOccuredDuringStaticInitialization ? m_error : e);
        }
		m_isClosed = false;
		try
        {
            // A failed static block is reported even when checkout succeeded; any TLException
            // thrown by fatal is swallowed.
            if(m_errorOccuredDuringStaticInitialization)
            {
                runtime.fatal(m_error);
            }
        }
        catch (TLException e)
        {
            //do nothing after notifying...
        }		
	}

	public void write(char[] chars, int offset, int length) throws IOException {
	    int count = 0;
	    // With two-byte values, 3000 chars give the following: the first 2048 fill the 4096 bytes
	    // and are written, and the last 952 give 1904 bytes, which are written after the loop.
	    for(int i=offset;i<offset+length;i++){
	        NativeShort.shortToByte((short)chars[i], m_bytes, count);
	        count += NativeShort.LENGTH_IN_BYTES;
	        if(count==DEFAULT_BUFFER_SIZE){
	            m_outputStream.write(m_bytes, 0, count);
	            m_outputStream.flush();
	            count = 0;
	        }
	    }
	    if(count>0){
	        m_outputStream.write(m_bytes, 0, count);
            m_outputStream.flush();
	    }
	}
	
	public void write(char[] chars) throws IOException {
       this.write(chars, 0, chars.length);	   
	}
	
	/**
	 * The char cast keeps only the low 16 bits of the int.
	 */
	public void write(int oneCharacter) throws IOException {
	    this.write(new char[] {(char)oneCharacter}, 0, 1);
	}

	/**
	 * Each write already flushes the stream, so this only passes the flush on.
	 */
	public void flush() throws IOException{
		m_outputStream.flush();
	}

	public void close() throws IOException{
	    if(!m_isClosed){
	        m_isClosed = true;
	        // m_isClosed is set before closing, so a second close does nothing; the finally block
	        // returns the buffer even when the stream close throws.
	        try
	        {
	            m_outputStream.close();
            }
            finally
            {
                if(m_bytes != null)
                {
                    try
                    {
                        m_byteArrayPool.checkin(m_bytes);
                    }
                    catch(DuplicateContentException dce)
                    {
                        //buffer is already back in the pool
                    }
                    catch(PoolException pe)
                    {
                        TraceLogMessage.error("Could not send buffer back to buffer pool.");
                    }
                    finally
                    {
                        // Cleared whatever the checkin outcome, so this writer never hands the
                        // same buffer back again.
                        m_bytes = null;
                    }
                }
            }
	    }
	}
}
