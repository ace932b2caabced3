/*
 * Holds a sent and a received timestamp in milliseconds and reports them, and their difference,
 * either as raw numbers or as text.
 */
package com.drabenix.server.replication.configuration;

import com.drabenix.error.TLException;
import com.drabenix.error.jmsadapter.UnableToDetermineLatencyException;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.types.OverflowException;
import com.drabenix.xml.types.XSDateTime;

public class MessageLatency {

    private long m_sentTime;
    private long m_receivedTime;

    public MessageLatency(long sentTime, long receivedTime) {
        m_sentTime = sentTime;
        m_receivedTime = receivedTime;
    }

    public long getSentTimeCanonical() {
        return m_sentTime;
    }

    public long getRecievedTime() {
        return m_receivedTime;
    }

    /**
     * Positive when the message was received after it was sent.
     */
    public long getTimeDifferenceCanonical() {
        return m_receivedTime - m_sentTime;
    }

    public String getSentTimeLexical() throws TLException {
        return retrieveLexicalWithDate(new XSDateTime(), m_sentTime);
    }

    public String getReceivedTimeLexical() throws TLException {
        return retrieveLexicalWithDate(new XSDateTime(), m_receivedTime);
    }

    /**
     * The difference is rendered as a duration of hours, minutes and seconds, with whole days
     * counted into the hours and a leading '-' when the receive time is earlier.
     */
    public String getTimeDifferenceLexical() throws TLException {
        long diff = getTimeDifferenceCanonical();
        // Dividing before taking the absolute value truncates toward zero, so fractions of a
        // second are dropped: a diff of -3723500 gives -3723, then 3723 seconds, and the result
        // reads -1:2:3 with no zero padding.
        long totalSeconds = Math.abs(diff / 1000);
        return (diff < 0 ? "-" : "") + (totalSeconds / 3600) + ':' + ((totalSeconds / 60) % 60) + ':'
                + (totalSeconds % 60);
    }

    /**
     * Builds month-day-year hour:minute:second from the given XSDateTime with unpadded fields; a
     * time of zero or less leaves the buffer empty and yields an empty string.
     */
    private String retrieveLexicalWithDate(XSDateTime dateTime, long timeInMillis) throws TLException {
        UnsyncStringBuffer sb = new UnsyncStringBuffer();

        try {
            if (timeInMillis > 0) {
                dateTime.attach(timeInMillis);
                
                sb.append(dateTime.getMonths());
                sb.append('-');
                sb.append(dateTime.getDays());
                sb.append('-');
                sb.append(dateTime.getYears());
                sb.append(' ');
                sb.append(dateTime.getHours());
                sb.append(':');
                sb.append(dateTime.getMinutes());
                sb.append(':');
                sb.append(dateTime.getSeconds());
            }
        } catch (OverflowException e) {
            // An overflow while converting the time is reported as a latency failure instead.
            throw new UnableToDetermineLatencyException();
        }

        return sb.toString();
    }

}
