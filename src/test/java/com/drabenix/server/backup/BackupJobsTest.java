/*
 * Exercises the root data source's backup module through administrator queries, and calls a few
 * server classes directly with a session bound to the thread. Setup starts the native engine once,
 * keeps its home directory for path aliases, and fills collection bc with three documents; most
 * definitions back up bc. Each restore test uses backedUp to make its own collection and backup,
 * then restored to drop the collection and restore it. Runs that finish on the store's thread are
 * checked by polling backup-list in bounded loops, and tests that could wait indefinitely carry
 * JUnit timeouts.
 */
package com.drabenix.server.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.drabenix.bootstrap.TestServer;
import com.drabenix.error.server.BackupRedoLogProcessorException;
import com.drabenix.server.customfunction.backup.UpdateBackup;
import com.drabenix.server.notification.backup.BackupNotifiedContext;
import com.drabenix.server.notification.backup.BackupStatusNotification;
import com.drabenix.server.replication.redo.RedoConstants;
import com.drabenix.server.replication.redo.header.BackupRedoHeader;
import com.drabenix.server.replication.redo.processor.BackupRedoLogProcessor;
import com.drabenix.server.transaction.InternalTransactionHandler;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.xml.io.OutputSequenceSerializer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Backup definitions, runs, restores and schedules of the root data source
 * (xdms:data-sources:root:backup-restore) on the native engine, behind the licence check, over a
 * collection of three documents. A run is handed to the store, which writes the image on a thread of
 * its own and reports its start and stop to the server; a restore reads the images back into a
 * dropped collection.
 */
public class BackupJobsTest {
	/**
	 * Prepended to each query that calls b: functions. Queries that use only tig: functions are
	 * sent without it.
	 */
	private static final String MODULE = "import module namespace b = 'xdms:data-sources:root:backup-restore'; ";
	private static Path m_home;
	private static String m_admin;

	@BeforeClass
	public static void startWithACollection() throws Exception {
		// startNative returns the home directory, which the path-alias tests use as the alias
		// target.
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
		// The third argument of backup-create names a path alias: "backup" in most tests, "pa" or
		// "pa6" in the alias tests. The call returns the definition, whose name element is read
		// here.
		assertEquals("bk1", TestServer.query(m_admin, MODULE + "string(b:backup-create('bk1', 'first', 'backup', 'tig:///admin/bc')//*:name)"));
		assertEquals("first tig:///admin/bc", TestServer.query(m_admin, MODULE
			+ "for $d in b:backup-list() where $d/*:name = 'bk1' return ($d/*:description, $d/*:uri)/string()"));
		assertEquals("*** Not implemented ***", TestServer.query(m_admin, MODULE + "b:backup-verify('bk1', '')"));
		// The drop's true and the count 0 serialize as one space-separated string.
		assertEquals("true 0", TestServer.query(m_admin, MODULE + "b:backup-drop('bk1'), count(b:backup-list()[*:name = 'bk1'])"));
	}

	@Test
	public void serverBackupIsAlteredRunAndListed() throws Exception {
		TestServer.query(m_admin, MODULE + "b:backup-create('backup', '', 'backup', 'tig:///admin/bc')");
		// alter-server-backup and the status listing both address the definition named "backup",
		// so it is created first. alter then sets its description to "nightly".
		assertEquals("true", TestServer.query(m_admin, "tig:alter-server-backup('backup', 'nightly', 'backup', '', false())"));
		assertEquals("nightly", TestServer.query(m_admin, "string(tig:list-server-backup()//*:description)"));
		assertEquals("true", TestServer.query(m_admin, MODULE + "b:backup-run-server-backup(true())"));
		// The status is read straight after the run with no polling, so the run has completed by
		// the time the run query returns.
		assertEquals("FULL Completed", TestServer.query(m_admin,
			"string-join(tig:list-server-backup-status()[@Name = 'backup']/(*:Type, *:Status), ' ')"));
	}

