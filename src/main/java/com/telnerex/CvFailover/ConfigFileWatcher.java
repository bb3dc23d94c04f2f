/*
 * Polls one file's last-modified time every ten seconds on its own thread. When the time differs
 * from the last value seen, it asks the failover client to reload its properties. The baseline is
 * taken in the constructor, and an interrupt ends the loop.
 */
package com.telnerex.CvFailover;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class ConfigFileWatcher extends Thread implements Runnable {
	static Logger             logger         = Logger.getLogger(ConfigFileWatcher.class
                                                                   .getName());
	private long              timeStamp;
	private File              file;
	private CvFailoverClient  failoverClient;

	public ConfigFileWatcher(String fileName, CvFailoverClient newFailoverClient) {
		this.file = new File(fileName);
		this.timeStamp = file.lastModified();
		failoverClient = newFailoverClient;
	}

	@Override
	public final void run() {
		while (true) {
			long timeStamp = file.lastModified();
			// File.lastModified() returns 0 for a missing file, so deleting the file also counts
			// as a change and triggers a reload.
			if (this.timeStamp != timeStamp) {
				this.timeStamp = timeStamp;
				onChange();
			}
			try {
				sleep(10 * 1000);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	protected void onChange() {
		logger.info("Re-load properties");
		try {
			failoverClient.loadProperties(true);
		} catch (IOException e) {
			logger.error("Failed to reload properties '" + e.getMessage() + "'");
		}
	}
}
