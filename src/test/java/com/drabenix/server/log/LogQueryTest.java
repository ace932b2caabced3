package com.drabenix.server.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.util.CharString;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogListener;
import com.drabenix.util.nlog.LogManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.AccessControlException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The server logs as log:/// reads them for a query: what Log4JXMLLayout wrote, joined into one
 * document, gives back the message, the exception and a function's attributes as logged, with the
 * log's history file and no other file of its name. Only administrators may query a log, and custom
 * logs are not implemented, whatever their name ends with.
 */
public class LogQueryTest {

	@BeforeClass
	public static void startLogs() throws Exception {
		// The start is idempotent, so every test class in the JVM shares the same home and logs.
		TestLogHome.start();
	}

	@Test
	public void traceLogReadsBackAsOneDocument() throws Exception {
		// The markup and entity text must read back as the exact same string.
		String message = "query <a href='x'>&amp;</a> failed";
		// Holds the sequence that closes a CDATA section; the assertion checks that it still reads
		// back unchanged.
		String exception = "the text ]]> ends no section";
		TraceLogMessage.error(message, new IllegalStateException(exception));

		Document log = readTraceLog();
		XPath path = XPathFactory.newInstance().newXPath();
		// Earlier tests may have logged ERROR entries too; last() picks this test's entry.
		String last = "/log/TraceLog[@level='ERROR'][last()]";
		assertEquals(message, path.evaluate(last + "/message", log));
		assertEquals(exception, path.evaluate(last + "/exception/message", log));
	}

	@Test
	public void aUserNameWithQuotesReadsBackAsLogged() throws Exception {
		// Quotes, angle brackets and an ampersand, all placed in an attribute value.
		String userName = "o'hara <\"x\"> & co";
		LogListener traceLog = LogManager.getInstance().getLogListener("TraceLog");
		LogEvent event = LogEvent.ERROR.newFor(traceLog);
		event.set("message", "logon failed");
		event.set("function", "authenticate");
		event.set("user-name", userName);
		traceLog.log(event);

		assertEquals(userName, XPathFactory.newInstance().newXPath().evaluate(
			"/log/TraceLog[@level='ERROR'][last()]/function/@user-name", readTraceLog()));
	}

	@Test
	public void theTraceLogReadsItsHistoryFileButNoOtherFileOfItsName() throws Exception {
		File directory = new File(LogManager.getInstance().getDefaultLoggingDirectory());
		File history = new File(directory, "trace.log.1");
		File other = new File(directory, "trace-notes.txt");
		Files.write(history.toPath(), "<TraceLog level='INFO'><message>rolled</message></TraceLog>"
			.getBytes(StandardCharsets.UTF_8));
		// The history file is dated at the epoch, older than the live trace file, and the test
		// expects its entry to come first.
		history.setLastModified(0);
		// Not well-formed XML: had it been joined into the log, parsing would fail.
		Files.write(other.toPath(), "notes < not a log".getBytes(StandardCharsets.UTF_8));
		try {
			assertEquals("rolled", XPathFactory.newInstance().newXPath().evaluate(
				"/log/TraceLog[1]/message", readTraceLog()));
		} finally {
			// Deleted in finally, so later reads see only the live log.
			history.delete();
			other.delete();
		}
	}

	@Test
	public void customLogsAndReadersWithoutAdministratorAreRefused() throws Exception {
		try {
			TestLogHome.read("log:///custom/orders");
			fail("a custom log was read");
		} catch (IOException expected) {
		}
		try {
			// With a null session, opening the stream is refused before any log is read.
			new LogDescriptor(new CharString("log:///trace")).getStream(null);
			fail("a log was opened without a session");
		} catch (AccessControlException expected) {
		}
	}

	@Test(expected = IOException.class)
	public void aCustomLogNamedLikeTheTraceLogIsRefused() throws Exception {
		// The name ends with "trace" but is still a custom log, so it is refused.
		TestLogHome.read("log:///custom/mytrace");
	}

	private static Document readTraceLog() throws Exception {
		// The log is read as a UTF-8 string and encoded back to bytes for the DOM parser.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
			new ByteArrayInputStream(TestLogHome.read("log:///trace").getBytes(StandardCharsets.UTF_8)));
	}
}
