/*
 * Runs a one-second loop that, on the settled active node, backs up this node's SQL instance and
 * restores it onto the other node's instance through external command scripts. Each cycle is
 * either full or incremental. Each pass first checks for pause conditions: shipping disabled, the
 * failover count at its maximum, or log shipping jobs switched off. Each of these forces the next
 * cycle to be full. The local count sets when a cycle starts, and doFullBackup picks its type.
 * doFullBackup is cleared only by a successful full restore and is set again after failed full
 * restores and every runFullOnceInDays. Restores are bracketed by
 * setLogShippingRestoreIsRunning(true/false).
 */
package com.telnerex.CvFailover;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

public class DoBackupRestore extends Thread implements Runnable {
	static Logger logger = Logger.getLogger(DoBackupRestore.class.getName());
	
	/**
	 * Type of the next cycle; starts true, so the first cycle is full.
	 */
	boolean doFullBackup = true;
	
	CvFailoverClient failoverClient;
	
	public DoBackupRestore(CvFailoverClient newFailoverClient) {
		super("DoBackupRestore");
		failoverClient = newFailoverClient;
	}
	
	// Hides the job password before a command line is written to the log
	private static String maskPassword(String cmd, String password) {
		if (password == null || password.length() == 0) {
			return cmd;
		}
		return cmd.replace(password, "********");
	}
	
