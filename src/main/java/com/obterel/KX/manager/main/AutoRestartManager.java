/*
 * Schedules periodic restarts of the manager with a cron4j Scheduler, reading the month interval
 * and base date-time from the global settings. The trigger time is the base time shifted by one
 * hour per this server's active index in its group. Only the hour and minute reach the cron
 * pattern, so the job fires daily; the calendars, index and interval are handed to
 * AutoRestartTask. Before restarting, notifySecondaryUnit dispatches an event and writes the
 * active sessions to SessionSnap.snap. restoreSessionSnapshots later reads that file back,
 * reinstates OSD sessions and deletes it.
 */
package com.obterel.KX.manager.main;

import com.obterel.KX.manager.devices.DeviceManager;
import com.obterel.KX.manager.session.OsdSession;
import com.obterel.KX.manager.session.SessionInfo;
import com.google.common.io.Files;

import app.event.BaseEvent;
import app.user.User;
import encoding.BeanFactory;
import it.sauronsoftware.cron4j.Scheduler;
import redundancy.ServerGroup;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.io.Charsets;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class AutoRestartManager
{
	static final Logger LOGGER = Log.getLogger(AutoRestartManager.class);
	private static final SimpleDateFormat DATE_FORMAT_MINUTES = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");
	static final SimpleDateFormat DATE_FORMAT_SECONDS = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	/**
	 * Non-null while a schedule is active; startRestartSchedule returns early when it is set, so
	 * restart() must stop the schedule first.
	 */
	private Scheduler scheduler = null;
	private String taskId = null;

	public AutoRestartManager()
	{

	}

	public void startRestartSchedule()
	{
		if (scheduler != null)
			return;

		int monthInterval = ServerMain.getGlobalSettings().getRestartMonth();
		// A month interval of 0 disables automatic restart, and no scheduler is created.
		if (monthInterval == 0)
			return;

		String restartDateTime = ServerMain.getGlobalSettings().getRestartDateTime();

		try
		{
			final Calendar startCal = Calendar.getInstance();
			startCal.setTime(DATE_FORMAT_MINUTES.parse(restartDateTime));

			// cron4j minimize trigger period is 1 minute, so just only convert to
			// cron4j expression by restartDateTime's minute/hour value.
			int index = currentPosition();
			Calendar triggerTime = Calendar.getInstance();
			triggerTime.setTime(DATE_FORMAT_MINUTES.parse(restartDateTime));
			// Calendar.add rolls past midnight, so a base of 23:30 with index 2 becomes 01:30. The
			// result is formatted as "yyyy-MM-dd HH:mm", and substring(11) keeps just "HH:mm". For
			// example, 02:30 with index 2 gives "04:30", which becomes pattern "30 4 * * *".
			triggerTime.add(Calendar.HOUR, index);

			String triggerTimeStr = DATE_FORMAT_MINUTES.format(triggerTime.getTime());
			String pattern = BackupManager.toCronExpression(triggerTimeStr.substring(11));
			if (pattern != null)
			{
				System.err.println("AutoRestartManager:: startRestartSchedule -- restartDateTime == ("
						+ restartDateTime + ") MonthInterval = " + monthInterval + " index = " + index
						+ " pattern = " + pattern);
				scheduler = new Scheduler();
				taskId = scheduler.schedule(pattern, new AutoRestartTask(this, triggerTime, startCal,
						index, monthInterval, restartDateTime));

				scheduler.start();
			}
			else
				System.err.println("AutoRestartManager:: startRestartSchedule -- pattern == null???("
						+ triggerTimeStr + ")");
		}
		catch (Exception ae)
		{
			// A restart time that fails to parse lands here, and no schedule is created.
			ae.printStackTrace();
		}
	}

	/**
	 * Logs the pending switch to the given unit, saves the active sessions and restarts.
	 */
	final void notifySecondaryUnit(int index, String switchTime)
	{
		try
		{
			// Index 0 or any value outside 1..5 is labelled "primary".
			String number = "primary";
			if (index == 1)
				number = "1st secondary";
			else if (index == 2)
				number = "2nd secondary";
			else if (index == 3)
				number = "3rd secondary";
			else if (index == 4)
				number = "4th secondary";
			else if (index == 5)
				number = "5th secondary";

			// The label and switch time fill the formatted message of event 4131.
			BaseEvent event = new BaseEvent(4131, Integer.toString(4131));
			ServerMain.getMessageBus().dispatchFormatted(event, "", number, switchTime);

			// Save active sessions
			saveSessionSnapshot();

			// Trigger restart command in current thread.
			ManagerMain.restart( (Runnable) null );
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * A negative active index is logged and clamped to 0, so the trigger time is not shifted
	 * backwards.
	 */
	private int currentPosition()
	{
		ServerGroup serverManager = ServerGroup.getInstance();
		int index = serverManager.getActiveIndex();
		if (index < 0)
		{
			System.err.println("AutoRestartManager: ??? position < 0: " + index);
			index = 0;
		}
		return index;
	}

	/**
	 * Deschedules only a started scheduler, but always clears both fields so the next start builds
	 * a new Scheduler.
	 */
	private void stopSchedule()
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

	/**
	 * Synchronized so that stop-then-start is not interleaved by concurrent callers. It rebuilds
	 * the schedule from the current settings.
	 */
	public synchronized void restart()
	{
		stopSchedule();
		startRestartSchedule();
	}

	// ============================================================================
	// Snapshot
	// ============================================================================

	private static void saveSessionSnapshot()
	{
		SessionInfo[] activeSessionSnapshots = ServerMain.getSessionManager().getSessionInfos(true);

		String jsonStr = BeanFactory.serialize(activeSessionSnapshots);

		try
		{
			File file = new File("SessionSnap.snap");
			// Any earlier snapshot is deleted first, and the thread waits 500 ms, so the append
			// writes a file holding just this one JSON line.
			if (file.exists())
			{
				file.delete();
				Thread.sleep(500);
			}
			Files.append(jsonStr, file, Charsets.US_ASCII);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public static void restoreSessionSnapshots()
	{
		try
		{
			File file = new File("SessionSnap.snap");
			if (!file.exists())
			{
				System.err.println("Global -- activeSessionSnapshots: can not found files");
				return;
			}

			// Only the first line is used, matching the single line written by
			// saveSessionSnapshot. An empty file makes lines.get(0) throw, and the exception is
			// caught below.
			List<String> lines = Files.readLines(file, Charsets.US_ASCII);

			String jsonStr = lines.get(0);

			System.err.println("Global -- activeSessionSnapshots: will restore: " + jsonStr);

			SessionInfo[] activeSessionSnapshots = BeanFactory.deserialize(SessionInfo[].class,
					jsonStr);
			for (SessionInfo session : activeSessionSnapshots)
			{
				restoreSession(session);
			}

			// Deletion is retried up to 10 times, 50 ms apart. If an exception occurs earlier in
			// the method, the file is left in place.
			int retryCount = 10;
			while (file.exists() && retryCount > 0)
			{
				file.delete();
				Thread.sleep(50);
				retryCount--;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private static void restoreSession(SessionInfo session)
	{
		// Only sessions whose type is "OSD" are restored; all others are skipped silently.
		if (session.sessionType != null && session.sessionType.equals("OSD"))
		{
			User user = null;
			if (session.userid != null)
			{
				user = ServerMain.getUserRegistry().getUser(session.userid);
			}

			OsdSession newSession = new OsdSession(session, user);

			// When the session lists receivers and attachReceiverSessions refuses them, the session is
			// dropped and not registered.
			if (session.associatedRxIds != null && session.associatedRxIds.length > 0)
			{
				DeviceManager list = ServerMain.getDeviceManager();
				if (!list.attachReceiverSessions(session.associatedRxIds, session))
					return;
			}

			// A non-null result means an existing session with the same identity was replaced
			// rather than newly added.
			if (ServerMain.getSessionManager().replaceSession(newSession) != null)
			{
				LOGGER.debug("Global@ insertSession: Session {} is replaced",
						newSession.getMaskedId());
			}
			else
			{
				LOGGER.debug("Global@ insertSession: Session {} is added", newSession.getMaskedId());
			}
		}
	}

}
