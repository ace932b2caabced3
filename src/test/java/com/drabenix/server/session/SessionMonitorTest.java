package com.drabenix.server.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drabenix.util.Home;
import com.drabenix.util.config.ConfigurationManager;
import com.drabenix.util.config.dataobject.ConfigurationSettings;
import com.drabenix.util.config.dataobject.Instance;
import com.drabenix.util.config.dataobject.Property;

import java.util.List;

import javax.naming.Context;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The idle-session reaper's rules: a list's candidates are its sessions idle at least the list's
 * minimum (none when timeouts are off), and each pass of the monitor gives the admin and user lists
 * the configured maximum idle time, read again after the configuration changed ("unlimited" is no
 * limit). Sessions are made here but never acquired: acquiring one checks the licence.
 */
public class SessionMonitorTest {

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty(Home.HOME_PROPERTY, "home");
		Home.startup("ConfigManager.xml");
	}

	@AfterClass
	public static void stop() throws Exception {
		Home.shutdown();
		System.clearProperty(Home.HOME_PROPERTY);
	}

	@Test
	public void candidatesAreTheSessionsIdleAtLeastTheMinimum() throws Exception {
		ActiveUserSessionList list = new ActiveUserSessionList();
		Session old = new Session(-1001L);
		Thread.sleep(50);
		Session recent = new Session(-1002L);
		list.add(old);
		list.add(recent);
		list.setMinimumIdleTimeBeforeTimeout(40);
		List<Session> due = list.getCandidatesForTimeout();
		assertEquals(1, due.size());
		assertTrue(due.get(0) == old);
		list.setMinimumIdleTimeBeforeTimeout(0);
		assertEquals(2, list.getCandidatesForTimeout().size());
		list.setMinimumIdleTimeBeforeTimeout(ActiveUserSessionList.NO_TIMEOUT);
		assertEquals(0, list.getCandidatesForTimeout().size());
	}

	/** Rebinds the configuration with the session's maximum idle time changed, as a configuration update does. */
	private static void configure(String maxIdleTime) throws Exception {
		Context context = Home.getInitialContext();
		ConfigurationSettings settings = (ConfigurationSettings) context.lookup(ConfigurationManager.MASTER_LIST);
		for (Instance instance : settings.getRoot(0).getConfigurable(0).getInstance())
			if (instance.getId().equals("Session"))
				for (Property property : instance.getProperty())
					if (property.getName().equals("maxIdleTime"))
						property.setValue(maxIdleTime);
		context.rebind(ConfigurationManager.MASTER_LIST, settings);
		SessionMonitor.getInstance().updateNotify();
	}

	private static void assertPassGives(int maxIdleTime) {
		SessionMonitor.getInstance().doExecute();
		assertEquals(maxIdleTime, SessionMonitor.getSessionTimeout());
		assertEquals(maxIdleTime, ActiveUserSessionList.getUserListInstance().getMinimumIdleTimeBeforeTimeout());
		assertEquals(maxIdleTime, ActiveAdminSessionList.getAdminListInstance().getMinimumIdleTimeBeforeTimeout());
	}

	@Test
	public void eachPassAppliesTheConfiguredMaximumIdleTime() throws Exception {
		assertPassGives(1800000);
		configure("60000");
		assertPassGives(60000);
		configure("Unlimited");
		assertPassGives(Integer.MAX_VALUE);
		configure("120000");
		assertPassGives(120000);
	}
}
