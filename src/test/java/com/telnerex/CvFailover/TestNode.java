/*
 * Shared fixture for the client tests. setUp lays out node 1's folder with a shell script, starts
 * an in-process ZooKeeper and a GreenMail SMTP server on free ports, and opens a test session. The
 * static helpers write per-test config files, start clients, poll conditions, and read or write
 * znodes and files. All state is static, so each setUp call reassigns zk and mail for every later
 * helper call.
 */
package com.telnerex.CvFailover;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs.Ids;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Node 1's installation laid out by stubs/node.sh in target/node1 (where the build points the
 * stand-ins), an in-process ZooKeeper on a free loopback port and a mail server.
 */
public class TestNode {
	public static final File DIR = new File("target/node1").getAbsoluteFile();
	public static ZooKeeper zk;
	public static GreenMail mail;
	static int zkPort;
	static int configs = 0;

	public static void setUp() throws Exception {
		// dns.txt lives one level above the node folder and is removed so no earlier run's entries
		// remain.
		new File(DIR.getParentFile(), "dns.txt").delete();
		ProcessBuilder layout = new ProcessBuilder("bash", "stubs/node.sh", "1", DIR.getPath()).inheritIO();
		layout.environment().put("LAYOUT_ONLY", "1");
		if (layout.start().waitFor() != 0)
			fail("node layout failed");
		File data = Files.createTempDirectory("zk").toFile();
		// Port 0 lets the system pick a free loopback port, read back below; the server allows 100
		// client connections.
		ServerCnxnFactory server = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
		// One temporary folder holds both snapshots and the transaction log; the tick time is 2000
		// ms.
		server.startup(new ZooKeeperServer(data, data, 2000));
		zkPort = server.getLocalPort();
		mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		mail.start();
		zk = new ZooKeeper("127.0.0.1:" + zkPort, 30000, event -> {});
		await("test session", () -> zk.getState() == ZooKeeper.States.CONNECTED, 10);
	}

	/**
	 * Writes conf/NAME: node 1's config pointed at the test servers, the settings appended (a
	 * later key wins).
	 */
	public static String config(String name, String... settings) throws Exception {
		// Properties.load keeps the last value for a repeated key, so an appended
		// maxFailoverCount=2 overrides the file's own line.
		String text = Files.readString(new File(DIR, "conf/cvfailover.cfg").toPath()) + "\nhostPort=127.0.0.1:"
				+ zkPort + "\nsmtpPort=" + mail.getSmtp().getPort() + "\n" + String.join("\n", settings) + "\n";
		File file = new File(DIR, "conf/" + name);
		Files.writeString(file.toPath(), text);
		return file.getPath();
	}

	/** Starts a client as main does, on a config file of its own. */
	public static CvFailoverClient start(String... settings) throws Exception {
		// ++configs names the files test1.cfg, test2.cfg and so on, so no two clients share a
		// config file.
		return CvFailoverClient.startClient(config("test" + ++configs + ".cfg", settings));
	}

	public static void await(String what, BooleanSupplier condition, int seconds) throws InterruptedException {
		// Checks every 200 ms, seconds * 5 times, so 10 seconds means 50 checks; a condition that
		// is already true returns at once, and a timeout fails the test.
		for (int i = 0; i < seconds * 5; i++) {
			if (condition.getAsBoolean())
				return;
			Thread.sleep(200);
		}
		fail("timed out waiting for " + what);
	}

	/** Waits for the condition, waking the client's status monitor for a new scan meanwhile. */
	public static void scan(CvFailoverClient client, String what, BooleanSupplier condition) throws InterruptedException {
		await(what, () -> {
			// Interrupts the monitor thread on every poll so it does not sit out its full delay
			// between scans.
			client.monitorServicesStatus.interrupt();
			return condition.getAsBoolean();
		}, 30);
	}

	public static String data(String path) {
		try {
			byte[] data = zk.getData(path, false, null);
			// "" for a data-less znode and null for a missing one or a failed read, so callers can
			// tell absent from empty.
			return data == null ? "" : new String(data);
		} catch (KeeperException | InterruptedException e) {
			return null;
		}
	}

	public static void set(String path, String value) throws Exception {
		// Creates a persistent znode or overwrites any version; the parent must already exist,
		// which is why tests set "/selfShutdown" before its children.
		if (zk.exists(path, false) == null)
			zk.create(path, value.getBytes(), Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
		else
			zk.setData(path, value.getBytes(), -1);
	}

	public static boolean mailed(String subject) {
		return Arrays.stream(mail.getReceivedMessages()).anyMatch(m -> {
			try {
				// Matches by substring because sendMail puts the alert or notice prefix and the
				// node id before every subject.
				return m.getSubject().contains(subject);
			} catch (Exception e) {
				return false;
			}
		});
	}

	/** A file of the node folder, "" when absent. */
	public static String read(String name) {
		try {
			return Files.readString(new File(DIR, name).toPath());
		} catch (Exception e) {
			return "";
		}
	}

	public static void write(String name, String text) throws Exception {
		Files.writeString(new File(DIR, name).toPath(), text);
	}

	public static boolean allServices(String state) {
		// Trims because the status files are written as "RUNNING\n".
		return Arrays.stream(new File(DIR, "services").list()).allMatch(s -> read("services/" + s).trim().equals(state));
	}
}
