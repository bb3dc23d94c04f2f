/*
 * Command-line tool that inspects and changes the shared flags coordinating failover between
 * nodes, or runs a batch script for basic disaster-recovery failover and failback. main parses the
 * options, derives the installation directory from the first argument, picks the real
 * configuration file under it and builds a ManualFailover, whose constructor loads the properties
 * and, for any configurationType other than "1", opens a ZooKeeper session. A run option then
 * hands control to doBasicFailoverFailback and stops. Otherwise main applies each requested change
 * in a fixed order and prints the state. Most flags are znodes under rootPath whose existence
 * alone carries the meaning, and the static installationDir and SQL credentials are shared between
 * main and the basic failover path.
 */
package com.telnerex.CvFailoverConfigure;

import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.KeeperException.NodeExistsException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs.Ids;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

/**
 * Implements Watcher only so the instance can be passed to the ZooKeeper constructor; connection
 * state is polled in ensureConnected rather than taken from events.
 */
public class ManualFailover implements Watcher {
	static Logger logger = Logger.getLogger(ManualFailover.class.getName());

	/**
	 * Stays null for configurationType "1" or when the ZooKeeper constructor throws, so only the
	 * methods that test it for null may run in that state.
	 */
	ZooKeeper zk;
	Properties props;
	String configFileName;
	/**
	 * Set by main to the part of the configuration path before its last "conf", ending in a
	 * separator, and used to build the backslash-joined paths under conf, bin and logs.
	 */
	static String installationDir;
	/**
	 * Filled from the two arguments after a /Run option, or set to empty; doBasicFailoverFailback
	 * prompts for both when either is null or empty.
	 */
	static String SqlUserName;
	static String SqlPassword;

	/**
	 * Root of every znode path below, all derived in the constructor from the rootPath property.
	 */
	String rootPath;
	String activeNodePath;
	String formerActiveNodePath;
	String connectionsFolder;
	String activeConnectionPath;
	String failoverInProgressPath;
	String writeLockPath;
	String failoverMonitoringIsDisabledPath;
	String autofailoverIsEnabledPath;
	String failedStartsCountPath;
    String logShippingIsEnabledPath;
    String logShippingRestoreIsRunningPath;
	
	/**
	 * With the default rootPath "/CvFailover", the paths become for example
	 * "/CvFailover/activeNode" and "/CvFailover/connections/failoverInProgress". The session uses
	 * a 30000 ms session timeout.
	 */
	ManualFailover(String configFileName,boolean ignoreConnectionErrors) throws IOException {
		this.configFileName = configFileName;
		props = new Properties();
		FileInputStream configStream = new FileInputStream(configFileName);
		props.load(configStream);
		configStream.close();

		String hostPort = props.getProperty("hostPort");
		String clientPortStr = props.getProperty("clientPort");
		String configurationType = props.getProperty("configurationType");
		rootPath = props.getProperty("rootPath", "/CvFailover");
		activeNodePath = rootPath + "/activeNode";
		formerActiveNodePath = rootPath + "/formerActiveNode";
		connectionsFolder = rootPath + "/connections";
		activeConnectionPath = connectionsFolder + "/active";
		failoverInProgressPath = connectionsFolder
				+ "/failoverInProgress";
		writeLockPath = rootPath + "/locks";
		failoverMonitoringIsDisabledPath = rootPath
				+ "/failoverIsDisabled";
		failedStartsCountPath = rootPath + "/failedStartsCount";
		autofailoverIsEnabledPath = rootPath + "/autofailoverIsEnabled";
		logShippingIsEnabledPath = rootPath + "/logShippingIsEnabled";
		logShippingRestoreIsRunningPath = rootPath + "/logShippingRestoreIsCurrentlyRunning";

		// Configuration type "1" is basic failover and needs no ZooKeeper session, so zk is left
		// null.
		if (!"1".equals(configurationType)) {

			// clientPort is required even when hostPort is present; a file without it is rejected
			// as badly formatted.
			if (clientPortStr == null) {
				String cause = "Failed to load config file '" + configFileName
						+ "' - improper format";
				System.out.println(cause);
				throw new IOException(cause);
			}
			// With only clientPort=2181 the connect string becomes "localhost:2181".
			if (hostPort == null)
				hostPort = "localhost:" + clientPortStr;

			// A connection timeout is caught here, so the object is still returned with zk
			// assigned but possibly not connected; main checks the state before any advanced
			// operation.
			try {
				zk = new ZooKeeper(hostPort, 30000, this);
				ensureConnected(ignoreConnectionErrors);
			} catch (IOException e) {
				System.out.println("Failed to establish connection within timeout");
			}
		}
	}

