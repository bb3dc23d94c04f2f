/*
 * Every 30 minutes, opens a separate ZooKeeper client to each host in the failover client's
 * comma-separated hostPort list. It waits up to 30 seconds for each client to connect, then closes
 * it and counts the hosts that connected. Fewer than three successful connections triggers an
 * urgent quorum alert. Each host that times out also raises its own alert from ensureConnected().
 */
package com.telnerex.CvFailover;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

public class MonitorDDBStatus extends Thread implements Runnable, Watcher {
	static Logger logger = Logger.getLogger(CvFailoverClient.class.getName());
	CvFailoverClient failoverClient;

	static final int CONNECT_TIMEOUT = 30; // seconds
	static final int POLLING_TIMEOUT = 30; // minutes

	
	enum CurrentDDBNodeState {
		StateUnknown, 
		StateRunning, 
		StateStopped
	}
	
	CurrentDDBNodeState currentState = CurrentDDBNodeState.StateUnknown;
	
	public MonitorDDBStatus(CvFailoverClient newFailoverClient) {
		super("DetectStall");
		failoverClient = newFailoverClient;
	}
	
	/*
	 * 1. Break hosts on ','
	 * 2. Connect to each one
	 * 3. In case of failure send alert
	 */
	public void run() {
		
		while (true) {
			// Read on every pass, so a reloaded host list is used on the next poll.
			String hostsNports = failoverClient.hostPort;
			String[] hostPorts = hostsNports.split(",");
			
			int succeeded = 0;
			int failed = 0;
			
			for (int i=0; i<hostPorts.length; i++) {
				String hostPort = hostPorts[i];
				hostPort = hostPort.trim();
				try {				
					// This object is passed as the watcher, but process() ignores events, so the
					// connection state is learned only by polling in ensureConnected().
					ZooKeeper zk = new ZooKeeper(hostPort, CONNECT_TIMEOUT*1000, this);
					if (ensureConnected(zk, CONNECT_TIMEOUT, hostPort)) {
						succeeded++;
					}
					else {
						failed++;
					}
					zk.close();
				} catch(IOException e) {
					logger.error("Exception caught during connection to [" + hostPort + "]: " + e.getMessage());
				} catch (InterruptedException e) {
					// An interrupt while connecting, or during the 30-minute sleep below, ends the
					// thread.
					return;
				}
			}
			if (succeeded < 3) {
				logger.error("There is no quorum in Witness cluster. Failover functionality will be impaired.");
				failoverClient.sendMail(true, "Critical Witness cluster failure", "There is no quorum in Witness cluster. Failover functionality will be impaired.");
			}
			
			try {
				Thread.sleep(POLLING_TIMEOUT*60*1000);
			} catch (InterruptedException e) {
				break;
			}
		}
	}
	

	@Override
	public void process(WatchedEvent event) {
	}
	
	/**
	 * Synchronized because wait() needs this object's monitor; nothing notifies it, so each wait
	 * lasts a full second. With 30, the state is checked before each of 30 waits, and false is
	 * returned after the last wait without a final check.
	 */
	synchronized boolean ensureConnected(ZooKeeper zk, int timeoutSeconds, String hostPort) {
		int count = timeoutSeconds;
		
		while (zk.getState() != ZooKeeper.States.CONNECTED) { 
			try {
				// Poll the connection state once per second
				this.wait(1000);
				count--;
				if (count == 0) {
					logger.error("Failed to connect to [" + hostPort + "] in " + timeoutSeconds + "seconds");
					failoverClient.sendMail(true, "Witness server failure", "Failed to connect to [" + hostPort + "] in " + timeoutSeconds + "seconds");
					return false;
				}
			}
			catch (InterruptedException ie) {
				return false;
			}
		}
		return true;
	}
}
