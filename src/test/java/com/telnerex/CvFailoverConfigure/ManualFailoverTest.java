/*
 * Drives the ManualFailover command-line tool against the test ZooKeeper from TestNode. Each test
 * seeds flag nodes under /CvFailover, runs the tool with a config path and options, and checks
 * both the printed text and the nodes left behind. The static configFile is rewritten before every
 * test by emptyTree and again inside basicFailoverRunsTheDrScripts, so each test relies on that
 * reset. The tree is wiped and recreated with an empty activeNode before each test, so no flag
 * carries over from an earlier one.
 */
package com.telnerex.CvFailoverConfigure;

import static com.telnerex.CvFailover.TestNode.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.time.Duration;

import org.apache.zookeeper.ZKUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.telnerex.CvFailover.TestNode;

class ManualFailoverTest {
	static final String ROOT = "/CvFailover";
	static String configFile;

	@BeforeAll
	static void setUpNode() throws Exception {
		TestNode.setUp();
	}

	@BeforeEach
	void emptyTree() throws Exception {
		configFile = config("cvfailover.cfg", "configurationType=2");
		if (zk.exists(ROOT, false) != null)
			ZKUtil.deleteRecursive(zk, ROOT);
		set(ROOT, "");
		set(ROOT + "/activeNode", "");
	}