	/**
	 * args[0] is the configuration path; the remaining tokens are options in any order, scanned
	 * left to right, and flags only accumulate. A bare integer token sets newId, and the last one
	 * given wins.
	 */
	public static void main(String[] args) throws KeeperException, InterruptedException {
		if (args.length < 1) {
			Usage();
			return;
		}
		String configFile = args[0];
		String newId = "";
		boolean doResetFailoverInProgress=false;
		boolean enableStateMonitoring=false;
		boolean disableStateMonitoring=false;
		boolean enableAutomaticFailover=false;
		boolean disableAutomaticFailover=false;
		boolean disableLogShipping=false;
        boolean enableLogShipping=false;
		boolean runTestFailover=false;
		boolean runTestFailback=false;
		boolean runCriticalFailover=false;
		boolean runCriticalFailback=false;
		for(int argIndex=1; argIndex<args.length; argIndex++){
    		if(args[argIndex].equals("/h") || args[argIndex].equals("/H") || args[argIndex].equals("/?")){
    			Usage();
    			return;
        	}else if(args[argIndex].equals("/f") || args[argIndex].equals("/F")){
        		doResetFailoverInProgress=true;
        	}else if(args[argIndex].equals("/d") || args[argIndex].equals("/D")){
        		disableStateMonitoring=true;
        	}else if(args[argIndex].equals("/e") || args[argIndex].equals("/E")){
        		enableStateMonitoring=true;
        	}else if(args[argIndex].equals("/a") || args[argIndex].equals("/A")){
        		enableAutomaticFailover=true;
        		enableStateMonitoring=true;
        	}else if(args[argIndex].equals("/m") || args[argIndex].equals("/M")){
        		disableAutomaticFailover=true;
        		disableStateMonitoring=true;
        	}else if(args[argIndex].equals("/DisableLogShipping")){
        		disableLogShipping=true;
        	}else if(args[argIndex].equals("/EnableLogShipping")){
        		enableLogShipping=true;
        	}else if(args[argIndex].equals("/RunTestFailover") || args[argIndex].equals("/RunTestFailback") || args[argIndex].equals("/RunCriticalFailover") || args[argIndex].equals("/RunCriticalFailback")){
        		if(args[argIndex].equals("/RunTestFailover"))
        			runTestFailover=true;
        		if(args[argIndex].equals("/RunTestFailback"))
        			runTestFailback=true;
        		if(args[argIndex].equals("/RunCriticalFailover"))
        			runCriticalFailover=true;
        		if(args[argIndex].equals("/RunCriticalFailback"))
        			runCriticalFailback=true;
        		if(argIndex+2<args.length){
        			SqlUserName = args[argIndex+1];
            		SqlPassword = args[argIndex+2];
            		argIndex+=2;
        		}else{
        			SqlUserName = "";
            		SqlPassword = "";
            		System.out.println("Option RunFailover requires SqlUserName and SqlPassword parameters.");
        		}
        	}else{
        		//assume it is destination ID
        		try{
        			Integer.parseInt(args[argIndex]);
        		} catch(NumberFormatException nfe){
        			System.out.println("Unknown option [" + args[argIndex] + "] received. Exiting.");
        			Usage();
        			return;
        		}
        		newId = args[argIndex];
        	}
    	}

		// Reached only after every token is parsed, so a conflict aborts before any change is
		// made.
		if (disableStateMonitoring&&enableStateMonitoring) {
			System.out
					.println("Both /e and /d specified. Exiting.");
			Usage();
			return;
		}
		
		// For "C:\App\conf\x.cfg" this gives "C:\App\". A path with no "conf" makes lastIndexOf
		// return -1, and substring then throws StringIndexOutOfBoundsException.
		installationDir = configFile.substring(0, configFile.lastIndexOf("conf"));
		PropertyConfigurator.configure( installationDir+"conf\\logger.ini" );
		// The properties are read from cvfailover.cfg under the installation directory, or from
		// zoo.cfg when that is absent; args[0] only locates the directory.
		String confFile = installationDir+"conf\\cvfailover.cfg";
		boolean present = (new File(confFile)).exists();
		if(!present){
			confFile = installationDir+"conf\\zoo.cfg";
			present = (new File(confFile)).exists();
		}
		if(!present){
			System.out.println("Configuration file is missing. Please run cvfailover_config.cmd");
	        return;
		}

		
		ManualFailover mf = null;
		try {
			// Run options let construction finish even when the connection times out, so basic
			// failover can still run its script.
			boolean ignoreConnectionErrors = runTestFailover||runTestFailback||runCriticalFailover||runCriticalFailback;
			mf = new ManualFailover(confFile,ignoreConnectionErrors);
		} catch (IOException e) {
			System.out.println("Failed to establish connection within timeout");
		}
		if (mf == null) {
			System.out.println("Failed to load configuration file. Please make sure that application was configured "+
							"properly (using cvfailover_config.cmd) and is currently running (start it using cvfailover_start.cmd if not running).");
			return;
		}else
		{
			// Only the first run option set, in this order, is carried out; every other option is
			// then ignored.
			if(runTestFailover){
				mf.doTestFailover(installationDir);
				return;
			}
			if(runTestFailback){
				mf.doTestFailback(installationDir);
				return;
			}
			if(runCriticalFailover){
				mf.doCriticalFailover(installationDir);
				return;
			}
			if(runCriticalFailback){
				mf.doCriticalFailback(installationDir);
				return;
			}
			String configurationType = mf.props.getProperty("configurationType");
			if("1".equals(configurationType)){
				System.out.println("Basic failover is configured.");
			}else{	
				System.out.println("Advanced failover is configured.");
				// The result is discarded, and false keeps errors from printing a stack trace.
				mf.isFailoverInProgress(false);
				if (mf.zk.getState() != ZooKeeper.States.CONNECTED){
					System.out.println("Unable to connect to Witness server. Please verify that all Witness servers are up are running.");
					return;
				}
				// A missing or empty myId becomes "-1", which is the value stored as the disabling
				// node when /d or /m is used.
				String myId = mf.props.getProperty("myId");
				if(myId!=null) {
					if(myId.length()!=0)
						System.out.println("My ID: "+myId);
					else
						myId="-1";
				}else
					myId="-1";
				
				// Changes apply in this order: log shipping, FailoverInProgress reset, monitoring,
				// automatic failover, then the active node.
				if(disableLogShipping){
					System.out.println("Disabling log shipping jobs.");
					mf.disableLogShipping();
					if(mf.getLogShippingRestoreIsRunning()){
						// The loop sleeps one second per tick for up to 1800 ticks, about 30
						// minutes, and reports progress every 60 ticks, e.g. with 1740 seconds
						// left. An interrupt skips the countdown for that tick.
						int timeoutSeconds=1800;
						System.out.println("Log shipping job is in progress. Wait for completion with timeout 30 minutes.");
						while(mf.getLogShippingRestoreIsRunning())
						{
							try {
								Thread.sleep(1000);
								if(--timeoutSeconds==0){
									System.out.println("WARNING: timeout expired but log shipping job still in progress.");
									break;
								}
								if(timeoutSeconds%60==0)
									System.out.println("Log shipping job still in progress. Time left "+timeoutSeconds+" seconds.");
							} catch (InterruptedException e) {
							}
						}
					}
		        }
				if(enableLogShipping){
					System.out.println("Enabling log shipping jobs in cluster. Jobs could be still disabled by local configuration file.");
					// The flag znode is created only when absent, so repeating /EnableLogShipping
					// changes nothing.
					if(!mf.isLogShippingEnabled()){
						System.out.println("Enable log shipping jobs.");
						mf.enableLogShipping();
					}
		        }
				if(doResetFailoverInProgress){
					System.out.println("Re-set FailoverInProgress flag.");
					mf.resetFailoverInProgress();
				}
				if(disableStateMonitoring){
					System.out.println("Disabling service state monitoring.");
					mf.disableFailoverMonitoring(myId);
				}
				if(enableStateMonitoring){
					System.out.println("Enabling service state monitoring.");
					mf.enableFailoverMonitoring();
				}
				if(enableAutomaticFailover) {
					System.out.println("Enabling automatic failover.");
					mf.enableAutofailover();
				}
				if(disableAutomaticFailover){
					// Turning off automatic failover is refused while the failoverInProgress znode
					// exists.
					if(mf.isFailoverInProgress(true)) {
						System.out.println("Failover is in progress. Ignore request to disable automatic failover.");
	        		}
					else{
						System.out
								.println("Enabling manual failover. Automatic failover will be disabled.");
						mf.disableAutofailover("65535"); // we always disable auto
															// failover from here
					}
				}
				if(newId.length()>0){
        			int newIdInt=0;
        			try{
        				newIdInt = Integer.parseInt(newId);
        			} catch(NumberFormatException nfe){
        				newIdInt=-1;
        			}
        			// IDs 0 through 2 are accepted; any other value only prints the current state.
        			if(newIdInt>=0 && newIdInt<=2){
        				mf.setActiveNode(newId);
        			}
        			else
        			{
        				System.out.println("Unsupported ID ["+newId+"] is received. Ignore the request to failover.");
        				mf.printActiveNode();
        				newId="0"; 
        			}

        			if (!disableAutomaticFailover && !mf.isAutofailoverEnabled())
        				System.out.println("Automatic failover is disabled");
        		}else
        			mf.printActiveNode();
			}
		}
	}
	
