/*
 * Maps numeric data-type codes to header handler classes and to the byte size of each handler's
 * canonical part. getHeaderHandler picks and configures a handler for a node, and
 * getHeaderCanonicalSize reports how many canonical bytes a header with a given data type carries.
 * Both switches list the same set of codes, and every code that gets a StringHeaderHandler is
 * sized at 0, so a code added to one switch must be added to the other.
 */
package com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders;

import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers.BooleanHeader;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers.ByteHeader;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers.DateHeader;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers.DateTimeDurationHeader;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers.DateTimeHeader;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers.DoubleHeader;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers.FloatHeader;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers.GDayHeader;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers.GMonthDayHeader;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers.GMonthHeader;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers.GYearHeader;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers.GYearMonthHeader;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers.IntHeader;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers.LongHeader;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers.ShortHeader;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers.StringHeaderHandler;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers.TimeHeader;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers.UnsignedIntHeader;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers.UnsignedLongHeader;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers.UnsignedShortHeader;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers.YearMonthDurationHeader;

/**
 *  The FieldHeaderFactory associates header classes with data types.
 */
public class FieldHeaderFactory
{

  /**
   *  Returns the number of bytes to read given the passed header.
   *  
   *  @return an int representing the canonical size of the header
   */
  public static int getHeaderCanonicalSize(Header header)
  {
    // Zero is also the answer for a null header and for any code outside the table.
    int headerLength = 0;

    if (header != null)
    {

      // keyed by data type code
      switch (header.getDataType())
      {
      // These are exactly the codes for which getHeaderHandler builds a plain StringHeaderHandler,
      // which carries no canonical part.
      case 0:
      case 1:
      case 2:
      case 3:
      case 5:
      case 10:
      case 11:
      case 17:
      case 19:
      case 20:
      case 21:
      case 28:
      case 29:
      case 30:
      case 31:
      case 33:
      case 34:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 46:
      case 48:
      case 50:
        headerLength = 0;
        break;
      // Where the handler classes are shown, these sizes match their CANONICAL_HEADER_SIZE
      // constants: code 12 gives 2, as in BooleanHeader, and code 18 gives 8, as in DoubleHeader.
      case 12:
      case 13:
      case 47:
      case 51:
      case 54:
        headerLength = 2;
        break;
      case 14:
      case 25:
      case 26:
        headerLength = 6;
        break;
      // Code 15, the DateTimeHeader code, is the only 10-byte entry.
      case 15:
        headerLength = 10;
        break;
      case 16:
      case 18:
      case 27:
      case 35:
      case 53:
        headerLength = 8;
        break;
      case 22:
      case 23:
      case 24:
      case 32:
      case 49:
      case 52:
      case 55:
        headerLength = 4;
        break;
      default:
        headerLength = 0;
        break;
      }
    }

    return headerLength;
  }


  /**
   * Builds a handler for the given node and stamps the four values on it. The data-type switch
   * applies only to node types 2 and 3; every other node type gets a StringHeaderHandler whatever
   * its data type. For example, node type 1 with data type 12 yields a string handler, not a
   * BooleanHeader.
   */
  public static Header getHeaderHandler(int nodeType, int dataType, int instanceNumber, int fieldLength)
  {
    Header header = null;

    if ((nodeType == 3) || (nodeType == 2))
    {
      // keyed by data type code
      switch (dataType)
      {
      case 0:
      case 1:
      case 2:
      case 3:
      case 5:
      case 10:
      case 11:
      case 17:
      case 19:
      case 20:
      case 21:
      case 28:
      case 29:
      case 30:
      case 31:
      case 33:
      case 34:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 46:
      case 48:
      case 50:
        header = new StringHeaderHandler();
        break;
      case 12:
        header = new BooleanHeader();
        break;
      case 13:
      case 51:
        header = new ByteHeader();
        break;
      case 14:
        header = new DateHeader();
        break;
      case 15:
        header = new DateTimeHeader();
        break;
      case 16:
        header = new DateTimeDurationHeader();
        break;
      case 18:
        header = new DoubleHeader();
        break;
      case 22:
        header = new FloatHeader();
        break;
      case 23:
        header = new GDayHeader();
        break;
      case 24:
        header = new GMonthHeader();
        break;
      case 25:
        header = new GMonthDayHeader();
        break;
      case 26:
        header = new GYearHeader();
        break;
      case 27:
        header = new GYearMonthHeader();
        break;
      case 32:
        header = new IntHeader();
        break;
      case 35:
        header = new LongHeader();
        break;
      case 47:
        header = new ShortHeader();
        break;
      case 49:
        header = new TimeHeader();
        break;
      case 52:
        header = new UnsignedIntHeader();
        break;
      case 53:
        header = new UnsignedLongHeader();
        break;
      case 54:
        header = new UnsignedShortHeader();
        break;
      case 55:
        header = new YearMonthDurationHeader();
        break;
      // Codes outside the table reach this branch, and the assertion reports them only when
      // assertions are enabled.
      default:
        // blow up
        assert false : dataType + " is not a valid data type.";
        break;
      }
    }
    else
    {
      header = new StringHeaderHandler();
    }

    // set appropriate values on the header
    header.setDataType(dataType);
    header.setNodeType(nodeType);
    header.setInstanceNumber(instanceNumber);
    header.setFieldLength(fieldLength);

    // Each call returns a fresh instance, so handlers built for different fields never share
    // parsed canonical values.
    return header;
  }

}
