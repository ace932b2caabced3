package com.drabenix.server.replication.redo.io;

import com.drabenix.error.TLException;
import com.drabenix.error.server.JmsMessagePropertySetException;
import com.drabenix.server.messaging.transport.JMSHandler;
import com.drabenix.server.tree.PersistentRecord;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Streams a byte range of the transaction redo log to JMS as a series of bytes messages tagged
 * with the transaction id.
 */
public class MessageHandler
{
	private final long m_transactionId;
	private final FileChannel m_fileChannel;
	/**
	 * Must hold at least min(262144, range length) bytes. It is overwritten for every message.
	 */
	private final byte[] m_sharedBuffer;

	/**
	 * @param transactionId - used as a property in each bytes message
	 * @param fileChannel - the fileChannel to send data from (i.e. the transaction redo log)
	 * @param sharedBuffer - a buffer filled with the data read from the file before it is written to a JMS message
	 */
	public MessageHandler(long transactionId, FileChannel fileChannel, byte[] sharedBuffer)
	{
		m_transactionId = transactionId;
		m_fileChannel = fileChannel;

		m_sharedBuffer = sharedBuffer;
	}


	/**
	 * Sends the record's bytes from the file as JMS messages.
	 * @param jmsHandler the jms Handler object, responsible for creating and sending messages
	 */
	public void sendMessages(PersistentRecord replicatedLogDataSourceEntry, JMSHandler jmsHandler) throws TLException
	{
		// Sends the record's range from its start offset up to its current offset, with type 0.
		sendMessages(replicatedLogDataSourceEntry.getStartOffset(), replicatedLogDataSourceEntry.getCurrentOffset(), jmsHandler, 0);
	}


	public void sendMessages(long startOffset, long endOffset, JMSHandler jmsHandler, int type)
			throws TLException
	{
		try
		{
			// An empty or reversed range sends no message at all, so no message carries the last
			// flag.
			long currentOffset = startOffset;

			//send the range split into messages of at most 256 KB each
			while (currentOffset < endOffset)
			{
				BytesMessage msg = jmsHandler.createBytesMessage();

				setLongProperty(msg, "a", m_transactionId);
				setIntProperty(msg, "d", type);

				// 262144 bytes is 256 KB. For example, a 600000 byte range goes out as 262144 +
				// 262144 + 75712.
				long numBytesToSend = Math.min(262144L, endOffset - currentOffset);
				ByteBuffer buffer = ByteBuffer.allocate((int)numBytesToSend);
				// A positional read leaves the channel's own position unchanged. It may return
				// fewer bytes than requested, or -1 at end of file, which only the assert checks
				// when enabled.
				int numBytesBeingSent = m_fileChannel.read(buffer, currentOffset);

				assert numBytesBeingSent == numBytesToSend;

				// The buffer is read back from position 0, for the count actually read.
				buffer.rewind();
				buffer.get(m_sharedBuffer, 0, numBytesBeingSent);

				msg.writeBytes(m_sharedBuffer, 0, numBytesBeingSent);

				// Advances by the bytes actually read, not by numBytesToSend.
				currentOffset += numBytesBeingSent;

				setIntProperty(msg, "e", numBytesBeingSent);

				boolean isLastMessage = currentOffset >= endOffset;

				setBooleanProperty(msg, "b", isLastMessage);

				// Puts the body in read-only mode, positioned at its start.
				msg.reset();

				jmsHandler.send(msg);
			}

		}
		catch (JMSException e)
		{
			throw new TLException(e);
		}
		catch (IOException e)
		{
			throw new TLException(e);
		}
	}

	// ### Private Methods ##################################################
	/**
	 * Set a long property on the specified JMS message.
	 *
	 * @param msg the JMS message to update
	 * @param name the name of the property
	 * @param value the value to set as the property
	 */
	private void setLongProperty(Message msg, String name, long value)
		throws JmsMessagePropertySetException
	{
		try
		{
			msg.setLongProperty(name, value);
		}
		catch (JMSException e)
		{
			// The arguments are the type name, property name and value text.
			final JmsMessagePropertySetException e2 = new JmsMessagePropertySetException(e);
			e2.setArguments(long.class.getName(), name, String.valueOf(value));
			throw e2;
		}
	}

	/**
	 * Set an int property on the specified JMS message.
	 *
	 * @param msg the JMS message to update
	 * @param name the name of the property
	 * @param value the value to set as the property
	 */
	private void setIntProperty(Message msg, String name, int value)
		throws JmsMessagePropertySetException
	{
		try
		{
			msg.setIntProperty(name, value);
		}
		catch (JMSException e)
		{
			final JmsMessagePropertySetException e2 = new JmsMessagePropertySetException(e);
			e2.setArguments(int.class.getName(), name, String.valueOf(value));
			throw e2;
		}
	}

	/**
	 * Set a boolean property on the specified JMS message.
	 *
	 * @param msg the JMS message to update
	 * @param name the name of the property
	 * @param value the value to set as the property
	 */
	private void setBooleanProperty(Message msg, String name, boolean value)
		throws JmsMessagePropertySetException
	{
		try
		{
			msg.setBooleanProperty(name, value);
		}
		catch (JMSException e)
		{
			final JmsMessagePropertySetException e2 = new JmsMessagePropertySetException(e);
			e2.setArguments(boolean.class.getName(), name, String.valueOf(value));
			throw e2;
		}
	}
}