	public void run() {
		// count ticks once per one-second pass while this node qualifies, and a cycle runs when it
		// is 0; countForCycle counts the same passes toward the periodic forced full cycle.
		int count = 0;
		int countForCycle = 0;
		int runFullOnceInDays = 0;
		
		// Initially we'll run full backups. After a successful full restore it will
		// be switched to incremental. After given number of days
		// it will run full again.
		String myId = "";
		String otherId = "";
		// Any id other than "1" is treated as "2". The ids pick the property keys with suffix .1
		// or .2, with this node as the source and the other as the target.
		if (failoverClient.myId.equals("1") ) {
			myId = "1";
			otherId = "2";
		}
		else {
			myId = "2";
			otherId = "1";
		}
		
		boolean dropConnectionsToDatabase = false;
		
		// Read parameters which are not supposed to be changed 
		// without re-start of the service
		String sourceClientName;
		String sourceSubClientName;
		String sourceInstanceName;
		String targetClientName;
		String targetInstanceName;
		String dbFolder;
		// Read once under the props lock, so these values stay fixed for the thread's lifetime
		// even if properties are reloaded.
		synchronized (failoverClient.props) {
			sourceClientName = failoverClient.props.getProperty("dbClientName." + myId);
			sourceSubClientName = failoverClient.props.getProperty("dbSubClientName." + myId);
			sourceInstanceName = failoverClient.props.getProperty("dbInstanceName." + myId);
			targetClientName = failoverClient.props.getProperty("dbClientName." + otherId);
			targetInstanceName = failoverClient.props.getProperty("dbInstanceName." + otherId);
			dbFolder = failoverClient.props.getProperty("dbStagingFolder");
		}
		
		logger.info("DoBackupRestore thread is started on CS" + myId);
		
		
		while (true) {
			// While disabled, each pass resets the counter and forces the next cycle to be full,
			// so shipping resumes with a full backup and restore; the same reset is applied below
			// when the failover counter is at its maximum.
			if (failoverClient.isLogShippingDisabled == true) {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				count = 0;
				doFullBackup = true;
				continue;
			}

			// Update only if the value is set to 'true'
			synchronized (failoverClient.props) {
				// Once true, it stays true for the thread's lifetime; setting the property back to
				// false has no effect here.
				if ("true".equalsIgnoreCase(failoverClient.props.getProperty("dropConnectionsToDatabase"))) {
					dropConnectionsToDatabase = true;
				}
			}
			
			if (failoverClient.isFailoverDisabledByMaxFailoverCount(false) == true) {
				logger.info("DoBackupRestore thread is paused because failed counter reached maximum");
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				count = 0;
				doFullBackup = true;
				continue;			
			}
			
			boolean isFull = doFullBackup;
			
			/* If log shipping jobs are switched off, then the DoBackupRestore thread will not continue.
			 We want to make sure that we run full backup/restore after log shipping jobs are switched back on */ 
			if (failoverClient.isLogShippingEnabled() == false) {
				logger.info("DoBackupRestore thread is paused: log shipping jobs are disabled");
				// Blocks this thread, polling every ten seconds, until log shipping jobs are
				// enabled again.
				while (failoverClient.isLogShippingEnabled() == false) {
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				logger.info("DoBackupRestore thread is resumed: log shipping jobs will continue with full backup");
				doFullBackup = true;
				isFull = true;
			}
			
			// Cycles run only on a settled active node with all services up and a valid backup
			// period. On any other pass count resets to 0, so a cycle starts as soon as these
			// conditions hold again.
			if (failoverClient.myId.equals(failoverClient.activeNodeContent) &&   // we are on active node
					!failoverClient.myId.equals("") &&								  // My Id defined
					!failoverClient.isStartingUp() &&								  // services are not starting up
					!failoverClient.isShuttingDown() &&								  // services are not shutting down
					failoverClient.monitorServicesStatus.areAllServicesUp &&          // all services are up
					failoverClient.backupPeriodMinutes > -1 &&						  // CV backup period is valid
					failoverClient.detectStall.state == DetectStall.CurrentCSNodeState.StateActive) {      
			 	
				if (count == 0) {
					String backupCmdFull = "cmd.exe /C \"" + failoverClient.installationDir + "bin\\log_backup.cmd\" " + 
							failoverClient.csName + "." + failoverClient.csDomainName + " " + failoverClient.securityJobUser + " " + failoverClient.securityJobPwd + " " +
							"-c " + sourceClientName + " -i " + sourceInstanceName + " -s " + sourceSubClientName + " -backupLevel FULL";
					logger.info("DoBackupRestore thread is starting backup and restore sequence");
					
					String backupCmdInc = "cmd.exe /C \"" + failoverClient.installationDir + "bin\\log_backup.cmd\" " + 
							failoverClient.csName + "." + failoverClient.csDomainName + " " + failoverClient.securityJobUser + " " + failoverClient.securityJobPwd + " " +
							"-c " + sourceClientName + " -i " + sourceInstanceName + " -s " + sourceSubClientName;
					
					Calendar cal1 = new GregorianCalendar();
					Date nowTime = new Date();
					cal1.setTime(nowTime);
					// The full restore's time range ends one day after now, in the format
					// yyyy-MM-dd HH:mm:ss, so its upper bound is later than the backup just taken.
					cal1.add(Calendar.DATE, 1);
					
					SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String toTimeStr = date_format.format(cal1.getTime());
					String restoreCmdFull = "cmd.exe /C \"" + failoverClient.installationDir + "bin\\log_restore.cmd\" " +
							failoverClient.csName + "." + failoverClient.csDomainName + " " + failoverClient.securityJobUser + " " + failoverClient.securityJobPwd + " " +
							"-associations/clientName " + sourceClientName + " -backupset/clientName " + sourceClientName + " -destClient/clientName " + targetClientName + " -destinationInstance/clientName " + targetClientName + 
							" -associations/instanceName " + sourceInstanceName + " -destinationInstance/instanceName " + targetInstanceName +
							" -timeRange/toTimeValue '" + toTimeStr + "'" +
							" -logShippingOnly false" +  
							" -renameFilesSuffix '" +  dbFolder + "'";
					// Only the full restore command carries the drop-connections option; the
					// incremental one never does.
					if (dropConnectionsToDatabase == true) {
						restoreCmdFull += " -dropConnectionsToDatabase true";
						logger.info("SQL Restore will close all open DB connections");
					}
					String restoreCmdInc = "cmd.exe /C \"" + failoverClient.installationDir + "bin\\log_restore.cmd\" " +
							failoverClient.csName + "." + failoverClient.csDomainName + " " + failoverClient.securityJobUser + " " + failoverClient.securityJobPwd + " " +
							"-associations/clientName " + sourceClientName + " -backupset/clientName " + sourceClientName + " -destClient/clientName " + targetClientName + " -destinationInstance/clientName " + targetClientName + 
							" -associations/instanceName " + sourceInstanceName + " -destinationInstance/instanceName " + targetInstanceName +
							" -renameFilesSuffix '" +  dbFolder + "'";
					
					int backupRes = 0;
					// The commands run with the real password, and only the masked form reaches
					// the log.
					if (isFull == true) {
						logger.debug("Full Backup command to be run: '" + maskPassword(backupCmdFull, failoverClient.securityJobPwd) + "'");
						backupRes = ExecStartStopCmd.execSimpleCommand(backupCmdFull, "Full backup");
					} else {
						logger.debug("Incremental Backup command to be run: '" + maskPassword(backupCmdInc, failoverClient.securityJobPwd) + "'");
						backupRes = ExecStartStopCmd.execSimpleCommand(backupCmdInc, "Incremental backup");
					}
					// A failed backup skips the restore and leaves count as it is, so the retry
					// waits for the normal period.
					if (backupRes != 0) {
						if (isFull == true) {
							failoverClient.sendMail(true, "Backup failed", "Full SQL backup failed. Will be attempted again.");
						}
						else {
							failoverClient.sendMail(true, "Backup failed", "Incremental SQL backup failed. Will be attempted again.");
						}
						logger.info("Backup failed with error code " + backupRes);
					}
					else {
						// The restore-running flag is raised before the restore commands and
						// lowered after them, including on the early exit below.
						failoverClient.setLogShippingRestoreIsRunning(true);

						if (isFull == true) {
							logger.debug("Full Restore command to be run: '" + maskPassword(restoreCmdFull, failoverClient.securityJobPwd) + "'");
							int fullrestoreRes = ExecStartStopCmd.execSimpleCommand(restoreCmdFull, "Full restore");
							if (fullrestoreRes != 0) {
								failoverClient.sendMail(true, "Restore failed", "Full SQL restore failed. Full restore will be attempted.");
								logger.info("Full restore failed with error code " + fullrestoreRes + ". Start full backup immediately.");
								// Start full backup
								doFullBackup = true;
								// Forces an immediate retry. With backupPeriodMinutes 15, count
								// becomes 900 and the increment below makes it 901. That exceeds
								// 900 and wraps to 0, so the pass about one second later starts a
								// full cycle.
								count = failoverClient.backupPeriodMinutes*60;
							}
							else {
								// Only a successful full restore switches later cycles to
								// incremental.
								doFullBackup = false;
							}
						}
						else {
							/* If log shipping jobs are switched off, then the DoBackupRestore thread will not continue.
							   We want to make sure that we run full backup/restore after log shipping jobs are switched back on */ 
							if (failoverClient.isLogShippingEnabled() == false) {
								logger.info("DoBackupRestore thread will be paused: log shipping jobs are disabled");
								failoverClient.setLogShippingRestoreIsRunning(false);
								// The continue skips the counter update and the sleep with count
								// still 0. The pause check at the top of the loop then waits for
								// log shipping and forces the next cycle to be full.
								continue;			
							}
		
							logger.debug("Incremental Restore command to be run: '" + maskPassword(restoreCmdInc, failoverClient.securityJobPwd) + "'");
							int restoreRes = ExecStartStopCmd.execSimpleCommand(restoreCmdInc, "Incremental restore");
							if (restoreRes != 0) {
								failoverClient.sendMail(false, "Restore failed", "Log SQL restore failed. Full restore will be attempted.");
								logger.info("Incremental restore failed with error code " + restoreRes + ". Retry with full restore.");
								// We failed. Once failed try again FULL backup/restore
								logger.debug("Full Restore command to be run: '" + maskPassword(restoreCmdFull, failoverClient.securityJobPwd) + "'");
								// A failed incremental restore falls back to a full restore. If
								// that succeeds, doFullBackup stays false and incremental cycles
								// go on.
								restoreRes = ExecStartStopCmd.execSimpleCommand(restoreCmdFull, "Full restore");
								if (restoreRes != 0) {
									failoverClient.sendMail(true, "Restore failed", "Full SQL restore failed. Full backup and restore will be attempted.");
									logger.info("Full restore failed with error code " + restoreRes + ". Start full backup immediately.");
									// Start full backup
									doFullBackup = true;
									count = failoverClient.backupPeriodMinutes*60;
								}
							}
						}
						failoverClient.setLogShippingRestoreIsRunning(false);
					}
				}
				count++;
				// Sets the cycle period: count runs from 1 up to backupPeriodMinutes*60 and wraps
				// to 0 on the next pass. For example, 15 minutes gives a cycle every 901 passes,
				// about 15 minutes plus the time the commands took.
				if (count > failoverClient.backupPeriodMinutes*60) {
					count = 0;
				}
				countForCycle++;
				synchronized (failoverClient.props) {
					try {
						// Re-read on each counted pass so a properties reload takes effect, and a
						// changed value is logged once. Zero or a negative value is stored as 0,
						// and a value that does not parse falls back to 7.
						String strRunFullOnceInDays = failoverClient.props.getProperty("runFullOnceInDays", "7");
						int runVal = Integer.parseInt(strRunFullOnceInDays);
						if (runFullOnceInDays != runVal) {
							if (runVal <= 0) {
								runVal = 0;
								logger.info("Frequency of full backups is set to 0. All jobs will be run as Full.");
							}
							else {
								logger.info("Frequency of full backups is set to " + strRunFullOnceInDays + " day(s).");
							}
							runFullOnceInDays = runVal;
						}
					}
					catch (NumberFormatException e) {
						logger.info("Unable to parse integer for the key 'runFullOnceInDays'. Default it to 7 days.");
						runFullOnceInDays = 7;
					}
				}
				
				// Compares qualifying one-second passes with the period in seconds: 7 days is
				// 604800 passes. With 0 the test is true after every pass, so every cycle is full.
				if (countForCycle > (runFullOnceInDays *24*60*60)) {
					logger.info("Convert next log shipping cycle to Full ( once in " + runFullOnceInDays + " day(s) )");
					countForCycle = 0;
					doFullBackup = true;
				}
			}	
			else {
				count = 0;
			}
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
