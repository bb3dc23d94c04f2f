/*
 * Waits for an active connection to reappear after a startup or shutdown; if none comes within the
 * reconnect timeout while not all services are up, it calls reSetActive on the client.
 */
package com.telnerex.CvFailover;

import org.apache.log4j.Logger;

public class WaitForReconnectWithTimeout extends Thread implements Runnable {
	
	static Logger logger = Logger.getLogger(WaitForReconnectWithTimeout.class.getName());
	boolean shouldStop=false;
	CvFailoverClient failoverClient;
	
	WaitForReconnectWithTimeout (CvFailoverClient newFailoverClient) {
    	super("WaitForReconnectWithTimeout");
    	failoverClient = newFailoverClient;
    }
	
	public void run(){
	
		while (failoverClient.isShuttingDown() || failoverClient.isStartingUp()) {
			try {
				if (failoverClient.isActiveConnectionAlive()) {
					shouldStop = true;
					break;
				}
				Thread.sleep(1*1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Runs reconnectTimeoutMinutes * 60 one-second polls, and is skipped entirely once a
		// connection has already been found.
		for (int i=0; i<failoverClient.reconnectTimeoutMinutes*60 && !shouldStop; i++) {
			if (failoverClient.isActiveConnectionAlive()) {
				shouldStop = true;
				break;
			}
			try {
				Thread.sleep(1*1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Reads the monitor's latest scan result; with all services up, no reset happens.
		if (shouldStop == false && (failoverClient.monitorServicesStatus.areAllServicesUp == false)) {
			failoverClient.reSetActive();
		}
	}	  	
}
