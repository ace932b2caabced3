/*
 * Parses a fixed-layout status record from a char buffer supplied by the caller into public
 * fields. The fields cover how much was streamed and how much remains, the first and last node
 * indexes with their field values, and whether the stream is exhausted or in its first window.
 * parse() must run after the buffer has been filled; until then the fields keep their previous
 * values.
 */
package com.drabenix.xquery.tlx.streaming;

import com.drabenix.util.io.NativeReader;
import com.drabenix.xquery.tlx.NodeIndex;

public final class StreamInfo {

  // For the stream information buffer.
  public static final int BUFFER_SIZE = 32;

  public int m_streamed;

  public int m_remaining;

  public NodeIndex m_firstIndex;

  public NodeIndex m_lastIndex;

  public boolean m_isExhausted;

  public boolean m_isFirstWindow;

  public char[] m_buffer;

  public StreamInfo(char[] buffer) {
    assert buffer != null : "StreamInfo(): buffer is null.";

    // The caller's array is stored itself, so refilling it and calling parse() again updates these
    // fields.
    m_buffer = buffer;
    m_firstIndex = new NodeIndex();
    m_lastIndex = new NodeIndex();
  }

  public void parse() {
    // Offsets are in chars: counts at 0 and 2, indexes at 4 and 8, their field values at 12 and
    // 14, and flags at 16 and 18.
    m_streamed = NativeReader.readInt(m_buffer, 0);
    m_remaining = NativeReader.readInt(m_buffer, 2);
    m_firstIndex.read(m_buffer, 4);
    m_lastIndex.read(m_buffer, 8);
    m_firstIndex.m_field = NativeReader.readInt(m_buffer, 12);
    m_lastIndex.m_field = NativeReader.readInt(m_buffer, 14);
    // From here "m_isExhausted" and "m_isFirstWindow" can be deduced.
    m_isExhausted = (NativeReader.readInt(m_buffer, 16) > 0);
    // Each flag is true only for a positive value; zero or a negative value leaves it false.
    m_isFirstWindow = (NativeReader.readInt(m_buffer, 18) > 0);
  }

  public final int getStreamed() {
    return m_streamed;
  }

  public final int getRemaining() {
    return m_remaining;
  }

  public final NodeIndex getFirstIndex() {
    return m_firstIndex;
  }

  public final NodeIndex getLastIndex() {
    return m_lastIndex;
  }

  public final boolean isExhausted() {
    return m_isExhausted;
  }

  public final boolean isFirstWindow() {
    return m_isFirstWindow;
  }
}
