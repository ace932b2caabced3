/*
 * Holds the fixed-size state of a transaction at the start of a redo log entry and converts it to
 * and from a HEADER_LENGTH-byte array. getContextToWrite writes these fields in order: header
 * length, both version numbers, transaction id, creation timestamp, two flag bytes, status, last
 * committed transaction id and commitment timestamp. setContextFromRead parses the same order. The
 * last three fields form a tail starting at OVERWRITE_OFFSET, and getContentToOverwrite builds an
 * array holding only that tail. Every constructor ends in resetState, which sets all defaults.
 */
package com.drabenix.server.replication.redo.header;

import com.drabenix.server.transaction.status.BaseStatus;
import com.drabenix.util.IntObjectMap;
import com.drabenix.util.jni.NativeLong;
import com.drabenix.util.jni.NativeShort;

import javax.transaction.Status;

/**
 * Container for a redo log entry header having the basic state
 * information of a transaction.
 *
 */
public class TransactionLogEntryHeader
    implements HeaderContextReportable {
  
  /**
   * Version numbers that resetState stamps and every written header carries.
   */
  static final short RD_MAJOR_VER = 1;
  static final short RD_MINOR_VER = 0;
  
  /**
   * With 2-byte shorts and 8-byte longs, the written fields sum to 2+2+2+8+8+2+1+8+8 = 41.
   */
  public static final short HEADER_LENGTH = 41;

  // offset of the transaction status within the written header
  public static final short OVERWRITE_OFFSET = 24;
  
  private short m_majorVersion;
  private short m_minorVersion;
  private short m_headerLength;
  private byte  m_transactionStatus;
  private long  m_transactionId;
  private long  m_lastCommittedTransactionId;
  private long  m_timestamp;
  private long  m_commitmentTimestamp;
  /**
   * Two bytes in the written layout, and the reader always takes exactly 2.
   */
  private byte[] m_flags;
  
  /**
   * Maps javax.transaction status codes to their names, used only by toString.
   */
  private static final IntObjectMap STATUS_DESCRIPTION =
    new IntObjectMap();
  static {
    STATUS_DESCRIPTION.put(Status.STATUS_ACTIVE,
                           "STATUS_ACTIVE");
    STATUS_DESCRIPTION.put(Status.STATUS_MARKED_ROLLBACK,
                           "STATUS_MARKED_ROLLBACK");
    STATUS_DESCRIPTION.put(Status.STATUS_PREPARED,
                           "STATUS_PREPARED");
    STATUS_DESCRIPTION.put(Status.STATUS_COMMITTED,
                           "STATUS_COMMITTED");
    STATUS_DESCRIPTION.put(Status.STATUS_ROLLEDBACK,
                           "STATUS_ROLLEDBACK");
    STATUS_DESCRIPTION.put(Status.STATUS_UNKNOWN,
                           "STATUS_UNKNOWN");
    STATUS_DESCRIPTION.put(Status.STATUS_NO_TRANSACTION,
                           "STATUS_NO_TRANSACTION");
    STATUS_DESCRIPTION.put(Status.STATUS_PREPARING,
                           "STATUS_PREPARING");
    STATUS_DESCRIPTION.put(Status.STATUS_COMMITTING,
                           "STATUS_COMMITTING");
    STATUS_DESCRIPTION.put(Status.STATUS_ROLLING_BACK,
                           "STATUS_ROLLING_BACK");
  }
  
  /**
   * Creates an instance of a transaction header with no transaction status
   * and an unassigned (-1) transaction identifier.
   */
  public TransactionLogEntryHeader() {
    // No-transaction status from BaseStatus and a tid of -1, timestamped with the current time.
    this(BaseStatus.STATUS_NO_TRANSACTION.getStatusCode(), -1L);
  }
  
  /**
   * Creates an instance of a transaction header stamped with the current time.
   * @param tid the transaction identifier.
   */
  public TransactionLogEntryHeader(int state, long tid) {
    this(state, tid, (System.currentTimeMillis()));
  }
  
  /**
   * Creates an instance of a transaction header with the given creation timestamp.
   * @param tid the transaction identifier.
   */
  public TransactionLogEntryHeader(int state, long tid, long timestamp) {
    // All constructors end here, so resetState alone defines the initial field values.
    resetState(state, tid, timestamp);
  }
  
  /**
   * Resets every field, so a reused instance drops earlier state. The last committed id and the
   * commitment timestamp go back to -1, and the flags go back to 0xff 0xff.
   */
  public void resetState(int state, long tid, long timestamp) {
    m_majorVersion = RD_MAJOR_VER;
    m_minorVersion = RD_MINOR_VER;
    m_headerLength = HEADER_LENGTH;
    m_transactionId = tid;
    m_lastCommittedTransactionId = -1L;
    m_timestamp = timestamp;
    m_flags = new byte[] { (byte) 0xff, (byte) 0xff };
    setTransactionStatus(state);
    m_commitmentTimestamp = -1l;
  }
  
  public short getMajorVersion() {
    return(m_majorVersion);
  }
  public short getMinorVersion() {
    return(m_minorVersion);
  }
  public short getHeaderLength() {
    return(m_headerLength);
  }
  public long getTransactionId() {
    return(m_transactionId);
  }
  public long getLastCommittedTransactionId() {
    return(m_lastCommittedTransactionId);
  }
  public long getCreationTimestamp() {
    return(m_timestamp);
  }
  public long getCommitmentTimestamp() {
    return(m_commitmentTimestamp);
  }
  public byte[] getFlags() {
    return(m_flags);
  }
  public int getTransactionStatus() {
    // The stored byte is sign-extended. Status codes 0 to 127 come back unchanged, but a stored
    // 0xff comes back as -1.
    return ((int) m_transactionStatus);
  }
  
  public void setTransactionStatus(int state) {
    // Keeps only the low 8 bits. State 3 is stored as 3, 256 becomes 0, and 255 reads back as -1
    // through getTransactionStatus.
    m_transactionStatus = (byte) (state & 0x0ff) ;
  }
  
  public void setLastCommittedTransactionId(long prior) {
    m_lastCommittedTransactionId = prior;
  }
  
  public void setCommitmentTimestamp() {
    // Stamps the current wall-clock time. Until this is called, the field stays -1.
    m_commitmentTimestamp = System.currentTimeMillis();
  }
  
  public void setFlags(byte[] flags) {
    // The array is kept by reference. It should hold 2 bytes, because the writer copies its full
    // length into the HEADER_LENGTH buffer and the reader takes 2.
    m_flags = flags;
  }
  
  private byte[] getCanonicalFormOfShortValue(short i) {
    return(NativeShort.shortToByte(i));
  }
  
  private short getShortValueOfCanonicalForm(byte[] bytes, int offset) {
    return(NativeShort.byteToShort(bytes, offset));
  }
  
  private byte[] getCanonicalFormOfLongValue(long i) {
    return(NativeLong.longToByte(i));
  }
  private long getLongValueOfCanonicalForm(byte[] bytes, int offset) {
    return(NativeLong.byteToLong(bytes, offset));
  }
  
  private byte[] getBytes(byte[] src, int offset, int length) {
    byte[] dest = null;
    // Returns null for a zero or negative length instead of an empty array.
    if (length > 0) {
      dest = new byte[length];
      System.arraycopy(src, offset, dest, 0, length);
    }
    return(dest);
  }

  public byte[] getContentToOverwrite() {

    // 17 bytes = 1 status byte plus two 8-byte longs, the same tail that getContextToWrite places
    // at OVERWRITE_OFFSET.
    byte[] content = new byte[17];

    int nextOffset = 0;

    // overwrite transaction status
    content[nextOffset++] = m_transactionStatus;

    // overwrite last committed transaction id.
    System.arraycopy(getCanonicalFormOfLongValue(m_lastCommittedTransactionId), 0,
                       content, nextOffset, NativeLong.LENGTH_IN_BYTES);
    nextOffset += NativeLong.LENGTH_IN_BYTES;

    // overwrite commitment timestamp.
    System.arraycopy(getCanonicalFormOfLongValue(m_commitmentTimestamp), 0,
                       content, nextOffset, NativeLong.LENGTH_IN_BYTES);
    nextOffset += NativeLong.LENGTH_IN_BYTES;

    return(content);
  }
  
  public byte[] getContextToWrite() {
    
    // Fixed-size buffer; the writes below must fill exactly HEADER_LENGTH bytes.
    byte[] content = new byte[HEADER_LENGTH];
    
    int nextOffset = 0;
    
    // write redo-entry-length
    System.arraycopy(getCanonicalFormOfShortValue(m_headerLength), 0,
        content, nextOffset, NativeShort.LENGTH_IN_BYTES);
    nextOffset += NativeShort.LENGTH_IN_BYTES;
    
    // write major version.
    System.arraycopy(getCanonicalFormOfShortValue(m_majorVersion), 0,
        content, nextOffset, NativeShort.LENGTH_IN_BYTES);
    nextOffset += NativeShort.LENGTH_IN_BYTES;
    
    // write minor number.
    System.arraycopy(getCanonicalFormOfShortValue(m_minorVersion), 0,
        content, nextOffset, NativeShort.LENGTH_IN_BYTES);
    nextOffset += NativeShort.LENGTH_IN_BYTES;
    
    // write transaction id.
    System.arraycopy(getCanonicalFormOfLongValue(m_transactionId), 0,
        content, nextOffset, NativeLong.LENGTH_IN_BYTES);
    nextOffset += NativeLong.LENGTH_IN_BYTES;
    
    // write timestamp.
    System.arraycopy(getCanonicalFormOfLongValue(m_timestamp), 0,
        content, nextOffset, NativeLong.LENGTH_IN_BYTES);
    nextOffset += NativeLong.LENGTH_IN_BYTES;
    
    // write flags
    System.arraycopy(m_flags, 0, content, nextOffset, m_flags.length);
    // Advances by the actual flag length. The status therefore lands at OVERWRITE_OFFSET
    // (2+2+2+8+8+2 = 24) only when the flags are 2 bytes.
    nextOffset += m_flags.length;

    // overwrite transaction status
    content[nextOffset++] = m_transactionStatus;

    // overwrite last committed transaction id.
    System.arraycopy(getCanonicalFormOfLongValue(m_lastCommittedTransactionId), 0,
        content, nextOffset, NativeLong.LENGTH_IN_BYTES);
    nextOffset += NativeLong.LENGTH_IN_BYTES;
    
    // overwrite commitment timestamp.
    System.arraycopy(getCanonicalFormOfLongValue(m_commitmentTimestamp), 0,
                       content, nextOffset, NativeLong.LENGTH_IN_BYTES);
    nextOffset += NativeLong.LENGTH_IN_BYTES;

    return(content);
  }
  
  public int setContextFromRead(byte[] context, int offset, int length) {
    // Requires exactly HEADER_LENGTH bytes to be available from offset. The check runs only when
    // assertions are enabled.
    assert(context != null && context.length >= offset + length
           && length == HEADER_LENGTH);
    int nextOffset = offset;
    m_headerLength = getShortValueOfCanonicalForm(context, nextOffset);
    nextOffset += NativeShort.LENGTH_IN_BYTES;
    m_majorVersion = getShortValueOfCanonicalForm(context, nextOffset);
    nextOffset += NativeShort.LENGTH_IN_BYTES;
    m_minorVersion = getShortValueOfCanonicalForm(context, nextOffset);
    nextOffset += NativeShort.LENGTH_IN_BYTES;
    m_transactionId = getLongValueOfCanonicalForm(context, nextOffset);
    nextOffset += NativeLong.LENGTH_IN_BYTES;
    m_timestamp = getLongValueOfCanonicalForm(context, nextOffset);
    nextOffset += NativeLong.LENGTH_IN_BYTES;
    // The flags are always read as 2 bytes, matching the default array set by resetState.
    m_flags = getBytes(context, nextOffset, 2);
    nextOffset += 2;
    // The status byte sits right after the flags, at the same position getContextToWrite and
    // getContentToOverwrite use.
    m_transactionStatus = context[nextOffset++];
    m_lastCommittedTransactionId = getLongValueOfCanonicalForm(context, nextOffset);
    nextOffset += NativeLong.LENGTH_IN_BYTES;
    m_commitmentTimestamp = getLongValueOfCanonicalForm(context, nextOffset);
    nextOffset += NativeLong.LENGTH_IN_BYTES;
    // Returns the position just past the header, which is offset + 41 with the field sizes above.
    return(nextOffset);
  }
  
  /**
   * Returns a readable representation of this transaction header containing
   * all of the known class header/state information.
   */
  public String toString() {
    StringBuffer buf = new StringBuffer("\n"+"major ver. = " + m_majorVersion);
    buf.append("\n"+"minor ver. = " + m_minorVersion);
    buf.append("\n"+"header len = " + m_headerLength);
    // The raw status byte is widened to int and looked up in the name map.
    buf.append("\n"+"tx status = " +
               STATUS_DESCRIPTION.get((int) m_transactionStatus));
    buf.append("\n"+"tx id = " + m_transactionId);
    buf.append("\n"+"prior tx id = " + m_lastCommittedTransactionId);
    buf.append("\n"+"created time = " + m_timestamp);
    buf.append("\n"+"committed time = " + m_commitmentTimestamp);
    return(buf.toString());
  }
}
