/*
 * Integration tests that start real clients against TestNode's in-process ZooKeeper and mail
 * server, each on its own rootPath so one test's znodes never reach another's. They drive the
 * cluster by writing activeNode and related znodes directly, then wait for the client's reaction
 * in znodes, flags, threads, counters or mails. All tests share node 1's folder, so a changed
 * service status file or config stays changed for later tests.
 */
package com.telnerex.CvFailover;

import static com.telnerex.CvFailover.TestNode.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs.Ids;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import telnerex.qnet.sys.WinRegistry;

class ClientTest {
	@BeforeAll
	static void setUpNode() throws Exception {
		TestNode.setUp();
	}

	@Test
	void startupCreatesTheTreeAndStartsThreadsButNothingWhileNoNodeIsActive() throws Exception {
		// After config writes the file, the line below removes dropConnectionsToDatabase=false
		// from it before startClient reads it.
		String file = config("startup.cfg", "rootPath=/startup");
		write("conf/startup.cfg", read("conf/startup.cfg").replace("dropConnectionsToDatabase=false", ""));
		CvFailoverClient client = CvFailoverClient.startClient(file);
		for (String path : new String[] { "/startup", "/startup/activeNode", "/startup/connections", "/startup/locks" })
			assertNotNull(zk.exists(path, false), path);
		assertTrue(client.monitorServicesStatus.isAlive() && client.detectStall.isAlive() && client.doBackupRestore.isAlive());
		// Gives the first actOnActiveNode time to run; activeNode was created without data and
		// reads as "", so no start, stop or vote may follow.
		Thread.sleep(2000);
		assertFalse(client.isStartingUp() || client.isShuttingDown() || client.isActiveNode);
		assertNull(zk.exists("/startup/connections/failoverInProgress", false));
		assertTrue(client.doBackupRestore.isAlive(), "without the optional dropConnectionsToDatabase");
	}

	@Test
	void dnsFailureOnEveryControllerSkipsStartingServices() throws Exception {
		write("../dns.txt", "");
		start("rootPath=/dns", "domainServerName=dc2;dc3");
		set("/dns/activeNode", "1");
		await("failed start mail", () -> mailed("Startup procedure failed"), 60);
		await("failed starts counter", () -> "1".equals(data("/dns/failedStartsCount")), 10);
	}

