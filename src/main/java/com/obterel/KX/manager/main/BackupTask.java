/*
 * cron4j job fired every day at the backup time. It reloads the settings on each run and calls
 * runBackup only when the backup is due.
 */
package com.obterel.KX.manager.main;

import app.daemon.BackupSettings;

import java.util.Calendar;

class BackupTask implements Runnable
{
	final BackupManager manager;

	BackupTask(BackupManager manager)
	{
		this.manager = manager;
	}

	@Override
	public void run()
	{
		try
		{
			BackupSettings setting = ServerMain.getDatabaseService().getBackupSetting();

			Calendar curCal = Calendar.getInstance();
			Calendar startCal = setting.getStartCalender();
			String curTime = BackupManager.DATE_FORMAT.format(curCal.getTime());

			int dayofWeek = setting.getDayofWeek();
			int dayofMonth = setting.getDayofMonth();

			// Runs before the configured start date-time do nothing.
			if (curCal.getTimeInMillis() < startCal.getTimeInMillis())
			{
				return;
			}

			// 2: weekly, 3: monthly
			if (setting.getRoutineType() == 2)
			{
				if (curCal.get(Calendar.DAY_OF_WEEK) != dayofWeek)
				{
					return;
				}
			}
			else if (setting.getRoutineType() == 3)
			{
				if (curCal.get(Calendar.DAY_OF_MONTH) != dayofMonth)
				{
					return;
				}
			}
			if (setting.isUnlimited() == false)
			{
				int repeat = setting.getRepeat();
				if (repeat <= 0)
				{
					return;
				}
			}

			BackupManager.LOGGER.debug(" ====  Backup Ready to work cur(" + curTime + ") startDT("
					+ setting.getStartDateTime() + ") dayofWeek=" + dayofWeek + " dayofMonth="
					+ dayofMonth);

			manager.runBackup();
		}
		catch (Exception ex)
		{
			// Failures, including null settings, are only printed, and the scheduler keeps the job
			// for the next day.
			System.out.println("error running thread " + ex.getMessage());
		}
	}
}
