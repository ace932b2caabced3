/*
 * Writes one Backup element per tape of a tape set into an OutputSequence, each holding the set's
 * name as an attribute and four child elements: start time, tape type, status and duration.
 * serialize loops over the tapes and stores each one in m_currentTape, which every getter reads.
 * Each storeElement raises m_currentDepth and each storeText lowers it, so the depth drops back
 * after every child, and serialize drops it once more after each tape. Duration is the gap between
 * the label and result date-time strings, parsed into Calendars.
 */
package com.drabenix.server.backup.device;

import com.drabenix.error.TLException;
import com.drabenix.server.dataobjects.Tape;
import com.drabenix.server.dataobjects.Tapeset;
import com.drabenix.server.datatypes.CalendarExtension;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xquery.Namespaces;

import java.util.Calendar;
import java.util.Enumeration;

public class TapeSetSerializer {

  /**
   * A result status code equal to this marks the tape Completed; any other code marks it Failed.
   */
  private final static int STATUS_OK = 0;

  private final static CharString COMPLETED =    new CharString("Completed");
  private final static CharString IN_PROGRESS = new CharString("In Progress");
  private final static CharString ERROR =       new CharString("Failed");

  private final static CharString BACKUP =            new CharString("Backup");
  private final static CharString BACKUP_NAME_ATTR =  new CharString("Name");

  private final static CharString TAPE_START_TIME_ELEM =     new CharString("StartTime");
  private final static CharString TAPE_TYPE_ELEM =           new CharString("Type");
  private final static CharString TAPE_STATUS_ELEM =         new CharString("Status");
  private final static CharString TAPE_DURATION_ELEM =       new CharString("Duration");


  private OutputSequence    m_outputSequence;
  private Tapeset           m_tapeset;
  private Tape              m_currentTape;
  /**
   * Nesting level passed to every store call; serialize resets it to 0 and each tape should leave
   * it there again.
   */
  private int               m_currentDepth;

  public TapeSetSerializer(OutputSequence outputSequence, Tapeset tapeset) {
    assert outputSequence != null;
    assert tapeset != null;

    m_outputSequence = outputSequence;
    m_tapeset        = tapeset;
    m_currentTape    = null;
    m_currentDepth   = 0;
  }

  public void serialize() throws TLException {
    m_currentDepth = 0;
    // With no tapes nothing is written, not even an empty Backup element.
    if(m_tapeset.getTapeCount() > 0) {
      
      Enumeration tapeEnum = m_tapeset.enumerateTape();
      while(tapeEnum.hasMoreElements()) {
        
        // Opens Backup at depth 0, so the Name attribute and the children below are stored at
        // depth 1; the name comes from the set and is the same for every tape.
        storeElement(BACKUP);
        storeAttribute(BACKUP_NAME_ATTR, new CharString(m_tapeset.getName()));

        m_currentTape = (Tape) tapeEnum.nextElement();
        serializeTape();
        // Undoes the increment from storeElement(BACKUP), so the next tape starts again at depth
        // 0.
        decreasement();
      }
    }
  }

  /**
   * The order of these calls fixes the order of the child elements.
   */
  private void serializeTape() throws TLException {
    // <StartTime>
    //   start date time string
    // </StartTime>
    serializeStartTime();

    // <Type>
    //   type string
    // </Type>
    serializeTapeType();

    // <Status>
    //   status string
    // </Status>
    serializeStatus();

    // <Duration>  
    //   duration string
    // </Duration>
    serializeDuration();
  }

  private void serializeStartTime() throws TLException {
    storeElement(TAPE_START_TIME_ELEM); 
    storeText(new CharString(getStartDateTime())); 
  }

  private void serializeTapeType() throws TLException {
    storeElement(TAPE_TYPE_ELEM); 
    storeText(new CharString(m_currentTape.getType().toString())); 
  }

  private void serializeStatus() throws TLException {
    storeElement(TAPE_STATUS_ELEM); 
    storeText(getStatus()); 
  }
  
  private void serializeDuration() throws TLException {
    storeElement(TAPE_DURATION_ELEM); 
    CharArrayReference str;
    // getStatus returns the IN_PROGRESS constant itself, so this test holds when the tape has no
    // result or no result status. Such a tape gets empty duration text, because getCalendar(false)
    // needs result date and time to exist.
    if (IN_PROGRESS.equals(getStatus())) {
      str = CharString.NULL_REFERENCE;
    }
    else {
      str = new CharString(getDuration());
    }
    storeText(str);
  }
  
  /**
   * Label date string, one blank, then label time string, unchanged; no parsing happens here.
   */
  private String getStartDateTime() {
    // label date and time separated by a blank
    StringBuffer sb = new StringBuffer(m_currentTape.getLabel().getDate()); 
    sb.append(" ").append(m_currentTape.getLabel().getTime());
    return sb.toString();
  }
  
  private CharString getStatus() {
    // status
    CharString strStatus;
    // A missing result or a missing result status both count as In Progress; only then is getCode
    // never called.
    if (null == m_currentTape.getResult() || null == m_currentTape.getResult().getStatus()) {
      strStatus = IN_PROGRESS;
    }
    else {
      if (STATUS_OK == m_currentTape.getResult().getStatus().getCode()) {
        strStatus = COMPLETED;
      }
      else {
        strStatus = ERROR;
      }
    }
    return strStatus;
  }