	@Test
	void lostActiveConnectionResetsTheActiveNodeOnlyWithAutomaticFailover() throws Exception {
		// One pass with autofailoverIsEnabled present and one without, each on its own root so the
		// first pass leaves nothing for the second.
		for (boolean automatic : new boolean[] { true, false }) {
			String root = "/reconnect" + automatic;
			CvFailoverClient client = start("rootPath=" + root, "reconnectTimeoutMinutes=0", "maxFailoverCount=1");
			if (automatic)
				set(root + "/autofailoverIsEnabled", "0");
			await("first status scan", () -> client.monitorServicesStatus.isStatusRead, 20);
			// keeps the client's own vote from claiming the reset node
			set(root + "/failedStartsCount", "1");
			// The marker belongs to node "2"; its deletion is the NodeDeleted event on which
			// process starts a reconnect wait.
			zk.create(root + "/connections/active", "2".getBytes(), Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
			// The pause lets the client re-arm its watch after the creation event, so the deletion
			// arrives as a separate event.
			Thread.sleep(500);
			zk.delete(root + "/connections/active", -1);
			if (automatic) {
				await("activeNode reset", () -> "0".equals(data(root + "/activeNode")), 10);
			} else {
				await("manual failover mail", () -> mailed("Manual failover is needed"), 10);
				// Without automatic failover activeNode keeps its empty initial value.
				assertEquals("", data(root + "/activeNode"));
			}
		}
	}

	@Test
	void nodeStillStoppingAfterASelfShutdownStartsNoSecondStopAndWaitsToVote() throws Exception {
		// Every service reads RUNNING and activeNode is "1" before the client starts, so startup
		// makes it active at once.
		for (String service : new File(DIR, "services").list())
			write("services/" + service, "RUNNING\n");
		set("/selfShutdown", "");
		set("/selfShutdown/activeNode", "1");
		CvFailoverClient client = start("rootPath=/selfShutdown", "timeoutBeforeSelfShutdownMinutes=1", "reconnectTimeoutMinutes=0");
		await("active node", () -> client.isActiveNode && !client.isStartingUp(), 20);
		// One stopped service on the active node must lead to a self-shutdown; the later "0" must
		// then find shuttingDown still set and start no second stop.
		write("services/JobManager(Instance001)", "STOPPED\n");
		scan(client, "self-shutdown", () -> client.isShuttingDown());
		scan(client, "services stopped", () -> client.monitorServicesStatus.areAllServicesDown);
		set("/selfShutdown/activeNode", "0");
		Thread.sleep(3000);
		assertTrue(client.isShuttingDown());
		assertEquals("0", data("/selfShutdown/activeNode"));
		// keeps the vote after the stop from starting the shared services again
		set("/selfShutdown/activeNode", "2");
	}

	@Test
	void failedStartsReachingTheMaximumDisableFailoverAndVoting() throws Exception {
		// Traced: after one increment the counter is 1 < 2 and failover stays enabled; after two
		// it is 2 >= 2 and failover is disabled.
		CvFailoverClient client = start("rootPath=/failed", "maxFailoverCount=2");
		client.incrementFailedStartsCounter();
		assertFalse(client.isFailoverDisabledByMaxFailoverCount(true));
		client.incrementFailedStartsCounter();
		assertEquals("2", data("/failed/failedStartsCount"));
		assertTrue(client.isFailoverDisabledByMaxFailoverCount(true));
		set("/failed/activeNode", "0");
		Thread.sleep(3000);
		assertEquals("0", data("/failed/activeNode"));
		assertFalse(client.isStartingUp());
		client.resetFailedStartsCounter();
		assertFalse(client.isFailoverDisabledByMaxFailoverCount(false));
	}

	@Test
	void witnessClusterOfOneServerHasNoQuorum() throws Exception {
		start("rootPath=/quorum");
		// A single in-process server is the whole witness cluster, so the client is expected to
		// report a missing quorum by mail.
		await("no quorum mail", () -> mailed("Critical Witness cluster failure"), 20);
		// the monitor thread (named DetectStall) closes each witness session it opened
		await("witness sessions closed", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().startsWith("DetectStall-SendThread")), 10);
	}

	@Test
	void changedConfigFileIsReloaded() throws Exception {
		CvFailoverClient client = start("rootPath=/reload");
		File file = new File(client.configFileName);
		write("conf/" + file.getName(), read("conf/" + file.getName()) + "reconnectTimeoutMinutes=7\n");
		// Moving the modification time forward marks the file as changed even if the rewrite fell
		// within the same timestamp.
		file.setLastModified(file.lastModified() + 5000);
		await("reload", () -> client.reconnectTimeoutMinutes == 7, 25);
	}

	@Test
	void mailIsSentThroughTheConfiguredServer() throws Exception {
		CvFailoverClient client = start("rootPath=/mail");
		// Goes through the smtpPort that config pointed at the GreenMail server.
		client.sendMail(true, "Mail test", "body");
		await("mail", () -> mailed("Mail test"), 10);
	}

	@Test
	void registryValuesAreReadThroughReg() throws Exception {
		String key = "SOFTWARE\\TelneRex Systems\\Galaxy\\Instance001\\Database";
		// -2147483646 is the code WinRegistry maps to HKEY_LOCAL_MACHINE; an absent value name
		// must give null.
		assertEquals("localhost\\CS1SQL", WinRegistry.readString(-2147483646, key, "sINSTANCE"));
		assertNull(WinRegistry.readString(-2147483646, key, "absent"));
	}
}
