package com.drabenix.server.log;

import com.drabenix.server.workunit.Variable;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.xml.XMLConstants;
import com.drabenix.xml.types.XSDateTime;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TimeZone;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * The XML layout for the TLLogging package. This layout is very similar in form
 * to the org.apache.log4j.xml package, but is not compliant with the XML schema
 * that Log4j introduced. Because of this fact, the TLLogging package has its
 * own layout object.
 * <p>
 * This layout object is not design or tested to work with multiple appenders
 * within one log.
 */


public final class Log4JXMLLayout extends org.apache.log4j.Layout
{

	/**
	 * Stores a set of buffers to be used to produce the formatted log event.
	 */
	private static final List<UnsyncStringBuffer> BIG_BUFFER_LIST = new ArrayList<UnsyncStringBuffer>();

	/**
	 * The default time zone, taken once at class load; each event's offset is that of its own date.
	 */
	private static final TimeZone LOCAL_TIMEZONE = TimeZone.getDefault();

	/**
	 * Reused XSDateTime instances; every access is synchronized on the stack itself.
	 */
	private static final Stack<XSDateTime> POOL_DATE_TIMES = new Stack<XSDateTime>();

	/**
	 * @see org.apache.log4j.Layout#format(LoggingEvent)
	 */
	public final String format(LoggingEvent event)
	{
		//Get the defined buffer to use during this method
		UnsyncStringBuffer buffer = Log4JXMLLayout.checkoutBigBuffer();

		//All logs will begin with a XML logger beginning tag
		String logName = event.getLoggerName();
		// The logger name becomes the element name without encoding, so log names must be valid
		// XML names.
		buffer.append("<").append(logName).append(" level='").append(
			event.getLevel()).append("' time='");
		formatTimeStamp(buffer, event.timeStamp)
			.append("'>")
			.append(Layout.LINE_SEP);

		//The message of this event must be a LogEvent
		LogEvent logEvent = (LogEvent) event.getMessage();

		//Format the default message with XML tag '<message>'
		String logMessage = (String) logEvent.get("message");
		buffer.append("\t<message>");
		// The event message is encoded inline as an XML value, while the exception message below
		// goes into CDATA.
		escapeText(buffer, logMessage, true);
		buffer.append("</message>").append(Layout.LINE_SEP);

		//Format exceptional data with '<exception>'
		Throwable t = (Throwable) logEvent.get("exception");
		if (t != null)
		{
			//Dump stack trace info from the exception
			StringWriter strWriter = new StringWriter();
			t.printStackTrace(new PrintWriter(strWriter));

			//Chunk data and format with XML tags (<message> and <stacktrace>)
			buffer.append("\t<exception>").append(Layout.LINE_SEP);
			buffer.append("\t\t<message>");
			String exceptionMessage = t.getMessage();
			if (exceptionMessage != null)
			{
				buffer.append("<![CDATA[");
				escapeText(buffer, exceptionMessage, false);
				buffer.append("]]>");
			}
			buffer.append("</message>").append(Layout.LINE_SEP).append("\t\t<stacktrace>");
			String strTrace = strWriter.toString();
			buffer.append(Layout.LINE_SEP);
			buffer.append("\t\t\t").append("<![CDATA[");
			buffer.append(Layout.LINE_SEP);
			// Every stack trace line is indented by four tabs.
			escapeMultiLineText(buffer, strTrace, "\t\t\t\t");
			buffer.append(Layout.LINE_SEP);
			buffer.append("\t\t\t").append("]]>");
			buffer.append(Layout.LINE_SEP);
			buffer.append("</stacktrace>").append(Layout.LINE_SEP).append("\t</exception>");
		}

		String functionType = (String) logEvent.get("function");

		//Only log extra info when type is present.
		if (functionType != null)
		{
			//Format the function with XML tag '<function>'
			buffer.append("\t<function type='");
			XMLConstants.encodeAttributeValue(buffer, functionType);
			buffer.append("' session-id='");
			XMLConstants.encodeAttributeValue(buffer, logEvent.get("session-id"));
			buffer.append("' request-id='");
			XMLConstants.encodeAttributeValue(buffer, logEvent.get("request-id"));
			buffer.append("' user-name='");
			XMLConstants.encodeAttributeValue(buffer, logEvent.get("user-name"));
			buffer.append("' cci='");
			XMLConstants.encodeAttributeValue(buffer, logEvent.get("cci"));

			// auto-commit and tx-isolation attributes are written only when present.
			Boolean autoCommit = (Boolean) logEvent.get("auto-commit");
			if (autoCommit != null)
			{
				buffer.append("' auto-commit='").append(autoCommit);
			}

			Integer transIso = (Integer) logEvent.get("tx-isolation");
			if (transIso != null)
			{
				buffer.append("' tx-isolation='").append(transIso);
			}
			buffer.append("'>").append(Layout.LINE_SEP);

			//Format the statement with XML tag '<statement>'
			String statement = (String) logEvent.get("statement");
			// The statement, its variables and its query options appear only for a non-empty
			// statement.
			if (statement != null && statement.length() != 0)
			{
				buffer.append("\t\t<statement>");
				buffer.append(Layout.LINE_SEP);
				buffer.append("\t\t\t").append("<![CDATA[");
				buffer.append(Layout.LINE_SEP);
				escapeMultiLineText(buffer, statement, "\t\t\t\t");
				buffer.append("\t\t\t").append("]]>");
				buffer.append(Layout.LINE_SEP);
				buffer.append("\t\t").append("</statement>").append(Layout.LINE_SEP);

				//Statement variables with tag '<statement-variables>'
				Map variables =
					(Map) logEvent.get("statement-variables");
				if (variables != null)
				{
					buffer.append("\t\t<statement-variables>");
					buffer.append("<![CDATA[");
					// Variable map values must be Variable, while query-option values must be
					// String; see escapeText(Map).
					appendMappedValues(buffer, variables, true);
					buffer.append("]]>");
					buffer.append("</statement-variables>").append(Layout.LINE_SEP);
				}

				//Query Options for the statement
				Map querOptions = (Map) logEvent.get("statement-query-options");
				if (querOptions != null)
				{
					buffer.append("\t\t<query-options>");
					buffer.append("<![CDATA[");
					appendMappedValues(buffer, querOptions, false);
					buffer.append("]]>");
					buffer.append("</query-options>").append(Layout.LINE_SEP);
				}
			}
			//Close function data
			buffer.append("\t").append("</function>").append(Layout.LINE_SEP);
		}

		//Close out event
		buffer
			.append("</")
			.append(logName)
			.append(">")
			.append(Layout.LINE_SEP)
			.append(Layout.LINE_SEP);

		//Convert to Java String and put buffer back into the pool
		String formattedMessage = buffer.toString();

		// The buffer goes back to the pool only after toString. An exception earlier in format
		// leaves it out of the pool.
		Log4JXMLLayout.checkinBigBuffer(buffer);

		return formattedMessage;
	}

