/*
 * Holds a collection URI followed by a slash in a fixed buffer, and replaces the document unique
 * id written after that prefix. The buffer is exposed as a character sequence with offset 0 and
 * length m_length. Each setDocumentUniqueId call first trims off the id written by the previous
 * call, so repeated calls replace the id rather than append to it.
 */
package com.drabenix.xquery.tlx;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;
import com.drabenix.xquery.tlx.jni.JXQuery;

public class DocumentURI implements CharArrayReference {
	
  /**
   * Sized once in the constructor; the collection prefix and slash are never rewritten afterwards.
   */
  protected final char m_buffer[];
  /**
   * Characters in use: the prefix, the slash and the current id.
   */
  protected int m_length;

  /**
   * Length of the id written last. It is subtracted before the next write so that only the prefix
   * remains.
   */
  protected int m_lastDocumentUniqueIdLength;

  private static final int MAXIMUM_DOCUMENT_URI_SIZE = 1024;

  /**
   * Constructor of the DocumentURI object.
   */
  public DocumentURI(CharArrayReference collectionURI) {
    
    assert collectionURI != null : "DocumentURI(): collectionURI is null.";
    m_length = collectionURI.length();
    // For a 10-character collection URI the buffer is 1034 chars; prefix plus slash take 11,
    // leaving 1023 for the id.
    m_buffer = new char[m_length+MAXIMUM_DOCUMENT_URI_SIZE];
    System.arraycopy(collectionURI.getArray(), collectionURI.getOffset(), m_buffer , 0, m_length);
    m_buffer[m_length++] = '/';
  }


  /**
   * Get a document URI from this container.
   */
  public final String toString() {
    // Builds a new String from the current contents on every call, so it reflects the id set most
    // recently.
    return new String(m_buffer, 0, m_length);
  }
  

  /**
   * CharSequence method: length().
   */
  public final int length() {
    return m_length;
  }
  

  /**
   * CharSequence method: subsequence().
   */
  public final CharSequence subSequence(int start, int end) {
    assert start >= 0 && start < m_length && end >= 0 &&
      end <= m_length && end-start >= 0 : "DocumentURI::subSequence(): start and end inconsistent.";

    return new CharString(m_buffer, start, end-start);
  }
  

  /**
   * CharSequence method: charAt().
   */
  public final char charAt(int index) {
    assert index >= 0 && index < m_length : "DocumentURI::subSequence(): index out of bounds.";

    return m_buffer[index];
  }
  

  /**
   * CharArrayReference method: getElementClass().
   */
  public Class<?> getElementClass() {
    return char.class;
  }
  

  /**
   * CharArrayReferenc method: getArray().
   */
  public final char[] getArray() {
    return m_buffer;
  }
  

  /**
   * CharArrayReferenc method: getOffset().
   */
  public final int getOffset() {
    return 0;
  }
  

  /**
   * CharArrayReferenc method: getLength().
   */
  public final int getLength() {
    return m_length;
  }
  

  /**
   * CharArrayReferenc method: copy().
   */
  public final CharArrayReference copy(boolean shared) {
    // The shared flag is not consulted; the result covers the buffer's first m_length characters.
    return new CharString(m_buffer, 0, m_length);
  }
  

  /**
   * CharArrayReferenc method: release().
   */
  public final void release() {
    // intentionally left blank.
  }
  

  /**
   * CharArrayReferenc method: getSubSequence().
   */
  public final CharArrayReference getSubSequence(int start, int end) {
    assert start >= 0 && start < m_length && end >= 0 && 
      end <= m_length && end-start >= 0 : "DocumentURI::getSubSequence(): start and end inconsistent.";

    return new CharString(m_buffer, start, end-start);
  }


  /**
   * Char array reference method: indexeOf().
   */
  public final int indexOf(char ch) {
    return indexOf(ch, 0);
  }


  /**
   * Char array reference method: indexeOf().
   */
  public final int indexOf(char ch, int fromIndex) {
    
		int found = -1;

		// Linear scan that stops at the first match; returns -1 when there is no match or
		// fromIndex is at or past m_length.
		for(int i = fromIndex; i < m_length ; i++)
			if (m_buffer[i] == ch) {
				found = i;
				break;
			}

		return found;
  }
  

  /**
   * CharArrayReference method: equals().
   */
  public final boolean equals(CharSequence charSequence) {

    assert charSequence != null : "DocumentURI::equals(): charSequence is null.";
    int length = charSequence.length();
    // Lengths are compared first, so characters are only checked for sequences of equal length.
    if (m_length == length) {
			for (int i=0; i<length; i++) {
				if (m_buffer[i] != charSequence.charAt(i))
					return false;
			}
      return true;
    }
    return false;
  }
  
	
	/**
	 * Object method: hashCode()
   */
  public final int hashCode() {
    return Strings.hashCode(this);
  }


  /**
   * Comparable method: compareTo()
   */
	public final int compareTo(Object o) {

    CharSequence other = (CharSequence) o;
    int len1 = other.length(), len2 = m_length;
    int lim = Math.min(len1, len2);

    for(int k = 0; k < lim; k++) {
			char c1 = m_buffer[k];
			char c2 = other.charAt(k);
			if (c1 < c2)
				return -1;
			if (c1 > c2)
				return 1;
		}

    // When the common part is equal, the shorter one sorts first: with this as "a/b" and other as
    // "a/bc", len2 < len1 gives -1.
    return (len2 < len1) ? -1 : ((len2 > len1) ? 1 : 0);
  }


  /**
   * Set the document's unique id, read through the
   * underlying JX query.
   * @param jxQuery
   * @throws TLException
   */
  public final void setDocumentUniqueId(JXQuery jxQuery) throws TLException {

    assert jxQuery != null : "DocumentURI::setDocumentUniqueId(): jxQuery is null.";
    // With an 11-char prefix and an old 5-char id, m_length drops from 16 to 11; a new 7-char id
    // then brings it to 18.
    m_length -= m_lastDocumentUniqueIdLength;
    m_lastDocumentUniqueIdLength = 0;
    // Reads the id into the buffer just after the prefix, with the remaining capacity as the
    // limit, and adds the returned count to both lengths.
    long result = jxQuery.readUniqueId(0, m_buffer, m_length, m_buffer.length - m_length);
    m_length += result;
    m_lastDocumentUniqueIdLength += result;
  }
  

  /**
   * Set the document's unique id from a String value.
   * @param uniqueId
   */
  public final void setDocumentUniqueId(String uniqueId) {

    assert uniqueId != null : "DocumentURI::setDocumentUniqueId(): uniqueId is null.";
    m_length -= m_lastDocumentUniqueIdLength;
    m_lastDocumentUniqueIdLength = 0;
    int result = uniqueId.length();
    // No capacity check here: String.getChars throws IndexOutOfBoundsException if the id does not
    // fit in the remaining room.
    uniqueId.getChars(0, result, m_buffer, m_length);
    m_length += result;
    m_lastDocumentUniqueIdLength += result;
  }
  

}
