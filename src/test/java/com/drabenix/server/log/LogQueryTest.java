package com.drabenix.server.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.util.CharString;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.AccessControlException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The server logs as log:/// reads them for a query: what Log4JXMLLayout wrote, joined into one
 * document, gives back the message and the exception as logged. Only administrators may query a
 * log, and custom logs are not implemented.
 */
public class LogQueryTest {

	@BeforeClass
	public static void startLogs() throws Exception {
		TestLogHome.start();
	}

	@Test
	public void traceLogReadsBackAsOneDocument() throws Exception {
		String message = "query <a href='x'>&amp;</a> failed";
		String exception = "the text ]]> ends no section";
		TraceLogMessage.error(message, new IllegalStateException(exception));

		Document log = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
			new ByteArrayInputStream(TestLogHome.read("log:///trace").getBytes(StandardCharsets.UTF_8)));
		XPath path = XPathFactory.newInstance().newXPath();
		String last = "/log/TraceLog[@level='ERROR'][last()]";
		assertEquals(message, path.evaluate(last + "/message", log));
		assertEquals(exception, path.evaluate(last + "/exception/message", log));
	}

	@Test
	public void customLogsAndReadersWithoutAdministratorAreRefused() throws Exception {
		try {
			TestLogHome.read("log:///custom/orders");
			fail("a custom log was read");
		} catch (IOException expected) {
		}
		try {
			new LogDescriptor(new CharString("log:///trace")).getStream(null);
			fail("a log was opened without a session");
		} catch (AccessControlException expected) {
		}
	}
}
