/*
 * Turns a LogEvent into an XML string. The root element is named by the event's log-name and
 * carries level and time attributes. Its children are a message, an optional exception with
 * message and stack trace, and an optional function element describing the request, its statement,
 * statement variables and query options. Text goes through XMLConstants, either as escaped element
 * text or as CDATA content, and attribute values go through attribute encoding.
 */
package com.drabenix.server.embedded.log;

import com.drabenix.server.workunit.Variable;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.xml.XMLConstants;
import com.drabenix.xml.types.XSDateTime;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;

public class TraceLogFormatter {
    private LogEvent m_logEvent;

    public TraceLogFormatter(LogEvent logEvent) {
        m_logEvent = logEvent;
    }

    public String getContents() {
        return format();
    }

    private String format() {
        UnsyncStringBuffer text = new UnsyncStringBuffer();
        // log-name is inserted without escaping as both the opening and the closing tag name.
        String logName = (String)m_logEvent.get("log-name");
        text.append('<');
        text.append(logName);
        text.append(" level='");
        text.append(m_logEvent.getLevel().getDescription());
        text.append("' time='");
        // time-stamp is held as a String and parsed to a long; a missing or non-numeric value
        // makes Long.parseLong throw NumberFormatException.
        formatTimeStamp(text, Long.parseLong((String)m_logEvent.get("time-stamp")));
        text.append("'>");
        {
            String val = (String)m_logEvent.get("message");
            text.append("<message>");
            // Passing true selects plain XML escaping, so the message is written without a CDATA
            // wrapper.
            escapeText(text, val, true);
            text.append("</message>");
        }
        {
            // The exception child is written only when the event carries a Throwable; the stack
            // trace is captured by printStackTrace into a StringWriter.
            Throwable val = (Throwable)m_logEvent.get("exception");
            if (val != null) {
                StringWriter out = new StringWriter();
                val.printStackTrace(new PrintWriter(out));
                text.append("<exception>").append("<message>");
                String msg = val.getMessage();
                if (msg != null) {
                    text.append("<![CDATA[");
                    escapeText(text, msg, false);
                    text.append("]]>");
                }
                text.append("</message>").append("<stacktrace>");
                String trace = out.toString();
                // the stack trace is written into a CDATA section
                text.append("<![CDATA[");
                escapeText(text, trace, false);
                text.append("]]>");
                text.append("</stacktrace>").append("</exception>");
            }
        }
        {
            String val = (String)m_logEvent.get("function");
            // The function element is written only when a function is present. auto-commit and
            // tx-isolation are added only when non-null, and each first closes the previous
            // attribute's quote, e.g. cci='x' auto-commit='true' tx-isolation='2'>.
            if (val != null) {
                text.append("<function type='");
                XMLConstants.encodeAttributeValue(text, val);
                text.append("' session-id='");
                XMLConstants.encodeAttributeValue(text, m_logEvent.get("session-id"));
                text.append("' request-id='");
                XMLConstants.encodeAttributeValue(text, m_logEvent.get("request-id"));
                text.append("' user-name='");
                XMLConstants.encodeAttributeValue(text, m_logEvent.get("user-name"));
                text.append("' cci='");
                XMLConstants.encodeAttributeValue(text, m_logEvent.get("cci"));
                Boolean autoCommit = (Boolean)m_logEvent.get("auto-commit");
                if (autoCommit != null)
                    text.append("' auto-commit='").append(autoCommit);
                Integer txIsolation = (Integer)m_logEvent.get("tx-isolation");
                if (txIsolation != null)
                    text.append("' tx-isolation='").append(txIsolation);
                text.append("'>");
                val = (String)m_logEvent.get("statement");
                // Statement, statement variables and query options are all written only for a
                // non-empty statement, so an empty string skips all three.
                if (val != null && val.length() != 0) {
                    text.append("<statement>");
                    text.append("<![CDATA[");
                    escapeText(text, val, false);
                    text.append("]]>");
                    text.append("</statement>");
                    Map mappedValues = (Map)m_logEvent.get("statement-variables");
                    if (mappedValues != null) {
                        text.append("<statement-variables>");
                        text.append("<![CDATA[");
                        appendMappedValues(text, mappedValues, true);
                        text.append("]]>");
                        text.append("</statement-variables>");
                    }
                    mappedValues = (Map)m_logEvent.get("statement-query-options");
                    if (mappedValues != null) {
                        text.append("<query-options>");
                        text.append("<![CDATA[");
                        appendMappedValues(text, mappedValues, false);
                        text.append("]]>");
                        text.append("</query-options>");
                    }
                }
                text.append("</function>");
            }
        }
        text.append("</").append(logName).append(">");
        return text.toString();
    }

    private void formatTimeStamp(UnsyncStringBuffer dst, long timeStamp) {
        XSDateTime dateTime = new XSDateTime();
        dateTime.attach(timeStamp);
        dst.append(dateTime);
    }

    /**
     * ignoreNull true encodes the value as escaped XML text; false writes it through
     * encodeCDATASection.
     */
    private void escapeText(UnsyncStringBuffer dst, String value, boolean ignoreNull) {
        if (ignoreNull) // don't want extra CDATA
            XMLConstants.encodeXMLValue(dst, value);
        else
            XMLConstants.encodeCDATASection(dst, value);
    }

    /**
     * Joins entries as key=value pairs separated by commas in the map's iteration order, e.g. a=1
     * and b=2 give "a=1,b=2". When isValueVariable is true, each value is cast to Variable and its
     * getValue is appended; otherwise the value is cast to String.
     */
    private static UnsyncStringBuffer escapeText(UnsyncStringBuffer dst, Map<String, Object> map,
        boolean isValueVariable) {
        for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry)iterator.next();
            dst.append((String)entry.getKey());
            dst.append('=');
            if (isValueVariable)
                dst.append(((Variable)entry.getValue()).getValue()); // need to append on serialized value
            else
                dst.append((String)entry.getValue());
            if (iterator.hasNext())
                dst.append(',');
        }
        return dst;
    }

    /**
     * The whole joined list is built in a scratch buffer first so that it passes through
     * encodeCDATASection in one piece.
     */
    private void appendMappedValues(UnsyncStringBuffer dst, Map<String, Object> values, boolean isValueVariable) {
        UnsyncStringBuffer raw = new UnsyncStringBuffer();
        escapeText(raw, values, isValueVariable);
        XMLConstants.encodeCDATASection(dst, raw.toString());
    }
}
