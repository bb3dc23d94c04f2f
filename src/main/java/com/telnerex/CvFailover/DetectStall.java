/*
 * Runs a watchdog thread that every ten seconds classifies this node's role from the failover
 * client's flags and active marker, then acts if the node has stayed in a role too long without
 * reaching the expected service status. run() derives the state through setState() and then calls
 * checkState(). checkState() compares the time since the last state change with limits in minutes
 * for each state. It may restart or stop services, re-create the active marker, start voting,
 * declare this node active or give up the active role. Alerts go through logError(), which
 * throttles them by the client's email alert frequency.
 */
package com.telnerex.CvFailover;

import java.util.Date;

import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;

/*
 * This thread will detect hanging state of the system 
 * and attempt to restore it to functional state. 
 * If unable to restore system state, then it will send warning.
 */
public class DetectStall extends Thread{
	static Logger logger = Logger.getLogger(CvFailoverClient.class.getName());
	/**
	 * Pause between passes of run(), in seconds; the MAX_* limits below are in minutes and are
	 * measured from stateChangedAt.
	 */
	static int runOnceInSeconds = 10;
	
	static final long MAX_UNKNOWN_STATE = 2;
	static final long MAX_VOTING_TIME = 2;
	static final long MAX_STARTUP_TIME = 15;
	static final long MAX_SHUTDOWN_TIME = 15;

	
	CvFailoverClient failoverClient;

	enum CurrentCSNodeState {
		StateUnknown, 
		StateActive, 
		StatePassive, 
		StateVoting, 
		StateStartup, 
		StateShutdown, 
	}
	
	CurrentCSNodeState state = CurrentCSNodeState.StateUnknown;
	// Initialized here because the initial state is already StateUnknown and setState() does not set them
	Date stateChangedAt = new Date();
	Date lastPrintTime = new Date();
	/**
	 * Counts restart attempts made while Active; cleared whenever the state changes or the state
	 * timer is reset.
	 */
	int retryCount = 0; 
	
	public DetectStall(CvFailoverClient newFailoverClient) {
		super("DetectStall");
		failoverClient = newFailoverClient;
		setState(CurrentCSNodeState.StateUnknown);
	}

		

	public CurrentCSNodeState getLastState() {
		return state;
	}
	
	public void resetStateTime() {
		stateChangedAt = new Date();
		retryCount = 0;
	}

	/**
	 * Only a real change has any effect: it logs, sends a non-urgent mail and restarts the timer
	 * and retry count. It also sets lastPrintTime to now, so logError() stays silent for one alert
	 * period after each change.
	 */
	public void setState(CurrentCSNodeState newState) {
		if (state != newState) {
			String message = "State of the CS node is changed from " + state + " to " + newState;
			logger.info(message);
			failoverClient.sendMail(false, "State changed", message);
			state = newState;
			resetStateTime();
			lastPrintTime = new Date();
			retryCount = 0;
		}
	}
	
	public void logError(String message) {
		logError(message, "Stall condition detected.");
	}
	/**
	 * The message is dropped entirely, neither logged nor mailed, unless more than
	 * defaultEmailAlertFreq minutes have passed since lastPrintTime. For example, with 30, an
	 * error repeated on every ten-second pass is reported once per half hour.
	 */
	public void logError(String message, String subject) {
		Date currentDate = new Date(); 
		if ((currentDate.getTime() - lastPrintTime.getTime()) > failoverClient.defaultEmailAlertFreq*60*1000) {
			logger.error(subject + " " + message);
			failoverClient.sendMail(true, subject, message);
			lastPrintTime = currentDate;
		}
	}