	private static void appendMappedValues(
		UnsyncStringBuffer buffer,
		Map variables,
		boolean encodeXMLEntitities)
	{
		UnsyncStringBuffer raw = new UnsyncStringBuffer();
		escapeText(raw, variables, encodeXMLEntitities);
		XMLConstants.encodeCDATASection(buffer, raw.toString());
	}

	/**
	 * Returns false as this object does know how to handle throwable objects.
	 *
	 * @return false as this object does know how to handle throwable objects.
	 */
	public boolean ignoresThrowable()
	{
		return false;
	}

	/**
	 * No operation. This object performs all of its initialization upon
	 * construction.
	 */
	public void activateOptions()
	{
		//Do nothing as this object does not require activation.
	}

	/**
	 * Fetches a buffer object to use. This method is thread safe.
	 *
	 * @return buffer object to use.
	 */
	private static synchronized UnsyncStringBuffer checkoutBigBuffer()
	{
		// Takes the first pooled buffer or creates one of capacity 1024. The pool grows to the
		// peak number of concurrent format calls, and buffers are never discarded.
		UnsyncStringBuffer buffer;
		synchronized (Log4JXMLLayout.BIG_BUFFER_LIST)
		{
			if (Log4JXMLLayout.BIG_BUFFER_LIST.isEmpty())
			{
				buffer = new UnsyncStringBuffer(1024);
			}
			else
			{
				buffer = Log4JXMLLayout.BIG_BUFFER_LIST.remove(0);
			}
		}
		return buffer;
	}