	/**
	 * Writes newId to the activeNode znode with version -1, which matches any version. While
	 * failover is in progress it only proceeds when newId already equals the active value. A
	 * monitoring-disabled flag is cleared first. When the read value is empty, the skeleton znodes
	 * are created, and the write is skipped if the value is unchanged.
	 */
	void setActiveNode(String newId) throws KeeperException,
			InterruptedException {
		if(isFailoverInProgress(true)) {
			String active = readActive();
			if (!newId.equals(active)) {
				System.out.println("ERROR: Can not initiate failover while FailoverInProgress flag is set");
				return;
			}
			System.out.println("Warning: re-setting the value of the active node while FailoverInProgress flag is set.");
		}

		if(getFailoverMonitoringDisabledId().length()>0){
			System.out.println("Re-enabling state monitoring.");
			enableFailoverMonitoring();
		}
		String currentActiveNode = readActive();
		// readActive returns "" both for a missing znode and for empty data, and createActive only
		// adds what is missing.
		if(currentActiveNode.length()==0)
			createActive();
		if (newId.equals(currentActiveNode))
			System.out.println("Node '" + newId
					+ "' is already active. Nothing to be done.");
		else {
			// Whether the connections/active znode exists only changes the message: without it the
			// new value takes effect when a node comes online.
			boolean isActiveNodeDetected = zk.exists(activeConnectionPath,
					false) != null;
			// Encoded with the platform default charset, the same one readActive uses to decode.
			byte[] data = newId.getBytes();
			zk.setData(activeNodePath, data, -1);
			if (isActiveNodeDetected) {
				logger.debug("New node was set to '" + newId + "'");
				System.out.println("New node was set to '" + newId + "'");
			} else {
				logger.debug("New node was set to '"
						+ newId
						+ "'. It will take effect when at least one CS will be online.");
				System.out
						.println("New node was set to '"
								+ newId
								+ "'. It will take effect when at least one CS will be online.");
			}
		}
	}
	
