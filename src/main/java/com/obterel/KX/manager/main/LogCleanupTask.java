/*
 * Runs the daily job: log cleanup first, then the full database backup; any exception is printed
 * and ends that run.
 */
package com.obterel.KX.manager.main;

/**
 * Cleans up the log database and writes the daily full database backup.
 */

final class LogCleanupTask implements Runnable {

	@Override
	public void run() {
		try {
			
			
			ServerMain.logger.debug(" ====  DT_Get Ready to clean up Log ...");
			ServerMain.cleanupLogs();
	
			ServerMain.performFullDbBackup();
			

			
		} catch (Exception e) {
			System.out.println("error running thread "+e.getMessage());
		} 
	}
}
