/*
 * Runs a node's service start-up or shut-down on its own thread: run picks doStart or doStop from
 * the flag given at construction, unless the client reports failover disabled. Both paths wait for
 * the client's service monitor to finish its first scan, run an optional pre-script from the
 * client's properties, issue net start or net stop for each entry of the client's service table,
 * and judge success by polling the monitor's flags before mailing a result and running an optional
 * post-script. The start path also repoints the host's DNS A record when the name does not resolve
 * to the expected address, brings the databases online through sqlcmd, and stores this node's id
 * in a ZooKeeper node that the next start-up reads back to see whether the active node changed.
 * External programs go through execCommandInternal, and SQL goes through execSQLCommand, which
 * reads the database server and login from the Windows registry.
 */
package com.telnerex.CvFailover;

import telnerex.qnet.sys.CVPassword;
import telnerex.qnet.sys.WinRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.channels.FileChannel;

import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;

/**
 * Runs the CV services start or stop sequence in a separate thread.
 */
public class ExecStartStopCmd extends Thread implements Runnable {
	static Logger logger = Logger
			.getLogger(ExecStartStopCmd.class.getName());

	/**
	 * Seconds the monitor flags are polled after each round's fixed wait; 5 * 60 gives up to 300
	 * one-second polls.
	 */
	final static int WAIT_TIME_FOR_SERVICE_START = 5 * 60;
	/**
	 * Maximum rounds of issuing net start or net stop before the sequence is judged a failure.
	 */
	final static int REPEAT_COUNT_FOR_START_STOP = 3;

	/**
	 * Shared by all instances, so after one successful load the native library is not loaded again
	 * in this JVM; a failed load leaves it false and the next SQL call tries again.
	 */
	static boolean libraryLoaded = false;

	/**
	 * Set true while run executes and false when it returns, so callers can poll getRunning to see
	 * whether the sequence is still going.
	 */
	boolean isRunning = false;

	public boolean getRunning() {
		return this.isRunning;
	}

	/**
	 * Supplies properties, settings, the ZooKeeper handle and the service monitor flags, and
	 * receives the starting-up, shutting-down and active state changes made here.
	 */
	CvFailoverClient failoverClient;

	/**
	 * true makes run call doStart, false makes it call doStop.
	 */
	boolean isStart;

	ExecStartStopCmd(CvFailoverClient newFailoverClient, boolean isStart) {
		super("ExecStartStopCmd");
		this.failoverClient = newFailoverClient;
		this.isStart = isStart;
		this.isRunning = false;
	}

	@Override
	public void run() {
		this.isRunning = true;

		// skip the start or stop action if failover is disabled by Max
		// Failover Count
		if (failoverClient.isFailoverDisabledByMaxFailoverCount(true) == false) {
			if (this.isStart == true)
				doStart();
			else
				doStop();
		}
		// Reached after the chosen sequence returns, including its early returns.
		this.isRunning = false;
	}

