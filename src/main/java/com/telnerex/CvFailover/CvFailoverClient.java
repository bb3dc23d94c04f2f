/*
 * Runs one CS node's failover client against ZooKeeper. startClient reads the config, connects,
 * makes sure the base znodes exist, starts the worker threads, arms watches and then acts on the
 * current activeNode value. Every later change of activeNode, or of the ephemeral active
 * connection marker, reaches process. process re-arms the watch and then either re-evaluates the
 * active node or starts a reconnect wait. actOnActiveNode flips isActiveNode and hands the real
 * start or stop to an ExecStartStopCmd thread, or starts a Voting thread on "0". The private znode
 * helpers swallow missing-node and existing-node errors and log the rest, so callers get booleans,
 * "" or nothing instead of exceptions.
 */
package com.telnerex.CvFailover;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs.Ids;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.recipes.lock.WriteLock;

/**
 * Failover service of one CS node. It keeps this node's services running while the activeNode
 * znode holds this node's id, stops them while it holds another id, and votes when it holds "0".
 */
public class CvFailoverClient implements Watcher {
	static Logger logger = Logger.getLogger(CvFailoverClient.class.getName());

	/**
	 * Static and set by startClient, so every client in the JVM shares it. It keeps the separator
	 * before "conf": "D:\App\conf\cvfailover.cfg" gives "D:\App\".
	 */
	static String installationDir;
	// rows {serviceName, "1" when the instance is appended to the name, else "0"}
	static String[][] listOfServicesInStopOrder;

	String configFileName;
	/**
	 * Also the monitor for loadProperties and sendMail, so a reload that clears the table never
	 * overlaps a mail reading its smtp settings.
	 */
	Properties props = new Properties();
	/**
	 * Created in startClient with this object as the default watcher, so session events and every
	 * watched znode event arrive in process.
	 */
	ZooKeeper zk;

	/**
	 * All paths are fixed in the constructor from rootPath; connections/active and
	 * connections/failoverInProgress sit under connectionsFolder.
	 */
	String rootPath;
	String activeNodePath;
	String formerActiveNodePath;
	String connectionsFolder;
	String activeConnectionPath;
	String failoverInProgressPath;
	/**
	 * Parent znode for the WriteLock recipe used by setActive.
	 */
	String writeLockPath;
	String failoverMonitoringIsDisabledPath;
	String autofailoverIsEnabledPath;
	String failedStartsCountPath;
	String logShippingIsEnabledPath;
	String logShippingRestoreIsRunningPath;

	MonitorServicesStatus monitorServicesStatus;
	DetectStall detectStall;
	DoBackupRestore doBackupRestore;
	/**
	 * At most one live reconnect wait: process starts a new one only when this is null or its
	 * thread has ended.
	 */
	WaitForReconnectWithTimeout waitForReconnect;

	/**
	 * This node's own view of whether it runs the services; actOnActiveNode changes it only on
	 * transitions, so repeated events with the same value neither restart nor re-stop services.
	 */
	boolean isActiveNode = false;
	/**
	 * Last value returned by readActive, "" when the znode is missing or has no data.
	 */
	String activeNodeContent = "";
	/**
	 * Volatile because the flags are set on one thread (startClient's or the ZooKeeper event
	 * thread) and polled by others.
	 */
	private volatile boolean startingUp = false;
	private volatile boolean shuttingDown = false;

	/**
	 * Filled by loadProperties at construction and on every reload; each int field throws
	 * NumberFormatException when its key is missing, since Integer.parseInt(null) fails.
	 */
	String hostPort;
	String myId;
	String instance;
	String csName;
	String csDomainName;
	String csIP;
	String domainServerName;
	int customTtlTimeout;
	boolean isDnsOperationDisabled;
	String securityJobUser;
	String securityJobPwd;
	int reconnectTimeoutMinutes;
	int defaultEmailAlertFreq;
	int timeoutBeforeSelfShutdownMinutes;
	int delayBetweenStatusScans;
	int backupPeriodMinutes;
	boolean isLogShippingDisabled;
	int maxFailoverCount;

