package com.drabenix.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drabenix.bootstrap.TestServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A server whose configuration names no XQuery version compiles the queries it is sent in the
 * default version it announces (Jan2007), as the shipped configuration does.
 */
public class DefaultXQueryVersionJobsTest {
	private static String m_admin;

	@BeforeClass
	public static void start() throws Exception {
		String config = new String(Files.readAllBytes(Paths.get("home/config/ConfigManager.xml")), StandardCharsets.UTF_8);
		String version = "<property name=\"Version\" value=\"Jan2007\"/>";
		assertTrue(config.contains(version));
		TestServer.start("config/ConfigManager.xml", config.replace(version, ""));
		TestServer.behindLicenceCheck();
		m_admin = TestServer.logon("admin", "admin");
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
	}

	@Test
	public void queriesAreCompiledInTheAnnouncedDefaultVersion() throws Exception {
		assertEquals("Jan2007", ServerFacadeImpl.getDefaultXQueryVersion().toString());
		assertEquals("2", TestServer.query(m_admin, "declare function local:f() { 2 }; local:f()"));
		String draft = TestServer.query(m_admin, "define function local:f() { 1 }; local:f()");
		assertTrue(draft, draft.contains("XPST0003"));
	}
}
