/*
 * Runs scheduled configuration backups. startSchedule turns the stored backup time into a daily
 * cron4j pattern that runs a BackupTask. That task filters by start date, weekday or month day and
 * remaining repeats before calling runBackup. runBackup writes the configuration to a timestamped
 * file, decrements the repeat count when backups are not unlimited, and dispatches a success or
 * failure event. init must run before runBackup, since it sets eventBus.
 */
package com.obterel.KX.manager.main;

import app.daemon.BackupSettings;
import app.devicedb.ServiceException;
import app.event.BlankEvent;
import app.event.EventManager;
import it.sauronsoftware.cron4j.Scheduler;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

/**
 * 
 * Backup a manager configuration
 * 
 */
public class BackupManager
{
	static final Logger LOGGER = Log.getLogger(BackupManager.class);
	static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private Scheduler scheduler = null;
	private String taskId = null;
	private EventManager eventBus;

	public BackupManager()
	{
	}

	public void init()
	{
		eventBus = ServerMain.getMessageBus();
		eventBus.register(this);
	}

	public void startSchedule()
	{
		// Already scheduled; a caller must call stopSchedule first to apply new settings.
		if (scheduler != null)
			return;

		BackupSettings _setting = ServerMain.getDatabaseService().getBackupSetting();
		if (_setting == null)
		{
			System.err.println("BackupManager -- _setting == null???");
			return;
		}
		String pattern = toCronExpression(_setting.getTime());
		// An unparsable or out-of-range backup time leaves no schedule active.
		if (pattern == null)
		{
			System.err.println("BackupManager -- pattern == null???(" + _setting.getStartDateTime()
					+ ")");
			return;
		}

		scheduler = new Scheduler();
		taskId = scheduler.schedule(pattern, new BackupTask(this));
		scheduler.start();
	}

	public void stopSchedule()
	{
		if (taskId == null)
			return;
		if (scheduler != null && scheduler.isStarted())
		{
			scheduler.deschedule(taskId);
			scheduler.stop();
		}
		scheduler = null;
		taskId = null;
	}

	final void runBackup()
	{
		BackupSettings _setting = ServerMain.getDatabaseService().getBackupSetting();
		int repeat = _setting.getRepeat();
		// Returns without writing when the setting is not unlimited and no repeats remain.
		if (repeat <= 0 && _setting.isUnlimited() == false)
		{
			return;
		}

		try
		{
			// Backup to given directory
			File file = new File(_setting.getPath());
			if (!file.exists() || !file.isDirectory())
			{
				file.mkdir();
			}
			String password = "";
			if (_setting.isPasswordEnable())
			{
				password = _setting.getPassword();
			}
			// add auto-backup time stamp to naming backup file
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
			// The yyyyMMddHHmmss stamp makes each file name unique to the second.
			String dateStamp = formatter.format(Calendar.getInstance().getTime());
			String backupName = "CCKM_backup_" + dateStamp + ".conf";

			File backupFile = new File(_setting.getPath() + File.separator + backupName);

			try
			{
				System.err.println("backup file path =" + backupFile.getAbsolutePath());
			}
			catch (Exception ex2)
			{
			}

			FileOutputStream ouputStream = new FileOutputStream(_setting.getPath() + File.separator
					+ backupName);
			try
			{
				ServerMain.getLogStore().backupDatabase(password, ouputStream);
			}
			finally
			{
				ouputStream.close();
			}

			// For a limited schedule the remaining count is saved one lower; for example, 3
			// becomes 2. At 0, both BackupTask and this method stop producing backups.
			if ( ! _setting.isUnlimited() )
			{
				--repeat;
				_setting.setRepeat(repeat);
				ServerMain.getDatabaseService().setBackupSettings(_setting);
			}

			// Dispatches event 4128 after a successful write. Any exception instead dispatches
			// 4129 and prints its trace.
			eventBus.dispatch(new BlankEvent(4128));
		}
		catch (ServiceException e)
		{
			eventBus.dispatch(new BlankEvent(4129));
			e.printStackTrace();
		}
		catch (Exception e)
		{
			eventBus.dispatch(new BlankEvent(4129));
			e.printStackTrace();
		}
	}

	public synchronized void saveSetting(String userid, BackupSettings setting)
			throws ManagerException
	{
		// A non-zero validation code is passed through inside the thrown ManagerException.
		int result = setting.validate();
		if (result != 0)
		{
			throw new ManagerException(ResultCode.BACKUPSETTING_ERROR, Integer.toString(result));
		}

		int update = ServerMain.getDatabaseService().saveBackupSettings(userid, setting);
		// The schedule is rebuilt only when the store reports a change.
		if (update != 0)
		{
			stopSchedule();
			startSchedule(); // re-start the backup schedule
		}
	}

	/**
	 * Converts "HH:mm" into a cron4j "minute hour * * *" pattern; for example, "07:05" gives "5 7
	 * * * *". A non-numeric part or a value outside 0..23 or 0..59 returns null.
	 */
	public static String toCronExpression(String time)
	{
		String cron = null;
		String[] hm = time.split(":");
		int h;
		int m;
		try
		{
			h = Integer.parseInt(hm[0]);
			m = Integer.parseInt(hm[1]);
		}
		catch (NumberFormatException ex)
		{
			return null;
		}

		if (h < 0 || h > 23 || m < 0 || m > 59)
			return null;

		// Cron repeated expression
		cron = String.format("%d %d * * *", m, h);
		return cron;
	}

}
