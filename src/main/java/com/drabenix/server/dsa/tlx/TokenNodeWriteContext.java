package com.drabenix.server.dsa.tlx;

import com.drabenix.error.TLException;
import com.drabenix.server.jni.Field;
import com.drabenix.util.nio.NativeBuffer;
import com.drabenix.util.nio.NativeByteBuffer;

/**
 * Context information that is used ONLY when writing token stream
 * from a populate
 */
public class TokenNodeWriteContext extends NodeWriteContext
{
  /**
   * The value is written as the option header and must match what readers of the token stream
   * expect.
   */
  public static final int OPTION_HEADER = 0x54494752;	// TIGR
  public static final int TOKEN_FIELD = 0;
  public static final int RANGE_FIELD = 1;
  
  private NativeField m_tokenField;
  private NativeBuffer m_tokenBuffer;
  private NativeField m_rangeField;
  private NativeBuffer m_rangeBuffer;

  
  /**
   * Constructor
   * @param nativeFieldFile the NativeFieldFile the token and range fields are taken from
   */
  public TokenNodeWriteContext(NativeFieldFile nativeFieldFile) throws TLException
  {
    // No second argument is passed to the parent context for token writes.
    super(nativeFieldFile, null);
    
    // Field.TOKEN_FIELD is the token field and field 2 is the range field. Each gets its own
    // MAX_CONTENT_DATA-byte buffer, allocated once when the context is built.
    m_tokenField = nativeFieldFile.getField(Field.TOKEN_FIELD, null);
    m_tokenBuffer = new NativeByteBuffer(TLXStorageConstants.MAX_CONTENT_DATA);
    m_rangeField = nativeFieldFile.getField(2, null);
    m_rangeBuffer = new NativeByteBuffer(TLXStorageConstants.MAX_CONTENT_DATA);
  }
  
  /* (non-Javadoc)
   * @see com.drabenix.server.dsa.tlx.NodeWriteContext#getBuffer(int)
   */
  public NativeBuffer getBuffer(int fieldNumber)
  {
    // Any field number other than TOKEN_FIELD or RANGE_FIELD gives null, so callers must check the
    // result.
    NativeBuffer nativeBuffer = null;
    switch (fieldNumber)
    {
      case TOKEN_FIELD:
        nativeBuffer = m_tokenBuffer;
        break;
      case RANGE_FIELD:
        nativeBuffer = m_rangeBuffer;
        break;
    }
    return nativeBuffer;
  }

  /* (non-Javadoc)
   * @see com.drabenix.server.dsa.tlx.NodeWriteContext#getNativeField(int)
   */
  public NativeField getNativeField(int fieldNumber)
  {
    // Same mapping as getBuffer: unknown field numbers return null rather than throwing.
    NativeField nativeField = null;
    switch (fieldNumber)
    {
      case TOKEN_FIELD:
        nativeField = m_tokenField;
        break;
      case RANGE_FIELD:
        nativeField = m_rangeField;
        break;
    }
    return nativeField;
  }

}