  private String getDuration() throws TLException {
    CalendarExtension labelCalendar = new CalendarExtension(getCalendar(true));
    
    // diff is treated as milliseconds from label time to result time.
    long diff = labelCalendar.duration(getCalendar(false));

    // milliseconds per hour
    final long hr = 3600000L;
    
    // Example: diff 5025000 gives hours 1 and remain 1425000, then min 23 and remain 45000, then
    // sec 45, so the result is "01:23:45"; leftover milliseconds are dropped.
    int hours = (int)(diff / hr);
    int remain = (int)(diff % hr);
    int min = remain / 60000;
    remain %= 60000;
    int sec = remain / 1000;
    
    StringBuffer buf = new StringBuffer();

    appendPrefixZero(buf, hours);
    // Hours are not capped, so 100 or more hours print with three or more digits.
    buf.append(hours).append(':');

    appendPrefixZero(buf, min);
    buf.append(min).append(':');

    appendPrefixZero(buf, sec);
    buf.append(sec);
      
    return buf.toString();
  }
  
  /**
   * Adds one leading "0" for any value under 10, so each field is at least two digits wide.
   */
  private void appendPrefixZero(StringBuffer buf, int i) {
    if(i < 10) {
      buf.append("0");
    }
  }


  /**
   * Date is read as month-day-year, split at the first and last '-'; time as hour:minute:second,
   * split at the first and last ':'. Any failure (null string, missing separator, non-numeric
   * part) is wrapped in a TLException.
   */
  private Calendar getCalendar(boolean forLabel) throws TLException { 

    Calendar cal = Calendar.getInstance();

    try {

      String date = null;
      String time = null;
    
      // date
      if (forLabel) {
        date = m_currentTape.getLabel().getDate();
        time = m_currentTape.getLabel().getTime();
      }
      else {
        date = m_currentTape.getResult().getDate();
        time = m_currentTape.getResult().getTime();
      }
  
      int d1 = date.indexOf('-');
      int d2 = date.lastIndexOf('-');
      
      int mon = Integer.parseInt(date.substring(0, d1));
      // Calendar months count from 0, so "12" becomes 11.
      mon--;
      int day = Integer.parseInt(date.substring(d1 + 1, d2));
      int yr = Integer.parseInt(date.substring(d2 + 1));

      // time
      d1 = time.indexOf(':');
      d2 = time.lastIndexOf(':');
      int hour = Integer.parseInt(time.substring(0, d1));
      int min = Integer.parseInt(time.substring(d1 + 1, d2));
      int sec = Integer.parseInt(time.substring(d2 + 1));
      
      cal.set(yr, mon, day, hour, min, sec);
      return cal;  
    }
    catch(Exception e){
      throw new TLException(e);
    }
  }

  
  /**
   * Text goes in at the current depth, then the depth falls back to the level its element was
   * opened at.
   */
  private void storeText(CharArrayReference text) throws TLException {
    m_outputSequence.storeText(1,
                               text,
                               m_currentDepth,               
                               true);
    decreasement();
  }

  /**
   * Element in the TIG namespace with the TIG prefix, no attributes and not empty; raising the
   * depth puts its attributes and text one level deeper.
   */
  private void storeElement(CharArrayReference element) throws TLException {
    m_outputSequence.storeElement(
      1,
      Namespaces.TIG_PREFIX,
      getElement(element),
      m_currentDepth,               
      null,  // attribute list
      false  // emptyElement
    );
    increasement();
  }

  /**
   * Attribute with no namespace, a single space before its name, none around '=' and a quoted
   * value; the depth is left unchanged.
   */
  private void storeAttribute(CharArrayReference name, CharArrayReference value) throws TLException {
    AttributeMarkup markup = new AttributeMarkup();
    markup.setWhiteSpaceBeforeName(new CharString(" "));
    markup.setWhiteSpaceBeforeEquals(CharString.NULL_REFERENCE);
    markup.setWhiteSpaceAfterEquals(CharString.NULL_REFERENCE);
    m_outputSequence.storeAttribute(1,
                                    null,  // uri
                                    getAttribute(name),  
                                    value,
                                    m_currentDepth,               
                                    null,
                                    markup,
                                    true   // addQuotation
                                    );
  }

  /**
   * Uses the output's name table when there is one; otherwise a new QName is built on each call.
   */
  private QName getElement(CharArrayReference elementName) {
    QNameTable nameTable = m_outputSequence.getNameTable();
    QName qname;
    if (nameTable != null) {
      qname = nameTable.get(Namespaces.TIG_URI, elementName);
    } else {
      qname =new QName(Namespaces.TIG_URI, elementName);
    }
    return qname;
  }
  
  private QName getAttribute(CharArrayReference attrName) {
    QNameTable nameTable = m_outputSequence.getNameTable();
    QName qname;
    if (nameTable != null) {
      qname = nameTable.get(null, attrName);
    } else {
      qname =new QName(null, attrName);
    }
    return qname;
  }
  
  private void increasement() {
    m_currentDepth++;  
  }

  private void decreasement() {
    m_currentDepth--;
  }
}
