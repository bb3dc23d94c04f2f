/*
 * Ordered integration tests that follow one client through a whole active period on the default
 * /CvFailover root; each @Order value relies on the state the previous test left. Before the
 * client starts, log shipping is switched on and node 2 is recorded as formerly active. The
 * assertions read the node folder's command and SQL logs, the service status files, znodes and
 * received mails.
 */
package com.telnerex.CvFailover;

import static com.telnerex.CvFailover.TestNode.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * One node through the stand-ins: it is made active, ships logs, is monitored, and is stopped.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NodeJobsTest {
	static CvFailoverClient client;

	@BeforeAll
	static void startNode() throws Exception {
		TestNode.setUp();
		set("/CvFailover", "");
		set("/CvFailover/logShippingIsEnabled", "0");
		set("/CvFailover/formerActiveNode", "2");
		// A backup period of 1 minute lets several backup cycles fit into the test's waits.
		client = start("backupPeriodMinutes=1");
	}

	@Test
	@Order(1)
	void activeNodeRunsTheWholeStartSequence() throws Exception {
		set("/CvFailover/activeNode", "1");
		// failedStartsCount reading "0" is taken as the end of the start sequence; the wait allows
		// up to 300 s.
		await("start sequence", () -> "0".equals(data("/CvFailover/failedStartsCount")), 300);
		assertTrue(read("../dns.txt").contains("cs.example.local 127.0.0.11"));
		String sql = read("sql.log");
		assertTrue(sql.contains("localhost\\CS1SQL: RESTORE DATABASE [WFEngine] WITH RECOVERY"), sql);
		assertTrue(sql.contains("DELETE FROM [CommServ].[dbo].[MMResource]"), sql);
		assertTrue(allServices("RUNNING"));
		// The start sequence replaces the former active node "2" with this node's id.
		assertEquals("1", data("/CvFailover/formerActiveNode"));
		assertEquals("1", data("/CvFailover/connections/active"));
		assertTrue(mailed("Startup procedure completed"));
	}

	@Test
	@Order(2)
	void activeNodeShipsLogsFullThenIncrementalAndFallsBackToAFullRestore() throws Exception {
		await("full backup and restore", () -> read("commands.log").contains("log_restore.cmd"), 60);
		write("fail.log_restore.cmd", "");
		await("incremental cycle", () -> read("commands.log").split("\n").length >= 5, 150);
		// Expected order: full backup, restore to cs2 with a time range, incremental backup, a
		// restore without a time range, then one with a time range.
		String[] jobs = read("commands.log").split("\n");
		String source = "cs.example.local admin secret -c cs1 -i CS1SQL -s logship1";
		assertEquals("log_backup.cmd " + source + " -backupLevel FULL", jobs[0]);
		assertTrue(jobs[1].contains("-destClient/clientName cs2") && jobs[1].contains("-destinationInstance/instanceName CS2SQL")
				&& jobs[1].contains("-timeRange/toTimeValue"), jobs[1]);
		assertEquals("log_backup.cmd " + source, jobs[2]);
		assertTrue(jobs[3].startsWith("log_restore.cmd") && !jobs[3].contains("-timeRange"), jobs[3]);
		assertTrue(jobs[4].startsWith("log_restore.cmd") && jobs[4].contains("-timeRange"), jobs[4]);
		// log shipping disabled during an incremental backup resumes with a full one
		write("hold.log_backup.cmd", "");
		await("incremental backup", () -> read("commands.log").split("\n").length >= 6, 90);
		// Log shipping is switched off by removing its presence znode while a backup is held, and
		// switched on again 3 s later; the seventh job must then be a FULL backup.
		zk.delete("/CvFailover/logShippingIsEnabled", -1);
		new File(DIR, "hold.log_backup.cmd").delete();
		Thread.sleep(3000);
		set("/CvFailover/logShippingIsEnabled", "0");
		await("backup after the pause", () -> read("commands.log").split("\n").length >= 7, 30);
		assertEquals("log_backup.cmd " + source + " -backupLevel FULL", read("commands.log").split("\n")[6]);
	}

	@Test
	@Order(3)
	void monitoringReportsAStoppedServiceAndFollowsThePauseFile() throws Exception {
		// One stopped service must produce the failover-condition mail; scan keeps waking the
		// monitor until it does.
		write("services/JobManager(Instance001)", "STOPPED\n");
		scan(client, "service down mail", () -> mailed("Possible failover condition occured"));
		write("services/JobManager(Instance001)", "RUNNING\n");
		scan(client, "services up", () -> client.monitorServicesStatus.areAllServicesUp);
		// The pause file sits under TEMP and carries the instance name; while it exists,
		// failoverIsDisabled must hold myId "1", and data returns null once the znode is deleted.
		String pauseFile = "TEMP\\CvFailoverPausedInstance001.txt";
		write(pauseFile, "");
		scan(client, "monitoring disabled", () -> "1".equals(data("/CvFailover/failoverIsDisabled")));
		new File(DIR, pauseFile).delete();
		scan(client, "monitoring enabled", () -> data("/CvFailover/failoverIsDisabled") == null);
	}

	@Test
	@Order(4)
	void formerlyActiveNodeStopsEveryService() throws Exception {
		set("/CvFailover/activeNode", "2");
		await("services stopped", () -> allServices("STOPPED"), 20);
		await("shutdown mail", () -> mailed("Shutdown procedure completed"), 240);
		assertFalse(client.isActiveNode);
	}
}