	/**
	 * Start sequence: it returns early when all services are already up or the pre-start script
	 * exits non-zero; otherwise it stops partly running services, fixes DNS, recovers the
	 * databases, runs a cleanup when the active node changed, starts services with retries, marks
	 * the node active and mails the outcome.
	 */
	private void doStart() {
		String preStartScript = "";
		String postStartScript = "";
		// Both script paths are read under the lock on the properties object, the same object the
		// cleanup block below reads from.
		synchronized (this.failoverClient.props) {
			preStartScript = this.failoverClient.props
					.getProperty("preStartScript");
			postStartScript = this.failoverClient.props
					.getProperty("postStartScript");
		}

		// Overall outcome for the final mail and the failed-starts counter; isRestoreSucceeded
		// below only gates the DNS, database cleanup and service steps.
		boolean isSucceeded = true;

		logger.debug("Startup sequence initiated");

		// Wait here till we have 1st complete status scan from monitors.
		while (this.failoverClient.monitorServicesStatus.isStatusRead == false) {
			try {
				// This thread never sets isStatusRead, so the wait ends only when the monitor's
				// scan completes; an interrupt is printed and the wait goes on.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// If all services are working already there is nothing to start.
		if (this.failoverClient.monitorServicesStatus.areAllServicesUp == true) {
			// Returning here skips DNS and database work as well; setStartingUp(false) is still
			// needed so the client leaves its starting-up state.
			logger.info("All services are up - no need to start them");
			this.failoverClient.setStartingUp(false);
			return;
		}

		// run script if exists
		if (preStartScript.length() > 0) {
			// Any non-zero exit aborts before any service, DNS or database change, e.g. a script
			// exiting 1 leads to the abort mail and setStartingUp(false).
			int preStartRet = execSimpleCommand(preStartScript);
			if (preStartRet != 0) {
				logger.info("Pre-start script failed with error code "
						+ preStartRet + ". Abort start.");
				failoverClient.sendMail(true,
						"Startup procedure aborted",
						"Pre-start script failed with error code "
								+ preStartRet
								+ ". Abort start.");
				failoverClient.setStartingUp(false);
				return;
			}
		}

		// Mixed state, neither all up nor all down: services are stopped in list order first so
		// the start loop below begins with everything down.
		if (this.failoverClient.monitorServicesStatus.isStatusRead == true
				&& this.failoverClient.monitorServicesStatus.areAllServicesUp == false
				&& this.failoverClient.monitorServicesStatus.areAllServicesDown == false) {
			logger.info("Only some servises are up during startup procedure initiating. Bring all services down before continuing.");
			int ret = 0;
			for (int i = 0; i < CvFailoverClient.listOfServicesInStopOrder.length; i++) {
				String command;
				// The second column chooses the service name format: "1" appends the instance
				// directly, anything else wraps it in parentheses; with name Svc and instance
				// Inst1 the commands are net stop "SvcInst1" or net stop "Svc(Inst1)".
				if (CvFailoverClient.listOfServicesInStopOrder[i][1]
						.equals("1")) {
					command = "net stop \""
							+ CvFailoverClient.listOfServicesInStopOrder[i][0]
							+ this.failoverClient.instance + "\"";
				} else {
					command = "net stop \""
							+ CvFailoverClient.listOfServicesInStopOrder[i][0]
							+ "(" + this.failoverClient.instance + ")" + "\"";
				}
				logger.debug("Shutdown sequence will execute '" + command
						+ "'");
				int ret1 = execSimpleCommand(command);
				// Exit codes 0 and 2 are both accepted; any other code is kept in ret, so ret ends
				// up holding the last failing code rather than the first.
				if (ret1 != 0 && ret1 != 2) {
					ret = ret1;
				}
			}

			// Waits three scan intervals, e.g. delayBetweenStatusScans of 1 gives 3 * 1 * 60 *
			// 1000 = 180000 ms; the wait is skipped only when every stop was accepted and the
			// monitor already reports all down.
			if (ret != 0
					|| this.failoverClient.monitorServicesStatus.areAllServicesDown == false) {
				logger.info("Wait for services to stop");
				try {
					Thread.sleep(3 * this.failoverClient.delayBetweenStatusScans
							* 60 * 1000);
				} catch (InterruptedException e1) {
				}
			}
			// Services still running do not block start-up; the flag is only logged.
			if (this.failoverClient.monitorServicesStatus.areAllServicesDown == false) {
				logger.info("Not all services are down. Ignore status and continue with startup procedure.");
			}
		}

		// check IP address and if it does not match then update DNS
		String pingMatch = "[" + this.failoverClient.csIP + "]";
		String pingCommand = "ping " + this.failoverClient.csName + "."
				+ this.failoverClient.csDomainName;

		// Seconds between re-pings once the record has been changed.
		int pingtime = 30; // seconds here.
		boolean isRestoreSucceeded = true;
		boolean pingMatched = execSimpleCommandAndCheckOutput(pingCommand,
				pingMatch);
		if (pingMatched == false) {
			// With DNS changes disabled a mismatch is only warned about and start-up continues
			// with isRestoreSucceeded still true.
			if (this.failoverClient.isDnsOperationDisabled == true) {
				// DNS operations are disabled, only warn about it.
				logger.warn("Warning: DNS operations are disabled but IP is not matching.");

			} else {
				String ip = this.failoverClient.csIP;
				String domainControllers = this.failoverClient.domainServerName;
				String domain = this.failoverClient.csDomainName;
				String hostName = this.failoverClient.csName;

				String[] listOfControllers = null;
				// domainServerName may list several DNS servers separated by semicolons, e.g.
				// dc1;dc2 gives two entries, and each one gets the same delete, add and flush.
				if (domainControllers.contains(";")) {
					listOfControllers = domainControllers.split(";");
				} else {
					listOfControllers = new String[1];
					listOfControllers[0] = domainControllers;
				}

				// Each starts at -1 and becomes 0 once any server succeeds, so one successful
				// server is enough and a failure on a later server does not undo it.
				int dnsRet = -1;
				int flushDnsRet = -1;
				int addDnsRet = -1;
				// failure of flush is not treated as failure of the DNS change
				String flushDnsCache = "ipconfig /flushdns";

				// Reached only when the text holds nothing but semicolons, such as ";", because
				// split drops trailing empty strings and returns an empty array.
				if (listOfControllers.length == 0) {
					System.out
							.println("List of DNS servers could not be empty. Skip DNS operations");
				} else {

					for (int i = 0; i < listOfControllers.length; i++) {
						String domainController = listOfControllers[i];

						// Switch IP in specified entry
						String removeDns = "dnscmd.exe " + domainController
								+ " /RecordDelete " + domain + " " + hostName
								+ " A /f";

						// Deleting the host's A records before adding one leaves a single record
						// pointing at csIP; the /f flag makes dnscmd skip its confirmation prompt.
						int ret = execSimpleCommand(removeDns);
						if (ret == 0) {
							dnsRet = 0;
						} else {
							logger.info("Warning: RecordDelete failed on the DNS controller '"
									+ domainController + "'.");
						}

						// customTtlTimeout is passed as the record's TTL, which dnscmd takes
						// before the record type.
						String addDns = "dnscmd.exe " + domainController
								+ " /RecordAdd " + domain + " " + hostName
								+ " " + failoverClient.customTtlTimeout + " A " + ip;
						ret = execSimpleCommand(addDns);
						if (ret == 0) {
							addDnsRet = 0;
						} else {
							logger.info("Warning: RecordAdd failed on the DNS controller '"
									+ domainController + "'.");
						}

						// The local cache is flushed after each server's change so this host's
						// next ping does not reuse a cached old address.
						ret = execSimpleCommand(flushDnsCache);
						if (ret == 0) {
							flushDnsRet = 0;
						} else {
							logger.info("Warning: flush of local DNS cache failed after changing DNS record on the DNS controller '"
									+ domainController + "'.");
						}
					}
				}

				// Both the delete and the add must have succeeded on at least one server;
				// otherwise the databases are still brought online but cleanup and service start
				// are skipped.
				if (dnsRet != 0 || addDnsRet != 0) {
					logger.info("Settind DNS failed. Skip starting services.");
					isRestoreSucceeded = false;
				}
				if (isRestoreSucceeded == true) {
					if (flushDnsRet != 0) {
						logger.info("Unable to flush DNS cache. Waiting for cache expiration timeout.");
					}

					// DNS record is changed; ping until the new IP resolves,
					// flushing the local DNS cache from time to time.
					int totalTimeout = 60 * 30;
					// Re-pings up to totalTimeout / pingtime = 1800 / 30 = 60 times, 30 seconds
					// apart; a match ends the loop early, and running out of tries is not treated
					// as a failure, so start-up continues either way.
					for (int i = 0; i < totalTimeout / pingtime; i++) {
						if (execSimpleCommandAndCheckOutput(pingCommand,
								pingMatch) == true) {
							break;
						} else {
							// Every tenth failed try logs the remaining time, e.g. at i = 9 it
							// reports 1800 - 9 * 30 = 1530 seconds.
							if ((i + 1) % 10 == 0)
								logger.info("ping will be attempted for another "
										+ (totalTimeout - i * pingtime) + " seconds");

							try {
								sleep(pingtime * 1000);
							} catch (InterruptedException e) {
								// An interrupt ends the re-ping wait at once and start-up proceeds
								// with the database steps.
								break;
							}
							// After that same tenth try's sleep the local cache is flushed again,
							// so a cached old answer cannot last through the following ten tries.
							if ((i + 1) % 10 == 0) {
								flushDnsRet = execSimpleCommand(flushDnsCache);
								if (flushDnsRet != 0) {
									logger.info("Unable to flush DNS cache. Waiting for cache expiration timeout.");
								}
							}
						}
					}
				}
			}
		}

		// formerId defaults to this node's id, so a missing node, null data or a failed read all
		// make this node look like the former active one and skip the cleanup below.
		String formerId = this.failoverClient.myId;
		try {
			byte[] formerIdBytes = this.failoverClient.zk.getData(
					this.failoverClient.formerActiveNodePath, false, null);
			if (formerIdBytes == null) {
				formerId = this.failoverClient.myId;
			} else {
				formerId = new String(formerIdBytes);
			}
		} catch (KeeperException e1) {
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		this.failoverClient.doBackupRestore.doFullBackup = true;
		// Single-user mode with immediate rollback disconnects other sessions so the database can
		// be set online and recovered, then multi-user mode reopens it; all four statements go to
		// sqlcmd as one -Q batch.
		String dbCmd = "exec('ALTER DATABASE [commserv] set SINGLE_USER with rollback immediate'); "
				+ "exec('ALTER DATABASE [commserv] SET ONLINE'); "
				+ "exec('RESTORE DATABASE [commserv] WITH RECOVERY'); "
				+ "exec('ALTER DATABASE [commserv] set MULTi_USER with rollback immediate')";
		int dbRet = execSQLCommand(dbCmd);
		// A failed batch falls back to running recovery and set-online as separate calls; only a
		// failure of that last set-online stops the cleanup and service start, the recovery result
		// being only logged.
		if (dbRet != 0) {
			// we have to put it online at any case.
			logger.info("Settind DB online failed. Attempt to restore DB with recovery anyway.");
			int dbRet2 = execSQLCommand("RESTORE DATABASE [CommServ] WITH RECOVERY");
			if (dbRet2 != 0) {
				logger.info("DB restore returned error. Retry setting DB online.");
			}
			dbCmd = "ALTER DATABASE [CommServ] SET ONLINE";
			dbRet = execSQLCommand(dbCmd);
			if (dbRet != 0) {
				logger.info("Settind DB online failed. Skip starting services.");
				isRestoreSucceeded = false;
			}
		}

		// DM2
		dbCmd = "ALTER DATABASE [DM2] SET ONLINE";
		// Each of the three remaining databases gets set-online, recovery, then set-online again;
		// every failure is only logged, so none of them affects isRestoreSucceeded.
		dbRet = execSQLCommand(dbCmd);
		if (dbRet != 0) {
			logger.info("Settind DM2 DB online failed. Attempt to restore DB with recovery anyway.");
		}

		int dbRet1 = execSQLCommand("RESTORE DATABASE [DM2] WITH RECOVERY");
		if (dbRet1 != 0) {
			logger.info("DM2 DB restore returned error. Retry setting DB online.");
		}

		// then restore set online. If "already online" is the result then OK
		// anyway.
		dbCmd = "ALTER DATABASE [DM2] SET ONLINE";
		dbRet = execSQLCommand(dbCmd);
		if (dbRet != 0) {
			logger.info("Settind DM2 DB online failed. Continue anyway");
		}

		// CvCloud
		dbCmd = "ALTER DATABASE [CvCloud] SET ONLINE";
		dbRet = execSQLCommand(dbCmd);
		if (dbRet != 0) {
			logger.info("Settind CvCloud DB online failed. Attempt to restore DB with recovery anyway.");
		}

		dbRet1 = execSQLCommand("RESTORE DATABASE [CvCloud] WITH RECOVERY");
		if (dbRet1 != 0) {
			logger.info("CvCloud DB restore returned error. Retry setting DB online.");
		}

		// then restore set online. If "already online" is the result then OK
		// anyway.
		dbCmd = "ALTER DATABASE [CvCloud] SET ONLINE";
		dbRet = execSQLCommand(dbCmd);
		if (dbRet != 0) {
			logger.info("Settind CvCloud DB online failed. Continue anyway");
		}

		// WFEngine
		dbCmd = "ALTER DATABASE [WFEngine] SET ONLINE";
		dbRet = execSQLCommand(dbCmd);
		if (dbRet != 0) {
			logger.info("Settind WFEngine DB online failed. Attempt to restore DB with recovery anyway.");
		}

		dbRet1 = execSQLCommand("RESTORE DATABASE [WFEngine] WITH RECOVERY");
		if (dbRet1 != 0) {
			logger.info("WFEngine DB restore returned error. Retry setting DB online.");
		}

		// then restore set online. If "already online" is the result then OK
		// anyway.
		dbCmd = "ALTER DATABASE [WFEngine] SET ONLINE";
		dbRet = execSQLCommand(dbCmd);
		if (dbRet != 0) {
			logger.info("Settind WFEngine DB online failed. Continue anyway");
		}

		// cleanup only when this node was not the formerly active one
		if (isRestoreSucceeded == true  && this.failoverClient.myId.equals(formerId) == false) {
			// Reached only after a successful restore on a node whose id differs from the one
			// stored in ZooKeeper, that is when the active node has changed.
			if (isRestoreSucceeded == true) {
				// Puts the SIDB stores into maintenance as the log message says, matching the note
				// on maintenance mode in both final mails.
				dbCmd = "EXEC CommServ..MMDDBSetMaintenanceStatus @SIDBStoreId = -1, @MaintStatus = 1, @MaintReason = 3, @NeedResync = 1";

				dbRet = execSQLCommand(dbCmd);
				if (dbRet != 0) {
					logger.info("Setting maintenance status of SIDB stores failed.");
				}

				String clientOne = "";
				String clientTwo = "";
				String subClientOne = "";
				String subClientTwo = "";

				// Names of the two database clients and subclients whose jobs are removed below; a
				// missing property comes back as null and is concatenated into the query as the
				// text null.
				synchronized (failoverClient.props) {
					clientOne = failoverClient.props
							.getProperty("dbClientName.1");
					clientTwo = failoverClient.props
							.getProperty("dbClientName.2");
					subClientOne = failoverClient.props
							.getProperty("dbSubClientName.1");
					subClientTwo = failoverClient.props
							.getProperty("dbSubClientName.2");
				}

				// Delete stats of the log shipping backup and restore jobs
				// between the two DB clients
				dbCmd = "delete from [CommServ].[dbo].[JMJobStats]  "
						+ " where  "
						+ " commCellId=2 "
						+ " and "
						+ " jobId in "
						+ " (  "
						+ "\tselect jobId  "
						+ "\tFROM [CommServ].[dbo].[JMBkpJobInfo]   "
						+ "\twhere  "
						+ "\tcommcellId=2 and applicationId in (  "
						+ "\t\tselect distinct apps.id as appId   "
						+ "\t\t\tfrom [CommServ].[dbo].[APP_Application] apps, CommServ.dbo.APP_Client clients  "
						+ "\t\twhere  "
						+ "\t\tapps.clientId=clients.id  "
						+ "\t\tand   "
						+ "\t\t(  "
						+ "\t\t\tapps.subclientName='" + subClientOne + "' and clients.name='" + clientOne + "'  "
						+ " \t\t\tor "
						+ " \t\t\tapps.subclientName='" + subClientTwo + "' and clients.name='" + clientTwo + "' "
						+ " \t\t) "
						+ " \t) "
						+ " \tunion "
						+ " \tSELECT [jobId] "
						+ " \t  FROM [CommServ].[dbo].[JMRstJobInfo] jobs, CommServ.dbo.APP_Client src_clients, CommServ.dbo.APP_Client dst_clients "
						+ " \twhere "
						+ " \tjobs.commCellId=2 "
						+ " \tand "
						+ " \tjobs.appType in "
						+ " \t( "
						+ " \t\tselect type from [CommServ].[dbo].[APP_iDAType] where name='SQL Server' "
						+ " \t) "
						+ " \tand  "
						+ " \t( "
						+ " \t\t(jobs.srcClientId=src_clients.id and src_clients.name='" + clientOne
						+ "') "
						+ " \t\tand "
						+ " \t\t(jobs.destClientId=dst_clients.id and dst_clients.name='" + clientTwo + "') "
						+ " \tor "
						+ " \t\t(jobs.srcClientId=src_clients.id and src_clients.name='" + clientTwo
						+ "') "
						+ " \t\tand "
						+ " \t\t(jobs.destClientId=dst_clients.id and dst_clients.name='" + clientOne + "') "
						+ " \t) "
						+ " ) ";

				// The query deletes job stats, all limited to commCellId 2, for backup jobs of
				// either named client and subclient pair, plus SQL Server restore jobs from one
				// named client to the other in either direction.
				logger.debug("Kill log shipping jobs about to execute query:'"
						+ dbCmd + "'");
				// The caption keeps the long query out of the info log line; its full text is
				// logged only at debug level above.
				dbRet = execSQLCommand(dbCmd, "Kill log shipping jobs");
				if (dbRet != 0) {
					logger.info("Kill log shipping jobs failed.");
				}

				// Cleanup MMResourceToJob and MMResource
				dbCmd = "DELETE FROM [CommServ].[dbo].[MMResourceToJob]";

				// MMResourceToJob is emptied before MMResource, and no filter is applied to either
				// table.
				dbRet = execSQLCommand(dbCmd);
				if (dbRet != 0) {
					logger.info("Cleanup of MMResourceToJob failed.");
				}

				dbCmd = "DELETE FROM [CommServ].[dbo].[MMResource]";

				dbRet = execSQLCommand(dbCmd);
				if (dbRet != 0) {
					logger.info("Cleanup of MMResource failed.");
				}

			} else {
				this.failoverClient.sendMail(true,
						"Startup procedure failed",
						"Unable to put DB online. Manual intervention is required.");
				isRestoreSucceeded = false;
			}
		}

		if (isRestoreSucceeded == true) {
			int ret = 0;
			// Read again here because services may have come up during the DNS and database steps.
			if (this.failoverClient.monitorServicesStatus.areAllServicesUp == false) {
				int repeatCount = 0;
				// Each round issues net start for every service, waits three scan intervals, then
				// polls up to 300 s; all services up ends the loop, and at most three rounds run,
				// e.g. with a 1-minute scan delay the worst case is 3 * (180 + 300) = 1440 seconds
				// of waiting.
				while (repeatCount < REPEAT_COUNT_FOR_START_STOP) {
					ret = 0;
					// start services in reverse stop order
					for (int i = CvFailoverClient.listOfServicesInStopOrder.length - 1; i >= 0; i--) {
						// Walking the stop-order list backwards starts services in the reverse of
						// the order they are stopped.
						String command = "";
						if (CvFailoverClient.listOfServicesInStopOrder[i][1]
								.equals("1")) {
							command = "net start \""
									+ CvFailoverClient.listOfServicesInStopOrder[i][0]
									+ this.failoverClient.instance + "\"";
						} else {
							command = "net start \""
									+ CvFailoverClient.listOfServicesInStopOrder[i][0]
									+ "(" + this.failoverClient.instance + ")"
									+ "\"";
						}
						int ret1 = execSimpleCommand(command);
						if (ret1 != 0 && ret1 != 2) {
							ret = ret1;
						}
					}

					logger.info("Wait for services to start");
					try {
						Thread.sleep(3 * this.failoverClient.delayBetweenStatusScans
								* 60 * 1000);
					} catch (InterruptedException e1) {
					}

					if (this.failoverClient.monitorServicesStatus.areAllServicesUp == true) {
						break;
					}
					logger.error("Not all services started immediately. We are waiting for up to " +
							WAIT_TIME_FOR_SERVICE_START + " sec.");

					int waitTimeInSeconds = WAIT_TIME_FOR_SERVICE_START;
					while (this.failoverClient.monitorServicesStatus.areAllServicesUp == false) {
						try	{ sleep(1000); } catch (InterruptedException e) {}
						// Pre-decrement allows exactly 300 one-second sleeps: the count reaches 0
						// on the 300th pass.
						if (--waitTimeInSeconds == 0)
							break;
					}
					if (this.failoverClient.monitorServicesStatus.areAllServicesUp == false) {
						logger.error("Not all services started in " + WAIT_TIME_FOR_SERVICE_START + " sec.");
						repeatCount++;
					}
					else {
						// Logs the polled seconds, e.g. 300 - 280 = 20 when the monitor reported
						// all up after 20 sleeps.
						if (waitTimeInSeconds != WAIT_TIME_FOR_SERVICE_START) {
							logger.info("Services start required extra " + (WAIT_TIME_FOR_SERVICE_START - waitTimeInSeconds) + " sec.");
						}
						break;
					}
				}
			} else {
				logger.info("Starting services is not needed - everything is started");
			}

			if (failoverClient.monitorServicesStatus.areAllServicesUp == true) {
				// record this node as the formerly active one
				try {
					// Version -1 deletes whatever version is stored; the old node is removed first
					// because create fails while a node exists at that path, and a missing node
					// only prints the exception.
					this.failoverClient.zk.delete(
							this.failoverClient.formerActiveNodePath, -1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (KeeperException e) {
					e.printStackTrace();
				}
				try {
					byte[] data = this.failoverClient.myId.getBytes();
					// The next start-up on this node reads back its own id and skips the cleanup,
					// while another node reads a different id and runs it; PERSISTENT keeps the
					// node after this session closes.
					this.failoverClient.zk.create(
							this.failoverClient.formerActiveNodePath, data,
							ZooDefs.Ids.OPEN_ACL_UNSAFE,
							CreateMode.PERSISTENT);
				} catch (KeeperException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			} else {
				logger.info("Starting services failed");
				// A failed service start still leads to the node being marked active below.
				isSucceeded = false;
			}
		} else {
			isSucceeded = false;
		}

		// put node to active - no matter what was it's state before
		try {
			// Runs on every path that reaches this point, including failed DNS changes, failed
			// restores and failed service starts.
			this.failoverClient.setActiveNoLock(true);
		} catch (KeeperException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Cleared after the active flag is set and before the mail and the post-start script.
		this.failoverClient.setStartingUp(false);

		// send notification about completed/failed case
		if (isSucceeded == true) {
			this.failoverClient
					.sendMail(
							true,
							"Startup procedure completed",
							"Startup procedure completed with success.\n\n" +
							"If Deduplication is configured on any Storage Policies, use the option 'Synchronize all DDBs' " +
							" from the Deduplication Engines Node in the GUI Console to enable the Deduplication Databases that are in maintenance mode.");
			// run script if exists

			if (postStartScript.length() > 0) {
				// The post-start script runs only on success, and its exit code is only logged.
				int postStartRet = execSimpleCommand(postStartScript);
				if (postStartRet != 0) {
					logger.info("Post-start script failed with error code "
							+ postStartRet + ".");
				}
			}

			// Success resets the client's failed-starts count and failure increments it; these are
			// the only counter updates in the start sequence.
			this.failoverClient.resetFailedStartsCounter();

		} else {
			this.failoverClient
					.sendMail(
							true,
							"Startup procedure failed",
							"Startup procedure completed with error.\n\n" +
							"If Deduplication is configured on any Storage Policies, use the option 'Synchronize all DDBs' " +
							" from the Deduplication Engines Node in the GUI Console to enable the Deduplication Databases that are in maintenance mode.");

			this.failoverClient.incrementFailedStartsCounter();
		}
	}

	/**
	 * Stop sequence: waits for the monitor's first scan, runs the pre-stop script, where a
	 * non-zero exit aborts with a mail, stops services in up to three rounds when any is running,
	 * clears the shutting-down state and mails the outcome.
	 */
	private void doStop() {
		logger.debug("Shutdown sequence initiated");
		boolean isSucceeded = true;

		// Wait here till we have 1st complete status scan from monitors.
		while (this.failoverClient.monitorServicesStatus.isStatusRead == false) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// This branch only logs; the pre-stop script and mail still run, and the net stop loop
		// below is skipped by its own check.
		if (this.failoverClient.monitorServicesStatus.areAllServicesDown == true) {
			logger.debug("Shutdown sequence skipped - nothing to do.");

		} else {
			logger.debug("Shutdown sequence started.");
		}

		String preStopScript = "";
		String postStopScript = "";
		synchronized (this.failoverClient.props) {
			preStopScript = this.failoverClient.props
					.getProperty("preStopScript");
			postStopScript = this.failoverClient.props
					.getProperty("postStopScript");
		}

		// run script if exists
		if (preStopScript.length() > 0) {
			int preStopRet = execSimpleCommand(preStopScript);
			if (preStopRet != 0) {
				logger.info("Pre-stop script failed with error code "
						+ preStopRet + ". Abort stop.");
				failoverClient.sendMail(true, "Shutdown procedure aborted",
						"Pre-stop script failed with error code "
								+ preStopRet
								+ ". Abort shutdown.");
				// The shutting-down state is cleared on this early return just as on the normal
				// path.
				this.failoverClient.setShuttingDown(false);
				return;
			}
		}

		// execute net stop for each of the services

		if (this.failoverClient.monitorServicesStatus.areAllServicesDown == false) {
			int ret = 0;

			int repeatCount = 0;
			// Same round structure as the start loop, but services are stopped in list order and
			// success means the monitor reports all down.
			while (repeatCount < REPEAT_COUNT_FOR_START_STOP) {
				ret = 0;
				for (int i = 0; i < CvFailoverClient.listOfServicesInStopOrder.length; i++) {

					String command = "";
					if (CvFailoverClient.listOfServicesInStopOrder[i][1]
							.equals("1")) {
						command = "net stop \""
								+ CvFailoverClient.listOfServicesInStopOrder[i][0]
								+ this.failoverClient.instance + "\"";
					} else {
						command = "net stop \""
								+ CvFailoverClient.listOfServicesInStopOrder[i][0]
								+ "(" + this.failoverClient.instance + ")"
								+ "\"";
					}

					logger.debug("Shutdown sequence will execute '" + command
							+ "'");
					int ret1 = execSimpleCommand(command);
					if (ret1 != 0 && ret1 != 2)
					{
						ret = ret1; 
					}
				}
				
				logger.info("Wait for services to stop");
				try {
					Thread.sleep(3 * this.failoverClient.delayBetweenStatusScans
							* 60 * 1000);
				} catch (InterruptedException e1) {
				}

				if (this.failoverClient.monitorServicesStatus.areAllServicesDown == true) {
					break ;
				}
				logger.info("Not all services stopped immediately. We are waiting for up to " +
						  WAIT_TIME_FOR_SERVICE_START + " sec.");
				
				int waitTimeInSeconds = WAIT_TIME_FOR_SERVICE_START;
				while (this.failoverClient.monitorServicesStatus.areAllServicesDown == false) {
					// An interrupt only cuts one sleep short, and that pass still counts as a
					// second.
					try	{ sleep(1000); } catch (InterruptedException e) {}
					if (--waitTimeInSeconds == 0)
						break;
				}
				if (this.failoverClient.monitorServicesStatus.areAllServicesDown == false) {
					logger.error("Not all services stopped in " + WAIT_TIME_FOR_SERVICE_START + " sec.");
					repeatCount++;
				}
				else {
					if (waitTimeInSeconds != WAIT_TIME_FOR_SERVICE_START) {
						logger.info("Services stop required extra " + (WAIT_TIME_FOR_SERVICE_START - waitTimeInSeconds) + " sec.");
					}
					break;
				}
			}
			
			// Success depends only on the monitor's flag, not on the net stop exit codes.
			if (this.failoverClient.monitorServicesStatus.areAllServicesDown == false) {
				logger.info("Shutdown services failed");
				isSucceeded = false;
			}
		} else {
			logger.info("Shutdown services is not needed - everything is stopped");
		}

		this.failoverClient.setShuttingDown(false);

		// send notification about completed/failed case
		if (isSucceeded == true) {
			this.failoverClient.sendMail(true,
					"Shutdown procedure completed",
					"Shutdown procedure completed with success.");

			if (postStopScript.length() > 0) {
				int postStopRet = execSimpleCommand(postStopScript);
				if (postStopRet != 0) {
					logger.info("Post-stop script failed with error code "
							+ postStopRet + ".");
				}
			}

		} else {
			// Both outcomes use the same subject, so only the body tells success from error; the
			// post-stop script runs only on success.
			this.failoverClient.sendMail(true,
					"Shutdown procedure completed",
					"Shutdown procedure completed with error.");
		}
	}

	/**
	 * Stdout is drained line by line to the debug log before the exit code is read; stderr is
	 * discarded, and -1 is returned when the process cannot be started.
	 */
	private static int execCommandInternal(String command) {
		// Stays -1 when the process cannot start or the wait is interrupted.
		int ret = -1;
		try {
			// The command is split on runs of whitespace into program and arguments and started
			// directly, with no shell involved.
			Process p = new ProcessBuilder(command.trim().split("\\s+")).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			// Closing stdin at once gives a child that reads input an end of file instead of
			// leaving it waiting.
			p.getOutputStream().close();

			BufferedReader input = new BufferedReader(new InputStreamReader(
					p.getInputStream()));
			String line;

			// Reading stdout to the end before waitFor keeps the child from blocking on a full
			// pipe; stderr needs no reading because it is discarded.
			while ((line = input.readLine()) != null) {
				logger.debug("     " + line);
			}
			input.close();
			ret = p.waitFor();
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Passes no caption, so the command text itself is logged.
	 */
	public static int execSimpleCommand(String command) {
		return execSimpleCommand(command, null);
	}

	/**
	 * Returns the exit code from execCommandInternal unchanged; a non-empty caption replaces the
	 * command in the log line.
	 */
	public static int execSimpleCommand(String command, String caption) {
		int ret = execCommandInternal(command);

		if (caption == null || caption.length() == 0) {
			logger.info("command '" + command + "' executed with retCode=="
					+ ret);
		} else {
			logger.info("command '" + caption + "' executed with retCode=="
					+ ret);
		}

		return ret;
	}

    /**
     * Passes no caption, so the statement itself is logged.
     */
    public int execSQLCommand(String sql) {
        return execSQLCommand (sql, null);
    }
    
	/**
	 * Load workflow event lib to execute SQL commands
	 * 
	 * @param instance
	 *            - instance id (Instance001)
	 * @return result of operation
	 */
	private boolean loadLibIfNeeded(String instance) {
		// Any failure returns false without setting libraryLoaded, so the next SQL call retries
		// both the registry read and the load.
		if (libraryLoaded == false) {
			String value = "";
			try {
				// dBASEHOME gives the folder holding WorkflowEvent.dll; Throwable is caught so any
				// error from the registry helper also ends as false.
				value = WinRegistry.readString(
						-2147483646, // HKEY_LOCAL_MACHINE
						"SOFTWARE\\TelneRex Systems\\Galaxy\\" + instance
								+ "\\Base", "dBASEHOME"); // dBASEHOME is REG_SZ
			} catch (Throwable e) {
				logger.info("Registry error during WorkflowEvent.dll loading:"
						+ e.toString());
				return false;
			}

			try {
				System.load(value + "\\WorkflowEvent.dll");
			} catch (Throwable e) {
				logger.info("WorkflowEvent.dll not loaded." + e.toString());
				return false;
			}

			libraryLoaded = true;
		}

		return true;
	}

	/**
	 * Reads the database server name and encrypted login from the registry under the instance,
	 * decrypts the login and runs sql with sqlcmd; returns sqlcmd's exit code, -1 when the library
	 * cannot be loaded, or -42, -43 or -44 when the login cannot be read.
	 */
	public int execSQLCommand(String sql, String caption) {
		// HKEY_LOCAL_MACHINE\SOFTWARE\CommVault Systems\Galaxy\Instance001\Database
		String instance = this.failoverClient.props.getProperty("CSInstance");
		// CSInstance falls back to Instance001 when the property is absent.
		if (instance == null) {
			instance = "Instance001";
		}
		if (loadLibIfNeeded(instance) == false) {
			return -1;
		}

		CVPassword pwd = new CVPassword();

		String dbInstance = "";
		int ret = -1;
		try {
			dbInstance = WinRegistry
					.readString(-2147483646, // HKEY_LOCAL_MACHINE
							"SOFTWARE\\TelneRex Systems\\Galaxy\\" + instance
									+ "\\Database", "sINSTANCE");
			ret = 0;
		} catch (IllegalArgumentException e1) {
			ret = -42;
		} catch (IllegalAccessException e1) {
			ret = -43;
		} catch (InvocationTargetException e1) {
			ret = -44;
		}
		// A failed server-name read is not fatal: the fixed default server is used, and ret is set
		// again by the login read that follows.
		if (ret != 0) {
			dbInstance = "localhost\\COMMVAULT";
			logger.info("Unable to obtain SQL DB instance name. Default to TELNEREX.");
		}

		String val = "";

		try {
			val = WinRegistry.readString(-2147483646, // HKEY_LOCAL_MACHINE
					"SOFTWARE\\TelneRex Systems\\Galaxy\\" + instance
							+ "\\Database", "pACCESS");
			ret = 0;
		} catch (IllegalArgumentException e1) {
			ret = -42;
		} catch (IllegalAccessException e1) {
			ret = -43;
		} catch (InvocationTargetException e1) {
			ret = -44;
		}

		if (ret == 0) {
			// decrypted value: 2-digit user name length, user name, password
			String decrypted = pwd.decrypt(val);
			if (decrypted.length() > 0) {
				String u = "";
				String p = "";
				// Example: a decrypted text 03abcxyz gives n = 3, user abc and password xyz; a
				// prefix that is not two digits makes parseInt throw.
				String num = decrypted.substring(0, 2);
				int n = Integer.parseInt(num);
				u = decrypted.substring(2, 2 + n);
				p = decrypted.substring(2 + n);

				// sql is placed inside the -Q double quotes, so statements use single quotes for
				// strings, as every caller in this class does.
				String command = "sqlcmd -S \"" + dbInstance + "\" -U \"" + u
						+ "\" -P \"" + p + "\" -Q \"" + sql + "\" ";
				ret = execCommandInternal(command);
			}
		}

		if (caption == null || caption.length() == 0) {
			logger.info("sqlcmd '" + sql + "' executed with retCode=="
					+ ret);
		} else {
			logger.info("sqlcmd '" + caption + "' executed with retCode=="
					+ ret);
		}
		return ret;
	}

	/**
	 * Runs command like execCommandInternal but reports whether any stdout line contains match as
	 * a plain substring; the exit code is only logged, so a failing command with matching output
	 * still returns true, and a command that cannot start returns false.
	 */
	public static boolean execSimpleCommandAndCheckOutput(String command,
			String match) {
		int ret = -1;
		boolean isMatched = false;
		try {
			Process p = new ProcessBuilder(command.trim().split("\\s+")).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			p.getOutputStream().close();

			BufferedReader input = new BufferedReader(new InputStreamReader(
					p.getInputStream()));
			String line;

			while ((line = input.readLine()) != null) {
				logger.debug("     " + line);
				if (line.indexOf(match) > -1) {
					isMatched = true;
				}
			}
			input.close();
			ret = p.waitFor();

		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
		logger.info("command '" + command + "' executed with retCode==" + ret);

		return isMatched;
	}

	/**
	 * copy the selected fromFileName to a new file toFileName
	 * 
	 * @param fromFileName
	 * @param toFileName
	 * @throws IOException
	 */
	public static void fileCopy(String fromFileName, String toFileName)
			throws IOException {
		File fromFile = new File(fromFileName);
		File toFile = new File(toFileName);

		// Both channels are closed by try-with-resources; FileOutputStream creates or truncates
		// the destination, and the byte count comes from fromFile.length().
		try (FileChannel in = new FileInputStream(fromFile).getChannel();
				FileChannel out = new FileOutputStream(toFile).getChannel()) {
			in.transferTo(0, fromFile.length(), out);
		}
	}

}