	@Test
	public void pathAliasIsNotDroppedWhileABackupUsesIt() throws Exception {
		TestServer.query(m_admin, "tig:create-path-alias('pa', '" + m_home + "')");
		TestServer.query(m_admin, MODULE + "b:backup-create('bk5', '', 'pa', 'tig:///admin/bc')");
		// The drop is refused, with the reason as bracketed text, while bk5 still uses the alias.
		// Dropping bk5 first frees it, and both calls then return true.
		assertEquals("[The path alias could not be deleted.]", TestServer.query(m_admin, "tig:drop-path-alias('pa')"));
		assertEquals("true true", TestServer.query(m_admin, MODULE + "b:backup-drop('bk5'), tig:drop-path-alias('pa')"));
	}

	/** A backup given another path alias has its device path under that alias. */
	@Test
	public void devicePathFollowsANewPathAlias() throws Exception {
		TestServer.query(m_admin, "tig:create-path-alias('pa6', '" + m_home + "')");
		TestServer.query(m_admin, MODULE + "b:backup-create('bk6', '', 'backup', 'tig:///admin/bc')");
		TestServer.bindAdminSession();
		// Builds the server-side object for the stored definition bk6 through the backup manager.
		// The bound session lets these direct calls reach the running server.
		TLSBackup backup = BackupManager.getInstance().create(ServerRuntime.getInstance(), "bk6");
		backup.setPathAlias("pa6");
		// After the alias changes, the device path must be the one built from pa6, not from the
		// alias the definition was created with.
		assertEquals(backup.buildBackupPathFromPathAlias(false, true), backup.getDevicePath());
	}

	/** A start time given to alter-server-backup is kept in the stored record. */
	@Test
	public void serverBackupKeepsANewStartTime() throws Exception {
		TestServer.query(m_admin, MODULE + "b:backup-create('backup', '', 'backup', 'tig:///admin/bc')");
		TestServer.bindAdminSession();
		UpdateBackup update = new UpdateBackup();
		String[] values = {"backup", "", "backup", "22:30:00"};
		// The four values are given by position: name, description, path alias and start time.
		// Only the start time, 22:30:00, is then read back.
		for (int i = 0; i < values.length; i++)
			update.addStringParameter(ServerRuntime.getInstance(), i, values[i]);
		// The output is written into a byte array nobody reads; the effect is checked through
		// list-server-backup.
		update.execute(ServerRuntime.getInstance(), OutputSequenceSerializer.newInstanceUTF8(new ByteArrayOutputStream()));
		assertEquals("22:30:00", TestServer.query(m_admin, "string(tig:list-server-backup()//*:start-time)"));
	}

	/** A replayed drop of a backup that is not there leaves no transaction open. */
	@Test
	public void failedDropReplayLeavesNoTransaction() throws Exception {
		TestServer.bindAdminSession();
		// A drop record at backup level for a backup named "absent", which was never created, so
		// the replay must fail.
		BackupRedoHeader header = new BackupRedoHeader(RedoConstants.BACKUP_LEVEL, RedoConstants.BACKUP_DROP);
		header.setDataSourceName("root");
		header.setBackupName("absent");
		try {
			new BackupRedoLogProcessor("", header).execute(ServerRuntime.getInstance());
			fail();
		} catch (BackupRedoLogProcessorException e) {
			// The failure must leave the transaction handler with no open transaction.
			assertFalse(InternalTransactionHandler.getInstance().hasTransaction());
		}
	}

	@Test
	public void backupRunIsRestored() throws Exception {
		backedUp("rf");
		// The restore is given only the full image's file URL and returns the restored
		// collection's URI.
		assertEquals("tig:///admin/rf", restored("rf", "b:backup-restore(concat('file://', $b/*:file))"));
		assertEquals("1 2", TestServer.query(m_admin, "string-join(collection('tig:///admin/rf')/d/@n, ' ')"));
	}

