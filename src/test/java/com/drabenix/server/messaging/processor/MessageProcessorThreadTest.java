package com.drabenix.server.messaging.processor;

import static org.junit.Assert.assertEquals;

import com.drabenix.bootstrap.TestServer;

import org.apache.activemq.command.ActiveMQBytesMessage;
import org.junit.Test;

/**
 * The asynchronous receiver's worker threads (replication.asynch): a worker hands itself back to
 * the receiver's pool once it has processed its message. Its own class, as the server starts once
 * per JVM.
 */
public class MessageProcessorThreadTest {

	/** A record message that cannot be processed (its body is empty) hands its thread back too. */
	@Test
	public void failedMessageHandsItsThreadBack() throws Exception {
		TestServer.start();
		try {
			TestServer.behindLicenceCheck();
			TestServer.bindAdminSession();
			MessageListeningReceiver receiver = new MessageListeningReceiver();
			ActiveMQBytesMessage message = new ActiveMQBytesMessage();
			message.setBooleanProperty("b", true);
			message.setIntProperty("d", 0);
			message.reset();
			((MessageProcessorThread) receiver.m_processorThreadPool.checkout()).execute(message);
			for (int i = 0; i < 100 && receiver.m_processorThreadPool.getCheckedOutCount() > 0; i++)
				Thread.sleep(50);
			assertEquals(0, receiver.m_processorThreadPool.getCheckedOutCount());
		} finally {
			TestServer.stop();
		}
	}
}
