package com.drabenix.server.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drabenix.bootstrap.TestServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Backup definitions and runs of the root data source (xdms:data-sources:root:backup-restore) on
 * the native engine, behind the licence check, over a collection of three documents. A run is
 * handed to the store, which asks the server to accept its start before it writes the image: behind
 * the licence check the server does not accept it (it is not ready, and when ready it refuses the
 * system session), so a run stays active and a scheduled run is turned away at its time.
 */
public class BackupJobsTest {
	private static final String MODULE = "import module namespace b = 'xdms:data-sources:root:backup-restore'; ";
	private static Path m_home;
	private static String m_admin;

	@BeforeClass
	public static void startWithACollection() throws Exception {
		m_home = TestServer.startNative();
		TestServer.behindLicenceCheck();
		m_admin = TestServer.logon("admin", "admin");
		TestServer.query(m_admin, "tig:create-collection('root', 'bc', 'admin', '', ())");
		TestServer.query(m_admin, "fn:put(<d n='1'/>, 'tig:///admin/bc/d1'), fn:put(<d n='2'/>, 'tig:///admin/bc/d2'),"
			+ " fn:put(<d n='3'/>, 'tig:///admin/bc/d3')");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		TestServer.stop();
	}

	@Test
	public void definitionIsCreatedListedVerifiedAndDropped() throws Exception {
		assertEquals("bk1", TestServer.query(m_admin, MODULE + "string(b:backup-create('bk1', 'first', 'backup', 'tig:///admin/bc')//*:name)"));
		assertEquals("first tig:///admin/bc", TestServer.query(m_admin, MODULE
			+ "for $d in b:backup-list() where $d/*:name = 'bk1' return ($d/*:description, $d/*:uri)/string()"));
		assertEquals("*** Not implemented ***", TestServer.query(m_admin, MODULE + "b:backup-verify('bk1', '')"));
		assertEquals("true 0", TestServer.query(m_admin, MODULE + "b:backup-drop('bk1'), count(b:backup-list()[*:name = 'bk1'])"));
	}

	@Test
	public void serverBackupIsAlteredAndListed() throws Exception {
		TestServer.query(m_admin, MODULE + "b:backup-create('backup', '', 'backup', 'tig:///admin/bc')");
		assertEquals("true", TestServer.query(m_admin, "tig:alter-server-backup('backup', 'nightly', 'backup', '', false())"));
		assertEquals("nightly", TestServer.query(m_admin, "string(tig:list-server-backup()//*:description)"));
		assertEquals("", TestServer.query(m_admin, "tig:list-server-backup-status()"));
	}

	@Test
	public void pathAliasIsNotDroppedWhileABackupUsesIt() throws Exception {
		TestServer.query(m_admin, "tig:create-path-alias('pa', '" + m_home + "')");
		TestServer.query(m_admin, MODULE + "b:backup-create('bk5', '', 'pa', 'tig:///admin/bc')");
		assertEquals("[The path alias could not be deleted.]", TestServer.query(m_admin, "tig:drop-path-alias('pa')"));
		assertEquals("true true", TestServer.query(m_admin, MODULE + "b:backup-drop('bk5'), tig:drop-path-alias('pa')"));
	}

	@Test
	public void runStaysActiveUntilTheLogsAreReset() throws Exception {
		TestServer.query(m_admin, MODULE + "b:backup-create('bk2', '', 'backup', 'tig:///admin/bc')");
		assertEquals("true", TestServer.query(m_admin, MODULE + "b:backup-backup('bk2', false())"));
		String status = MODULE + "string(b:backup-list()[*:name = 'bk2']/*:backup/@status)";
		assertEquals("active", TestServer.query(m_admin, status));
		assertEquals("true", TestServer.query(m_admin, MODULE + "b:backup-reset-logs()"));
		assertEquals("error", TestServer.query(m_admin, status));
	}

	@Test
	public void scheduledRunIsStartedAtItsTime() throws Exception {
		assertEquals("bk3", TestServer.query(m_admin, MODULE
			+ "let $t := adjust-dateTime-to-timezone(current-dateTime() + xs:dayTimeDuration('PT2S'), ()) return"
			+ " (b:backup-create('bk3', '', 'backup', 'tig:///admin/bc', <schedule-policy"
			+ " xmlns='http://www.rainingdata.com/TigerLogic/namespaces/tig' id='s' type='full' begin='{$t}'/>),"
			+ " string(b:backup-list-scheduled-time('bk3')//@backup-name))[2]"));
		Path log = m_home.resolve("logs/trace.log");
		boolean run = false;
		for (int i = 0; i < 50 && !run; i++) {
			Thread.sleep(200);
			run = new String(Files.readAllBytes(log), StandardCharsets.UTF_8).contains("unable to execute scheduled backup");
		}
		assertTrue("the scheduled run was started", run);
	}

	@Test
	public void oneTimeScheduleHasNoNextTime() throws Exception {
		TestServer.query(m_admin, MODULE + "b:backup-create('bk4', '', 'backup', 'tig:///admin/bc', <schedule-policy"
			+ " xmlns='http://www.rainingdata.com/TigerLogic/namespaces/tig' id='s' type='full' begin='2099-01-01T00:00:00'/>)");
		assertEquals("", TestServer.query(m_admin, MODULE + "b:backup-next-scheduled-time('bk4')"));
	}
}