	/** A restore's stop reported before its waiter waits still ends the wait. */
	@Test(timeout = 20000)
	public void stopReportedBeforeTheWaitEndsIt() throws Exception {
		Constructor<BackupNotifiedContext> stop = BackupNotifiedContext.class.getDeclaredConstructor(int.class, int.class, int.class, String[].class);
		// The constructor is not public, so reflection builds a stop notification without running
		// a restore.
		stop.setAccessible(true);
		RestoreTokenLock lock = new RestoreTokenLock("early");
		// The stop notification is delivered before waitForNotification is called. If it were
		// lost, the wait would block until the 20 s timeout failed the test.
		lock.notifyCompletion(stop.newInstance(BackupStatusNotification.BACKUP_TASK_STOP, 0, 0, new String[] {"1", "early", "", "R", "", "0"}));
		lock.waitForNotification();
		assertEquals(0, lock.getErrorCode());
	}

	@Test
	public void collectionIsRestoredFromAFullImageGivenNoIncrementalImage() throws Exception {
		backedUp("rn");
		// No incremental image is passed, and the collection URI is given explicitly as the
		// restore target.
		assertEquals("tig:///admin/rn", restored("rn", "b:backup-restore(concat('file://', $b/*:file), (), 'tig:///admin/rn', true())"));
		assertEquals("1 2", TestServer.query(m_admin, "string-join(collection('tig:///admin/rn')/d/@n, ' ')"));
	}

	@Test
	public void fullAndIncrementalImagesAreRestoredAsAtTheIncrementalRun() throws Exception {
		backedUp("ri");
		// After the full run, d1 becomes n=5, d3 is added with n=3 and d2 is deleted. The sorted
		// result "3 5" shows that the incremental image carried all three changes, where a
		// full-only restore would give "1 2".
		TestServer.query(m_admin, "fn:put(<d n='5'/>, 'tig:///admin/ri/d1'), fn:put(<d n='3'/>, 'tig:///admin/ri/d3')");
		TestServer.query(m_admin, "delete node doc('tig:///admin/ri/d2')");
		assertEquals("true", TestServer.query(m_admin, MODULE + "b:backup-backup('ri', 'incremental')"));
		// $b holds both runs of the definition, picked apart by their backup-type attribute.
		assertEquals("tig:///admin/ri", restored("ri", "b:backup-restore(concat('file://', $b[@backup-type = 'full']/*:file),"
			+ " concat('file://', $b[@backup-type = 'incremental']/*:file))"));
		assertEquals("3 5", TestServer.query(m_admin, "string-join(for $n in collection('tig:///admin/ri')/d/@n order by $n return $n, ' ')"));
	}

	@Test
	public void collectionIsRestoredFromADatabaseBackup() throws Exception {
		TestServer.query(m_admin, "tig:create-database('bdb', ''), tig:create-collection('root', 'c', 'bdb', '', ())");
		TestServer.query(m_admin, "fn:put(<d n='1'/>, 'tig:///bdb/c/d1')");
		// This definition covers the whole database bdb. The restore below names just one of its
		// collections as the target.
		TestServer.query(m_admin, MODULE + "b:backup-create('bdb', '', 'backup', 'tig:///bdb')");
		assertEquals("true", TestServer.query(m_admin, MODULE + "b:backup-backup('bdb')"));
		TestServer.query(m_admin, "tig:drop-collection('tig:///bdb/c')");
		assertEquals("tig:///bdb/c", TestServer.query(m_admin, MODULE
			+ "b:backup-restore(concat('file://', b:backup-list()[*:name = 'bdb']/*:backup/*:file), 'tig:///bdb/c', true())"));
		assertEquals("1", TestServer.query(m_admin, "string(doc('tig:///bdb/c/d1')/d/@n)"));
	}