	/** Runs the tool with the options and returns what it printed. */
	static String tool(String... options) throws Exception {
		// The config path goes first and the options follow, e.g. tool("/e", "/d") calls main with
		// {configFile, "/e", "/d"}.
		String[] args = new String[options.length + 1];
		args[0] = configFile;
		System.arraycopy(options, 0, args, 1, options.length);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			ManualFailover.main(args);
		} finally {
			// Restored in finally so that a main that throws does not leave later tests printing
			// into this buffer.
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	void withoutOptionPrintsTheActiveNodeAndTheFlagsSet() throws Exception {
		set(ROOT + "/activeNode", "2");
		set(ROOT + "/failoverIsDisabled", "2");
		set(ROOT + "/connections", "");
		set(ROOT + "/connections/active", "1");
		String printed = tool();
		assertTrue(printed.contains("Current active node is '2'"), printed);
		assertTrue(printed.contains("State monitoring is disabled by node 2"), printed);
		assertTrue(printed.contains("Automatic failover is disabled") && printed.contains("Log shipping jobs are disabled"), printed);
	}

	@Test
	void switchSetsASupportedIdUnlessAFailoverIsInProgress() throws Exception {
		set(ROOT + "/failoverIsDisabled", "2");
		// Switching to a supported id also deletes the failoverIsDisabled flag that node 2 had
		// set.
		tool("1");
		assertEquals("1", data(ROOT + "/activeNode"));
		assertNull(data(ROOT + "/failoverIsDisabled"), "monitoring re-enabled");
		assertTrue(tool("5").contains("Unsupported ID [5]"));
		set(ROOT + "/connections", "");
		set(ROOT + "/connections/failoverInProgress", "1");
		// With failoverInProgress present, the switch is refused and activeNode keeps the 1 set
		// above.
		assertTrue(tool("2").contains("Can not initiate failover while FailoverInProgress flag is set"));
		assertEquals("1", data(ROOT + "/activeNode"));
	}

	@Test
	void flushRemovesFailoverInProgressAndResetsFailedStarts() throws Exception {
		set(ROOT + "/connections", "");
		set(ROOT + "/connections/failoverInProgress", "1");
		set(ROOT + "/failedStartsCount", "3");
		tool("/f");
		assertNull(data(ROOT + "/connections/failoverInProgress"));
		assertEquals("0", data(ROOT + "/failedStartsCount"));
	}

	@Test
	void disableThenEnableStateMonitoring() throws Exception {
		tool("/d");
		assertEquals("1", data(ROOT + "/failoverIsDisabled"));
		tool("/e");
		assertNull(data(ROOT + "/failoverIsDisabled"));
		tool("/d");
		assertEquals("1", data(ROOT + "/failoverIsDisabled"));
		assertTrue(tool("/e", "/d").contains("Both /e and /d specified"));
	}

	@Test
	void automaticFailoverOnAndOffButNotOffWhileAFailoverIsInProgress() throws Exception {
		tool("/a");
		assertNotNull(data(ROOT + "/autofailoverIsEnabled"));
		tool("/m");
		assertNull(data(ROOT + "/autofailoverIsEnabled"));
		tool("/a");
		set(ROOT + "/connections", "");
		set(ROOT + "/connections/failoverInProgress", "1");
		// Unlike /a, /m is ignored while failoverInProgress exists, so the enabled flag survives.
		assertTrue(tool("/m").contains("Ignore request to disable automatic failover"));
		assertNotNull(data(ROOT + "/autofailoverIsEnabled"));
	}

	@Test
	void disablingLogShippingWaitsOnlyForARunningRestore() throws Exception {
		tool("/EnableLogShipping");
		assertNotNull(data(ROOT + "/logShippingIsEnabled"));
		set(ROOT + "/connections", "");
		set(ROOT + "/connections/failoverInProgress", "1");
		set(ROOT + "/logShippingRestoreIsCurrentlyRunning", "2");
		// The tool blocks while the restore node exists, so it runs on its own thread for the test
		// to observe.
		Thread disabling = new Thread(() -> {
			try {
				tool("/DisableLogShipping");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		disabling.start();
		Thread.sleep(3000);
		assertTrue(disabling.isAlive(), "waits for the restore");
		// The enabled flag is already gone while the tool is still waiting, so it is cleared
		// before the wait.
		assertNull(data(ROOT + "/logShippingIsEnabled"));
		// Deleting the restore node releases the wait; version -1 matches any version.
		// failoverInProgress is still present, so a finished thread shows it is not waited on.
		zk.delete(ROOT + "/logShippingRestoreIsCurrentlyRunning", -1);
		disabling.join(10000);
		assertFalse(disabling.isAlive(), "a failover in progress is no restore");
	}

	@Test
	void basicFailoverRunsTheDrScripts() throws Exception {
		configFile = config("cvfailover.cfg", "configurationType=1");
		tool("/RunTestFailover", "user", "pass");
		// DR.log receives the command line that the type 1 config runs, here DR.bat /test user
		// pass.
		assertEquals("DR.bat /test user pass", read("logs\\DR.log").trim());
		tool("/RunCriticalFailback", "user", "pass");
		assertEquals("DRFailback.bat /critical user pass", read("logs\\DR.log").trim());
		// unreachable witness servers: the script runs without them
		configFile = config("cvfailover.cfg", "configurationType=2", "hostPort=127.0.0.1:1");
		// assertTimeoutPreemptively runs the tool on another thread and fails after 60 s if it is
		// still stuck on the witnesses.
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> tool("/RunTestFailover", "user", "pass"));
		assertEquals("DR.bat /test user pass", read("logs\\DR.log").trim());
		// a script that writes much to its standard error
		File script = new File(DIR, "bin\\DR.bat");
		script.delete();
		// The replacement script writes 300000 zero bytes to standard error and "done" to standard
		// output. Only "done" is expected at the end of DR.log, and the run must finish within 30
		// s.
		write("bin\\DR.bat", "#!/bin/sh\nhead -c 300000 /dev/zero >&2\necho done\n");
		script.setExecutable(true);
		configFile = config("cvfailover.cfg", "configurationType=1");
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> tool("/RunTestFailover", "user", "pass"));
		assertTrue(read("logs\\DR.log").endsWith("done\n"));
	}

	@Test
	void helpPrintsTheUsageAndAnUnknownOptionIsRefused() throws Exception {
		assertTrue(tool("/h").startsWith("cvfailover [/h]"));
		assertTrue(tool("/x").contains("Unknown option [/x] received. Exiting."));
	}
}