	/**
	 * The config is loaded first because rootPath comes from it; the paths are set only here, so a
	 * reload that changes rootPath leaves them where they were.
	 */
	CvFailoverClient(String configFileName) throws IOException {
		this.configFileName = configFileName;
		loadProperties(false);
		// Default root "/CvFailover"; rootPath=/dns, for example, gives /dns/activeNode and
		// /dns/connections/active.
		rootPath = props.getProperty("rootPath", "/CvFailover");
		activeNodePath = rootPath + "/activeNode";
		formerActiveNodePath = rootPath + "/formerActiveNode";
		connectionsFolder = rootPath + "/connections";
		activeConnectionPath = connectionsFolder + "/active";
		failoverInProgressPath = connectionsFolder + "/failoverInProgress";
		writeLockPath = rootPath + "/locks";
		failoverMonitoringIsDisabledPath = rootPath + "/failoverIsDisabled";
		failedStartsCountPath = rootPath + "/failedStartsCount";
		autofailoverIsEnabledPath = rootPath + "/autofailoverIsEnabled";
		logShippingIsEnabledPath = rootPath + "/logShippingIsEnabled";
		logShippingRestoreIsRunningPath = rootPath + "/logShippingRestoreIsCurrentlyRunning";
	}

	public static void main(String[] args) throws IOException, KeeperException, InterruptedException {
		// Without the config path it prints usage and returns before any connection is made.
		if (args.length < 1) {
			System.out.println("CvFailoverClient <installationDir>\\conf\\cvfailover.cfg");
			return;
		}
		startClient(args[0]);
	}

	/**
	 * Everything main does: the installation is the config path up to its last "conf".
	 */
	static CvFailoverClient startClient(String configFile) throws IOException, KeeperException, InterruptedException {
		// A path without "conf" makes lastIndexOf return -1, and substring then throws.
		installationDir = configFile.substring(0, configFile.lastIndexOf("conf"));
		PropertyConfigurator.configure(installationDir + "conf\\logger.ini");
		CvFailoverClient client = new CvFailoverClient(configFile);
		// The session opens asynchronously, so ensureConnected has to run before the first znode
		// call.
		client.zk = new ZooKeeper(client.hostPort, 30000, client);
		client.ensureConnected();
		// The base znodes must exist before the threads start and before the exists watches below.
		client.createActive();

		logger.info("Starting threads of CS node " + client.myId);
		client.monitorServicesStatus = new MonitorServicesStatus(client);
		client.detectStall = new DetectStall(client);
		client.doBackupRestore = new DoBackupRestore(client);
		client.monitorServicesStatus.start();
		client.detectStall.start();
		client.doBackupRestore.start();
		new MonitorDDBStatus(client).start();
		new ConfigFileWatcher(configFile, client).start();

		// exists with watch=true arms a watch even on an absent znode, so a later creation of the
		// marker or of activeNode also reaches process.
		client.zk.exists(client.activeConnectionPath, true);
		client.zk.exists(client.activeNodePath, true);
		// isStartup=true makes a node that finds another node's id at startup stop its services,
		// although isActiveNode is still false.
		client.actOnActiveNode(true);
		return client;
	}

