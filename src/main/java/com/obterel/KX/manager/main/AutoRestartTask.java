/*
 * The daily cron4j job of AutoRestartManager. It fires at the trigger's hour and minute every day
 * and restarts only on the days that lie a whole number of month intervals after the trigger
 * date, on the trigger's day of the month.
 */
package com.obterel.KX.manager.main;

import java.util.Calendar;

final class AutoRestartTask implements Runnable
{
	private final AutoRestartManager owner;
	private final Calendar triggerTime;
	private final Calendar startCal;
	private final int index;
	private final int monthInterval;
	private final String restartDateTime;

	AutoRestartTask(AutoRestartManager owner, Calendar triggerTime, Calendar startCal, int index,
			int monthInterval, String restartDateTime)
	{
		this.owner = owner;
		this.triggerTime = triggerTime;
		this.startCal = startCal;
		this.index = index;
		this.monthInterval = monthInterval;
		this.restartDateTime = restartDateTime;
	}

	@Override
	public void run()
	{
		Calendar now = Calendar.getInstance();
		// Days before the trigger date never restart.
		if (now.before(startCal) || now.get(Calendar.DAY_OF_MONTH) != triggerTime.get(Calendar.DAY_OF_MONTH))
			return;
		int months = (now.get(Calendar.YEAR) - triggerTime.get(Calendar.YEAR)) * 12
				+ now.get(Calendar.MONTH) - triggerTime.get(Calendar.MONTH);
		if (months < 0 || months % monthInterval != 0)
			return;
		String switchTime = AutoRestartManager.DATE_FORMAT_SECONDS.format(now.getTime());
		AutoRestartManager.LOGGER.info("Automatic restart due (base {}, every {} months, position {})",
				restartDateTime, monthInterval, index);
		owner.notifySecondaryUnit(index, switchTime);
	}
}
