/*
 * Tests MBeanCmdManager against a local EventSwitch that is started once for the class on a free
 * port and knows the commands poll-jvm and stat-cpu. Each test hands the manager that switch's JMX
 * URL and checks the returned names, the launch reply or the exception message. The switch is
 * stopped after all tests.
 */
package org.ow2.jasmine.monitoring.eos.mbeancmdmanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ow2.jasmine.monitoring.eos.mbeancmdmanager.service.exceptions.MBeanCmdManagerException;

import stubs.EventSwitch;

public class MBeanCmdManagerTest {

	private static EventSwitch eventSwitch;
	private static String url;
	private final MBeanCmdManager manager = new MBeanCmdManager();

	/**
	 * Binding port 0 lets the system pick an unused port; the socket is closed on return, so the
	 * number can be handed to a server.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@BeforeClass
	public static void startSwitch() throws Exception {
		int port = freePort();
		eventSwitch = new EventSwitch(port, "poll-jvm", "stat-cpu");
		url = EventSwitch.getUrl(port);
	}

	@AfterClass
	public static void stopSwitch() throws Exception {
		eventSwitch.stop();
	}

	@Test
	public void listsTheKnownCommandNames() throws Exception {
		assertEquals(Arrays.asList("poll-jvm", "stat-cpu"), manager.getMBeanCmdInstanceNames(url));
	}

	@Test
	public void launchesAKnownCommand() throws Exception {
		assertEquals("Started MBeanCmd command stat-cpu", manager.newCommand("stat-cpu", url));
	}

	@Test
	public void unknownCommandFailsTheInvoke() {
		assertFails("Invoke failed ... ", "no-such-command", url);
	}

	@Test
	public void urlWhereNothingListensIsABadUrl() throws Exception {
		// A second free port has no registry behind it, so connecting through its URL fails and
		// the manager must report "Bad JMX URL".
		assertFails("Bad JMX URL", "stat-cpu", EventSwitch.getUrl(freePort()));
	}

	@Test
	public void closesItsConnections() throws Exception {
		manager.getMBeanCmdInstanceNames(url);
		manager.newCommand("stat-cpu", url);
		assertFails("Invoke failed ... ", "no-such-command", url);
		// After a list, a launch and a failed launch, the switch must hold no open connections, so
		// every call, the failing one included, has to close its connection.
		assertEquals(0, eventSwitch.connections());
	}

	/**
	 * fail() throws an AssertionError, which this catch does not take, so the check passes only
	 * when newCommand throws with exactly this message.
	 */
	private void assertFails(String message, String command, String jmxUrl) {
		try {
			manager.newCommand(command, jmxUrl);
			fail();
		} catch (MBeanCmdManagerException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