	/**
	 * Rereads the whole file under the props lock; a missing int key or a missing
	 * servicesInStopOrder throws, leaving the fields assigned before it already updated.
	 */
	void loadProperties(boolean isReload) throws IOException {
		synchronized (props) {
			FileInputStream configStream = new FileInputStream(configFileName);
			props.clear();
			props.load(configStream);
			configStream.close();

			hostPort = props.getProperty("hostPort");
			// Without hostPort it connects to a local server: clientPort=2181 gives
			// "localhost:2181".
			if (hostPort == null)
				hostPort = "localhost:" + props.getProperty("clientPort");
			myId = props.getProperty("myId");
			instance = props.getProperty("CSInstance", "Instance001");
			csName = props.getProperty("csName");
			csDomainName = props.getProperty("csDomainName");
			csIP = props.getProperty("csIP");
			domainServerName = props.getProperty("domainServerName");
			customTtlTimeout = Integer.parseInt(props.getProperty("customTtlTimeout"));
			isDnsOperationDisabled = Boolean.parseBoolean(props.getProperty("dnsOperationDisabled"));
			securityJobUser = props.getProperty("securityJobUser");
			securityJobPwd = props.getProperty("securityJobPwd");
			reconnectTimeoutMinutes = Integer.parseInt(props.getProperty("reconnectTimeoutMinutes"));
			defaultEmailAlertFreq = Integer.parseInt(props.getProperty("defaultEmailAlertFreq"));
			timeoutBeforeSelfShutdownMinutes = Integer.parseInt(props.getProperty("timeoutBeforeSelfShutdownMinutes"));
			delayBetweenStatusScans = Integer.parseInt(props.getProperty("delayBetweenStatusScans"));
			backupPeriodMinutes = Integer.parseInt(props.getProperty("backupPeriodMinutes"));
			isLogShippingDisabled = Boolean.parseBoolean(props.getProperty("logShippingDisabled"));
			maxFailoverCount = Integer.parseInt(props.getProperty("maxFailoverCount"));

			// Each entry is trimmed and split at ":": "JobManager:1, Db:0" gives
			// {{"JobManager","1"},{"Db","0"}}, and an entry without a colon gives a one-element
			// row.
			String[] services = props.getProperty("servicesInStopOrder").split(",");
			String[][] list = new String[services.length][];
			for (int i = 0; i < services.length; i++) {
				list[i] = services[i].trim().split(":");
			}
			// The static list is replaced only after every row is split.
			listOfServicesInStopOrder = list;
		}
		if (isReload) {
			logger.info("Properties are re-loaded from '" + configFileName + "'");
		}
	}