	/**
	 * Clears a buffer object and puts it back into the pool.
	 *
	 * @param buffer object to clear and put in the pool.
	 */
	private static synchronized void checkinBigBuffer(UnsyncStringBuffer buffer)
	{
		// Cleared before it goes back, so the next checkout starts empty.
		buffer.clear();
		synchronized (Log4JXMLLayout.BIG_BUFFER_LIST)
		{
			Log4JXMLLayout.BIG_BUFFER_LIST.add(buffer);
		}
	}

	/**
	 * The instance is popped under the lock, used by this thread alone, and pushed back only after
	 * it has been appended.
	 */
	private static UnsyncStringBuffer formatTimeStamp(UnsyncStringBuffer buffer, long timeStamp)
	{
		//Get cached instanceof XSDateTime
		XSDateTime formatedTime;
		synchronized (Log4JXMLLayout.POOL_DATE_TIMES)
		{
			if (Log4JXMLLayout.POOL_DATE_TIMES.isEmpty())
			{
				formatedTime = new XSDateTime();
			}
			else
			{
				formatedTime = Log4JXMLLayout.POOL_DATE_TIMES.pop();
			}
		}

		//Format the request time stamp
		formatedTime.attach(timeStamp, LOCAL_TIMEZONE.getOffset(timeStamp));
		buffer.append(formatedTime);

		synchronized (Log4JXMLLayout.POOL_DATE_TIMES)
		{
			Log4JXMLLayout.POOL_DATE_TIMES.push(formatedTime);
		}

		return buffer;
	}

	/**
	 * Appends the <code>text</code> to the <code>buffer</code>, encoded as a
	 * single XML value or as CDATA content.
	 *
	 * @param buffer buffer holding the <code>text</code> to encode.
	 * @param text text to stored in the <code>buffer</code>.
	 */
	private static void escapeText(UnsyncStringBuffer buffer, String text, boolean inlineXML)
	{
		if (inlineXML)
		{
			com.drabenix.util.xml.XMLConstants.encodeXMLValue(buffer, text);
		}
		else
		{
			XMLConstants.encodeCDATASection(buffer, text);
		}
	}

	/**
	 * Appends the <code>text</code> to the <code>buffer</code> line by line,
	 * each line indented and encoded as CDATA content.
	 *
	 * @param buffer buffer holding the <code>text</code> to encode.
	 * @param text text to stored in the <code>buffer</code>.
	 */
	private static void escapeMultiLineText(UnsyncStringBuffer buffer, String text, String indent)
	{
		// Splits on '\n' and drops a preceding '\r'. For example, "a\r\nb" gives lines "a" and
		// "b". Empty lines still get the indent. Text ending in a newline adds no extra empty
		// line.
		int prevIndex = 0;
		int len = text.length();
		for (int i = 0; i < len; i++)
		{
			if (text.charAt(i) == '\n')
			{
				int endIndex = i;
				if (i > 0 && text.charAt(i - 1) == '\r')
				{
					endIndex--;
				}

				//Output the line of text
				buffer.append(indent);
				XMLConstants.encodeCDATASection(buffer, text, prevIndex, endIndex - prevIndex);
				buffer.append(Layout.LINE_SEP);
				prevIndex = i + 1;
			}
		}
		if (prevIndex < len)
		{
			buffer.append(indent);
			XMLConstants.encodeCDATASection(buffer, text, prevIndex, len - prevIndex);
			buffer.append(Layout.LINE_SEP);
		}
	}

	/**
	 * @return the <code>buffer</code> with the entries appended as
	 *         comma separated key=value pairs.
	 */
	private static UnsyncStringBuffer escapeText(
		UnsyncStringBuffer buffer,
		Map variables,
		boolean escapeXMLValue)
	{
		// Writes comma-separated key=value pairs, for example "x=1,y=2". The flag only selects the
		// value type (Variable or String); no encoding is done here.
		Iterator entryIter = variables.entrySet().iterator();
		while (entryIter.hasNext())
		{
			Map.Entry nextEntry = (Map.Entry) entryIter.next();

			String key = (String) nextEntry.getKey();
			buffer.append(key).append('=');

			//Append the value of the of the key (2 cases)
			if (escapeXMLValue)
			{
				//We have a value to deal with
				Variable variable = (Variable) nextEntry.getValue();
				buffer.append(variable.getValue());
			}
			else
			{
				String value = (String) nextEntry.getValue();
				//Append the basic value
				buffer.append(value);
			}

			if (entryIter.hasNext())
			{
				buffer.append(',');
			}
		}
		return buffer;
	}
}
