/*
 * Elects the active node on its own thread by taking a ZooKeeper write lock and claiming the
 * active slot if it is still empty. Before locking, it gives up if the failover count disables
 * failover, or if an active connection reappears while this node waits out its shutdown and the
 * reconnect timeout. votingStarted and votingDone mark progress for whoever polls this thread.
 */
package com.telnerex.CvFailover;

import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.recipes.lock.WriteLock;

public class Voting extends Thread implements Runnable{
	
	static Logger logger = Logger.getLogger(Voting.class.getName());
	boolean votingStarted=false;
	boolean votingDone=false;
	CvFailoverClient failoverClient;
	
	public Voting (CvFailoverClient newFailoverClient) {
    	super("Voting");
    	failoverClient = newFailoverClient;
    }

	public void run(){
		votingStarted=true;
		if (failoverClient.isFailoverDisabledByMaxFailoverCount(true)) {
			// votingDone is set before each early return as well as after the lock is released.
			votingDone=true;
			return;
		}
		if (!waitIfNeededForActiveConnection(failoverClient.reconnectTimeoutMinutes*60)) {
			votingDone=true;
			return;
		}
		WriteLock writeLock = new WriteLock(failoverClient.zk, failoverClient.writeLockPath, null);
		try {
		  writeLock.lock();
		  // Without ownership, another node holds the lock and decides the outcome.
		  if (writeLock.isOwner()) {
			  String active = failoverClient.readActive();
			  // "0" means no active node is recorded, so the lock owner claims the slot and
			  // re-reads it to log its own id.
			  if (active.equals("0")) {
				  failoverClient.setActiveNoLock();
				  active = failoverClient.readActive();
				  logger.info("Node " + active + " (this) won the voting");
			  } else {
				  logger.info("Node " + active + " won the voting");			  
			  }	
		  } 
		  // else do nothing - other activating node won the voting
		}  catch (KeeperException e) {
			logger.info("KeeperException exception during lock for path '" + failoverClient.writeLockPath + "'");
		} catch (InterruptedException e) {
			logger.info("InterruptedException exception during lock for path '" + failoverClient.writeLockPath + "'");
		} finally {
			// Unlock runs even after a failed lock so the lock node is released; its errors are
			// only logged.
			try {
			  writeLock.unlock();
			} catch (IllegalArgumentException e) { 
				logger.info("IllegalArgumentException exception during unlock for path '" + failoverClient.writeLockPath + "'");
			} catch (RuntimeException  e) {
				logger.info("RuntimeException exception during unlock for path '" + failoverClient.writeLockPath + "'");
			} catch (Exception e) {
				logger.info("Unknown exception during unlock for path '" + failoverClient.writeLockPath + "'");
			}
		}
		votingDone=true;
	}
	
	/**
	 * Returns true when voting should go ahead. If the node is not shutting down there is no wait;
	 * otherwise it polls each second until shutdown ends, then for timeout more seconds (e.g. 5
	 * reconnect minutes give 300 polls), returning false as soon as an active connection is alive.
	 */
	boolean waitIfNeededForActiveConnection(int timeout) {		
		if (!failoverClient.isShuttingDown()) {
			return true;
		}
		
		while (failoverClient.isShuttingDown()) {
			if (failoverClient.isActiveConnectionAlive()) {
				return false;
			}
			try {
				Thread.sleep(1*1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		for (int i=0; i<timeout; i++) {
			if (failoverClient.isActiveConnectionAlive()) {
				return false;
			}
			try {
				Thread.sleep(1*1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return true;
	}
	
}