	/**
	 * Polls the session state once a second for up to 30 seconds.
	 */
	synchronized void ensureConnected() throws IOException {
		// Counts down once per second, so about 30 checks without CONNECTED end in an IOException;
		// an interrupt during the sleep is also rethrown as an IOException.
		int connectionTimeoutSeconds = 30;
		while (zk.getState() != ZooKeeper.States.CONNECTED) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			if (--connectionTimeoutSeconds == 0) {
				logger.error("Unable to connect to [" + hostPort + "]. Timing out.");
				throw new IOException("Unable to connect to [" + hostPort + "]");
			}
		}
		logger.info("Established connection to server.");
	}

	/**
	 * Creates only missing znodes, parent first, since a ZooKeeper create needs an existing
	 * parent; an existing activeNode keeps its value across restarts.
	 */
	void createActive() throws KeeperException, InterruptedException {
		for (String path : new String[] { rootPath, activeNodePath, connectionsFolder, writeLockPath }) {
			if (!exists(path)) {
				create(path, null, CreateMode.PERSISTENT);
				logger.info("Node " + path + " was created");
			}
		}
	}

	/**
	 * Each event re-arms the watch of its znode.
	 */
	@Override
	public void process(WatchedEvent event) {
		// Session state events carry a null path and match neither branch.
		String path = event.getPath();
		try {
			if (activeNodePath.equals(path)) {
				// ZooKeeper watches fire once, so the watch is re-armed before acting to catch the
				// next change.
				zk.exists(activeNodePath, true);
				actOnActiveNode(false);
			} else if (activeConnectionPath.equals(path)) {
				zk.exists(activeConnectionPath, true);
				// Only a NodeDeleted event starts a wait, and only when no earlier wait thread is
				// alive; creations and data changes just re-arm the watch.
				if (event.getType() == Event.EventType.NodeDeleted
						&& (waitForReconnect == null || !waitForReconnect.isAlive())) {
					logger.info("Active connection marker is removed. Wait for reconnect.");
					waitForReconnect = new WaitForReconnectWithTimeout(this);
					waitForReconnect.start();
				}
			}
		} catch (KeeperException e) {
			logger.error("KeeperException while processing event " + event + ": " + e.getMessage());
		} catch (InterruptedException e) {
			logger.error("InterruptedException while processing event " + event);
		}
	}

	/**
	 * Acts by value. Its own id starts the services once. "0" stops them if this node ran them,
	 * then votes. Any other non-empty id stops them if this node ran them or this is startup. An
	 * empty value does nothing. Example: with myId "1", the value "2" at startup stops services
	 * even though isActiveNode is false.
	 */
	void actOnActiveNode(boolean isStartup) throws KeeperException, InterruptedException {
		String active = readActive();
		logger.info("Active node is '" + active + "'");
		if (active.equals(myId)) {
			if (!isActiveNode) {
				isActiveNode = true;
				createActiveConnectionMarker();
				startServices();
			}
		} else if (active.equals("0")) {
			if (isActiveNode) {
				isActiveNode = false;
				// Skipped while a stop already runs, for example after a self-shutdown, so no
				// second stop thread starts; the vote below still runs.
				if (!isShuttingDown())
					shutdownServices();
			}
			// Every "0" event starts a new Voting thread, whether or not this node was active.
			doVoting();
		} else if (active.length() > 0 && (isActiveNode || isStartup)) {
			isActiveNode = false;
			if (!isShuttingDown())
				shutdownServices();
		}
	}

	/**
	 * Returns "" for a missing or data-less znode; any other KeeperException propagates to the
	 * caller.
	 */
	String readActive() throws KeeperException, InterruptedException {
		String value = "";
		try {
			byte[] data = zk.getData(activeNodePath, false, null);
			if (data != null)
				value = new String(data);
		} catch (KeeperException.NoNodeException e) {
		}
		activeNodeContent = value;
		return value;
	}

	void setActiveNoLock() throws KeeperException, InterruptedException {
		// Version -1 overwrites whatever is stored; setActive is the caller that adds the lock.
		zk.setData(activeNodePath, myId.getBytes(), -1);
		logger.info("Active node is set to '" + myId + "'");
	}

	/**
	 * At the end of a start sequence also puts back a missing active connection marker.
	 */
	void setActiveNoLock(boolean isStartSequenceEnd) throws KeeperException, InterruptedException {
		setActiveNoLock();
		if (isStartSequenceEnd && !isActiveConnectionAlive()) {
			createActiveConnectionMarker();
		}
	}

	void setActive() {
		// WriteLock.lock returns without ownership when another client holds the lock, and then
		// activeNode is left unchanged; unlock runs in every case and its RuntimeException is only
		// logged.
		WriteLock writeLock = new WriteLock(zk, writeLockPath, null);
		try {
			writeLock.lock();
			if (writeLock.isOwner()) {
				setActiveNoLock();
			}
		} catch (KeeperException e) {
			logger.error("KeeperException exception during lock for path '" + writeLockPath + "'");
		} catch (InterruptedException e) {
			logger.error("InterruptedException exception during lock for path '" + writeLockPath + "'");
		} finally {
			try {
				writeLock.unlock();
			} catch (RuntimeException e) {
				logger.error("RuntimeException exception during unlock for path '" + writeLockPath + "'");
			}
		}
	}

	/**
	 * With automatic failover enabled both nodes vote; otherwise a manual failover is needed.
	 */
	void reSetActive() {
		// autofailoverIsEnabled works by presence only; its content is never read.
		if (exists(autofailoverIsEnabledPath)) {
			try {
				// Writing "0" fires every node's activeNode watch, so each one runs
				// actOnActiveNode and votes.
				zk.setData(activeNodePath, "0".getBytes(), -1);
				logger.info("Active node is re-set. Voting is initiated.");
			} catch (KeeperException e) {
				logger.error("Failed to re-set active node: " + e.getMessage());
			} catch (InterruptedException e) {
				logger.error("Interrupted while re-setting active node");
			}
		} else {
			String message = "Automatic failover is disabled. Manual failover is needed: run 'cvfailover.cmd <newActiveNodeId>'.";
			logger.info(message);
			// activeNode is left unchanged on this path.
			sendMail(true, "Manual failover is needed", message);
		}
	}

	void doVoting() {
		new Voting(this).start();
	}

	void startServices() {
		// The flag and the failoverInProgress znode are set before the thread starts, so the
		// marker exists for the whole start sequence.
		setStartingUp(true);
		new ExecStartStopCmd(this, true).start();
	}

	void shutdownServices() {
		// The flag is set first so that concurrent actOnActiveNode calls skip a second stop. The
		// marker is removed only when this node owns it: marker "2" with myId "1" stays.
		setShuttingDown(true);
		if (myId.equals(getActiveConnectionId())) {
			delete(activeConnectionPath);
		}
		new ExecStartStopCmd(this, false).start();
	}

	boolean isStartingUp() {
		return startingUp;
	}

	/**
	 * The failoverInProgress znode shows the cluster that a start sequence is running.
	 */
	void setStartingUp(boolean isStartingUp) {
		startingUp = isStartingUp;
		if (isStartingUp) {
			// Persistent and holding the starting node's id, so it outlives this session; an
			// existing marker keeps its old content.
			create(failoverInProgressPath, myId, CreateMode.PERSISTENT);
		} else {
			delete(failoverInProgressPath);
		}
	}

	boolean isShuttingDown() {
		return shuttingDown;
	}

	void setShuttingDown(boolean isShuttingDown) {
		shuttingDown = isShuttingDown;
	}

	void createActiveConnectionMarker() {
		// Deleting first replaces a marker left by any node, since create keeps an existing znode.
		// The new one is ephemeral, so it vanishes with this session and the peers' watches see
		// NodeDeleted.
		delete(activeConnectionPath);
		create(activeConnectionPath, myId, CreateMode.EPHEMERAL);
		logger.info("Active connection marker is created");
	}

	boolean isActiveConnectionAlive() {
		return exists(activeConnectionPath);
	}

	String getActiveConnectionId() {
		return getData(activeConnectionPath);
	}

	boolean isFailoverInProgress() {
		return exists(failoverInProgressPath);
	}

	void resetFailoverInProgress() {
		delete(failoverInProgressPath);
	}

	String getFailoverMonitoringDisabledId() {
		return getData(failoverMonitoringIsDisabledPath);
	}

	void disableFailoverMonitoring() {
		// create keeps an existing znode, so the first node to disable monitoring keeps its id
		// there.
		create(failoverMonitoringIsDisabledPath, myId, CreateMode.PERSISTENT);
		logger.info("Disable service status monitoring.");
	}

	void enableFailoverMonitoring() {
		delete(failoverMonitoringIsDisabledPath);
		logger.info("Enable service status monitoring.");
		// Re-enabling also sets the failed starts counter to 0, so a failover blocked by
		// maxFailoverCount can run again.
		resetFailedStartsCounter();
	}

	boolean isFailoverDisabledByMaxFailoverCount(boolean report) {
		int counter = getFailedStartsCounter();
		// With maxFailoverCount=2, counter 1 is allowed and counter 2 disables; with
		// maxFailoverCount=0 even counter 0 disables.
		boolean isDisabled = counter >= maxFailoverCount;
		if (isDisabled && report) {
			logger.info("Failed starts counter " + counter + " reached maxFailoverCount " + maxFailoverCount
					+ ". Failover is disabled. Please run 'cvfailover.cmd /f' to reset it.");
		}
		return isDisabled;
	}

	int getFailedStartsCounter() {
		try {
			// A missing or empty znode reads as "", so parseInt throws and the result is 0; any
			// non-numeric content is treated the same way.
			return Integer.parseInt(getData(failedStartsCountPath));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	void incrementFailedStartsCounter() {
		setFailedStartsCounter(getFailedStartsCounter() + 1);
	}

	void resetFailedStartsCounter() {
		setFailedStartsCounter(0);
	}

	private void setFailedStartsCounter(int counter) {
		try {
			// Overwrites when present; on NoNode it creates the znode with the value instead. The
			// info line is logged even when both calls fail.
			zk.setData(failedStartsCountPath, Integer.toString(counter).getBytes(), -1);
		} catch (KeeperException.NoNodeException e) {
			create(failedStartsCountPath, Integer.toString(counter), CreateMode.PERSISTENT);
		} catch (KeeperException e) {
			logger.error("Failed to set failed starts counter: " + e.getMessage());
		} catch (InterruptedException e) {
			logger.error("Interrupted while setting failed starts counter");
		}
		logger.info("Failed starts counter is set to " + counter);
	}

	boolean isLogShippingEnabled() {
		return exists(logShippingIsEnabledPath);
	}

	void setLogShippingRestoreIsRunning(boolean isRunning) {
		if (isRunning) {
			// Ephemeral, so the running marker vanishes if this session ends during a restore.
			create(logShippingRestoreIsRunningPath, myId, CreateMode.EPHEMERAL);
		} else {
			delete(logShippingRestoreIsRunningPath);
		}
	}

	private boolean exists(String path) {
		try {
			// Any error counts as absent, so a lost connection reads as "not enabled" or "not
			// alive" to callers.
			return zk.exists(path, false) != null;
		} catch (KeeperException e) {
			logger.error("Failed to check " + path + ": " + e.getMessage());
		} catch (InterruptedException e) {
			logger.error("Interrupted while checking " + path);
		}
		return false;
	}

	/**
	 * Returns "" when the znode is absent or cannot be read.
	 */
	private String getData(String path) {
		try {
			byte[] data = zk.getData(path, false, null);
			if (data != null)
				return new String(data);
		} catch (KeeperException.NoNodeException e) {
		} catch (KeeperException e) {
			logger.error("Failed to read " + path + ": " + e.getMessage());
		} catch (InterruptedException e) {
			logger.error("Interrupted while reading " + path);
		}
		return "";
	}

	private void create(String path, String data, CreateMode mode) {
		try {
			// Open ACL, and null data is allowed; an existing znode keeps its old data, so this
			// never updates a value.
			zk.create(path, data == null ? null : data.getBytes(), Ids.OPEN_ACL_UNSAFE, mode);
		} catch (KeeperException.NodeExistsException e) {
		} catch (KeeperException e) {
			logger.error("Failed to create " + path + ": " + e.getMessage());
		} catch (InterruptedException e) {
			logger.error("Interrupted while creating " + path);
		}
	}

	private void delete(String path) {
		try {
			// Version -1 deletes any version; a missing znode is ignored, so repeated deletes do
			// nothing.
			zk.delete(path, -1);
		} catch (KeeperException.NoNodeException e) {
		} catch (KeeperException e) {
			logger.error("Failed to delete " + path + ": " + e.getMessage());
		} catch (InterruptedException e) {
			logger.error("Interrupted while deleting " + path);
		}
	}

	/**
	 * Sends one mail through smtpServer:smtpPort; without smtpServer the mail is only logged. A
	 * failed send is logged, never thrown.
	 */
	void sendMail(boolean isError, String subject, String message) {
		String smtpServer, smtpPort, mailFrom, mailTo;
		// Read under the props lock so a concurrent reload cannot clear them mid-read; the send
		// itself runs outside the lock.
		synchronized (props) {
			smtpServer = props.getProperty("smtpServer", "");
			smtpPort = props.getProperty("smtpPort", "25");
			mailFrom = props.getProperty("mailFrom");
			mailTo = props.getProperty("mailTo");
		}
		// Example: isError true, myId "1" and subject "Manual failover is needed" give
		// "[CvFailover alert] CS1: Manual failover is needed".
		subject = (isError ? "[CvFailover alert] CS" : "[CvFailover notice] CS") + myId + ": " + subject;
		if (smtpServer.length() == 0) {
			logger.info("No smtpServer configured. Mail '" + subject + "' is not sent: " + message);
			return;
		}
		try {
			Properties mailProps = new Properties();
			mailProps.put("mail.smtp.host", smtpServer);
			mailProps.put("mail.smtp.port", smtpPort);
			MimeMessage mail = new MimeMessage(Session.getInstance(mailProps));
			mail.setFrom(new InternetAddress(mailFrom));
			mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mailTo));
			mail.setSubject(subject);
			mail.setText(message);
			Transport.send(mail);
			logger.debug("Mail '" + subject + "' is sent to " + mailTo);
		} catch (MessagingException e) {
			logger.error("Failed to send mail '" + subject + "': " + e.getMessage());
		}
	}
}
