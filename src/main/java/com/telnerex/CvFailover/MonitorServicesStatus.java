/*
 * Polls local service status on a fixed schedule and starts failover by shutting services down
 * when they stay down on the active node. Each pass of the run loop first syncs a local pause-flag
 * file with the shared monitoring-disabled state. Then, if monitoring is enabled and the failover
 * count is under its limit, it runs the status script through checkServices. checkServices parses
 * the script output and sets areAllServicesUp, areAllServicesDown and isStatusRead, which run and
 * WaitForReconnectWithTimeout read afterwards. run keeps the previous result in areServicesUp and
 * counts consecutive down scans in numOfTriesBeforeShutdown.
 */
package com.telnerex.CvFailover;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public class MonitorServicesStatus extends Thread implements Runnable {
	
	static Logger logger = Logger.getLogger(MonitorServicesStatus.class.getName());
	CvFailoverClient failoverClient;
	/**
	 * Result of the previous scan; comparing it with the new one separates a fresh change from a
	 * state that persists.
	 */
	private boolean areServicesUp = true;
	boolean areAllServicesUp = true;
	boolean areAllServicesDown = false;
	boolean isStatusRead = false;
	/**
	 * Counts down scans since the outage was first seen; it is set to 1 on the first one and
	 * compared against the maximum computed on each pass.
	 */
	private int numOfTriesBeforeShutdown = 0;

    MonitorServicesStatus (CvFailoverClient newFailoverClient) {
    	super("MonitorServicesStatus");
    	failoverClient = newFailoverClient;
    }
	
    public void run() {
    	while (true) {
    		// Recomputed on each pass from the client's current settings using integer division,
    		// e.g. a 10-minute timeout with 3-minute scans gives 10 / 3 + 1 = 4.
    		int MaxnumOfTriesBeforeShutdown = failoverClient.timeoutBeforeSelfShutdownMinutes / failoverClient.delayBetweenStatusScans + 1;
            try {
            	checkFailoverDisableFile();
            	String disabledBy = failoverClient.getFailoverMonitoringDisabledId();
            	// An empty id means no node has disabled monitoring.
            	if (disabledBy.length() == 0) {
            		if (failoverClient.isFailoverDisabledByMaxFailoverCount(false) == false) {
		            	boolean isUp = this.checkServices();
		            	// Scans during a startup or shutdown do not count toward self-shutdown.
		            	if (failoverClient.isShuttingDown() || failoverClient.isStartingUp()) {
		            		numOfTriesBeforeShutdown = 0;
		            	}
		            	if (areServicesUp != isUp) {
		            		areServicesUp = isUp;
		            		// Only a transition on the active node, outside startup or shutdown,
		            		// with not every service running, starts the count; a transition back
		            		// to up only records the new state.
		            		if ((areAllServicesUp == false) && (failoverClient.isActiveNode == true) 
		            				&& (failoverClient.isShuttingDown() == false) && (failoverClient.isStartingUp() == false)) {
		            			// The scans left after this one. For example, 4 scans and a 3-minute
		            			// delay give 3 * 3 * 60 = 540 seconds.
		            			int secondsToSelfShutdown = (MaxnumOfTriesBeforeShutdown - 1) * failoverClient.delayBetweenStatusScans * 60;
		            			numOfTriesBeforeShutdown = 1;
		            			logger.info("Detected service down. Failover will be initiated if service will not come up within " + 
		            				secondsToSelfShutdown + "seconds.");
			                	failoverClient.sendMail(true, "Possible failover condition occured", "Detected service down. Failover will be initiated if service will not come up within " + 
		            				secondsToSelfShutdown + "seconds.");
			                }
		            	} else {
			            	// The outage persists, so this scan is counted unless every service is
			            	// down, in which case the count stays put. With a maximum of 4, the
			            	// first down scan sets 1 and the third scan after it reaches 4 and
			            	// shuts services down.
			            	if ((failoverClient.isActiveNode == true) && (areServicesUp == false) && 
			            			(failoverClient.isStartingUp() == false) && (failoverClient.isShuttingDown() == false) &&
			            			(areAllServicesDown == false)) {
			            		numOfTriesBeforeShutdown++;
			            		if (numOfTriesBeforeShutdown >= MaxnumOfTriesBeforeShutdown) {
			            			logger.info("Detected unrecovered service down. Initiate failover.");
					                failoverClient.sendMail(true, "Failover is triggered", "Detected unrecovered service down. Initiate failover.");
			            			failoverClient.shutdownServices();
			            		}
			            	}
		            	}
            		} else {
	            		logger.info("Number of failovers exceeded the threshold. Please run 'cvfailover.cmd /e' to enable failover.");
            		}
	            } else {
	            	logger.info("Monitor of service state is disabled by node " + disabledBy + ". Please run 'cvfailover.cmd /e' to manually enable failover.");
	            }            	
                // For example, a 3-minute delay sleeps 180000 ms; an interrupt just moves on to
                // the next scan.
                Thread.sleep(failoverClient.delayBetweenStatusScans * 60 * 1000);  // delayBetweenStatusScans provided in minutes
            } catch (InterruptedException e) {   			
            }
        }
    }
        
    /**
     * Builds the pause-flag path under the TEMP folder, e.g. TEMP C:\Temp and instance Instance001
     * give C:\Temp\CvFailoverPausedInstance001.txt; returns an empty string when TEMP is unset or
     * empty.
     */
    private String constructFileName (String instanceName) {
    	String ret = "";
    	
		String tmpFolderName = System.getenv("TEMP");
		if (tmpFolderName != null && !tmpFolderName.isEmpty()) {
			ret = tmpFolderName + "\\CvFailoverPaused" + instanceName + ".txt";
		}
		return ret;
    	
    }
    
    private void checkFailoverDisableFile () {
    	
    	// This method checks whether failover disable file exists at the local machine. 
    	// The file is located at the TEMP directory of the local machine and has a name CvFailoverPaused<instance>.txt.
    	// If the file exists and monitoring is not disabled yet, failover monitoring gets disabled.
    	// If the file is absent and this node is the one that disabled monitoring, it gets enabled again.
    	
    	boolean present = false;
    	
		String fileName = constructFileName(failoverClient.instance);
		// Without a path, present stays false, so the absent-file branch below still runs.
		if (fileName.isEmpty()){
			logger.error("Failed to construct failover disabling flag file path for Instance " + failoverClient.instance);
		} else {
			File f = new File(fileName);
			present = f.exists();
		}
		String disablerId = failoverClient.getFailoverMonitoringDisabledId();			    	
    	if (present) {
    		// Disables only when no node has disabled monitoring yet, so an existing disabler
    		// keeps ownership.
    		if ("".equals(disablerId)) {
    			failoverClient.disableFailoverMonitoring();
    		}
    	} else {
    		// Only the node that disabled monitoring re-enables it, so one node's missing file
    		// cannot undo another node's pause.
    		if (disablerId != null && disablerId.equals(failoverClient.myId)) {
    			failoverClient.enableFailoverMonitoring();
    		}
    	}
    }
        
    /**
     * Runs the status script and returns false if any reported service is not RUNNING; it returns
     * true when nothing was parsed or the script failed before any status line.
     */
    private boolean checkServices () {
		String startedList = "";
		String stoppedList = "";
		boolean isUp = true;
    	logger.debug("areServicesUp is entered");
    	try{
			String command = "cmd.exe /C \"" + CvFailoverClient.installationDir + "bin\\simpana_status.cmd\" " + failoverClient.instance + " query";
	    	logger.debug("MonitorService is about execute '" + command + "'");
	        // The command is split on whitespace into arguments; stderr is discarded so an unread
	        // error stream cannot block the child process.
	        Process p = new ProcessBuilder(command.trim().split("\\s+")).redirectError(ProcessBuilder.Redirect.DISCARD).start();
	        // Closing stdin gives the script end of input instead of leaving it waiting on the
	        // console.
	        p.getOutputStream().close();
	        BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
	        String line; 
	        String serviceName = "";
	        while((line=input.readLine())!=null)  
	        { 
	            // Output alternates name lines with indented status lines, and a status line
	            // applies to the last name seen. Because the line starts with a space, a match at
	            // index 0 cannot happen, so > 0 means the word was found.
	            if (line.startsWith(" ")) {
	            	if (line.indexOf("RUNNING", 0) > 0) {
		            	if (startedList.length() > 0) {
		            		startedList += ", " + serviceName;
		    			} else {
		    				startedList = serviceName;
		    			}
	            	} else {
	            		// Any state other than RUNNING, pending states included, counts as
	            		// stopped.
	            		isUp = false;
		            	if (stoppedList.length() > 0) {
		            		stoppedList += ", " + serviceName;
		    			} else {
		    				stoppedList = serviceName;
		    			}
	            		if (line.indexOf("START_PENDING", 0) > 0) {
			            	logger.info(serviceName + " is start_pending. Treat as stopped.");
	            		} else if (line.indexOf("STOPPED", 0) > 0) {
				            logger.debug(serviceName + " is stopped");
	            		} else if (line.indexOf("STOP_PENDING", 0) > 0) {
				            logger.debug(serviceName + " is stop_pending. Treat as stopped.");
	            		} else {
			            	logger.info(serviceName + " is in unknown state '" + line + "'. Assume stopped.");
	            		}
	            	}
		        } else {
		        	serviceName = line.trim(); 	
	            }  
	        }  
	        input.close();  
        } catch (Exception err) {  
            err.printStackTrace();  
        } 
        // Mixed results are only logged here; the flags below encode them.
        if ((stoppedList.length() > 0) && (startedList.length() > 0)){
        	if ((failoverClient.isStartingUp() == true) || (failoverClient.isShuttingDown() == true)) {
        		logger.info("Partially started: failover in progress. Started list='" + startedList + "', stopped list ='" + stoppedList + "'");
        	} else {
        		logger.info("Partially started: additional actions may be required. Started list='" + startedList + "', stopped list ='" + stoppedList + "'");
        	}
        }
		// The four cases below cover every combination of empty and non-empty lists, so both flags
		// are set on each scan; e.g. both lists empty signals a configuration problem and leaves
		// both flags false.
		if ((startedList.length() == 0) && (stoppedList.length() != 0)){
	    	areAllServicesDown = true;
	    	areAllServicesUp = false;
	    	logger.debug ("All services are down");
		}
		if ((startedList.length() != 0) && (stoppedList.length() == 0)){
	    	areAllServicesDown = false;
	    	areAllServicesUp = true;
	    	logger.debug("All services are up");
		}
		if ((startedList.length() == 0) && (stoppedList.length() == 0)){
			logger.info("ERROR: Both started and stopped lists are empty. Please verify configuration.");
	    	areAllServicesDown = false;
	    	areAllServicesUp = false;
		}
		if ((startedList.length() != 0) && (stoppedList.length() != 0)){
	    	areAllServicesDown = false;
	    	areAllServicesUp = false;
	    	logger.debug("All services are down");
		}		
		// Set even when the script failed, marking that at least one scan has completed.
		isStatusRead = true;
    	logger.debug("areServicesUp is exited");
    	return isUp;
	}
}