	public void checkState() {
		Date currentDate = new Date(); 
		
		switch(state) {
			case StateActive:
				if (!failoverClient.monitorServicesStatus.areAllServicesUp) {
					if ((currentDate.getTime() - stateChangedAt.getTime()) > MAX_STARTUP_TIME*60*1000   // 15 minutes
						&& !failoverClient.monitorServicesStatus.areAllServicesUp) {
						// The first time the limit is passed, services are restarted. The retry
						// itself does not clear retryCount, so a later pass that still finds
						// services down past the limit gives up the active role through
						// reSetActive() and restarts the timer.
						if (retryCount == 0) {
							logError("Active node was not started for more than " + MAX_STARTUP_TIME 
									+ " minutes. Attempt to start services one more time.");
							failoverClient.setStartingUp(false);
							failoverClient.startServices();
							retryCount++;
						}
						else {
							if (failoverClient.isFailoverInProgress() == false) {
								logError("Active node did not start services for more than " + MAX_STARTUP_TIME 
										+ " minutes. Let's failover.");
							}
							else {
								logError("Active node did not start services for more than " + MAX_STARTUP_TIME 
										+ " minutes and failover is in progress. Let's failover.");
								failoverClient.resetFailoverInProgress();
							}
							resetStateTime();
							failoverClient.reSetActive();
						}
					}
					// Checked on every pass while services are not all up, whether or not the
					// limit has passed; the starting-up flag is raised only for the duration of
					// the marker creation.
					String activeConnectionId = failoverClient.getActiveConnectionId();
					if (!failoverClient.myId.equals(activeConnectionId)) {
						logger.info("Re-create missing active connection marker.");
						failoverClient.setStartingUp(true);
						failoverClient.createActiveConnectionMarker();
						failoverClient.setStartingUp(false);
					}
				}
				else {
					// Services are up, so the timer keeps restarting and the limit measures only
					// continuous time with services down.
					resetStateTime();
				}
				break;
			case StatePassive:
				if (!failoverClient.monitorServicesStatus.areAllServicesDown) {
					// Services still running on a passive node: after 15 minutes the stop is
					// retried and the timer restarted, so the next retry waits another 15 minutes.
					if ((currentDate.getTime() - stateChangedAt.getTime()) > MAX_SHUTDOWN_TIME*60*1000) { // 15 minutes
						logError("Passive node was not stopped for more than " + MAX_SHUTDOWN_TIME 
								+ " minutes. Attempt to stop again.");
						resetStateTime();
						failoverClient.shutdownServices();
					}
				}
				else {
					// Services are down as expected. Voting starts only if this has lasted over 15
					// minutes, no active connection is alive and no failover is running.
					if ((currentDate.getTime() - stateChangedAt.getTime()) > MAX_SHUTDOWN_TIME*60*1000 // 15 minutes
						&& !failoverClient.isActiveConnectionAlive() && !failoverClient.isFailoverInProgress()) {
						logError("Active node did not put marker for more than " + MAX_SHUTDOWN_TIME 
								+ " minutes. Let's vote.");
						resetStateTime();
						failoverClient.doVoting();
					}
				}
				break;
			case StateVoting:
				if ((currentDate.getTime() - stateChangedAt.getTime()) > MAX_VOTING_TIME*60*1000) { // 2 minutes
					// A failed read leaves the active role alone until a later cycle reads it.
					String activeNodeId = "";
					try {
						activeNodeId = failoverClient.readActive(); 
					} catch (KeeperException e) {
						break;
					} catch (InterruptedException e) {
						break;
					}
					// Empty or "0" means no node took the active role during the vote, so this
					// node claims it; any other id leaves the outcome alone.
					if (activeNodeId.length() == 0 || activeNodeId.equals("0")) {
						logError("Voting took more than " + MAX_VOTING_TIME 
								+ " minutes. Let's me declare myself active.");
						failoverClient.setActive();
					}
				}
				break;
			case StateUnknown:
				// While a start or stop is under way, only a throttled warning is raised.
				// Otherwise an urgent alert with its own subject is sent and services are shut
				// down.
				if ((currentDate.getTime() - stateChangedAt.getTime()) > MAX_UNKNOWN_STATE*60*1000) {
					if (failoverClient.isShuttingDown() || failoverClient.isStartingUp()) {
						logError("Unknown state detected for last " + MAX_UNKNOWN_STATE 
								+ " minutes. Additional actions may be needed.");
					}
					else {
						logError("ERROR! Unknown state detected for last " + MAX_UNKNOWN_STATE 
								+ " minutes. Shutdown is initiated. Additional actions may be needed.", 
								"CS is in unknown state. Immediate action may be required.");
						failoverClient.shutdownServices();
					}
				}
				break;
			case StateStartup:
				if ((currentDate.getTime() - stateChangedAt.getTime()) > MAX_STARTUP_TIME*60*1000) {
					logError("Service startup took more than " + MAX_STARTUP_TIME 
								+ " minutes. Additional actions may be needed.");
				}
				break;
			case StateShutdown:
				if ((currentDate.getTime() - stateChangedAt.getTime()) > MAX_SHUTDOWN_TIME*60*1000) {
					logError("Service shutdown took more than " + MAX_SHUTDOWN_TIME 
								+ " minutes. Additional actions may be needed.");
				}
				break;
		}
	}

	/**
	 * The order of tests sets precedence: starting up, then shutting down, override whatever the
	 * marker holds. After that the marker decides: this node's id means Active, "0" means Voting,
	 * empty means Unknown and any other id means Passive.
	 */
	public void run() {
		try {
			while(true) {
				String activeNodeContent="";

				try {
					activeNodeContent = failoverClient.readActive();
				} catch (KeeperException e) {
					// A KeeperException gets one immediate retry; if that also fails, the content
					// stays empty and the node is classified as Unknown for this pass.
					try {
						activeNodeContent = failoverClient.readActive();
					} catch (KeeperException ee) {
						e.printStackTrace();
					}
				}

				if (failoverClient.isStartingUp()) {
					setState(CurrentCSNodeState.StateStartup);
				}
				else if (failoverClient.isShuttingDown()) {
					setState(CurrentCSNodeState.StateShutdown);
				}
				else if (activeNodeContent.equals(failoverClient.myId)) {
					setState(CurrentCSNodeState.StateActive);
				}
				else if (activeNodeContent.equals("0")) {
					setState(CurrentCSNodeState.StateVoting);
				}
				else if (activeNodeContent.length()==0) {
					setState(CurrentCSNodeState.StateUnknown);
				}
				else {
					setState(CurrentCSNodeState.StatePassive);
				}
				
				checkState();

				Thread.sleep(runOnceInSeconds*1000);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