	@Test(timeout = 120000)
	public void runningBackupIsAbortedAndLoggedCancelled() throws Exception {
		TestServer.query(m_admin, "tig:create-collection('root', 'ab', 'admin', '', ())");
		// documents enough that the run still writes its image when the abort comes
		TestServer.query(m_admin, "for $i in 1 to 2000 return fn:put(<d>{for $j in 1 to 200 return <w>{$i * $j}</w>}</d>,"
			+ " concat('tig:///admin/ab/d', $i))");
		TestServer.query(m_admin, MODULE + "b:backup-create('ab', '', 'backup', 'tig:///admin/ab')");
		// false() is passed here, and the run is then aborted while still writing.
		assertEquals("true", TestServer.query(m_admin, MODULE + "b:backup-backup('ab', false())"));
		String abort;
		// Retried until the running backup's status exists; this loop has no count of its own, and
		// the 120 s test timeout bounds it.
		do
			abort = TestServer.query(m_admin, MODULE + "b:backup-abort('ab')");
		while (abort.contains("status was not found"));
		assertEquals("true", abort);
		String run = "";
		// Polls at most 50 times, 200 ms apart (about 10 s), for status cancelled with no
		// non-empty file entry.
		for (int i = 0; i < 50 && !run.equals("cancelled 0"); i++) {
			Thread.sleep(200);
			run = TestServer.query(m_admin, MODULE + "let $b := b:backup-list()[*:name = 'ab']/*:backup return"
				+ " concat($b/@status, ' ', count($b/*:file[. != '']))");
		}
		assertEquals("cancelled 0", run);
		// A second abort of the finished run is refused with the current status as text.
		assertEquals("[The backup is not running; its status is [-380 cancelled].]", TestServer.query(m_admin, MODULE + "b:backup-abort('ab')"));
	}

	@Test
	public void scheduledRunBacksUpAtItsTime() throws Exception {
		assertEquals("bk3", TestServer.query(m_admin, MODULE
			+ "let $t := adjust-dateTime-to-timezone(current-dateTime() + xs:dayTimeDuration('PT2S'), ()) return"
			+ " (b:backup-create('bk3', '', 'backup', 'tig:///admin/bc', <schedule-policy"
			+ " xmlns='http://www.rainingdata.com/TigerLogic/namespaces/tig' id='s' type='full' begin='{$t}'/>),"
			+ " string(b:backup-list-scheduled-time('bk3')//@backup-name))[2]"));
		String run = "";
		// The same bounded polling as the abort test, here waiting for the run with type scheduled
		// and status complete.
		for (int i = 0; i < 50 && !run.equals("scheduled complete"); i++) {
			Thread.sleep(200);
			run = TestServer.query(m_admin, MODULE + "string-join(b:backup-list()[*:name = 'bk3']/*:backup/(@type, @status), ' ')");
		}
		assertEquals("scheduled complete", run);
	}

	@Test
	public void oneTimeScheduleHasNoNextTime() throws Exception {
		// The policy has only a type and one begin time, far in the future; next-scheduled-time
		// must return an empty result.
		TestServer.query(m_admin, MODULE + "b:backup-create('bk4', '', 'backup', 'tig:///admin/bc', <schedule-policy"
			+ " xmlns='http://www.rainingdata.com/TigerLogic/namespaces/tig' id='s' type='full' begin='2099-01-01T00:00:00'/>)");
		assertEquals("", TestServer.query(m_admin, MODULE + "b:backup-next-scheduled-time('bk4')"));
	}

	/** Makes the collection with two documents and a backup definition of it by its name, and runs a full backup. */
	private static void backedUp(String name) throws Exception {
		// The collection in database admin and its backup definition share the name, which
		// restored relies on to find both.
		TestServer.query(m_admin, "tig:create-collection('root', '" + name + "', 'admin', '', ())");
		TestServer.query(m_admin, "fn:put(<d n='1'/>, 'tig:///admin/" + name + "/d1'), fn:put(<d n='2'/>, 'tig:///admin/" + name + "/d2')");
		TestServer.query(m_admin, MODULE + "b:backup-create('" + name + "', '', 'backup', 'tig:///admin/" + name + "')");
		assertEquals("true", TestServer.query(m_admin, MODULE + "b:backup-backup('" + name + "')"));
	}

	/** Drops the collection, then restores it by the call ($b: the runs of its backup definition). */
	private static String restored(String name, String restore) throws Exception {
		// The collection is dropped first, so the restore has to recreate it from the image.
		TestServer.query(m_admin, "tig:drop-collection('tig:///admin/" + name + "')");
		// $b is bound to every backup run element of the named definition, for the restore text to
		// select images from.
		return TestServer.query(m_admin, MODULE + "let $b := b:backup-list()[*:name = '" + name + "']/*:backup return " + restore);
	}
}