	/**
	 * Removes the disabled flag, then writes "0" to failedStartsCount. Each step has its own try,
	 * so a failure in the first does not skip the second. A missing counter znode makes setData
	 * fail, and that error is ignored.
	 */
	public void enableFailoverMonitoring() {
		try {
			if (zk.exists(failoverMonitoringIsDisabledPath, false) != null) {
				zk.delete(failoverMonitoringIsDisabledPath, -1);
				logger.debug("Enable service status monitoring.");
			}
		} catch (NodeExistsException e) {

		} catch (KeeperException e) {

		} catch (InterruptedException e) {

		}
	    try {
	        byte[] data = "0".getBytes();
	        zk.setData(failedStartsCountPath, data, -1);
	    } catch (NodeExistsException e) {

	    } catch (KeeperException e) {

	    } catch (InterruptedException e) {

	    }
	}

	/**
	 * Creates failoverIsDisabled when it is absent, else overwrites its data with myId.
	 */
	public void disableFailoverMonitoring(String myId) {
		// If another client creates the flag between exists and create, the NodeExistsException is
		// ignored and myId is not written.
		try {
			byte[] data = myId.getBytes();
			if (zk.exists(failoverMonitoringIsDisabledPath, false) == null)
				zk.create(failoverMonitoringIsDisabledPath, data, Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			else
				zk.setData(failoverMonitoringIsDisabledPath, data, -1);
			logger.info("Disable service status monitoring.");
		} catch (NodeExistsException e) {

		} catch (KeeperException e) {

		} catch (InterruptedException e) {

		}
	}

	/**
	 * Returns "" while the disabled flag is absent or on any ZooKeeper error; otherwise it returns
	 * the flag's data, the id of the node that disabled monitoring.
	 */
	public String getFailoverMonitoringDisabledId() {
		String ret = "";
		try {
			if (zk.exists(failoverMonitoringIsDisabledPath, false) == null) {

			} else {
				Stat stat = new Stat();
				byte[] data = zk.getData(failoverMonitoringIsDisabledPath, false, stat);
				// Decoded with the platform default charset, matching the encoding used in
				// disableFailoverMonitoring.
				ret = new String(data);
				logger.debug("Result of getFailoverMonitoringDisabledId getData '" + ret
						+ "' with Stat=" + stat.toString());
			}
		} catch (NodeExistsException e) {

		} catch (KeeperException e) {

		} catch (InterruptedException e) {

		}
		return ret;
	}


	/**
	 * Prints a status summary. Each query behind it treats ZooKeeper errors as an absent flag, so
	 * a lost connection reads as everything off except the active node.
	 */
	void printActiveNode() throws KeeperException, InterruptedException {
		if (isFailoverInProgress(true))
			System.out.println("Failover is in progress.");
		String disabledBy = getFailoverMonitoringDisabledId();
		if (disabledBy.length() > 0) {
			System.out.println("State monitoring is disabled by node "
					+ disabledBy);
		}
		if (!isAutofailoverEnabled())
			System.out.println("Automatic failover is disabled");
        if(!isLogShippingEnabled())
			System.out.println("Log shipping jobs are disabled");
		String activeId = readActive();
		if (activeId.length() == 0)
			System.out.println("There is no active node currently");
		else
			System.out.println("Current active node is '" + activeId + "'");
		
		String disablerId = getFailoverMonitoringDisabledId();
		if (disablerId.length() > 0)
			System.out.println("Failover is disabled by node " + disablerId);

		// Only a nonzero counter is reported; unreadable or absent values read as 0.
		int counter = getFailedStartsCounter();
		if (counter != 0)
			System.out.println("Warning: failed failovers counter is "
					+ counter
					+ ". Failover could be disabled.");

	}

	/**
	 * Any KeeperException, not only NONODE, leaves value as "" because it starts out that way. So
	 * "" means absent, empty or unreadable, and only InterruptedException reaches the caller.
	 */
	private String readActive() throws KeeperException, InterruptedException {
		String value = "";

		Stat stat = new Stat();
		try {
			byte[] data = zk.getData(activeNodePath, false, stat);
			if (data != null)
				value = new String(data);
		} catch (KeeperException e) {
			if (e.code() == KeeperException.Code.NONODE)
				value = "";
		}
		logger.debug("Result of getData '" + value + "' with Stat="
				+ stat.toString());
		return value;
	}

	/**
	 * Polls the session state once a second. Without ignoreErrors it throws after 30 polls or on
	 * interrupt. With ignoreErrors it only logs at the 30th poll and stops waiting.
	 */
	synchronized void ensureConnected(boolean ignoreErrors) throws IOException {
		int connectionTimeoutSeconds = 30;
		while (zk.getState() != ZooKeeper.States.CONNECTED) {
			try {
				Thread.sleep(1000);
				if (--connectionTimeoutSeconds == 0) {
					logger.info("Unable to connect to server. Timing out.");
					if (!ignoreErrors)
						throw new IOException();
					break;
				}
			} catch (InterruptedException e) {
				if (!ignoreErrors)
					throw new IOException();
			}
		}
		// With ignoreErrors a timeout returns here silently, so callers must check the state
		// themselves.
		if (zk.getState() == ZooKeeper.States.CONNECTED) {
			logger.info("Established connection to server.");
		}
	}

	static void Usage() {
		System.out.println("cvfailover [/h] [newActineNodeId] [/RunTestFailover [SqlUserName SqlPassword]] [/f] [/e] [/d] [/m] [/a] [/DisableLogShipping] [/EnableLogShipping]");
		System.out.println("");
		System.out.println("  Advanced failover parameters:");
		System.out.println("	Initiated manual failover to the node with given Id");
		System.out.println("	voting will be activated in the case of newActineNodeId==0");
		System.out.println("	if called without argument then current active node is displayed");
		System.out.println("	/h - display this help");
		System.out.println("	/f - flush: reset FailoverInProgress flag and enable log shipping jobs");
		System.out.println("	/m - enable manual failover only (should not be combined with /a)");
		System.out.println("	/a - enable automatic failover (should not be combined with /m)");
		System.out.println("	/DisableLogShipping - disable log shipping jobs");
		System.out.println("	/EnableLogShipping - enable log shipping jobs");
		System.out.println("");
		System.out.println("  Basic failover parameters:");
		System.out.println("	/RunTestFailover - run test DR failover to the standby CS.");
		System.out.println("	                   Requires unencripted SQL username and password.");
		System.out.println("	/RunTestFailback - run test DR failback to the main CS.");
		System.out.println("	                   Requires unencripted SQL username and password.");
		System.out.println("	/RunCriticalFailover - run critical DR failover to the standby CS.");
		System.out.println("	                   Requires unencripted SQL username and password.");
		System.out.println("	/RunCriticalFailback - run critical DR failover to the main CS.");
		System.out.println("	                   Requires unencripted SQL username and password.");

	}

	/**
	 * Creates the root, activeNode, connections and locks znodes as persistent with no data,
	 * parents before children, because ZooKeeper needs the parent to exist. Each step ignores
	 * NodeExistsException, so a node created by another client between exists and create is
	 * tolerated.
	 */
	void createActive() throws KeeperException, InterruptedException {
		try {
			if (zk.exists(rootPath, false) == null) {
				zk.create(rootPath, null, Ids.OPEN_ACL_UNSAFE,
						CreateMode.PERSISTENT);
				logger.info("Node " + rootPath + " was created");
			}

		} catch (NodeExistsException e) {
		}
		try {
			if (zk.exists(activeNodePath, false) == null) {
				zk.create(activeNodePath, null, Ids.OPEN_ACL_UNSAFE,
						CreateMode.PERSISTENT);
				logger.info("Node " + activeNodePath + " was created");
			}

		} catch (NodeExistsException e) {
		}

		try {
			if (zk.exists(connectionsFolder, false) == null) {
				zk.create(connectionsFolder, null, Ids.OPEN_ACL_UNSAFE,
						CreateMode.PERSISTENT);
				logger.info("Node " + connectionsFolder + " was created");
			}

		} catch (NodeExistsException e) {
		}

		try {
			if (zk.exists(writeLockPath, false) == null) {
				zk.create(writeLockPath, null, Ids.OPEN_ACL_UNSAFE,
						CreateMode.PERSISTENT);
				logger.info("Node " + writeLockPath + " was created");
			}

		} catch (NodeExistsException e) {
		}

	}

	/**
	 * True only when the failoverInProgress znode exists. A null zk or any error gives false, and
	 * isRealRun decides whether errors print a stack trace.
	 */
	public boolean isFailoverInProgress(boolean isRealRun) {
		if (zk == null)
			return false;
		try {
			if (zk.exists(failoverInProgressPath, false) == null) {
				return false;
			} else {
				return true;
			}
		}catch (NodeExistsException e) {
			return false;
		} catch (KeeperException e) {
			if(isRealRun)
				e.printStackTrace();
			return false;
		} catch (InterruptedException e) {
			if(isRealRun)
				e.printStackTrace();
			return false;
		}
	}

	/**
	 * Deletes the flag only when it is seen to exist. It then zeroes a nonzero failed-starts
	 * counter, which is done even if the delete failed.
	 */
	public void resetFailoverInProgress() {
		if(zk==null)
			return;
		if(!isFailoverInProgress(true))
			return;
	    try {
	        zk.delete(failoverInProgressPath, -1);
	        logger.debug("Node " + failoverInProgressPath + " was removed");
	    }catch (NodeExistsException e) {

	    } catch (KeeperException e) {
	    	e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	    int counter = getFailedStartsCounter();
	    if (counter != 0) {
	    	resetFailedStartsCounter();
	    	System.out.println("Re-set failed starts counter to 0. It was equal to " +counter+".");
	    }
	}

	/**
	 * Events are ignored; the session state is polled instead.
	 */
	public void process(WatchedEvent event) {
	}
	
	/**
	 * Writes "0" with version -1. The final info line is logged even when setData failed.
	 */
	void resetFailedStartsCounter()
	{
        try {
            byte[] data = "0".getBytes();
            zk.setData(failedStartsCountPath, data, -1);
            logger.debug("Reset failed starts counter to 0.");
        } catch (NodeExistsException e) {

        } catch (KeeperException e) {

        } catch (InterruptedException e) {

        }
		logger.info("Failed starts counter reset to 0");
	}


	/**
	 * Reads failedStartsCount as a decimal integer: "3" gives 3, while "", "abc", an absent znode
	 * or any ZooKeeper error give 0. Negative values are returned but not logged.
	 */
	int getFailedStartsCounter() {
		int counter = 0;
		String ret = "";
		try {
			if (zk.exists(failedStartsCountPath,false) != null) {
				Stat stat = new Stat();
				byte[] data = zk.getData(failedStartsCountPath, false, stat);
				ret = new String(data);
				logger.debug("Result of getActiveConnectionId getData '" + ret
						+ "' with Stat=" + stat.toString());
			}
		} catch (NodeExistsException e) {

		} catch (KeeperException e) {

		} catch (InterruptedException e) {

		}
		try {
			counter = Integer.parseInt(ret);
		} catch (NumberFormatException nfe) {
			counter = 0;
		}
		if (counter > 0)
			logger.info("Failed starts counter have value "
					+ counter + ".");
		return counter;
	}

	/**
	 * Ensures the root exists, creates the flag znode with no data, and then writes "0" to it.
	 * Only the flag's existence is read back by isAutofailoverEnabled. Errors are only logged at
	 * debug level.
	 */
	public void enableAutofailover() {
		try {
			if (zk.exists(rootPath, false) == null) {
				zk.create(rootPath, null, Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
				logger.info("Node " + rootPath + " was created");
			}
			if (zk.exists(autofailoverIsEnabledPath, false) == null) {
				zk.create(autofailoverIsEnabledPath, null, Ids.OPEN_ACL_UNSAFE,
						CreateMode.PERSISTENT);
				logger.info("Node " + autofailoverIsEnabledPath + " was created");
			}
			byte[] data = "0".getBytes();
			zk.setData(autofailoverIsEnabledPath, data, -1);
			logger.info("Enable automatic failover.");
		} catch (NodeExistsException e) {
			logger.debug("Unable to enable autofailover: " + e.toString());
		} catch (KeeperException e) {
			logger.debug("Unable to enable autofailover: " + e.toString());
		} catch (InterruptedException e) {
			logger.debug("Unable to enable autofailover: " + e.toString());
		}
	}
	
	/**
	 * Existence of the znode is the whole flag; any error reads as disabled.
	 */
	public boolean isAutofailoverEnabled() {
		try {
			if (zk.exists(autofailoverIsEnabledPath, false) == null) {
				return false;
			} else {
				return true;
			}
		}catch (NodeExistsException e) {
			return false;
		} catch (KeeperException e) {
			return false;
		} catch (InterruptedException e) {
			return false;
		}
	}

	/**
	 * Deletes the flag with version -1 when present; errors are ignored.
	 */
	public void disableAutofailover(String myId) {
		try {
			if (zk.exists(autofailoverIsEnabledPath, false) != null) {
				zk.delete(autofailoverIsEnabledPath, -1);
				logger.debug("Disable automatic failover.");
			}
		} catch (NodeExistsException e) {

		} catch (KeeperException e) {

		} catch (InterruptedException e) {

		}
	}

	/**
	 * Existence-only flag like isAutofailoverEnabled; errors read as disabled.
	 */
	public boolean isLogShippingEnabled() {
		try {
			if (zk.exists(logShippingIsEnabledPath, false) == null) {
				return false;
			} else {
				return true;
			}
		}catch (NodeExistsException e) {
			return false;
		} catch (KeeperException e) {
			return false;
		} catch (InterruptedException e) {
			return false;
		}
	}
	
	/**
	 * Deleting the znode is what signals the jobs to stop; a running restore is tracked separately
	 * by logShippingRestoreIsRunningPath.
	 */
	public void disableLogShipping() {
		try {
			if (zk.exists(logShippingIsEnabledPath, false) != null) {
				zk.delete(logShippingIsEnabledPath, -1);
				logger.debug("Disable log shipping jobs.");
			}
		} catch (NodeExistsException e) {

		} catch (KeeperException e) {

		} catch (InterruptedException e) {

		}
	}

	/**
	 * Creates the flag with data "0" only when absent.
	 */
	public void enableLogShipping() {
		try {
			if (zk.exists(logShippingIsEnabledPath, false) == null) {
				byte[] data = "0".getBytes();
		        zk.create(logShippingIsEnabledPath, data, Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
		        logger.debug("Enable log shipping jobs.");
		    }else
		    	logger.debug("Log shipping jobs are already enabled.");
		}catch (NodeExistsException e) {

		} catch (KeeperException e) {

		} catch (InterruptedException e) {

		}
	}
	
	/**
	 * The four entry points map to (isFailback, isCritical): test failover (false, false), test
	 * failback (true, false), critical failover (false, true) and critical failback (true, true).
	 */
	public void doTestFailover(String installationDir){
		doBasicFailoverFailback(installationDir, false, false);
	}

	public void doTestFailback(String installationDir){
		doBasicFailoverFailback(installationDir, true, false);
	}

	public void doCriticalFailover(String installationDir){
		doBasicFailoverFailback(installationDir, false, true);
	}

	public void doCriticalFailback(String installationDir){
		doBasicFailoverFailback(installationDir, true, true);
	}

	/**
	 * Prompts for credentials when either is blank. When connected, it turns off automatic
	 * failover and log shipping and waits for a running restore, then runs the chosen script and
	 * blocks until it exits. The script's exit code is only logged.
	 */
	public void doBasicFailoverFailback(String installationDir, boolean isFailback, boolean isCritical) {
		if((SqlUserName==null) || (SqlPassword==null) || (SqlUserName.length()==0) || (SqlPassword.length()==0)){
			SqlUserName = getUserInputInternal(
					"SQL DB user name", "", false);
			SqlPassword = getUserInputInternal(
					"SQL DB password ", "", true);
		}
		String commandLabel;
		String scriptName;
		// zk is null under configurationType "1", so that path skips straight to the script.
		if (zk != null && zk.getState() == ZooKeeper.States.CONNECTED) { // always disable auto-failover when doing Test failover/failback
			if(isAutofailoverEnabled()){
				logger.debug("Switch to Automatic failover.");
				disableAutofailover("65535");
			}
            if(isLogShippingEnabled()){
				logger.debug("Disable log shipping jobs.");
				disableLogShipping();
				if(getLogShippingRestoreIsRunning()){
					int timeoutSeconds=1800;
					logger.debug("Log shipping job is in progress. Wait for completion with timeout 30 minutes.");
					while(getLogShippingRestoreIsRunning()){
						try {
							Thread.sleep(1000);
							// Unlike the wait in main, a timeout here abandons the run without
							// starting the script.
							if(--timeoutSeconds==0){
								logger.info("Log shipping job still in progress. Unable to complete test failover.");
								return;
							}
							if(timeoutSeconds%60==0)
								logger.info("Log shipping job still in progress. Time left "+timeoutSeconds+" seconds.");
						} catch (InterruptedException e) {
						}
					}
				}
            }
		}
		if(isFailback)
		{
			scriptName = "DRFailback.bat";
			commandLabel = "DR Failback";
		}
		else
		{
			scriptName = "DR.bat";
			commandLabel = "DR Failover";
		}
		String typeKeyName;
		if(isCritical)
		{
			typeKeyName = "/critical";
			commandLabel = "Critical " + commandLabel;
		}
		else
		{
			typeKeyName = "/test";
			commandLabel = "Test " + commandLabel;
		}
		// For isFailback true and isCritical false, this builds "<dir>bin\DRFailback.bat /test
		// <user> <password>" with label "Test DR Failback".
		List<String> command = new ArrayList<String>();
		command.add(installationDir + "bin\\" + scriptName);
		command.add(typeKeyName);
		command.add(SqlUserName);
		command.add(SqlPassword);
		ProcessBuilder processBuilder = new ProcessBuilder(command);
		// The script's standard output and error go to logs\DR.log, which ProcessBuilder truncates
		// on each run.
		processBuilder.redirectOutput(new File(installationDir + "logs\\DR.log"));
		processBuilder.redirectErrorStream(true);
		// -1 means the process could not start or the wait was interrupted; otherwise it is the
		// script's exit code.
		int retCode = execProcessInternal(processBuilder);
		logger.info("command '"+commandLabel+"' executed with retCode=="+retCode);
		if(retCode!=0)
		{
			logger.info(commandLabel + " completed with errors");
		}
		else
		{
			logger.info(commandLabel + " completed successfully");
		}
		return;
	}

	/**
	 * True only while the restore-running znode exists; errors print a stack trace and read as
	 * false.
	 */
	public boolean getLogShippingRestoreIsRunning() {
		boolean isNodeExist = false;
		try {
			if (zk.exists(logShippingRestoreIsRunningPath,false) != null) {
				isNodeExist = true;
			}
		} catch (NodeExistsException e) {

		} catch (KeeperException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return isNodeExist;
	}


	/**
	 * Runtime.exec(String) splits the command on whitespace. Standard output is read to the end
	 * and logged line by line before waitFor, so the call returns only after the process closes
	 * its output; standard error is not read. Returns -1 on I/O error or interrupt.
	 */
	private static int execCommandInternal(String command) {
		int ret = -1;
		String line="";
		try {
			Process process = Runtime.getRuntime().exec(command);
			BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));			 
			while ((line = input.readLine()) != null) {
				logger.debug("     "+line);
			}
			input.close();
			ret = process.waitFor();
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns the exit code, or -1 when start fails or the wait is interrupted.
	 */
	private static int execProcessInternal(ProcessBuilder processBuilder) {
		int ret = -1;
		try {
			Process process = processBuilder.start();
			ret = process.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static int execSimpleCommand(String command) {
		return execSimpleCommand(command,null);
	}

	/**
	 * The caption, when non-empty, replaces the command text in the log line.
	 */
	public static int execSimpleCommand(String command,String caption) {
		int ret = execCommandInternal(command);
		if (caption!=null && caption.length()!=0)
			logger.info("command '"+caption+"' executed with retCode=="+ret);
		else
			logger.info("command '"+command+"' executed with retCode=="+ret);
		return ret;
	}
	

	/**
	 * Repeats the prompt until a non-empty answer results. A blank answer falls back to
	 * defaultVal, so an empty default keeps asking. A password is read without echo through
	 * Console when available, and otherwise as plain text from System.in.
	 */
	public static String getUserInputInternal(String query, String defaultVal, boolean isPassword){
		int bytesRead;
		byte[] b = new byte[1024];
		String ret = "";
		String printableDefaultVal = "";
		if(defaultVal!=null && !isPassword)
			printableDefaultVal = defaultVal;
		char[] passwd;
		Console cons = System.console();
		if(cons==null && isPassword)
			System.out.println("WARNING: Console is not available. Password will be asken in plain text.");
		while(ret.length()==0){
			if(printableDefaultVal.length()==0)
				System.out.print(query+": ");
			else
				System.out.print(query+"["+printableDefaultVal+"]: ");
			try {
				bytesRead=0;
				if(isPassword && cons!=null){
				 		if((passwd = cons.readPassword())!=null){
				 			bytesRead = passwd.length;
				 			if(bytesRead>0)
				 				ret = new String(passwd);
				 		}
				}
				else{
				 		// Reads at most 1024 bytes in one call. new String(b) decodes the whole
				 		// buffer, and trim then removes the unused zero bytes, since it strips
				 		// every char up to U+0020.
				 		bytesRead = System.in.read(b);
				 		if(bytesRead>0)
				 			ret = new String(b);
				}
				if(bytesRead>0)
				{
					ret = ret.trim();
					if(ret.length()==0 && defaultVal!=null)
						ret = defaultVal;
				}
			} catch (IOException e) {
				e.printStackTrace();
				ret = "";
			}
		}//while
		return ret;
	}
}
